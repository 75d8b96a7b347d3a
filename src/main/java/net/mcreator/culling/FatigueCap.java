/*
 * Caps the jujutsucraft fatigue effect on server players at a fixed duration, checked once per
 * player tick. The handler looks the effect up in the Forge registry, reads the player's current
 * instance, and leaves it alone unless its duration is negative or above the cap, in which case it
 * swaps in a copy at the cap.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forge registers the static subscriber method on its event bus through this annotation, so no
 * manual registration is needed.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FatigueCap {
   /**
    * For example, 2400 becomes 1800 and -1 becomes 1800, while exactly 1800 is kept.
    */
   private static final int MAX_FATIGUE_DURATION = 1800;

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Player tick events fire in both a START and an END phase, so filtering to END runs the
      // check once per tick.
      if (event.phase == TickEvent.Phase.END) {
         // Client-side player copies are skipped.
         if (event.player instanceof ServerPlayer player) {
            MobEffect fatigue = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "fatigue"));
            // Without the effect registered, there is nothing to cap.
            if (fatigue == null) {
               return;
            }

            MobEffectInstance currentEffect = player.m_21124_(fatigue);
            if (currentEffect == null) {
               return;
            }

            // Durations above the cap or negative ones (infinite) are replaced by a capped effect
            int currentDuration = currentEffect.m_19557_();
            if (currentDuration <= MAX_FATIGUE_DURATION && currentDuration >= 0) {
               return;
            }

            int currentAmplifier = currentEffect.m_19564_();
            boolean ambient = currentEffect.m_19571_();
            boolean visible = currentEffect.m_19572_();
            player.m_21195_(fatigue);
            // The amplifier and the ambient and visible flags are carried over, so only the
            // duration changes.
            player.m_7292_(new MobEffectInstance(fatigue, MAX_FATIGUE_DURATION, currentAmplifier, ambient, visible));
         }
      }
   }
}
