// Stand-in for the jujutsucraft mod's StartCursedTechniqueProcedure: starts the selected skill (technique * 100 + selection) by
// setting the entity's "skill", applying the cursed_technique effect and the skill's cooldown (its jujutsurebalanced cooldownTicks,
// as cooldown_time_combat for a physical skill, at amplifier 1 for a basic attack as the culling mod reads it, else cooldown_time),
// unless a skill is running, the skill is on cooldown, disabled by jujutsurebalanced, or costs more cursed energy than the player has
// (only the names and values the culling mod states are used).
package net.mcreator.jujutsucraft.procedures;

import com.jujutsurebalanced.data.AbilityData;
import com.jujutsurebalanced.data.CTResolver;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class StartCursedTechniqueProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.m_6084_())
            return;
        JujutsucraftModVariables.PlayerVariables variables = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (variables == null)
            return;
        if (living.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
            return;
        int technique = (int) Math.round(variables.SecondTechnique ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique);
        int skill = technique * 100 + (int) Math.round(variables.PlayerSelectCurseTechnique);
        boolean combat = variables.PhysicalAttack || basicAttack(skill);
        if (living.m_21023_(combat ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get() : JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
            return;
        AbilityData ability = CTResolver.getAbilityBySkillIdForPlayer(entity, skill);
        if (ability != null && !ability.isEnabled())
            return;
        double cost = variables.PlayerSelectCurseTechniqueCost;
        if (cost > 0 && variables.PlayerCursePower + variables.PlayerCursePowerChange < cost)
            return;
        variables.PlayerCursePowerChange = variables.PlayerCursePowerChange - cost;
        variables.syncPlayerVariables(entity);
        entity.getPersistentData().m_128347_("skill", skill);
        living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 20, 0, false, false));
        if (ability != null && ability.getCooldownTicks() > 0)
            living.m_7292_(new MobEffectInstance(combat ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
                    : JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ability.getCooldownTicks(), basicAttack(skill) ? 1 : 0, false, false));
    }

    // A basic attack: indices 0..2 of a technique's skills, or -100..-98, as the culling mod tells them.
    static boolean basicAttack(int skill) {
        return (skill >= 100 || skill >= -100 && skill <= -98) && Math.floorMod(skill, 100) <= 2;
    }
}
