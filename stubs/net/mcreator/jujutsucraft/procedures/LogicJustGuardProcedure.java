// Stand-in for the jujutsucraft mod's LogicJustGuardProcedure: true while the entity holds a perfect guard (guard at amplifier 1 or more).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class LogicJustGuardProcedure {
    public static boolean execute(Entity entity) {
        if (!(entity instanceof LivingEntity living))
            return false;
        MobEffectInstance guard = living.m_21124_(JujutsucraftModMobEffects.GUARD.get());
        return guard != null && guard.m_19564_() >= 1;
    }
}
