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
    * The reflective code below repeats these values as literals (23, 2306, 2307, 120), so keep
    * both in step.
    */
   private static final int KUROURUSHI_TECHNIQUE = 23;
   private static final int WAVE_OF_COCKROACHES = 2306;
   private static final int ONSLAUGHT_OF_COCKROACHES = 2307;
   private static final int WAVE_COOLDOWN_TICKS = 120;
   private static final String LOCK_ACTIVE = "CullingKurourushiFreeCockroachActive";
   private static final String HAD_OVERRIDE = "CullingKurourushiFreeCockroachHadOverride";
   private static final String ORIGINAL_JSON = "CullingKurourushiFreeCockroachOriginalJson";
   private static final String APPLIED_JSON = "CullingKurourushiFreeCockroachAppliedJson";
   private static final ResourceLocation DOMAIN_EFFECT_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
   /**
    * One static flag covers both warnings, so only the first failure of either kind is ever
    * printed.
    */
   private static boolean warnedAboutJjrb;

   private KurourushiBindingVowSystem() {
   }

   /**
    * Runs at tick START with highest priority so the free costs are in place before other handlers
    * run on this tick. Only server players are handled.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void maintainFreeCockroachMoves(TickEvent.PlayerTickEvent event) {
      if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
         return;
      }

      boolean shouldBeFree = player.m_6084_()
         && BindingVowContext.getTechnique(player) == KUROURUSHI_TECHNIQUE
         && hasActiveDomain(player);
      if (shouldBeFree) {
         // Re-checks every 5 ticks to catch outside edits to the override. While the lock flag is
         // unset it runs every tick, so a failed or skipped apply is retried on the next tick.
         if (player.f_19797_ % 5 == 0 || !player.getPersistentData().m_128471_(LOCK_ACTIVE)) {
            applyFreeCockroachCosts(player);
         }

         return;
      }

      // Any failed condition, including leaving the domain, puts the costs back. This is a no-op
      // unless the lock flag is set.
      restoreCockroachCosts(player);
   }

   private static boolean hasActiveDomain(ServerPlayer player) {
      // If no effect is registered under this id, the domain check is always false and the moves
      // are never free.
      MobEffect domain = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT_ID);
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
         Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, Integer.TYPE).invoke(null, uuid, 23);
         boolean tracking = data.m_128471_("CullingKurourushiFreeCockroachActive");
         // An empty applied string never matches, so an override with no record of what was
         // written is treated as changed elsewhere.
         if (tracking && currentOverride != null) {
            String currentJson = serializeCtData(ctDataClass, currentOverride);
            String appliedJson = data.m_128461_("CullingKurourushiFreeCockroachAppliedJson");
            if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
               return;
            }

            // The override was changed elsewhere: keep those changes but with the original cockroach values as baseline.
            Object oldBaseline = parseCtData(ctDataClass, data.m_128461_("CullingKurourushiFreeCockroachOriginalJson"));
            Object updatedBaseline = restoreCockroachValues(ctDataClass, currentOverride, oldBaseline);
            // A rebased override now exists, so restore must set it back rather than remove it.
            data.m_128379_("CullingKurourushiFreeCockroachHadOverride", true);
            data.m_128359_("CullingKurourushiFreeCockroachOriginalJson", serializeCtData(ctDataClass, updatedBaseline));
            currentOverride = updatedBaseline;
         }

         if (currentOverride == null) {
            Object configured = configClass.getMethod("getCtByTechniqueNumber", Integer.TYPE).invoke(null, 23);
            if (configured == null) {
               return;
            }

            data.m_128379_("CullingKurourushiFreeCockroachHadOverride", false);
            data.m_128359_("CullingKurourushiFreeCockroachOriginalJson", serializeCtData(ctDataClass, configured));

            currentOverride = configured;
         } else if (!tracking) {
            data.m_128379_("CullingKurourushiFreeCockroachHadOverride", true);
            data.m_128359_("CullingKurourushiFreeCockroachOriginalJson", serializeCtData(ctDataClass, currentOverride));
         }

         // Both costs become 0 and the wave cooldown becomes 120 ticks (6 seconds at 20 ticks per
         // second).
         Object freeOverride = copyWithCockroachOverrides(ctDataClass, currentOverride, 0.0, 0.0, 120);
         // If any of the three entries is missing, nothing is applied and tracking is dropped.
         if (freeOverride == null) {
            clearTracking(data);
            return;
         }

         // The applied JSON is taken after normalising, so it records the exact object handed to
         // setOverride.
         configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, freeOverride);
         managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, freeOverride);
         data.m_128379_("CullingKurourushiFreeCockroachActive", true);
         data.m_128359_("CullingKurourushiFreeCockroachAppliedJson", serializeCtData(ctDataClass, freeOverride));
         syncJjrbOverride(uuid);
      } catch (ClassNotFoundException e) {
      } catch (Throwable exception) {
         warnJjrbOnce("Could not make Kurourushi's cockroach moves free.", exception);
      }
   }

   private static void restoreCockroachCosts(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      if (data.m_128471_("CullingKurourushiFreeCockroachActive")) {
         try {
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            UUID uuid = player.m_20148_();
            Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, Integer.TYPE).invoke(null, uuid, 23);
            String originalJson = data.m_128461_("CullingKurourushiFreeCockroachOriginalJson");
            String appliedJson = data.m_128461_("CullingKurourushiFreeCockroachAppliedJson");
            boolean hadOverride = data.m_128471_("CullingKurourushiFreeCockroachHadOverride");
            if (currentOverride != null) {
               String currentJson = serializeCtData(ctDataClass, currentOverride);
               // Unchanged since we applied it: put back the saved original, or remove the
               // override if there was none before.
               if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
                  if (hadOverride && !originalJson.isEmpty()) {
                     Object original = parseCtData(ctDataClass, originalJson);
                     managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, original);
                  } else {
                     managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
                  }
               } else {
                  // Changed elsewhere: keep those changes but put back the baseline cockroach
                  // values. If the original string is empty, the baseline is null and the current
                  // override is set back unchanged.
                  Object baseline = parseCtData(ctDataClass, originalJson);
                  Object restored = restoreCockroachValues(ctDataClass, currentOverride, baseline);
                  managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
               }

               syncJjrbOverride(uuid);
            }
         } catch (ClassNotFoundException e) {
            return;
         } catch (Throwable exception) {
            warnJjrbOnce("Could not restore Kurourushi's cockroach move costs.", exception);
         } finally {
            clearTracking(data);
         }
      }
   }

   private static Object copyWithCockroachOverrides(Class<?> ctDataClass, Object source, double firstCost, double secondCost, int waveCooldownTicks) throws Exception {
      // Works on a copy so the object returned by toJson is not edited in place.
      JsonObject json = getJson(ctDataClass, source).deepCopy();
      boolean foundFirst = setAbilityCost(json, 2306, firstCost);
      boolean foundSecond = setAbilityCost(json, 2307, secondCost);
      boolean foundWaveCooldown = setAbilityCooldownTicks(json, 2306, waveCooldownTicks);
      // Returns null unless all three edits found a matching entry.
      return foundFirst && foundSecond && foundWaveCooldown ? fromJson(ctDataClass, json) : null;
   }

   private static Object restoreCockroachValues(Class<?> ctDataClass, Object target, Object baseline) throws Exception {
      if (target != null && baseline != null) {
         JsonObject targetJson = getJson(ctDataClass, target).deepCopy();
         JsonObject baselineJson = getJson(ctDataClass, baseline);
         Map<Integer, Double> originalCosts = readCockroachCosts(baselineJson);
         Double firstCost = originalCosts.get(2306);
         Double secondCost = originalCosts.get(2307);
         Integer waveCooldownTicks = readAbilityCooldownTicks(baselineJson, 2306);
         if (firstCost != null) {
            setAbilityCost(targetJson, 2306, firstCost);
         }

         if (secondCost != null) {
            setAbilityCost(targetJson, 2307, secondCost);
         }

         if (waveCooldownTicks != null) {
            setAbilityCooldownTicks(targetJson, 2306, waveCooldownTicks);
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
               // A missing cost reads as 0.0. If several entries match the same id, the last one
               // wins.
               double cost = ability.has("cost") ? ability.get("cost").getAsDouble() : 0.0;
               if (matchesAbility(ability, 2306)) {
                  costs.put(2306, cost);
               }

               if (matchesAbility(ability, 2307)) {
                  costs.put(2307, cost);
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
         for (JsonElement element : ctJson.getAsJsonArray("abilities")) {
            if (element.isJsonObject()) {
               JsonObject ability = element.getAsJsonObject();
               // The first matching entry that has cooldownTicks wins. Entries without it are
               // skipped.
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
                  // Negative cooldowns are clamped to 0.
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
      // Either key can identify the ability. A non-numeric id makes getAsInt throw, which is
      // caught by the callers.
      return ability.has("abilityId") && ability.get("abilityId").getAsInt() == targetId
         || ability.has("skillId") && ability.get("skillId").getAsInt() == targetId;
   }

   private static JsonObject getJson(Class<?> ctDataClass, Object ctData) throws Exception {
      return (JsonObject)ctDataClass.getMethod("toJson").invoke(ctData);
   }

   private static Object fromJson(Class<?> ctDataClass, JsonObject json) throws Exception {
      return ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, json);
   }

   private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
      return getJson(ctDataClass, ctData).toString();
   }

   private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
      // A null or empty string gives null, which restoreCockroachValues treats as "no baseline".
      if (jsonText != null && !jsonText.isEmpty()) {
         JsonObject json = JsonParser.parseString(jsonText).getAsJsonObject();
         return fromJson(ctDataClass, json);
      } else {
         return null;
      }
   }

   private static void syncJjrbOverride(UUID uuid) throws Exception {
      Class<?> packetClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
      // Pushes the updated override to the player's client if they are online.
      packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
   }

   private static void clearTracking(CompoundTag data) {
      data.m_128473_("CullingKurourushiFreeCockroachActive");
      data.m_128473_("CullingKurourushiFreeCockroachHadOverride");
      data.m_128473_("CullingKurourushiFreeCockroachOriginalJson");
      data.m_128473_("CullingKurourushiFreeCockroachAppliedJson");
   }

   private static void warnJjrbOnce(String message, Throwable exception) {
      if (!warnedAboutJjrb) {
         warnedAboutJjrb = true;
         System.err.println("[Culling] " + message);
         exception.printStackTrace();
      }
   }

   /**
    * Restores costs on logout so free costs are not left stored for the player. If the conditions
    * still hold, the next tick after login re-applies them.
    */
   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         restoreCockroachCosts(player);
      }
   }

   @SubscribeEvent
   public static void onClone(PlayerEvent.Clone event) {
      if (event.getOriginal() instanceof ServerPlayer original) {
         restoreCockroachCosts(original);
      }
   }
}
