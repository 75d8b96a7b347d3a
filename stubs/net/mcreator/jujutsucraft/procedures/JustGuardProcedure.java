// Stand-in for the jujutsucraft mod's JustGuardProcedure: a perfect guard, the guard effect at amplifier 1 for 15 ticks.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class JustGuardProcedure {
    public static void execute(Entity entity) {
        if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_())
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(), 15, 1, false, false));
    }
}
