// Stand-in for the jujutsurebalanced mod's CooldownResolver: the configured cooldown of a player's active skill and its kind.
package com.jujutsurebalanced;

import com.jujutsurebalanced.data.AbilityData;
import com.jujutsurebalanced.data.CTResolver;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public class CooldownResolver {
    static AbilityData activeAbility(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        int skill = data.m_128451_("jjr_active_skill");
        if (skill == 0)
            skill = (int) Math.round(data.m_128459_("skill"));
        return skill == 0 ? null : CTResolver.getAbilityBySkillIdForPlayer(entity, skill);
    }

    public static int resolveConfiguredCooldown(Entity entity) {
        AbilityData ability = activeAbility(entity);
        return ability == null ? 0 : ability.getCooldownTicks();
    }

    // 0: no configured ability; 1: a technique (cooldown_time); 2: a physical move (cooldown_time_combat).
    public static int resolveConfiguredEffectKind(Entity entity) {
        AbilityData ability = activeAbility(entity);
        if (ability == null)
            return 0;
        return ability.isPhysical() ? 2 : 1;
    }
}
