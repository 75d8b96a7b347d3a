/*
 * Raises a player's black flash chance by 0.2 while they hold the blessed_by_sparks perk and have
 * a technique above zero. It does this by rewriting that player's per-player technique override
 * through methods looked up by reflection at first use. The tick handlers call refresh twice per
 * server tick. Refresh keeps the original chance for each technique in the player's persistent
 * NBT, so a value it has already raised maps back to its base and is never raised twice.
 * Perk-change, clone, logout and server-stop events drop the per-UUID caches so the next pass
 * recomputes and republishes the perk display.
 */
package net.mcreator.culling;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlessedBySparksPerkSystem {
   private static final String PERK = "blessed_by_sparks";
   private static final String PERSISTED = "PlayerPersisted";
   private static final String ROOT = "CullingBlessedBySparks";
   private static final double CHANCE_BONUS = 0.2;
   /**
    * Last display state sent per player, so the display is only pushed again when the player
    * object or the enabled flag changes.
    */
   private static final Map<UUID, BlessedBySparksPerkSystem.Display> DISPLAYS = new HashMap();
   /**
    * Technique object and enabled flag seen on the last full pass per player; refresh uses it to
    * skip the JSON work on most ticks.
    */
   private static final Map<UUID, BlessedBySparksPerkSystem.Cached> CACHED = new HashMap();
   /**
    * Built lazily by api(); stays null if the lookup throws, so the next call tries again.
    */
   private static BlessedBySparksPerkSystem.Access access;
   /**
    * Only the first refresh failure is logged while the class is loaded.
    */
   private static boolean warned;

   private BlessedBySparksPerkSystem() {
   }

   /**
    * Both conditions are needed: a perk holder whose technique is 0 or below gets no bonus.
    */
   public static boolean canReachZoneFive(ServerPlayer player) {
      return BindingVowContext.getTechnique(player) > 0 && CullingPerkSystem.hasPerk(player, "blessed_by_sparks");
   }

   /**
    * Creates the two nested compound tags (NBT type 10) if missing and returns the live inner tag,
    * so writes to it land in the player's data.
    */
   private static CompoundTag data(ServerPlayer player) {
      CompoundTag root = player.getPersistentData();
      if (!root.m_128425_("PlayerPersisted", 10)) {
         root.m_128365_("PlayerPersisted", new CompoundTag());
      }

      CompoundTag kept = root.m_128469_("PlayerPersisted");
      if (!kept.m_128425_("CullingBlessedBySparks", 10)) {
         kept.m_128365_("CullingBlessedBySparks", new CompoundTag());
      }

      return kept.m_128469_("CullingBlessedBySparks");
   }

   private static double rawChance(JsonObject json) {
      return json.has("blackFlashChance") ? json.get("blackFlashChance").getAsDouble() : -1.0;
   }

   /**
    * Tolerance for comparing the stored Applied double with the chance read back from the JSON,
    * which may differ by rounding.
    */
   private static boolean same(double a, double b) {
      return Math.abs(a - b) <= 1.0E-7;
   }

   /**
    * When disabled the original comes back unchanged, even -1. Otherwise a negative original falls
    * back to the config default: 5.0 gives 5.2; -1 with a default of 10 gives 10.2; 99.9 is
    * clamped to 100.
    */
   private static double adjustedChance(double original, double fallback, boolean enabled) {
      if (!enabled) {
         return original;
      } else {
         double base = original >= 0.0 ? original : fallback;
         return Math.max(0.0, Math.min(100.0, base + 0.2));
      }
   }

   // Applies or reverts the black flash chance bonus on the player's CT override,
   // remembering the original values per technique so the bonus is never stacked.
   private static void refresh(ServerPlayer player) {
      boolean enabled = canReachZoneFive(player);
      // Disabled and no stored tag means nothing was ever applied and nothing needs reverting, so
      // only the display is refreshed.
      if (!enabled && !player.getPersistentData().m_128469_("PlayerPersisted").m_128425_("CullingBlessedBySparks", 10)) {
         publish(player, false);
      } else {
         try {
            // While this persistent flag is set the override is left alone and no display is
            // published.
            if (player.getPersistentData().m_128471_("jjr_foreign_swap")) {
               return;
            }

            BlessedBySparksPerkSystem.Access api = api();
            int technique = BindingVowContext.getTechnique(player);
            Object current = api.currentCt.invoke((Object)null, player);
            if (current == null) {
               publish(player, false);
               return;
            }

            BlessedBySparksPerkSystem.Cached cached = CACHED.get(player.m_20148_());
            // Shortcut: same technique object and enabled state, so the JSON pass is skipped
            // except on every 20th tick, which forces a recheck.
            if (cached != null && cached.ct() == current && cached.enabled() == enabled && player.f_19797_ % 20 != 0) {
               publish(player, enabled);
               return;
            }

            CompoundTag root = data(player);
            // Reading a missing key gives a detached empty tag; it is attached again at the end of
            // the enabled branch.
            CompoundTag patch = root.m_128469_(Integer.toString(technique));
            JsonObject json = ((JsonObject)api.toJson.invoke(current)).deepCopy();
            double raw = rawChance(json);
            CompoundTag origins = patch.m_128469_("Origins");
            String rawKey = Double.toString(raw);
            // Latest means the current chance is the value this class last wrote. Historical means
            // some earlier written value maps back to an original under its string key.
            boolean latest = patch.m_128425_("Applied", 6) && same(raw, patch.m_128459_("Applied"));
            boolean historical = origins.m_128425_(rawKey, 6);
            boolean owned = latest || historical;
            // Example: raw 5.0 on the first pass gives original 5.0 and applied 5.2. On the next
            // pass raw is 5.2, origins["5.2"] returns 5.0, and the result is 5.2 again instead of
            // 5.4.
            double original = historical ? origins.m_128459_(rawKey) : (latest ? patch.m_128459_("Original") : raw);
            // Default chance from the reflected config, used only when the JSON has no chance key.
            double fallback = ((Number)api.defaultChance.invoke(api.config.invoke((Object)null))).doubleValue();
            double adjusted = adjustedChance(original, fallback, enabled);
            Object rawOverride = api.get.invoke((Object)null, player.m_20148_());
            if (enabled) {
               // Recorded only on first contact: whether an override already existed and the
               // untouched JSON, so a later revert can tell if the override can simply be removed.
               if (!owned) {
                  patch.m_128379_("MadeOverride", rawOverride == null);
                  patch.m_128359_("BaseJson", json.toString());
               }

               patch.m_128347_("Original", original);
               patch.m_128347_("Applied", adjusted);
               // Each applied value is keyed back to its original, so the base can still be found
               // after the applied value changes.
               origins.m_128347_(Double.toString(adjusted), original);
               patch.m_128365_("Origins", origins);
               root.m_128365_(Integer.toString(technique), patch);
            }

            JsonObject desired = json.deepCopy();
            // A negative result means the original JSON had no chance, so the key is left out.
            if (adjusted >= 0.0) {
               desired.addProperty("blackFlashChance", adjusted);
            } else {
               desired.remove("blackFlashChance");
            }
            // Revert path: the override was created here and the restored JSON matches the saved
            // base exactly, so the whole override is removed instead of rewritten.
            if (!enabled && owned && patch.m_128471_("MadeOverride") && desired.toString().equals(patch.m_128461_("BaseJson"))) {
               api.remove.invoke((Object)null, player.m_20148_());
               api.sync.invoke((Object)null, player.m_20148_());
               current = null;
            } else if (!desired.equals(json)) {
               Object replacement = api.fromJson.invoke((Object)null, desired);
               api.set.invoke((Object)null, player.m_20148_(), replacement);
               api.sync.invoke((Object)null, player.m_20148_());
               current = replacement;
            }

            CACHED.put(player.m_20148_(), new BlessedBySparksPerkSystem.Cached(current, enabled));
            publish(player, enabled);
         } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!warned) {
               warned = true;
               LogUtils.getLogger().error("[Culling] Blessed by Sparks update failed.", failure);
            }
         }
      }
   }

   /**
    * A player without the perk has their entry and display cleared, but only if something was
    * published before.
    */
   private static void publish(ServerPlayer player, boolean enabled) {
      BlessedBySparksPerkSystem.Display old = DISPLAYS.get(player.m_20148_());
      if (!CullingPerkSystem.hasPerk(player, "blessed_by_sparks")) {
         if (old != null) {
            DISPLAYS.remove(player.m_20148_());
            CullingPerkSystem.clearDisplay(player, "blessed_by_sparks");
         }
      } else {
         // Comparing the player object by identity makes a new ServerPlayer after respawn publish
         // again.
         if (old == null || old.player() != player || old.enabled() != enabled) {
            CullingPerkSystem.updateDisplay(player, "blessed_by_sparks", enabled, 0, 0, 0);
            DISPLAYS.put(player.m_20148_(), new BlessedBySparksPerkSystem.Display(player, enabled));
         }

      }
   }

   /**
    * Running at START with HIGH and at END with LOW places the adjusted chance ahead of
    * normal-priority tick handlers and reapplies it after them.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGH
   )
   public static void start(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
         refresh(player);
      }

   }

   @SubscribeEvent(
      priority = EventPriority.LOW
   )
   public static void end(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         refresh(player);
      }

   }

   @SubscribeEvent
   public static void changed(CullingPerkSystem.Changed event) {
      // Clearing both caches forces a full pass and a republished display, instead of the 20-tick
      // shortcut.
      CACHED.remove(event.player().m_20148_());
      DISPLAYS.remove(event.player().m_20148_());
      refresh(event.player());
      BlackFlashZoneSystem.enforceZoneFiveEligibility(event.player());
   }

   @SubscribeEvent
   public static void clonePlayer(PlayerEvent.Clone event) {
      // Reading a missing key yields an empty tag, so a player with no saved state copies nothing.
      CompoundTag old = event.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
      CompoundTag root = event.getEntity().getPersistentData();
      if (!root.m_128425_("PlayerPersisted", 10)) {
         root.m_128365_("PlayerPersisted", new CompoundTag());
      }

      if (old.m_128425_("CullingBlessedBySparks", 10)) {
         // Copies the saved originals to the new entity so a respawned player still reverts to the
         // right base. The copy keeps the two entities from sharing one tag object.
         root.m_128469_("PlayerPersisted").m_128365_("CullingBlessedBySparks", old.m_128469_("CullingBlessedBySparks").m_6426_());
      }

      CACHED.remove(event.getEntity().m_20148_());
      DISPLAYS.remove(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      CACHED.remove(event.getEntity().m_20148_());
      DISPLAYS.remove(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      CACHED.clear();
      DISPLAYS.clear();
   }

   /**
    * Any missing class or method makes the constructor throw. Refresh catches this, and the next
    * call retries.
    */
   private static BlessedBySparksPerkSystem.Access api() throws ReflectiveOperationException {
      if (access == null) {
         access = new BlessedBySparksPerkSystem.Access();
      }

      return access;
   }

   // Reflective handles into the optional jujutsurebalanced mod.
   private static final class Access {
      final Method currentCt;
      final Method get;
      final Method toJson;
      final Method fromJson;
      final Method set;
      final Method remove;
      final Method sync;
      final Method config;
      final Method defaultChance;

      Access() throws ReflectiveOperationException {
         // Every handle is resolved up front, so the first missing class or method fails the whole
         // lookup.
         Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
         Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
         this.currentCt = Class.forName("com.jujutsurebalanced.data.CTResolver").getMethod("getCurrentCtForPlayer", Entity.class);
         this.get = manager.getMethod("getOverride", UUID.class);
         this.toJson = ct.getMethod("toJson");
         this.fromJson = ct.getMethod("fromJson", JsonObject.class);
         this.set = manager.getMethod("setOverride", UUID.class, ct);
         this.remove = manager.getMethod("removeOverride", UUID.class);
         this.sync = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket").getMethod("pushToUuidIfOnline", UUID.class);
         this.config = Class.forName("com.jujutsurebalanced.data.OverallConfigManager").getMethod("getConfig");
         // Looked up on getConfig's return type, so the config class never has to be named.
         this.defaultChance = this.config.getReturnType().getMethod("getDefaultBlackFlashChance");
      }
   }

   /**
    * Last published display state.
    */
   private static record Display(ServerPlayer player, boolean enabled) {
   }

   /**
    * Technique object identity and enabled flag from the last full refresh pass.
    */
   private static record Cached(Object ct, boolean enabled) {
   }
}
