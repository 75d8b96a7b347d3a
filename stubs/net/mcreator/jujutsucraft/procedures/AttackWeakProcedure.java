// Stand-in for the jujutsucraft mod's AttackWeakProcedure: the weak attack a skill tick runs, the sword cut (AttackWeakSwordProcedure)
// when a sword is held, else the punch (AttackWeakPunchProcedure), then an amplifier-1 cooldown_time_combat refresh of 40 ticks, the
// incoming length in the culling mod's own example (only the names and values the culling mod states are used).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.LevelAccessor;

public class AttackWeakProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living))
            return;
        if (living.m_21205_().m_41720_() instanceof SwordItem)
            AttackWeakSwordProcedure.execute(world, x, y, z, entity);
        else
            AttackWeakPunchProcedure.execute(world, x, y, z, entity);
        living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 40, 1, false, false));
    }
}
