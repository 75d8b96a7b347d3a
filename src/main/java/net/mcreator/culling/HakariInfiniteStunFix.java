/*
 * Watches server players whose technique variable, read by reflection from another mod's
 * capability, rounds to 29. It clears a stun effect once it is infinite or has lasted over 120
 * ticks in a row, and clears a stun skill state that outlives its effect. Counters are kept per
 * player UUID in concurrent maps and advance once per end-of-tick event. They are dropped when the
 * player stops qualifying, the stun effect is not registered, the stun ends, or the player logs
 * out.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HakariInfiniteStunFix {
   private static final int HAKARI_TECHNIQUE = 29;
   private static final int MAXIMUM_STUN_TICKS = 120;
   private static final int STALE_STATE_GRACE_TICKS = 5;
   private static final ResourceLocation STUN_ID = new ResourceLocation("jujutsucraft", "stun");
   /**
    * Consecutive ticks the stun effect has been active; removed the first tick it is gone.
    */
   private static final Map<UUID, Integer> STUN_TICKS = new ConcurrentHashMap<>();
   /**
    * Consecutive ticks the stun skill state has remained with no stun effect present.
    */
   private static final Map<UUID, Integer> STALE_STATE_TICKS = new ConcurrentHashMap<>();

   private HakariInfiniteStunFix() {
      super();
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         UUID uuid = player.m_20148_();
         // Tracking is cleared for any other player, so a technique change never leaves old counts
         // behind.
         if (!isHakari(player)) {
            clearTracking(uuid);
         } else {
            MobEffect stun = ForgeRegistries.MOB_EFFECTS.getValue(STUN_ID);
            if (stun == null) {
               clearTracking(uuid);
            } else {
               MobEffectInstance stunInstance = player.m_21124_(stun);
               if (stunInstance == null) {
                  STUN_TICKS.remove(uuid);
                  if (!isStunSkillState(player)) {
                     STALE_STATE_TICKS.remove(uuid);
                     return;
                  }

                  // The stun effect is gone but the skill state still says stunned; clear it after a short grace period.
                  int staleTicks = STALE_STATE_TICKS.merge(uuid, 1, Integer::sum);
                  if (staleTicks > STALE_STATE_GRACE_TICKS) {
                     clearStaleStunSkill(player);
                     STALE_STATE_TICKS.remove(uuid);
                  }
               } else {
                  STALE_STATE_TICKS.remove(uuid);
                  // Example: a stun present for 121 ticks in a row is removed on tick 121, about
                  // six seconds at 20 ticks per second.
                  int continuousTicks = STUN_TICKS.merge(uuid, 1, Integer::sum);
                  // A duration equal to Integer.MAX_VALUE is removed on the first tick, without
                  // waiting for the counter.
                  boolean clearlyInfinite = stunInstance.m_19557_() == Integer.MAX_VALUE;
                  if (clearlyInfinite || continuousTicks > MAXIMUM_STUN_TICKS) {
                     player.m_21195_(stun);
                     STUN_TICKS.remove(uuid);
                     // The skill state is reset with the effect, so the stale-state branch has
                     // nothing to do on the next tick.
                     clearStaleStunSkill(player);
                  }
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      clearTracking(event.getEntity().m_20148_());
   }

   private static boolean isStunSkillState(ServerPlayer player) {
      int skill = (int)Math.round(player.getPersistentData().m_128459_("skill"));
      // Rounds the stored double, so a value such as -900.2 still counts as a stun state.
      return skill == -900 || skill == -1000;
   }

   private static void clearStaleStunSkill(ServerPlayer player) {
      if (isStunSkillState(player)) {
         // Writes the skill value -49 and zeroes three counters, all of them only while the state
         // is still a stun state.
         player.getPersistentData().m_128347_("skill", -49.0);
         player.getPersistentData().m_128347_("cnt1", 0.0);
         player.getPersistentData().m_128347_("cnt2", 0.0);
         player.getPersistentData().m_128347_("cnt6", 0.0);
      }
   }

   private static void clearTracking(UUID uuid) {
      STUN_TICKS.remove(uuid);
      STALE_STATE_TICKS.remove(uuid);
   }

   private static boolean isHakari(Entity entity) {
      Object variables = getJjcVariables(entity);
      if (variables == null) {
         return false;
      }
      try {
         // Any reflection failure, including a missing field, makes the player count as not this
         // technique.
         return (int)Math.round(variables.getClass().getField("PlayerCurseTechnique").getDouble(variables)) == HAKARI_TECHNIQUE;
      } catch (Throwable ignored) {
         return false;
      }
   }

   private static Object getJjcVariables(Entity entity) {
      try {
         Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
         Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
         Capability<?> capability = (Capability<?>)capabilityObject;
         // Returns null when the other mod's class or field is absent or the capability is not
         // attached, which isHakari treats as not this technique.
         return entity.getCapability(capability).resolve().orElse(null);
      } catch (Throwable ignored) {
         return null;
      }
   }
}
