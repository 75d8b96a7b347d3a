/*
 * Raises a player's per-rank cursed-energy caps while they hold the bottomless_well perk, by
 * rewriting their technique data in the jujutsurebalanced mod through reflection. On every server
 * player tick, at start and again at end, refresh reads the current technique object and undoes
 * any earlier patch using a history kept in persistent NBT. It then adds the bonus to each
 * positive finite rank cap and writes back an override only when the JSON differs. After that it
 * recomputes the live maximum and clamps current energy, leaving room for a temporary reserve
 * owned by another system. Two per-player maps cache the last display state and the last patched
 * object, and events drop them on perk change, clone, logout and server stop.
 */
package net.mcreator.culling;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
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

@Mod.EventBusSubscriber(
        modid = "culling",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class BottomlessWellPerkSystem {
   private static final String PERK = "bottomless_well";
   private static final String PERSISTED = "PlayerPersisted";
   private static final String ROOT = "CullingBottomlessWell";
   private static final ResourceLocation SIX_EYES = new ResourceLocation("jujutsucraft", "six_eyes");
   /**
    * Last display state sent for each player, so publish only touches the perk display when
    * something changed.
    */
   private static final Map<UUID, BottomlessWellPerkSystem.Display> DISPLAYS = new HashMap<>();
   /**
    * Last patched technique object and bonus for each player; it lets refresh skip the JSON
    * rebuild on most ticks.
    */
   private static final Map<UUID, BottomlessWellPerkSystem.Cached> PATCHED = new HashMap<>();
   /**
    * Reflection handles, built on the first refresh; if construction throws it stays null and is
    * tried again on the next call.
    */
   private static BottomlessWellPerkSystem.Access access;
   /**
    * Set after the first failure so only that one is logged.
    */
   private static boolean warned;

   private BottomlessWellPerkSystem() {
   }

   /**
    * Returns 0 unless the technique is neither -1 nor 0 and the perk is held. Otherwise it returns
    * 1000, or 500 for techniques 5 and 2, for legitimate six eyes, or when player.m_21023_ is true
    * for the six_eyes effect; e.g. technique 7 with no six eyes gets 1000.
    */
   public static double extraMaximum(ServerPlayer player) {
      int technique = BindingVowContext.getTechnique(player);
      if (technique != -1 && technique != 0 && CullingPerkSystem.hasPerk(player, "bottomless_well")) {
         MobEffect sixEyes = ForgeRegistries.MOB_EFFECTS.getValue(SIX_EYES);
         return technique != 5
                 && technique != 2
                 && !SixEyesSystem.hasLegitimateSixEyes(player)
                 && (sixEyes == null || !player.m_21023_(sixEyes))
                 ? 1000.0
                 : 500.0;
      } else {
         return 0.0;
      }
   }

   /**
    * Returns the history compound under PlayerPersisted/CullingBottomlessWell, creating either
    * level when missing so callers can write into it directly.
    */
   private static CompoundTag data(Player player) {
      CompoundTag root = player.getPersistentData();
      if (!root.m_128425_("PlayerPersisted", 10)) {
         root.m_128365_("PlayerPersisted", new CompoundTag());
      }

      CompoundTag kept = root.m_128469_("PlayerPersisted");
      if (!kept.m_128425_("CullingBottomlessWell", 10)) {
         kept.m_128365_("CullingBottomlessWell", new CompoundTag());
      }

      return kept.m_128469_("CullingBottomlessWell");
   }

   /**
    * Match key for a technique JSON, made from a deep copy with caps, abilities, black-flash
    * chance and clashing power removed, so records match techniques that differ only in those
    * fields.
    */
   private static String shape(JsonObject json) {
      JsonObject key = json.deepCopy();
      key.remove("ceMaxByRank");
      key.remove("abilities");
      key.remove("blackFlashChance");
      key.remove("clashingPower");
      return key.toString();
   }

   // Restores the original caps if the current ones match a previously recorded patch.
   private static JsonObject clean(JsonObject json, CompoundTag history) {
      JsonObject result = json.deepCopy();
      // Without a caps object there is nothing to restore.
      if (!result.has("ceMaxByRank")) {
         return result;
      } else {
         int count = history.m_128451_("Count");
         String shape = shape(json);
         String caps = json.getAsJsonObject("ceMaxByRank").toString();

         // Searches newest first, so the latest matching record wins. A match needs both the shape
         // and the exact applied caps, so caps changed by other code are left as they are.
         for (int i = count - 1; i >= 0; i--) {
            CompoundTag patch = history.m_128469_("Patch" + i);
            if (shape.equals(patch.m_128461_("Shape"))
                  && caps.equals(patch.m_128461_("Applied"))) {
               result.add("ceMaxByRank", JsonParser.parseString(patch.m_128461_("Base")).getAsJsonObject());
               break;
            }
         }

         return result;
      }
   }

   /**
    * Stores one record of base and applied caps under Patch<n> and skips it when an identical
    * shape and applied pair already exists, so the history does not grow on every rebuild.
    */
   private static void remember(CompoundTag history, JsonObject base, JsonObject applied) {
      String shape = shape(applied);
      String caps = applied.getAsJsonObject("ceMaxByRank").toString();
      int count = history.m_128451_("Count");

      for (int i = 0; i < count; i++) {
         CompoundTag old = history.m_128469_("Patch" + i);
         if (shape.equals(old.m_128461_("Shape"))
               && caps.equals(old.m_128461_("Applied"))) {
            return;
         }
      }

      // Keep at most 64 entries, dropping the oldest.
      if (count >= 64) {
         // Shifts Patch1 through Patch63 down one slot and overwrites Patch0; with count 64 the
         // new record then lands in Patch63 and Count stays 64.
         for (int i = 1; i < count; i++) {
            history.m_128365_("Patch" + (i - 1), history.m_128469_("Patch" + i));
         }

         count = 63;
      }

      CompoundTag patch = new CompoundTag();
      patch.m_128359_("Shape", shape);
      patch.m_128359_("Base", base.getAsJsonObject("ceMaxByRank").toString());
      patch.m_128359_("Applied", caps);
      history.m_128365_("Patch" + count, patch);
      history.m_128405_("Count", count + 1);
   }

   /**
    * A player who lost the perk but still has a history is still processed: the bonus is then 0,
    * so the base caps are written back.
    */
   private static void refresh(ServerPlayer player, boolean beforeNative) {
      if (!CullingPerkSystem.hasPerk(player, "bottomless_well")
            && !player.getPersistentData().m_128469_("PlayerPersisted").m_128425_("CullingBottomlessWell", 10)) {
         publish(player, false);
      } else {
         try {
            BottomlessWellPerkSystem.Access api = api();
            // api() runs before this check so reflection failures land in the catch below. While
            // jjr_foreign_swap is set, nothing is patched or published.
            if (player.getPersistentData().m_128471_("jjr_foreign_swap")) {
               return;
            }

            int technique = BindingVowContext.getTechnique(player);
            double bonus = extraMaximum(player);
            // Technique 18 only gets its display updated and is never patched.
            if (technique == 18) {
               publish(player, bonus > 0.0);
               return;
            }

            Object ct = api.currentCt.invoke(null, player);
            if (ct == null) {
               publish(player, false);
               return;
            }

            BottomlessWellPerkSystem.Cached cached = PATCHED.get(player.m_20148_());
            // Fast path for the same technique object (by identity) and the same bonus. When
            // player.f_19797_ is a multiple of 20, a full rebuild runs anyway.
            if (cached != null
                  && cached.ct() == ct
                  && cached.bonus() == bonus
                  && player.f_19797_ % 20 != 0) {
               if (bonus > 0.0) {
                  settleMaximum(player, api, ct, beforeNative);
               }

               publish(player, bonus > 0.0);
               return;
            }

            // The deep copy keeps original untouched for the equality check further down.
            JsonObject original = ((JsonObject)api.toJson.invoke(ct)).deepCopy();
            CompoundTag history = data(player);
            // Any earlier patch is undone first, so the bonus is never added on top of itself.
            JsonObject base = clean(original, history);
            JsonObject desired = base.deepCopy();
            Object baseCt = api.fromJson.invoke(null, base);
            JsonObject caps = new JsonObject();

            // Caps are resolved from the unpatched object for every rank, and only positive finite
            // values get the bonus: with bonus 1000, 2000 becomes 3000 while 0 stays 0.
            for (Object rank : api.ranks) {
               double raw = ((Number)api.resolveCe.invoke(null, baseCt, rank)).doubleValue();
               caps.addProperty(((Enum)rank).name(), raw > 0.0 && Double.isFinite(raw) ? raw + bonus : raw);
            }

            if (bonus > 0.0) {
               desired.add("ceMaxByRank", caps);
            }

            // The override is set and pushed only on change. remember records the pair first so a
            // later clean can undo it.
            if (!desired.equals(original)) {
               if (bonus > 0.0) {
                  remember(history, base, desired);
               }

               Object replacement = api.fromJson.invoke(null, desired);
               api.set.invoke(null, player.m_20148_(), replacement);
               api.push.invoke(null, player.m_20148_());
               ct = replacement;
            }

            // The live maximum is resettled while the bonus applies, right after a patch was
            // undone, or when the previous run had applied one, so losing the perk lowers the
            // maximum.
            if ((bonus > 0.0 || !base.equals(original) || history.m_128471_("Applied")) && technique != -1 && technique != 0) {
               settleMaximum(player, api, ct, beforeNative);
            }

            history.m_128379_("Applied", bonus > 0.0);
            PATCHED.put(player.m_20148_(), new BottomlessWellPerkSystem.Cached(ct, bonus));
            publish(player, bonus > 0.0);
         } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!warned) {
               warned = true;
               LogUtils.getLogger().error("[Culling] Bottomless Well update failed.", failure);
            }
         }
      }
   }

   /**
    * Maximum is the rank cap from ct plus fingers times the per-finger value from the misc config;
    * a cap of 3000 with 2 fingers at 100 gives 3200.
    */
   private static void settleMaximum(ServerPlayer player, BottomlessWellPerkSystem.Access api, Object ct, boolean beforeNative) throws ReflectiveOperationException {
      Object rank = api.rank.invoke(null, player);
      double maximum = ((Number)api.resolveCe.invoke(null, ct, rank)).doubleValue();
      int fingers = ((Number)api.fingers.invoke(null, player.m_20148_())).intValue();
      if (fingers > 0) {
         maximum += fingers * ((Number)api.fingerCe.invoke(api.misc.invoke(null))).doubleValue();
      }

      applyMaximum(player, api, maximum, beforeNative);
   }

   private static void applyMaximum(ServerPlayer player, BottomlessWellPerkSystem.Access api, double maximum, boolean beforeNative) throws ReflectiveOperationException {
      // Non-finite or non-positive maxima are ignored, as are players without the capability.
      if (Double.isFinite(maximum) && !(maximum <= 0.0)) {
         Object vars = player.getCapability(api.capability).resolve().orElse((Object)null);
         if (vars != null) {
            double current = api.current.getDouble(vars);
            double oldMaximum = api.maximum.getDouble(vars);
            if (Double.isFinite(current)) {
               CompoundTag kept = player.getPersistentData().m_128469_("PlayerPersisted");
               CompoundTag zone = kept.m_128469_("CullingBlackFlashZone");
               // While a CullingBlackFlashZone boost is active, energy above the new maximum is
               // kept as reserve, up to the stored remaining amount: maximum 3000, current 3500
               // and remaining 800 give a reserve of 500.
               double reserve = zone.m_128471_("TemporaryCeActive")
                     ? Math.min(Math.max(0.0, zone.m_128459_("TemporaryCeRemaining")), Math.max(0.0, current - maximum))
                     : 0.0;
               // Rebases the zone on the new maximum so its own bookkeeping matches.
               if (zone.m_128471_("TemporaryCeActive")) {
                  zone.m_128347_("BaseCeMaximum", maximum);
                  zone.m_128347_("TemporaryCeRemaining", reserve);
               }

               // Current is clamped to maximum plus reserve. At tick start with a reserve, the
               // stored maximum is raised to cover current; at tick end it drops back to the base
               // maximum.
               double safeCurrent = Math.min(current, maximum + reserve);
               double target = beforeNative && reserve > 0.0 ? Math.max(maximum, safeCurrent) : maximum;
               CompoundTag mba = kept.m_128469_("CullingKashimoBindingVow");
               // Keeps the stored protected base of CullingKashimoBindingVow in step while its
               // flag is set.
               if (mba.m_128471_("MaximumWasProtected")) {
                  mba.m_128347_("ProtectedBaseMaximum", maximum);
               }

               // Writes and syncs only when a value changed, so sync is not called on every tick.
               if (target != oldMaximum || safeCurrent != current) {
                  api.maximum.setDouble(vars, target);
                  api.current.setDouble(vars, safeCurrent);
                  api.sync.invoke(vars, player);
               }
            }
         }
      }
   }

   /**
    * Clears the display once when the perk is gone. Otherwise it updates the display when the
    * enabled state changes or when the player object differs from the cached one, as after a
    * clone.
    */
   private static void publish(ServerPlayer player, boolean enabled) {
      BottomlessWellPerkSystem.Display old = DISPLAYS.get(player.m_20148_());
      if (!CullingPerkSystem.hasPerk(player, "bottomless_well")) {
         if (old != null) {
            DISPLAYS.remove(player.m_20148_());
            CullingPerkSystem.clearDisplay(player, "bottomless_well");
         }
      } else if (old == null || old.player() != player || old.enabled() != enabled) {
         CullingPerkSystem.updateDisplay(player, "bottomless_well", enabled, 0, 0, 0);
         DISPLAYS.put(player.m_20148_(), new BottomlessWellPerkSystem.Display(player, enabled));
      }
   }

   /**
    * Runs with beforeNative true, so the maximum may temporarily cover reserve energy until
    * tickEnd settles it.
    */
   @SubscribeEvent(
           priority = EventPriority.HIGH
   )
   public static void tickStart(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
         refresh(player, true);
      }
   }

   @SubscribeEvent(
           priority = EventPriority.LOW
   )
   public static void tickEnd(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         refresh(player, false);
      }
   }

   /**
    * Dropping both caches forces a full rebuild and a display update right away.
    */
   @SubscribeEvent
   public static void changed(CullingPerkSystem.Changed event) {
      DISPLAYS.remove(event.player().m_20148_());
      PATCHED.remove(event.player().m_20148_());
      refresh(event.player(), false);
   }

   @SubscribeEvent
   public static void clonePlayer(PlayerEvent.Clone event) {
      CompoundTag source = event.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
      CompoundTag root = event.getEntity().getPersistentData();
      if (!root.m_128425_("PlayerPersisted", 10)) {
         root.m_128365_("PlayerPersisted", new CompoundTag());
      }

      if (source.m_128425_("CullingBottomlessWell", 10)) {
         root.m_128469_("PlayerPersisted").m_128365_("CullingBottomlessWell", source.m_128469_("CullingBottomlessWell").m_6426_());
      }

      DISPLAYS.remove(event.getEntity().m_20148_());
      PATCHED.remove(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      DISPLAYS.remove(event.getEntity().m_20148_());
      PATCHED.remove(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      DISPLAYS.clear();
      PATCHED.clear();
   }

   private static BottomlessWellPerkSystem.Access api() throws ReflectiveOperationException {
      if (access == null) {
         access = new BottomlessWellPerkSystem.Access();
      }

      return access;
   }

   /**
    * Looks up each needed class, method and field of the other mods by name. Any missing one
    * throws, and refresh catches it.
    */
   private static final class Access {
      final Method currentCt;
      final Method toJson;
      final Method fromJson;
      final Method set;
      final Method push;
      final Method rank;
      final Method resolveCe;
      final Method fingers;
      final Method misc;
      final Method fingerCe;
      final Method sync;
      final Object[] ranks;
      final Capability<Object> capability;
      final Field current;
      final Field maximum;

      Access() throws ReflectiveOperationException {
         Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
         Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
         Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
         Class<?> ranksClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
         this.currentCt = resolver.getMethod("getCurrentCtForPlayer", Entity.class);
         this.toJson = ct.getMethod("toJson");
         this.fromJson = ct.getMethod("fromJson", JsonObject.class);
         this.set = manager.getMethod("setOverride", UUID.class, ct);
         this.push = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket").getMethod("pushToUuidIfOnline", UUID.class);
         this.rank = Class.forName("com.jujutsurebalanced.PlayerStatsHandler").getMethod("getRankFromAdvancements", ServerPlayer.class);
         this.resolveCe = resolver.getMethod("resolveCeMax", ct, ranksClass);
         // Every rank constant, taken from the enum's values() and walked in refresh to build the
         // per-rank caps.
         this.ranks = (Object[])ranksClass.getMethod("values").invoke(null);
         this.fingers = manager.getMethod("getFingers", UUID.class);
         Class<?> miscManager = Class.forName("com.jujutsurebalanced.data.MiscConfigManager");
         this.misc = miscManager.getMethod("getConfig");
         this.fingerCe = this.misc.getReturnType().getMethod("getSukunaFingerCePerFinger");
         Class<?> owner = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
         this.capability = (Capability<Object>)owner.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
         Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");
         this.current = vars.getField("PlayerCursePower");
         this.maximum = vars.getField("PlayerCursePowerMAX");
         this.sync = vars.getMethod("syncPlayerVariables", Entity.class);
      }
   }

   /**
    * ct is compared by identity in the fast path of refresh.
    */
   private static record Cached(Object ct, double bonus) {
   }

   /**
    * player is compared by identity in publish.
    */
   private static record Display(ServerPlayer player, boolean enabled) {
   }
}
