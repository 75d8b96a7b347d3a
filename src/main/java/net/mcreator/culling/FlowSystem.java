/*
 * Keeps a registered "flow" mob effect on server players who qualify and draws spark particles
 * around them. Each server player tick, shouldHaveFlow decides from the Avenger perk, the Black
 * Flash zone level and the awakened state. A qualifying player gets a near-endless effect
 * instance, a one-time chat notice and sparks sent to other nearby players. A player who no longer
 * qualifies loses the effect. On the client, ClientEvents draws the same sparks locally for the
 * player's own view. PLAYERS_IN_FLOW is cleared on logout.
 */
package net.mcreator.culling;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FlowSystem {
   /**
    * UUIDs of players counted as in Flow. It is used only to spot the first tick of a new Flow
    * stretch, so the chat notice is sent once per entry and not every tick.
    */
   private static final Set<UUID> PLAYERS_IN_FLOW = ConcurrentHashMap.newKeySet();
   private static final ResourceLocation FLOW_EFFECT_ID = new ResourceLocation("culling", "flow");
   private static final ResourceLocation FLOW_SPARK_PARTICLE_ID = new ResourceLocation("culling", "flowspark");

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Only the END phase and only server-side players are handled here; client-side drawing is
      // done by ClientEvents.
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         MobEffect flow = getFlowEffect();
         // If the effect is not registered, nothing happens and the set is left as it is.
         if (flow == null) {
            return;
         }

         // Leaving Flow removes the UUID, so the next time the player qualifies, add returns true
         // and the notice is sent again.
         if (!shouldHaveFlow(player)) {
            PLAYERS_IN_FLOW.remove(player.m_20148_());
            if (player.m_21023_(flow)) {
               player.m_21195_(flow);
            }

            return;
         }

         // add returns true only when the UUID was absent, which is the first qualifying tick
         // after entering or after a logout.
         if (PLAYERS_IN_FLOW.add(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("You are now in Flow with the sparks.").m_130940_(ChatFormatting.GOLD), false);
         }

         MobEffectInstance current = player.m_21124_(flow);
         // A missing instance, or one whose duration has fallen below one billion, is replaced by
         // an Integer.MAX_VALUE-duration, amplifier 0 instance. For example, a 200-tick instance
         // applied elsewhere is removed and swapped for the long one. An instance already at or
         // above one billion is left alone, so the reapply does not run every tick.
         if (current == null || current.m_19557_() < 1000000000) {
            if (current != null) {
               player.m_21195_(flow);
            }

            player.m_7292_(new MobEffectInstance(flow, Integer.MAX_VALUE, 0, false, false, true));
         }

         // Sparks follow the player's tick counter: on every fourth tick, two sparks are sent,
         // each at its own random point.
         if (player.f_19797_ % 4 == 0) {
            SimpleParticleType flowSpark = getFlowSparkParticle();
            if (flowSpark != null) {
               spawnFlowSparkForOtherPlayers(player, flowSpark);
               spawnFlowSparkForOtherPlayers(player, flowSpark);
            }
         }
      }
   }

   /**
    * The spark is sent to every other player in the same level, with count 1, spread 0.015 on each
    * axis and speed 0.01. The owner is skipped because their own client draws the spark in
    * ClientEvents. Viewers whose m_20280_ value against the player exceeds 1024 are also skipped.
    * One position is shared by all viewers of a single call.
    */
   private static void spawnFlowSparkForOtherPlayers(ServerPlayer player, SimpleParticleType particle) {
      double[] position = createSparkPosition(player);

      for (ServerPlayer viewer : player.m_284548_().m_6907_()) {
         if (!viewer.m_20148_().equals(player.m_20148_()) && !(viewer.m_20280_(player) > 1024.0)) {
            player.m_284548_()
               .m_8624_(
                  viewer,
                  particle,
                  false,
                  position[0],
                  position[1],
                  position[2],
                  1,
                  0.015,
                  0.015,
                  0.015,
                  0.01
               );
         }
      }
   }

   /**
    * Picks a random point within the entity's body bounds.
    */
   private static double[] createSparkPosition(LivingEntity entity) {
      // Worked example: if m_20205_ returns 0.6, horizontalRadius is 0.42, so x and z vary within
      // ±0.42 of the entity. If m_20206_ returns 1.8, y runs from 0.15 up to 0.15 + 1.55 = 1.70
      // above the base. The 0.20 floor keeps some vertical spread for very short entities.
      RandomSource random = entity.m_217043_();
      double horizontalRadius = entity.m_20205_() * 0.70D;
      return new double[]{
         entity.m_20185_() + (random.m_188500_() - 0.5D) * horizontalRadius * 2.0D,
         entity.m_20186_() + 0.15D + random.m_188500_() * Math.max(0.20D, entity.m_20206_() - 0.25D),
         entity.m_20189_() + (random.m_188500_() - 0.5D) * horizontalRadius * 2.0D
      };
   }

   /**
    * Returns null when the id is unregistered or is not a simple particle type; both callers then
    * skip spawning.
    */
   private static SimpleParticleType getFlowSparkParticle() {
      ParticleType<?> particle = ForgeRegistries.PARTICLE_TYPES.getValue(FLOW_SPARK_PARTICLE_ID);
      return particle instanceof SimpleParticleType simpleParticle ? simpleParticle : null;
   }

   @SubscribeEvent
   public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      // Clearing the UUID on logout means a player who logs back in while qualifying gets the Flow
      // notice again.
      PLAYERS_IN_FLOW.remove(event.getEntity().m_20148_());
   }

   /**
    * Flow is granted by an active Avenger perk, Black Flash zone level 2 or higher,
    * or zone level 1 while awakened.
    */
   public static boolean shouldHaveFlow(Player player) {
      // The Avenger perk is checked only for ServerPlayer; a client-side Player goes straight to
      // the zone-level checks.
      if (player instanceof ServerPlayer serverPlayer && AvengerPerkSystem.isActive(serverPlayer)) {
         return true;
      }

      // Examples: zone 2 or higher grants Flow on its own; zone 1 grants it only if
      // AwakenedSystem.isAwakened is true; zone 0 never does.
      int zoneLevel = getZoneLevelSafely(player);
      if (zoneLevel >= 2) {
         return true;
      }

      return zoneLevel >= 1 && AwakenedSystem.isAwakened(player);
   }

   private static int getZoneLevelSafely(Player player) {
      // BlackFlashZoneSystem is looked up by name at call time. Any failure, or a result that is
      // not a Number, falls through to the NBT read. Both paths clamp to 0..5, so a result of 9
      // becomes 5.
      try {
         Class<?> zoneSystem = Class.forName("net.mcreator.culling.BlackFlashZoneSystem");
         Object result = zoneSystem.getMethod("getZoneLevel", Player.class).invoke(null, player);
         if (result instanceof Number number) {
            return Mth.m_14045_(number.intValue(), 0, 5);
         }
      } catch (Throwable ignored) {
         // Fall back to the persisted NBT value below.
      }

      // Missing compounds read as empty and a missing int reads as 0, so a player with no stored
      // data has zone level 0.
      CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
      CompoundTag zoneData = persisted.m_128469_("CullingBlackFlashZone");
      return Mth.m_14045_(zoneData.m_128451_("ZoneLevel"), 0, 5);
   }

   /**
    * Returns false when the effect is not registered, as well as when the entity lacks it.
    */
   public static boolean hasFlowEffect(LivingEntity entity) {
      MobEffect flow = getFlowEffect();
      return flow != null && entity.m_21023_(flow);
   }

   private static MobEffect getFlowEffect() {
      return ForgeRegistries.MOB_EFFECTS.getValue(FLOW_EFFECT_ID);
   }

   @Mod.EventBusSubscriber(
      modid = "culling",
      value = {Dist.CLIENT},
      bus = Mod.EventBusSubscriber.Bus.FORGE
   )
   public static class ClientEvents {
      @SubscribeEvent
      public static void onClientTick(TickEvent.ClientTickEvent event) {
         if (event.phase != TickEvent.Phase.END) {
            return;
         }

         Minecraft minecraft = Minecraft.m_91087_();
         LocalPlayer player = minecraft.f_91074_;
         // Nothing is drawn without a local player or a loaded level, or when the
         // m_92176_().m_90612_() check on the options is true.
         if (player == null || minecraft.f_91073_ == null || minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
         }

         // This uses the same every-fourth-tick cadence as the server path. It relies on the
         // effect being visible on the client copy of the player.
         if (player.f_19797_ % 4 != 0 || !FlowSystem.hasFlowEffect(player)) {
            return;
         }

         SimpleParticleType flowSpark = FlowSystem.getFlowSparkParticle();
         if (flowSpark == null) {
            return;
         }

         spawnLocalFlowSpark(player, flowSpark);
         spawnLocalFlowSpark(player, flowSpark);
      }

      // The particle is added only in this client's level, with zero velocity, so no other player
      // sees it.
      private static void spawnLocalFlowSpark(LocalPlayer player, SimpleParticleType particle) {
         double[] position = FlowSystem.createSparkPosition(player);
         player.m_9236_()
            .m_7106_(particle, position[0], position[1], position[2], 0.0D, 0.0D, 0.0D);
      }
   }
}
