/*
 * Makes two cockroach abilities of technique 23 cost nothing, and gives the wave a 120-tick
 * cooldown, while a player with that technique has the domain effect. Once that stops, it puts the
 * earlier values back. It works through per-player override classes from another mod, reached only
 * by reflection, and handles each override as JSON. Four persistent-data keys track the state: a
 * lock flag, whether an override existed before, the baseline JSON and the last applied JSON. The
 * tick handler applies or restores, logout and clone force a restore, and every restore attempt
 * clears the keys afterwards.
 */
package net.mcreator.culling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KurourushiBindingVowSystem {
   /**
    * Technique number compared with BindingVowContext.getTechnique, and passed as the technique
    * key to the override and config lookups.
    */
   private static final int KUROURUSHI_TECHNIQUE = 23;
   /**
    * Ability ids matched against either abilityId or skillId in the override JSON.
    */
   private static final int WAVE_OF_COCKROACHES = 2306;
   private static final int ONSLAUGHT_OF_COCKROACHES = 2307;
   /**
    * Written onto the wave ability while it is free; on restore, the baseline's value replaces it
    * when the baseline has one.
    */
   private static final int WAVE_COOLDOWN_TICKS = 120;
   /**
    * Persistent-data keys; apply writes all four and clearTracking removes them together.
    */
   private static final String LOCK_ACTIVE = "CullingKurourushiFreeCockroachActive";
   private static final String HAD_OVERRIDE = "CullingKurourushiFreeCockroachHadOverride";
   private static final String ORIGINAL_JSON = "CullingKurourushiFreeCockroachOriginalJson";
   private static final String APPLIED_JSON = "CullingKurourushiFreeCockroachAppliedJson";
   private static final ResourceLocation DOMAIN_EFFECT_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
   /**
    * Static, so it is shared by all players and only the first reflection failure is printed.
    */
   private static boolean warnedAboutJjrb;

   private KurourushiBindingVowSystem() {
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void maintainFreeCockroachMoves(TickEvent.PlayerTickEvent event) {
      // Only the START phase of server-side players is handled, so the work runs once per player
      // tick.
      if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
         return;
      }

      boolean shouldBeFree = player.m_6084_()
         && BindingVowContext.getTechnique(player) == KUROURUSHI_TECHNIQUE
         && hasActiveDomain(player);
      if (shouldBeFree) {
         // Re-applies every fifth tick, or at once when no lock is set yet. For example, with the
         // lock set, tick 37 does nothing, while tick 40 checks the override again, so edits made
         // elsewhere are picked up within five ticks.
         if (player.f_19797_ % 5 == 0 || !player.getPersistentData().m_128471_(LOCK_ACTIVE)) {
            applyFreeCockroachCosts(player);
         }

         return;
      }

      // Any failed condition leads here; restore does nothing unless the lock key is set.
      restoreCockroachCosts(player);
   }

   private static boolean hasActiveDomain(ServerPlayer player) {
      MobEffect domain = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT_ID);
      // A missing registry entry yields false rather than an error.
      return domain != null && player.m_21023_(domain);
   }

   // Uses the optional Jujutsu Rebalanced classes by reflection; does nothing if they are absent.
   private static void applyFreeCockroachCosts(ServerPlayer player) {
      try {
         Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
         Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
         Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
         CompoundTag data = player.getPersistentData();
         UUID uuid = player.m_20148_();
         // Reflective static lookup of this player's override for technique 23; null means no
         // override exists.
         Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, Integer.TYPE).invoke(null, uuid, KUROURUSHI_TECHNIQUE);
         boolean tracking = data.m_128471_(LOCK_ACTIVE);
         if (tracking && currentOverride != null) {
            String currentJson = serializeCtData(ctDataClass, currentOverride);
            String appliedJson = data.m_128461_(APPLIED_JSON);
            // Unchanged since the last apply, so the free values are still in place and nothing is
            // written or synced.
            if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
               return;
            }

            // The override was changed elsewhere: keep those changes but with the original cockroach values as baseline.
            Object oldBaseline = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_JSON));
            // Writes the saved cockroach costs and cooldown back into the edited override, so the
            // new baseline does not record the zero costs. If no baseline was saved, the current
            // override is taken as it is.
            Object updatedBaseline = restoreCockroachValues(ctDataClass, currentOverride, oldBaseline);
            data.m_128379_(HAD_OVERRIDE, true);
            data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, updatedBaseline));
            currentOverride = updatedBaseline;
         }

         // Reached when no override exists, including when a tracked override was removed
         // elsewhere. The configured technique data becomes the baseline, and HAD_OVERRIDE false
         // makes restore remove the override rather than set one.
         if (currentOverride == null) {
            Object configured = configClass.getMethod("getCtByTechniqueNumber", Integer.TYPE).invoke(null, KUROURUSHI_TECHNIQUE);
            if (configured == null) {
               return;
            }

            data.m_128379_(HAD_OVERRIDE, false);
            data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, configured));

            currentOverride = configured;
         } else if (!tracking) {
            data.m_128379_(HAD_OVERRIDE, true);
            data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, currentOverride));
         }

         // Both costs become zero and the wave cooldown 120 ticks. If any of the three edits finds
         // no matching ability, the result is null and tracking is dropped, so nothing is left
         // half-applied.
         Object freeOverride = copyWithCockroachOverrides(ctDataClass, currentOverride, 0.0, 0.0, WAVE_COOLDOWN_TICKS);
         if (freeOverride == null) {
            clearTracking(data);
            return;
         }

         // The free copy is normalized before it is stored, and its JSON is recorded only after
         // setOverride returns; the next check compares against that JSON.
         configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, freeOverride);
         managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, freeOverride);
         data.m_128379_(LOCK_ACTIVE, true);
         data.m_128359_(APPLIED_JSON, serializeCtData(ctDataClass, freeOverride));
         syncJjrbOverride(uuid);
      } catch (ClassNotFoundException e) {
      } catch (Throwable exception) {
         // Any failure other than missing classes lands here and is printed only the first time.
         warnJjrbOnce("Could not make Kurourushi's cockroach moves free.", exception);
      }
   }

   private static void restoreCockroachCosts(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      // Only players with the lock set have anything to undo.
      if (data.m_128471_(LOCK_ACTIVE)) {
         try {
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            UUID uuid = player.m_20148_();
            Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, Integer.TYPE).invoke(null, uuid, KUROURUSHI_TECHNIQUE);
            String originalJson = data.m_128461_(ORIGINAL_JSON);
            String appliedJson = data.m_128461_(APPLIED_JSON);
            boolean hadOverride = data.m_128471_(HAD_OVERRIDE);
            if (currentOverride != null) {
               String currentJson = serializeCtData(ctDataClass, currentOverride);
               // The override is still exactly what apply wrote. It goes back to the snapshot if
               // an override existed before; otherwise it is removed.
               if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
                  if (hadOverride && !originalJson.isEmpty()) {
                     Object original = parseCtData(ctDataClass, originalJson);
                     managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, original);
                  } else {
                     managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
                  }
               } else {
                  // Edited since apply: those edits are kept, and only the baseline's cockroach
                  // costs and cooldown are written back.
                  Object baseline = parseCtData(ctDataClass, originalJson);
                  Object restored = restoreCockroachValues(ctDataClass, currentOverride, baseline);
                  managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
               }

               // Skipped when the override is already gone, since nothing was written.
               syncJjrbOverride(uuid);
            }
         } catch (ClassNotFoundException e) {
            return;
         } catch (Throwable exception) {
            warnJjrbOnce("Could not restore Kurourushi's cockroach move costs.", exception);
         } finally {
            // Runs on every path, including failures and missing classes, so tracking is dropped
            // once a restore has been attempted.
            clearTracking(data);
         }
      }
   }

   private static Object copyWithCockroachOverrides(Class<?> ctDataClass, Object source, double firstCost, double secondCost, int waveCooldownTicks) throws Exception {
      // Deep-copied so the edits never touch the object that toJson returned.
      JsonObject json = getJson(ctDataClass, source).deepCopy();
      boolean foundFirst = setAbilityCost(json, WAVE_OF_COCKROACHES, firstCost);
      boolean foundSecond = setAbilityCost(json, ONSLAUGHT_OF_COCKROACHES, secondCost);
      boolean foundWaveCooldown = setAbilityCooldownTicks(json, WAVE_OF_COCKROACHES, waveCooldownTicks);
      // All three edits must hit at least one entry; otherwise the result is null.
      return foundFirst && foundSecond && foundWaveCooldown ? fromJson(ctDataClass, json) : null;
   }

   private static Object restoreCockroachValues(Class<?> ctDataClass, Object target, Object baseline) throws Exception {
      // With either side null, the target is returned unchanged.
      if (target != null && baseline != null) {
         JsonObject targetJson = getJson(ctDataClass, target).deepCopy();
         JsonObject baselineJson = getJson(ctDataClass, baseline);
         Map<Integer, Double> originalCosts = readCockroachCosts(baselineJson);
         Double firstCost = originalCosts.get(WAVE_OF_COCKROACHES);
         Double secondCost = originalCosts.get(ONSLAUGHT_OF_COCKROACHES);
         // Only values present in the baseline are copied. For example, a baseline wave entry
         // without cooldownTicks leaves the target's current cooldown in place, which may still be
         // 120.
         Integer waveCooldownTicks = readAbilityCooldownTicks(baselineJson, WAVE_OF_COCKROACHES);
         if (firstCost != null) {
            setAbilityCost(targetJson, WAVE_OF_COCKROACHES, firstCost);
         }

         if (secondCost != null) {
            setAbilityCost(targetJson, ONSLAUGHT_OF_COCKROACHES, secondCost);
         }

         if (waveCooldownTicks != null) {
            setAbilityCooldownTicks(targetJson, WAVE_OF_COCKROACHES, waveCooldownTicks);
         }

         return fromJson(ctDataClass, targetJson);
      } else {
         return target;
      }
   }

   private static Map<Integer, Double> readCockroachCosts(JsonObject ctJson) {
      Map<Integer, Double> costs = new HashMap<>();
      if (ctJson.has("abilities") && ctJson.get("abilities").isJsonArray()) {
         for (JsonElement element : ctJson.getAsJsonArray("abilities")) {
            if (element.isJsonObject()) {
               JsonObject ability = element.getAsJsonObject();
               // A missing cost counts as 0.0; when several entries match one id, the last one's
               // cost wins.
               double cost = ability.has("cost") ? ability.get("cost").getAsDouble() : 0.0;
               if (matchesAbility(ability, WAVE_OF_COCKROACHES)) {
                  costs.put(WAVE_OF_COCKROACHES, cost);
               }

               if (matchesAbility(ability, ONSLAUGHT_OF_COCKROACHES)) {
                  costs.put(ONSLAUGHT_OF_COCKROACHES, cost);
               }
            }
         }

         return costs;
      } else {
         return costs;
      }
   }

   private static boolean setAbilityCost(JsonObject ctJson, int targetId, double cost) {
      if (ctJson.has("abilities") && ctJson.get("abilities").isJsonArray()) {
         boolean found = false;

         // Every matching entry is set, not just the first.
         for (JsonElement element : ctJson.getAsJsonArray("abilities")) {
            if (element.isJsonObject()) {
               JsonObject ability = element.getAsJsonObject();
               if (matchesAbility(ability, targetId)) {
                  ability.addProperty("cost", cost);
                  found = true;
               }
            }
         }

         return found;
      } else {
         return false;
      }
   }

   private static Integer readAbilityCooldownTicks(JsonObject ctJson, int targetId) {
      if (ctJson.has("abilities") && ctJson.get("abilities").isJsonArray()) {
         // Unlike the cost reader, the first matching entry that has cooldownTicks decides.
         for (JsonElement element : ctJson.getAsJsonArray("abilities")) {
            if (element.isJsonObject()) {
               JsonObject ability = element.getAsJsonObject();
               if (matchesAbility(ability, targetId) && ability.has("cooldownTicks")) {
                  return ability.get("cooldownTicks").getAsInt();
               }
            }
         }

         return null;
      } else {
         return null;
      }
   }

   private static boolean setAbilityCooldownTicks(JsonObject ctJson, int targetId, int cooldownTicks) {
      if (ctJson.has("abilities") && ctJson.get("abilities").isJsonArray()) {
         boolean found = false;

         for (JsonElement element : ctJson.getAsJsonArray("abilities")) {
            if (element.isJsonObject()) {
               JsonObject ability = element.getAsJsonObject();
               if (matchesAbility(ability, targetId)) {
                  // Negative values are clamped; for example, -5 is written as 0.
                  ability.addProperty("cooldownTicks", Math.max(0, cooldownTicks));
                  found = true;
               }
            }
         }

         return found;
      } else {
         return false;
      }
   }

   private static boolean matchesAbility(JsonObject ability, int targetId) {
      // Either id field may match; a non-numeric id throws, and the caller's catch handles it.
      return ability.has("abilityId") && ability.get("abilityId").getAsInt() == targetId
         || ability.has("skillId") && ability.get("skillId").getAsInt() == targetId;
   }

   private static JsonObject getJson(Class<?> ctDataClass, Object ctData) throws Exception {
      // Casts the toJson result to JsonObject; any other type makes the cast throw.
      return (JsonObject)ctDataClass.getMethod("toJson").invoke(ctData);
   }

   private static Object fromJson(Class<?> ctDataClass, JsonObject json) throws Exception {
      return ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, json);
   }

   private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
      return getJson(ctDataClass, ctData).toString();
   }

   private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
      // Null or empty text gives null, which restoreCockroachValues treats as no baseline.
      if (jsonText != null && !jsonText.isEmpty()) {
         JsonObject json = JsonParser.parseString(jsonText).getAsJsonObject();
         return fromJson(ctDataClass, json);
      } else {
         return null;
      }
   }

   private static void syncJjrbOverride(UUID uuid) throws Exception {
      Class<?> packetClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
      // Calls the packet class's static pushToUuidIfOnline with this player's UUID after each
      // override change.
      packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
   }

   private static void clearTracking(CompoundTag data) {
      // Removes all four keys, so the next apply starts from a fresh snapshot.
      data.m_128473_(LOCK_ACTIVE);
      data.m_128473_(HAD_OVERRIDE);
      data.m_128473_(ORIGINAL_JSON);
      data.m_128473_(APPLIED_JSON);
   }

   private static void warnJjrbOnce(String message, Throwable exception) {
      // Once set, the flag stays set, and later messages and stack traces are dropped.
      if (!warnedAboutJjrb) {
         warnedAboutJjrb = true;
         System.err.println("[Culling] " + message);
         exception.printStackTrace();
      }
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Restores on logout, so the free costs are not left in place after the player leaves.
      if (event.getEntity() instanceof ServerPlayer player) {
         restoreCockroachCosts(player);
      }
   }

   @SubscribeEvent
   public static void onClone(PlayerEvent.Clone event) {
      // Restores using the old entity's persistent data, where the tracking keys were written; the
      // tick handler applies again on the new entity if the conditions still hold.
      if (event.getOriginal() instanceof ServerPlayer original) {
         restoreCockroachCosts(original);
      }
   }
}
