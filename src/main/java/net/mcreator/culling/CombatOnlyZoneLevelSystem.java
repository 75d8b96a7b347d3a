/*
 * Keeps players who are out of combat from gaining zone level within a server tick. At the start
 * of each tick, at highest priority, it records each eligible player's stored level and tick count
 * from persistent NBT into START_OF_TICK_ZONE. At the end of the tick, at lowest priority, it
 * compares those records with the stored values. Where the level rose while the player is still
 * out of combat, it writes the old level back and re-applies the matching jujutsucraft zone
 * effect. The shared map is emptied after each end phase, on logout and on server stop.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(
   modid = "culling",
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class CombatOnlyZoneLevelSystem {
   private static final String PLAYER_PERSISTED = "PlayerPersisted";
   private static final String DATA_ROOT = "CullingBlackFlashZone";
   private static final String ZONE_LEVEL = "ZoneLevel";
   private static final String ZONE_TICKS = "ZoneTicks";
   private static final ResourceLocation ZONE_ID = new ResourceLocation("jujutsucraft", "zone");
   /**
    * Keyed by player UUID; filled in the START phase and read, then cleared, in the END phase of
    * the same tick.
    */
   private static final Map<UUID, ZoneSnapshot> START_OF_TICK_ZONE = new ConcurrentHashMap();

   private CombatOnlyZoneLevelSystem() {
   }

   // Records the zone state of every out-of-combat player before other handlers can grant zone levels.
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void captureBeforeZoneRewards(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.START) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
               UUID playerId = player.m_20148_();
               // Players in combat, or failing the m_6084_ or m_213877_ checks, lose any record,
               // so the END phase leaves their gains alone.
               if (player.m_6084_() && !player.m_213877_() && !BindingVowContext.isInCombat(player)) {
                  CompoundTag data = getExistingZoneData(player);
                  // Missing data is recorded as level 0 with 0 ticks, so any level that appears
                  // during the tick counts as an increase. The stored level passes through
                  // Mth.m_14045_ with bounds 0 and 4, and negative ticks become 0.
                  int level = data == null ? 0 : Mth.m_14045_(data.m_128451_("ZoneLevel"), 0, 4);
                  int ticks = data == null ? 0 : Math.max(0, data.m_128451_("ZoneTicks"));
                  START_OF_TICK_ZONE.put(playerId, new ZoneSnapshot(level, ticks));
               } else {
                  START_OF_TICK_ZONE.remove(playerId);
               }
            }
         }
      }
   }

   // Rolls back any zone level gained during the tick by players who are still out of combat.
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void rejectOutOfCombatZoneIncrease(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         // With no server no player can be looked up, so the records are just dropped.
         if (server == null) {
            START_OF_TICK_ZONE.clear();
         } else {
            for (Map.Entry<UUID, ZoneSnapshot> entry : START_OF_TICK_ZONE.entrySet()) {
               // A player who left during the tick yields null and is skipped.
               ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
               // The eligibility check is repeated because the player may have entered combat
               // during the tick; such a player keeps the gain.
               if (player != null && player.m_6084_() && !player.m_213877_() && !BindingVowContext.isInCombat(player)) {
                  CompoundTag data = getExistingZoneData(player);
                  if (data != null) {
                     int currentLevel = Mth.m_14045_(data.m_128451_("ZoneLevel"), 0, 4);
                     ZoneSnapshot before = entry.getValue();
                     // Only increases are rolled back; an equal or lower level, such as one that
                     // dropped during the tick, stays as it is.
                     if (currentLevel > before.level) {
                        // For example, a record of level 2 with 40 ticks restores level 2 with 39
                        // ticks, and a record at level 0 restores 0 ticks. A record of level 2
                        // with 0 ticks restores 0 ticks, so the effect is removed and not
                        // re-added.
                        int restoredTicks = before.level <= 0 ? 0 : Math.max(0, before.ticks - 1);
                        data.m_128405_("ZoneLevel", before.level);
                        data.m_128405_("ZoneTicks", restoredTicks);
                        synchronizeZoneEffect(player, before.level, restoredTicks);
                     }
                  }
               }
            }

            // Clearing here means the next START builds every record anew, and skipped players
            // leave no stale entry.
            START_OF_TICK_ZONE.clear();
         }
      }
   }

   /**
    * Replaces the zone effect with one matching the given level and duration; if the effect id is
    * not registered, nothing changes.
    */
   private static void synchronizeZoneEffect(ServerPlayer player, int level, int duration) {
      MobEffect zone = ForgeRegistries.MOB_EFFECTS.getValue(ZONE_ID);
      if (zone != null) {
         // Removing the effect may alter curse energy, so it is snapshotted and restored around the change.
         CurseEnergySnapshot curseEnergy = CurseEnergySnapshot.capture(player);
         player.m_21195_(zone);
         if (level > 0 && duration > 0) {
            // The amplifier is level minus one: level 1 gives amplifier 0, and level 4 gives
            // amplifier 3.
            player.m_7292_(new MobEffectInstance(zone, duration, level - 1, false, true, true));
         }

         // capture yields null when the capability or its fields could not be read, and then
         // nothing is restored.
         if (curseEnergy != null) {
            curseEnergy.restore(player);
         }

      }
   }

   /**
    * Returns the CullingBlackFlashZone compound nested under PlayerPersisted in the player's
    * persistent data. Each level is checked with m_128425_ before it is read, so absent data gives
    * null rather than a tag.
    */
   private static CompoundTag getExistingZoneData(Player player) {
      CompoundTag root = player.getPersistentData();
      if (!root.m_128425_("PlayerPersisted", 10)) {
         return null;
      } else {
         CompoundTag persisted = root.m_128469_("PlayerPersisted");
         if (!persisted.m_128425_("CullingBlackFlashZone", 10)) {
            return null;
         } else {
            return persisted.m_128469_("CullingBlackFlashZone");
         }
      }
   }

   /**
    * Drops the record of a player who leaves between the two tick phases.
    */
   @SubscribeEvent
   public static void clearOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      START_OF_TICK_ZONE.remove(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void clearOnServerStop(ServerStoppedEvent event) {
      START_OF_TICK_ZONE.clear();
   }

   /**
    * Level and remaining ticks as read at the start of the tick.
    */
   private static final class ZoneSnapshot {
      private final int level;
      private final int ticks;

      private ZoneSnapshot(int level, int ticks) {
         this.level = level;
         this.ticks = ticks;
      }
   }

   /**
    * Holds a player's jujutsucraft variables object, its three reflected double fields and their
    * values at capture, so restore can write the same values back.
    */
   private static final class CurseEnergySnapshot {
      private final Object variables;
      private final Field currentField;
      private final Field changeField;
      private final Field maximumField;
      private final double current;
      private final double change;
      private final double maximum;

      private CurseEnergySnapshot(Object variables, Field currentField, Field changeField, Field maximumField, double current, double change, double maximum) {
         this.variables = variables;
         this.currentField = currentField;
         this.changeField = changeField;
         this.maximumField = maximumField;
         this.current = current;
         this.change = change;
         this.maximum = maximum;
      }

      /**
       * Finds jujutsucraft's player-variables capability by reflection and reads the three fields.
       * Any failure, such as a missing class, an absent capability or a non-double field, yields
       * null, and the effect change then goes ahead without a snapshot.
       */
      private static CurseEnergySnapshot capture(ServerPlayer player) {
         try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get((Object)null);
            if (capabilityObject instanceof Capability) {
               Capability<?> capability = (Capability)capabilityObject;
               Object variables = player.getCapability(capability).resolve().orElse(null);
               if (variables == null) {
                  return null;
               } else {
                  // getField finds only public fields, declared on the runtime class or inherited.
                  Field currentField = variables.getClass().getField("PlayerCursePower");
                  Field changeField = variables.getClass().getField("PlayerCursePowerChange");
                  Field maximumField = variables.getClass().getField("PlayerCursePowerMAX");
                  return new CurseEnergySnapshot(variables, currentField, changeField, maximumField, currentField.getDouble(variables), changeField.getDouble(variables), maximumField.getDouble(variables));
               }
            } else {
               return null;
            }
         } catch (Throwable ignored) {
            return null;
         }
      }

      /**
       * Writes the three values back to the same object, then calls its syncPlayerVariables with
       * the player. The first failing step silently ends the method; for example, if the first
       * write fails, none of the values are written and nothing is synced.
       */
      private void restore(ServerPlayer player) {
         try {
            this.currentField.setDouble(this.variables, this.current);
            this.changeField.setDouble(this.variables, this.change);
            this.maximumField.setDouble(this.variables, this.maximum);
            this.variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(this.variables, player);
         } catch (Throwable ignored) {
         }

      }
   }
}
