/*
 * Adds four borrowed abilities to a per-player technique override kept by another mod, and removes
 * them again when the transformation ends. That mod is reached only through reflection, so this
 * class still loads when the mod is absent. The server-side end-of-tick handler decides whether
 * the player counts as transformed and then takes either the apply path or the remove path. Both
 * paths share a small tag under the player's persisted data. It records whether the change is
 * active, whether a player override existed beforehand, the stripped base JSON and the exact JSON
 * last applied. The clone handler carries that tag across death, and failures are logged once and
 * otherwise swallowed.
 */
package net.mcreator.culling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class YujiSukunaCompatibilitySystem {

  private static final int YUJI_TECHNIQUE = 21;
  private static final int SUKUNA_TECHNIQUE = 1;

  private static final int DISMANTLE_ABILITY = 14000;
  private static final int CLEAVE_ABILITY = 14001;
  private static final int DIVINE_FLAME_ABILITY = 14004;
  private static final int MALEVOLENT_SHRINE_ABILITY = 14005;

  private static final ResourceLocation SUKUNA_EFFECT_ID = new ResourceLocation("jujutsucraft", "sukuna_effect");
  private static final String PLAYER_PERSISTED = "PlayerPersisted";
  private static final String DATA_ROOT = "CullingYujiSukunaCompatibility";
  private static final String ACTIVE = "Active";
  private static final String HAD_BASE_OVERRIDE = "HadBaseOverride";
  private static final String BASE_OVERRIDE_JSON = "BaseOverrideJson";
  private static final String APPLIED_OVERRIDE_JSON = "AppliedOverrideJson";
  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Static and shared by all players, so a reflective failure that recurs every tick produces at
   * most one log entry for the whole server run.
   */
  private static boolean warningPrinted;

  /**
   * Registered at the lowest priority, so it sees state that higher-priority tick handlers changed
   * earlier in the same tick.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
      return;
    }

    CompoundTag data = getCompatibilityData(player);
    int technique = getCurrentTechniqueNumber(player);
    // Once ACTIVE is set, the effect alone keeps the player transformed, so a change in the
    // resolved technique while transformed does not end it.
    boolean transformed = hasSukunaEffect(player) && (technique == YUJI_TECHNIQUE || data.m_128471_(ACTIVE));
    if (!transformed) {
      if (data.m_128471_(ACTIVE)) {
        removeSukunaAbilities(player, data);
      }
      return;
    }
    // The first activation applies at once. After that the override is rechecked only when the
    // tick count divides by 10 (ticks 10, 20, 30…), which limits reflective work but still repairs
    // an override replaced in the meantime.
    if (!data.m_128471_(ACTIVE) || player.f_19797_ % 10 == 0) {
      applyOrRefreshSukunaAbilities(player, data);
    }
  }

  @SubscribeEvent
  public static void onPlayerClone(PlayerEvent.Clone event) {
    // Only respawns after death need the copy. Other clones are ignored.
    if (!event.isWasDeath()) {
      return;
    }
    CompoundTag oldPersisted = getPersistedData(event.getOriginal());
    if (oldPersisted.m_128425_(DATA_ROOT, 10)) {
      // Stores a duplicate of the tag on the new player object, so removal after respawn can still
      // restore or delete the override.
      getPersistedData(event.getEntity()).m_128365_(DATA_ROOT, oldPersisted.m_128469_(DATA_ROOT).m_6426_());
    }
  }

  /**
   * Returns true when the live override carries the borrowed abilities. Returns false when no Yuji
   * source technique exists or any reflective step fails.
   */
  private static boolean applyOrRefreshSukunaAbilities(ServerPlayer player, CompoundTag data) {
    try {
      Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
      Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
      Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
      UUID uuid = player.m_20148_();
      Object rawOverride = managerClass.getMethod("getOverride", UUID.class).invoke(null, uuid);
      String rawJson = rawOverride == null ? "" : ctDataClass.getMethod("toJson").invoke(rawOverride).toString();

      // Fast path: the live override still equals the JSON this code last wrote and lists the four
      // borrowed skills in order, so nothing is rebuilt. Any other change to the override falls
      // through to a full rebuild.
      if (rawOverride != null
          && rawJson.equals(data.m_128461_(APPLIED_OVERRIDE_JSON))
          && hasExactBorrowedAbilityOrder((JsonObject) ctDataClass.getMethod("toJson").invoke(rawOverride))) {
        data.m_128379_(ACTIVE, true);
        return true;
      }

      // The base is the player's own override for technique 21 if one exists, otherwise the
      // configured default. Borrowed entries are stripped from it so that a rebuild never doubles
      // them.
      Object source = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
          .invoke(null, uuid, YUJI_TECHNIQUE);
      if (source == null) {
        source = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, YUJI_TECHNIQUE);
      }
      if (source == null) {
        return false;
      }

      JsonObject baseJson = ((JsonObject) ctDataClass.getMethod("toJson").invoke(source)).deepCopy();
      stripBorrowedAbilities(baseJson);
      // On the first application this records whether a player override already existed. On
      // refreshes the flag can only turn true, so removal later knows whether to delete the
      // override or restore a base.
      boolean firstApplication = !data.m_128471_(ACTIVE);
      if (firstApplication) {
        data.m_128379_(HAD_BASE_OVERRIDE, rawOverride != null);
      } else if (rawOverride != null) {
        data.m_128379_(HAD_BASE_OVERRIDE, true);
      }
      data.m_128359_(BASE_OVERRIDE_JSON, baseJson.toString());

      JsonObject transformedJson = baseJson.deepCopy();
      JsonArray abilities = getAbilities(transformedJson);

      // Appended in the order 2103, 2104, 2107, 2109, which is the order
      // hasExactBorrowedAbilityOrder expects. Changing one requires changing the other.
      abilities.add(createBorrowedAbility(DISMANTLE_ABILITY, 2103, "Dismantle", 50.0D, 50, 1.0D, 5));
      abilities.add(createBorrowedAbility(CLEAVE_ABILITY, 2104, "Cleave", 200.0D, 140, 1.0D, 6));
      abilities.add(createBorrowedAbility(DIVINE_FLAME_ABILITY, 2107, "Divine Flame Open", 600.0D, 250, 1.0D, 7));
      abilities.add(createBorrowedAbility(MALEVOLENT_SHRINE_ABILITY, 2109, "Malevolent Shrine", 1250.0D, 1200, 0.7D, 20));

      // Round-trips the JSON through the external data class and its ID normalisation before
      // serialising. The string stored as APPLIED_OVERRIDE_JSON is therefore the normalised form,
      // not the hand-built JSON, and later equality checks compare against it.
      Object transformedOverride = ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, transformedJson);
      configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, transformedOverride);
      String appliedJson = ctDataClass.getMethod("toJson").invoke(transformedOverride).toString();
      managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, transformedOverride);
      data.m_128359_(APPLIED_OVERRIDE_JSON, appliedJson);
      data.m_128379_(ACTIVE, true);
      // Pushes the changed override to the player's client through the other mod's network packet.
      syncJjrbOverride(uuid);
      return true;
    } catch (Throwable exception) {
      warnOnce("Could not add transformed Yuji's Sukuna abilities.", exception);
      return false;
    }
  }

  /**
   * Ends in one of three outcomes: delete the override, restore the saved base, or keep the
   * current override minus the borrowed entries. Every path that does not throw clears the
   * compatibility tag.
   */
  private static void removeSukunaAbilities(ServerPlayer player, CompoundTag data) {
    try {
      Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
      Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
      UUID uuid = player.m_20148_();
      Object current = managerClass.getMethod("getOverride", UUID.class).invoke(null, uuid);
      if (current == null) {
        clearCompatibilityData(player);
        return;
      }

      JsonObject currentJson = ((JsonObject) ctDataClass.getMethod("toJson").invoke(current)).deepCopy();
      // An override with no borrowed entries has nothing to undo, so only the tag is cleared and
      // the override stays as is.
      boolean containedBorrowedAbilities = stripBorrowedAbilities(currentJson);
      if (!containedBorrowedAbilities) {
        clearCompatibilityData(player);
        return;
      }

      String currentSerialized = ctDataClass.getMethod("toJson").invoke(current).toString();
      // An exact match means nothing has altered the override since it was applied.
      boolean stillOurExactOverride = currentSerialized.equals(data.m_128461_(APPLIED_OVERRIDE_JSON));
      // The override was applied here and no player override existed before it, so it is removed
      // entirely.
      if (stillOurExactOverride && !data.m_128471_(HAD_BASE_OVERRIDE)) {
        managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
      } else {
        // Otherwise the current override is kept with only the borrowed entries stripped, which
        // preserves changes made elsewhere. When it is still the exact applied one and a base
        // string was saved, that base is restored instead.
        JsonObject restoredJson = currentJson;
        if (stillOurExactOverride && data.m_128425_(BASE_OVERRIDE_JSON, 8)) {
          restoredJson = JsonParser.parseString(data.m_128461_(BASE_OVERRIDE_JSON)).getAsJsonObject();
        }
        Object restored = ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, restoredJson);
        managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
      }

      syncJjrbOverride(uuid);
      clearCompatibilityData(player);
    } catch (Throwable exception) {
      warnOnce("Could not remove transformed Yuji's Sukuna abilities.", exception);
    }
  }

  /**
   * When the key is missing or not an array, attaches a new empty array, so callers can always
   * iterate or append. This mutates the given object.
   */
  private static JsonArray getAbilities(JsonObject ctJson) {
    if (ctJson.has("abilities") && ctJson.get("abilities").isJsonArray()) {
      return ctJson.getAsJsonArray("abilities");
    }
    JsonArray abilities = new JsonArray();
    ctJson.add("abilities", abilities);
    return abilities;
  }

  /**
   * Walks backwards so that removing by index does not skip the element that shifts into place. An
   * entry matches on either abilityId or skillId, and a missing ID becomes Integer.MIN_VALUE,
   * which matches none.
   */
  private static boolean stripBorrowedAbilities(JsonObject ctJson) {
    JsonArray abilities = getAbilities(ctJson);
    boolean removed = false;
    for (int index = abilities.size() - 1; index >= 0; index--) {
      JsonElement element = abilities.get(index);
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject ability = element.getAsJsonObject();
      int abilityId = ability.has("abilityId") ? ability.get("abilityId").getAsInt() : Integer.MIN_VALUE;
      int skillId = ability.has("skillId") ? ability.get("skillId").getAsInt() : Integer.MIN_VALUE;
      if (abilityId == DISMANTLE_ABILITY || abilityId == CLEAVE_ABILITY
          || abilityId == DIVINE_FLAME_ABILITY || abilityId == MALEVOLENT_SHRINE_ABILITY
          || skillId == 2103 || skillId == 2104 || skillId == 2107 || skillId == 2109) {
        abilities.remove(index);
        removed = true;
      }
    }
    return removed;
  }

  /**
   * True only if each of the four skill IDs appears exactly once, in order, with other abilities
   * allowed between them. [2103, x, 2104, 2107, 2109] passes. [2104, …] fails on its first entry,
   * a second 2103 fails against the expected 2104, and a fifth match fails because found is
   * already 4.
   */
  private static boolean hasExactBorrowedAbilityOrder(JsonObject ctJson) {
    int[] expectedSkillIds = {2103, 2104, 2107, 2109};
    int found = 0;
    for (JsonElement element : getAbilities(ctJson)) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject ability = element.getAsJsonObject();
      int skillId = ability.has("skillId") ? ability.get("skillId").getAsInt() : Integer.MIN_VALUE;
      if (skillId != 2103 && skillId != 2104 && skillId != 2107 && skillId != 2109) {
        continue;
      }
      if (found >= expectedSkillIds.length || skillId != expectedSkillIds[found]) {
        return false;
      }
      found++;
    }
    return found == expectedSkillIds.length;
  }

  /**
   * Builds one enabled, non-passive entry tagged with source technique 1. The range and charge
   * multipliers are fixed at 1.0.
   */
  private static JsonObject createBorrowedAbility(int abilityId, int skillId, String name, double cost,
      int cooldownTicks, double damageMultiplier, int sourceSelectIndex) {
    JsonObject ability = new JsonObject();
    ability.addProperty("abilityId", abilityId);
    ability.addProperty("skillId", skillId);
    ability.addProperty("name", name);
    ability.addProperty("cost", cost);
    ability.addProperty("cooldownTicks", cooldownTicks);
    ability.addProperty("damageMultiplier", damageMultiplier);
    ability.addProperty("rangeMultiplier", 1.0D);
    ability.addProperty("chargeTimeMultiplier", 1.0D);
    ability.addProperty("enabled", true);
    ability.addProperty("passive", false);
    ability.addProperty("physical", false);
    ability.addProperty("sourceTechniqueNumber", SUKUNA_TECHNIQUE);
    ability.addProperty("sourceSelectIndex", sourceSelectIndex);
    return ability;
  }

  /**
   * Looks the effect up by ID on each call. If the lookup yields null, the player counts as not
   * having it.
   */
  private static boolean hasSukunaEffect(LivingEntity entity) {
    MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(SUKUNA_EFFECT_ID);
    return effect != null && entity.m_21023_(effect);
  }

  /**
   * For other systems to call. While ACTIVE is set it returns true even without the effect, until
   * the tick handler's removal clears the tag.
   */
  public static boolean isTransformedYuji(Player player) {
    int resolvedTechnique = getCurrentTechniqueNumber(player);
    return getCompatibilityData(player).m_128471_(ACTIVE)
        || (resolvedTechnique == YUJI_TECHNIQUE && hasSukunaEffect(player));
  }

  public static int getStableCharacterTechnique(Player player) {
    int resolvedTechnique = getCurrentTechniqueNumber(player);
    return stabilizeCharacterTechnique(player, resolvedTechnique);
  }

  /**
   * While ACTIVE is set, reports technique 21 whatever was resolved, so callers keep treating the
   * player as Yuji while the override is in place.
   */
  public static int stabilizeCharacterTechnique(Player player, int resolvedTechnique) {
    return getCompatibilityData(player).m_128471_(ACTIVE) ? YUJI_TECHNIQUE : resolvedTechnique;
  }

  /**
   * Returns Integer.MIN_VALUE when the resolver is missing or fails. That value equals none of the
   * technique constants, so the player is not treated as Yuji.
   */
  private static int getCurrentTechniqueNumber(Entity entity) {
    try {
      Class<?> resolverClass = Class.forName("com.jujutsurebalanced.data.CTResolver");
      Object result = resolverClass.getMethod("getCurrentTechniqueNumber", Entity.class).invoke(null, entity);
      return ((Number) result).intValue();
    } catch (Throwable exception) {
      warnOnce("Could not identify Yuji through JJRB.", exception);
      return Integer.MIN_VALUE;
    }
  }

  /**
   * Propagates reflective errors, so they land in the calling method's catch block.
   */
  private static void syncJjrbOverride(UUID uuid) throws ReflectiveOperationException {
    Class<?> syncClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
    syncClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
  }

  /**
   * Creates missing nested tags on read, so even querying a player writes empty compounds into
   * their persistent data.
   */
  private static CompoundTag getCompatibilityData(Player player) {
    CompoundTag persisted = getPersistedData(player);
    if (!persisted.m_128425_(DATA_ROOT, 10)) {
      persisted.m_128365_(DATA_ROOT, new CompoundTag());
    }
    return persisted.m_128469_(DATA_ROOT);
  }

  private static CompoundTag getPersistedData(Player player) {
    CompoundTag persistent = player.getPersistentData();
    if (!persistent.m_128425_(PLAYER_PERSISTED, 10)) {
      persistent.m_128365_(PLAYER_PERSISTED, new CompoundTag());
    }
    return persistent.m_128469_(PLAYER_PERSISTED);
  }

  /**
   * Unlike the getters it creates nothing. An absent outer tag means there is nothing to clear.
   */
  private static void clearCompatibilityData(Player player) {
    CompoundTag persistent = player.getPersistentData();
    if (!persistent.m_128425_(PLAYER_PERSISTED, 10)) {
      return;
    }
    persistent.m_128469_(PLAYER_PERSISTED).m_128473_(DATA_ROOT);
  }

  private static void warnOnce(String message, Throwable exception) {
    if (warningPrinted) {
      return;
    }
    warningPrinted = true;
    LOGGER.warn("[CullingZone] {}", message, exception);
  }
}
