// Stand-in for the jujutsucraft mod's WhenEntityFallProcedure (its fall-event handler): a fall is cancelled for an entity flying with
// fly_effect, or when Strength covers the distance (under amplifier + 5 blocks).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class WhenEntityFallProcedure {
    @SubscribeEvent
    public static void onEntityFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity == null)
            return;
        if (entity.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get())) {
            event.setCanceled(true);
            return;
        }
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        if (strength != null && event.getDistance() < strength.m_19564_() + 5.0F)
            event.setCanceled(true);
    }
}
