/*
 * Changes how technique 12's Granite Blast skills (1205 and 1206) behave when their user is a
 * player with that technique. It raises the damage those projectiles deal, slows the lifetime
 * counters of the homing 1206 blast, and on that blast's first tick with a target may push an
 * empty aim point 384 out along its heading. While the player also has the domain effect, both
 * blasts cost zero, done through another mod's per-player technique override manager reached only
 * by reflection. Four keys in the player's persistent data record whether a free override is in
 * place, the baseline JSON to restore and the exact JSON last applied. The player tick handler
 * applies or rechecks the override and restores it when the conditions end, and logout and clone
 * also restore it; each restore clears the four keys, so the next apply records a fresh baseline.
 */
package net.mcreator.culling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IshigoriBindingVowSystem {

    /**
     * Skill ids are compared against the rounded "skill" double kept in an entity's persistent
     * data.
     */
    private static final int ISHIGORI_TECHNIQUE = 12;
    private static final int GRANITE_BLAST = 1205;
    private static final int GRANITE_BLAST_TWO = 1206;
    /**
     * A 10-point hit becomes 11.7 from skill 1205 and 12.35 from skill 1206 (1.235).
     */
    private static final float GRANITE_ONE_DAMAGE_MULTIPLIER = 1.17f;
    private static final float GRANITE_TWO_DAMAGE_MULTIPLIER = 1.235f;
    /**
     * The age counter divided by this value is written to the lifetime counters, so a counter
     * reaches N only after 3N ticks.
     */
    private static final int HOMING_LIFETIME_MULTIPLIER = 3;
    /**
     * Distance added along the normalized heading when the stored target has nothing living near
     * it.
     */
    private static final double GRANITE_TWO_RANGE = 384.0;
    /**
     * Keys below 44 live on the projectile's data; the keys from 44 to 47 live on the player's
     * data.
     */
    private static final String HOMING_EXTENDED_AGE = "CullingIshigoriGraniteHomingAge";
    private static final String HOMING_RANGE_INITIALIZED = "CullingIshigoriGraniteRangeInitialized";

    private static final String LOCK_ACTIVE = "CullingIshigoriFreeGraniteActive";
    private static final String HAD_OVERRIDE = "CullingIshigoriFreeGraniteHadOverride";
    private static final String ORIGINAL_JSON = "CullingIshigoriFreeGraniteOriginalJson";
    private static final String APPLIED_JSON = "CullingIshigoriFreeGraniteAppliedJson";
    private static final ResourceLocation DOMAIN_EFFECT_ID = new ResourceLocation("jujutsucraft", "domain_expansion");

    /**
     * Static, so after the first warning every later reflection failure in either direction is
     * silent for the rest of the run.
     */
    private static boolean warnedAboutJjrb;

    private IshigoriBindingVowSystem() {
    }

    /**
     * Lowest priority runs after higher-priority listeners, so the multiplier scales whatever
     * amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void amplifyGraniteBlastDamage(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        // The first entity from the source is used when present, else the second;
        // findGraniteBlastOwner also accepts a player directly as its own owner.
        Entity directEntity = event.getSource().m_7640_();
        Entity projectileEntity = directEntity != null ? directEntity : event.getSource().m_7639_();
        if (projectileEntity == null) {
            return;
        }

        // The skill is stored as a double, so 1205.0 rounds to 1205; any other skill leaves the
        // damage untouched.
        int skill = (int) Math.round(projectileEntity.getPersistentData().m_128459_("skill"));
        if (skill != GRANITE_BLAST && skill != GRANITE_BLAST_TWO) {
            return;
        }

        // The boost needs an owner who can be resolved to a server player and whose technique is
        // 12.
        ServerPlayer owner = findGraniteBlastOwner(projectileEntity);
        if (owner == null || BindingVowContext.getTechnique(owner) != ISHIGORI_TECHNIQUE) {
            return;
        }

        // The ternary picks 1.17 only for 1205; the earlier check guarantees the other branch is
        // 1206.
        event.setAmount(event.getAmount() * (skill == GRANITE_BLAST
                ? GRANITE_ONE_DAMAGE_MULTIPLIER
                : GRANITE_TWO_DAMAGE_MULTIPLIER));
    }

    /**
     * Highest priority runs before lower-priority listeners of the same living tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void extendHomingGraniteLifetime(LivingEvent.LivingTickEvent event) {
        LivingEntity projectile = event.getEntity();
        if (projectile.m_9236_().m_5776_() || !isHomingGraniteBlast(projectile)) {
            return;
        }

        ServerPlayer owner = findGraniteBlastOwner(projectile);
        if (owner == null || BindingVowContext.getTechnique(owner) != ISHIGORI_TECHNIQUE) {
            return;
        }

        CompoundTag data = projectile.getPersistentData();
        // Runs its body only once per projectile, guarded by the flag it sets.
        extendGraniteTwoTarget(projectile, owner, data);

        // Clamps a negative stored age to 0. Ages 0, 1 and 2 write 0, age 3 writes 1, age 6 writes
        // 2.
        int age = Math.max(0, data.m_128451_(HOMING_EXTENDED_AGE));
        int currentExtensions = age / HOMING_LIFETIME_MULTIPLIER;

        // Overwrite the projectile's lifetime counters so they advance at a third of the normal rate.
        data.m_128347_("cnt1", currentExtensions);
        data.m_128347_("cnt_life", currentExtensions);

        // The age rises by one on each tick that passes the checks above, which drives the
        // division on the next tick.
        data.m_128405_(HOMING_EXTENDED_AGE, age + 1);
    }

    /**
     * On the first tick with a non-zero target, looks for another living entity within 1.5 blocks
     * of the target point, ignoring the projectile and owner. If none is found, it replaces the
     * target with a point GRANITE_TWO_RANGE along the line from the projectile toward the old
     * target.
     */
    private static void extendGraniteTwoTarget(LivingEntity projectile, ServerPlayer owner, CompoundTag data) {
        if (data.m_128471_(HOMING_RANGE_INITIALIZED)) {
            return;
        }

        double targetX = data.m_128459_("target_x");
        double targetY = data.m_128459_("target_y");
        double targetZ = data.m_128459_("target_z");
        // An all-zero target counts as not set yet; returning before the flag is set lets a later
        // tick try again.
        if (targetX == 0.0 && targetY == 0.0 && targetZ == 0.0) {
            return;
        }

        // The flag is set before the checks below, so a real target, a zero direction or a rewrite
        // all end further attempts for this projectile.
        data.m_128379_(HOMING_RANGE_INITIALIZED, true);

        // A 3-block cube centred on the target point.
        AABB targetBounds = new AABB(
                targetX - 1.5, targetY - 1.5, targetZ - 1.5,
                targetX + 1.5, targetY + 1.5, targetZ + 1.5);
        boolean realTargetExists = !projectile.m_9236_().m_6443_(LivingEntity.class,
                targetBounds,
                target -> target.m_6084_() && target != projectile && target != owner).isEmpty();
        if (realTargetExists) {
            return;
        }

        // The direction points from the projectile to the stored target.
        Vec3 direction = new Vec3(
                targetX - projectile.m_20185_(),
                targetY - projectile.m_20186_(),
                targetZ - projectile.m_20189_());
        // A squared length under 1.0E-4 means the projectile is within 0.01 of the target, so the
        // stored power vector is used as the heading instead.
        if (direction.m_82556_() < 1.0E-4) {
            direction = new Vec3(
                    data.m_128459_("x_power"),
                    data.m_128459_("y_power"),
                    data.m_128459_("z_power"));
        }
        // When both vectors are near zero no heading exists, and the target is left as stored.
        if (direction.m_82556_() < 1.0E-4) {
            return;
        }

        // Example: a projectile at (0, 64, 0) aiming at (10, 64, 0) normalizes to (1, 0, 0) and
        // gets target (384, 64, 0).
        direction = direction.m_82541_();
        data.m_128347_("target_x", projectile.m_20185_() + direction.f_82479_ * GRANITE_TWO_RANGE);
        data.m_128347_("target_y", projectile.m_20186_() + direction.f_82480_ * GRANITE_TWO_RANGE);
        data.m_128347_("target_z", projectile.m_20189_() + direction.f_82481_ * GRANITE_TWO_RANGE);
    }

    /**
     * Requires the registry id namespace and path to match and the rounded skill to be 1206; an
     * unregistered type yields a null key and false.
     */
    private static boolean isHomingGraniteBlast(Entity entity) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return entityId != null
                && "jujutsucraft".equals(entityId.m_135827_())
                && "energy_ball_white".equals(entityId.m_135815_())
                && (int) Math.round(entity.getPersistentData().m_128459_("skill")) == GRANITE_BLAST_TWO;
    }

    /**
     * A player passed in is its own owner. Otherwise the owner is looked up by the "OWNER_UUID"
     * string in the server's player list; the result is null without a server, with an empty
     * string or with text that UUID.fromString rejects.
     */
    private static ServerPlayer findGraniteBlastOwner(Entity projectile) {
        if (projectile instanceof ServerPlayer player) {
            return player;
        }

        MinecraftServer server = projectile.m_20194_();
        if (server == null) {
            return null;
        }

        String ownerText = projectile.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerText.isEmpty()) {
            return null;
        }

        try {
            return server.m_6846_().m_11259_(UUID.fromString(ownerText));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void maintainFreeGraniteBlast(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, at the start phase, and only for server players.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // The free state needs all three: the player check m_6084_, technique 12 and the domain
        // effect.
        boolean shouldBeFree = player.m_6084_()
                && BindingVowContext.getTechnique(player) == ISHIGORI_TECHNIQUE
                && hasActiveDomain(player);

        if (shouldBeFree) {
            CompoundTag data = player.getPersistentData();
            boolean alreadyApplied = data.m_128471_(LOCK_ACTIVE);
            // The first apply happens at once; after that, the override is rechecked when the tick
            // count is a multiple of 5 (ticks 100, 105, 110, and so on).
            if (!alreadyApplied || player.f_19797_ % 5 == 0) {
                applyFreeGraniteCosts(player);
            }
        } else {
            // Restoring does nothing unless the lock key is set, so this branch is cheap on most
            // ticks.
            restoreGraniteCosts(player);
        }
    }

    /**
     * The effect is looked up on every call; if it is not registered, the player is never treated
     * as being in a domain.
     */
    private static boolean hasActiveDomain(ServerPlayer player) {
        MobEffect domainEffect = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT_ID);
        return domainEffect != null && player.m_21023_(domainEffect);
    }

    /**
     * Records a baseline, writes a copy with both Granite costs set to 0 into the override
     * manager, stores the exact applied JSON and pushes it to the client. When an override it
     * already applied has since been replaced, it adopts the new override as the baseline, with
     * the Granite costs taken from the old baseline.
     */
    private static void applyFreeGraniteCosts(ServerPlayer player) {
        try {
            // If any of these classes is missing, the ClassNotFoundException handler below returns
            // with nothing changed.
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");

            CompoundTag data = player.getPersistentData();
            UUID playerUuid = player.m_20148_();
            // The player's current override for technique 12; null when none is set.
            Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
                    .invoke(null, playerUuid, ISHIGORI_TECHNIQUE);

            boolean alreadyTracking = data.m_128471_(LOCK_ACTIVE);

            if (current != null && alreadyTracking) {
                String currentJson = serializeCtData(ctDataClass, current);
                String appliedJson = data.m_128461_(APPLIED_JSON);

                // The override is still exactly what was applied last, so no work is needed.
                if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
                    return;
                }

                // The override was replaced since the last apply. Its values become the new
                // baseline, except that the Granite costs are put back from the stored baseline so
                // the zeros never end up recorded as originals.
                Object appearanceBaseline = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_JSON));
                Object refreshedBaseline = restoreGraniteCostValues(ctDataClass, current, appearanceBaseline);
                data.m_128379_(HAD_OVERRIDE, true);
                data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, refreshedBaseline));
                current = refreshedBaseline;
            }

            // Without an override, the configured technique data is the starting point, and the
            // baseline is recorded only when tracking begins.
            if (current == null) {
                Object configuredCt = configClass.getMethod("getCtByTechniqueNumber", int.class)
                        .invoke(null, ISHIGORI_TECHNIQUE);

                // No configured data means there is nothing to copy; tracking keys stay as they
                // were.
                if (configuredCt == null) {
                    return;
                }

                if (!alreadyTracking) {
                    data.m_128379_(HAD_OVERRIDE, false);
                    data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, configuredCt));
                }
                current = configuredCt;
            } else if (!alreadyTracking) {
                data.m_128379_(HAD_OVERRIDE, true);
                data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, current));
            }

            // Null when either Granite ability id is missing from the abilities array; tracking is
            // then dropped without calling setOverride.
            Object free = copyWithGraniteCosts(ctDataClass, current, 0.0, 0.0);
            if (free == null) {
                clearTracking(data);
                return;
            }

            // The applied JSON is serialized after normalizing, so the five-tick comparison sees
            // the same form the manager holds.
            configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, free);
            managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, playerUuid, free);
            data.m_128379_(LOCK_ACTIVE, true);
            data.m_128359_(APPLIED_JSON, serializeCtData(ctDataClass, free));

            syncJjrbOverride(playerUuid);
        } catch (ClassNotFoundException ignored) {
            // JJRB is not installed.
        } catch (Throwable throwable) {
            // Any other failure, including exceptions from the invoked methods, is reported at
            // most once.
            warnJjrbOnce("Could not make Ishigori's Granite Blasts free.", throwable);
        }
    }

    /**
     * Undoes the free override for a tracked player, and in every case ends by removing the
     * tracking keys.
     */
    private static void restoreGraniteCosts(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(LOCK_ACTIVE)) {
            return;
        }

        try {
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            UUID playerUuid = player.m_20148_();
            Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
                    .invoke(null, playerUuid, ISHIGORI_TECHNIQUE);
            String originalJson = data.m_128461_(ORIGINAL_JSON);
            String appliedJson = data.m_128461_(APPLIED_JSON);
            boolean hadOverride = data.m_128471_(HAD_OVERRIDE);

            // Without a current override nothing is written, though the keys are still cleared in
            // finally.
            if (current != null) {
                String currentJson = serializeCtData(ctDataClass, current);
                // Another source changed the override after the last apply, or no applied JSON was
                // stored. The new values are kept, and only the Granite costs come from the
                // baseline.
                if (appliedJson.isEmpty() || !currentJson.equals(appliedJson)) {
                    Object appearanceBaseline = parseCtData(ctDataClass, originalJson);
                    Object removedLockBaseline = restoreGraniteCostValues(ctDataClass, current, appearanceBaseline);
                    managerClass.getMethod("setOverride", UUID.class, ctDataClass)
                            .invoke(null, playerUuid, removedLockBaseline);
                } else if (hadOverride && !originalJson.isEmpty()) {
                    Object original = parseCtData(ctDataClass, originalJson);
                    managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, playerUuid, original);
                } else {
                    managerClass.getMethod("removeOverride", UUID.class).invoke(null, playerUuid);
                }

                syncJjrbOverride(playerUuid);
            }
        } catch (ClassNotFoundException ignored) {
            // Nothing was changed when JJRB is absent.
        } catch (Throwable throwable) {
            warnJjrbOnce("Could not restore Ishigori's Granite Blast costs.", throwable);
        } finally {
            // Clearing in finally also runs after missing classes or a failure, so a failed
            // restore is not retried on later ticks.
            clearTracking(data);
        }
    }

    /**
     * Edits a deep copy of the toJson result and builds the returned object with fromJson. It
     * returns null unless both ability ids matched at least one entry.
     */
    private static Object copyWithGraniteCosts(Class<?> ctDataClass, Object source, double grenadeCost, double laserCost)
            throws Exception {
        JsonObject json = getJson(ctDataClass, source).deepCopy();
        boolean first = setAbilityCost(json, GRANITE_BLAST, grenadeCost);
        boolean second = setAbilityCost(json, GRANITE_BLAST_TWO, laserCost);
        return first && second ? fromJson(ctDataClass, json) : null;
    }

    /**
     * Copies the two Granite costs from the baseline onto a copy of the source. A null source or
     * baseline returns the source itself, and an id missing from the baseline leaves that cost as
     * it is in the source.
     */
    private static Object restoreGraniteCostValues(Class<?> ctDataClass, Object source, Object appearanceBaseline)
            throws Exception {
        if (source == null || appearanceBaseline == null) {
            return source;
        }

        JsonObject json = getJson(ctDataClass, source).deepCopy();
        JsonObject original = getJson(ctDataClass, appearanceBaseline);
        Map<Integer, Double> originalCosts = readGraniteCosts(original);

        Double grenadeCost = originalCosts.get(GRANITE_BLAST);
        Double laserCost = originalCosts.get(GRANITE_BLAST_TWO);
        if (grenadeCost != null) {
            setAbilityCost(json, GRANITE_BLAST, grenadeCost);
        }
        if (laserCost != null) {
            setAbilityCost(json, GRANITE_BLAST_TWO, laserCost);
        }

        return fromJson(ctDataClass, json);
    }

    /**
     * A missing or non-array "abilities" entry gives an empty map, and elements that are not
     * objects are skipped. A missing cost reads as 0.0, and a later matching entry overwrites an
     * earlier one.
     */
    private static Map<Integer, Double> readGraniteCosts(JsonObject ctJson) {
        Map<Integer, Double> costs = new HashMap<>();
        if (!ctJson.has("abilities") || !ctJson.get("abilities").isJsonArray()) {
            return costs;
        }

        JsonArray abilities = ctJson.getAsJsonArray("abilities");
        for (JsonElement element : abilities) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject ability = element.getAsJsonObject();
            double cost = ability.has("cost") ? ability.get("cost").getAsDouble() : 0.0;
            if (matchesAbility(ability, GRANITE_BLAST)) {
                costs.put(GRANITE_BLAST, cost);
            }
            if (matchesAbility(ability, GRANITE_BLAST_TWO)) {
                costs.put(GRANITE_BLAST_TWO, cost);
            }
        }
        return costs;
    }

    /**
     * Writes the cost on every matching entry and returns whether at least one matched; false also
     * covers a missing or non-array abilities entry.
     */
    private static boolean setAbilityCost(JsonObject ctJson, int abilityId, double cost) {
        if (!ctJson.has("abilities") || !ctJson.get("abilities").isJsonArray()) {
            return false;
        }

        boolean found = false;
        JsonArray abilities = ctJson.getAsJsonArray("abilities");
        for (JsonElement element : abilities) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject ability = element.getAsJsonObject();
            if (matchesAbility(ability, abilityId)) {
                ability.addProperty("cost", cost);
                found = true;
            }
        }
        return found;
    }

    /**
     * An entry matches through either its "abilityId" or its "skillId" field.
     */
    private static boolean matchesAbility(JsonObject ability, int abilityId) {
        return (ability.has("abilityId") && ability.get("abilityId").getAsInt() == abilityId)
                || (ability.has("skillId") && ability.get("skillId").getAsInt() == abilityId);
    }

    private static JsonObject getJson(Class<?> ctDataClass, Object ctData) throws Exception {
        return (JsonObject) ctDataClass.getMethod("toJson").invoke(ctData);
    }

    private static Object fromJson(Class<?> ctDataClass, JsonObject json) throws Exception {
        return ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, json);
    }

    /**
     * This compact JSON text is what gets stored in the player's data and compared for equality on
     * later ticks.
     */
    private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
        return getJson(ctDataClass, ctData).toString();
    }

    /**
     * Empty text, as read for a missing baseline, yields null, which makes
     * restoreGraniteCostValues return its source unchanged.
     */
    private static Object parseCtData(Class<?> ctDataClass, String raw) throws Exception {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
        return fromJson(ctDataClass, json);
    }

    /**
     * Called after every setOverride or removeOverride, so the client copy follows the manager's
     * state.
     */
    private static void syncJjrbOverride(UUID playerUuid) throws Exception {
        Class<?> packetClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
        packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, playerUuid);
    }

    private static void clearTracking(CompoundTag data) {
        data.m_128473_(LOCK_ACTIVE);
        data.m_128473_(HAD_OVERRIDE);
        data.m_128473_(ORIGINAL_JSON);
        data.m_128473_(APPLIED_JSON);
    }

    /**
     * Prints the context line and stack trace only on the first call in the process.
     */
    private static void warnJjrbOnce(String context, Throwable throwable) {
        if (warnedAboutJjrb) {
            return;
        }

        warnedAboutJjrb = true;
        System.err.println("[Culling] " + context);
        throwable.printStackTrace();
    }

    /**
     * Restores on logout, since the tick handler no longer runs for a player who has left.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restoreGraniteCosts(player);
        }
    }

    /**
     * Restores on the old player instance; its tracking keys are cleared by that call.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            restoreGraniteCosts(original);
        }
    }
}
