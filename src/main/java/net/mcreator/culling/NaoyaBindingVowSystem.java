/*
 * Gates the Top Speed skill for one technique behind a black flash window. It runs at the start of
 * each server player tick and reads the cast state from BindingVowContext. The skill is switched
 * on or off by rewriting the player's per-technique override in the optional com.jujutsurebalanced
 * classes through reflection: a JSON copy of the current or configured data gets its Top Speed
 * flag set, is stored, and is pushed to the client. Persistent tags record the lock so
 * restoreTopSpeed can undo it exactly. If the override was edited elsewhere in the meantime,
 * restoreTopSpeed puts back only the original Top Speed flag. ACTIVE_CASTS holds players whose
 * current cast has already spent a window.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// ============================================================================
// ========================== NAOYA BINDING VOW / TOP SPEED ====================
// ============================================================================
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NaoyaBindingVowSystem {
    /**
     * Compared with BindingVowContext.getTechnique; for any other technique the lock is released
     * every tick.
     */
    private static final int NAOYA_TECHNIQUE = 19;
    /**
     * Matched both against the active skill id and against each AbilityData skill id in the
     * override.
     */
    private static final int TOP_SPEED_SKILL = 1907;

    /**
     * Persistent-data keys that exist only while a lock is in place; clearLockTags removes all
     * five together, and restoreTopSpeed does nothing unless LOCK_ACTIVE is set.
     */
    private static final String LOCK_ACTIVE = "CullingNaoyaTopSpeedLockActive";
    private static final String LOCK_TECHNIQUE = "CullingNaoyaTopSpeedLockTechnique";
    private static final String HAD_OVERRIDE = "CullingNaoyaTopSpeedHadOverride";
    /**
     * ORIGINAL_JSON is the baseline to put back. APPLIED_JSON is the exact serialised form that
     * was written, so any difference means someone else changed the override.
     */
    private static final String ORIGINAL_JSON = "CullingNaoyaTopSpeedOriginalJson";
    private static final String APPLIED_JSON = "CullingNaoyaTopSpeedAppliedJson";

    /**
     * UUIDs whose running Top Speed cast was authorised; a concurrent set because it is touched
     * from several event handlers.
     */
    private static final Set<UUID> ACTIVE_CASTS = ConcurrentHashMap.newKeySet();
    /**
     * Set by the first failure and never reset, so at most one warning and stack trace are
     * printed.
     */
    private static boolean warnedAboutJjrb;

    private NaoyaBindingVowSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void controlTopSpeed(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
            return;

        UUID uuid = player.m_20148_();
        int activeSkill = BindingVowContext.getActiveSkillId(player);

        // A dead player, another technique or an inactive vow drops the cast and undoes any lock.
        if (!player.m_6084_() || BindingVowContext.getTechnique(player) != NAOYA_TECHNIQUE
                || !BindingVowContext.isActive(player)) {
            ACTIVE_CASTS.remove(uuid);
            restoreTopSpeed(player);
            return;
        }

        if (activeSkill == TOP_SPEED_SKILL) {
            // Already authorised, so the cast keeps the skill enabled for its whole length without
            // needing another window.
            if (ACTIVE_CASTS.contains(uuid)) {
                applyTopSpeedAvailability(player, true);
                return;
            }

            // One window pays for exactly one cast: it is consumed here and the UUID is remembered
            // until the skill stops being active.
            if (BindingVowContext.consumeBlackFlashWindow(player)) {
                ACTIVE_CASTS.add(uuid);
                applyTopSpeedAvailability(player, true);
                return;
            }

            // The cast started without a window, so its skill state is wiped and the ability is
            // locked again.
            cancelIllegalTopSpeed(player);
            applyTopSpeedLock(player);
            return;
        }

        // The skill is no longer active, so the next cast must spend a new window.
        ACTIVE_CASTS.remove(uuid);
        // A pending window keeps the skill enabled so it can be cast. Otherwise the lock is
        // reapplied when f_19797_ is divisible by 5, or right away if no lock is recorded yet.
        if (BindingVowContext.hasBlackFlashWindow(player)) {
            applyTopSpeedAvailability(player, true);
        } else if (player.f_19797_ % 5 == 0
                || !player.getPersistentData().m_128471_(LOCK_ACTIVE)) {
            applyTopSpeedLock(player);
        }
    }

    /**
     * Writes -49 into skill, zeroes the three counters and clears PRESS_Z; only persistent-data
     * keys are touched.
     */
    private static void cancelIllegalTopSpeed(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128347_("skill", -49);
        data.m_128347_("cnt1", 0);
        data.m_128347_("cnt2", 0);
        data.m_128347_("cnt6", 0);
        data.m_128379_("PRESS_Z", false);
    }

    private static void applyTopSpeedLock(ServerPlayer player) {
        applyTopSpeedAvailability(player, false);
    }

    /**
     * Any ClassNotFoundException means the external classes are absent and nothing happens. Any
     * other failure is logged once and leaves the tags as they were.
     */
    private static void applyTopSpeedAvailability(ServerPlayer player, boolean enabled) {
        try {
            Class<?> resolverClass =
                    Class.forName("com.jujutsurebalanced.data.CTResolver");
            Class<?> managerClass =
                    Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> configClass =
                    Class.forName("com.jujutsurebalanced.data.CTConfigManager");
            Class<?> ctDataClass =
                    Class.forName("com.jujutsurebalanced.data.CTData");

            int technique = ((Number) resolverClass
                    .getMethod("getCurrentTechniqueNumber", Entity.class)
                    .invoke(null, player)).intValue();
            // A technique number of zero or less leaves the override untouched.
            if (technique <= 0)
                return;

            CompoundTag data = player.getPersistentData();
            // A lock left from another technique is undone first; that clears the tags, so
            // tracking below is false.
            if (data.m_128471_(LOCK_ACTIVE)
                    && data.m_128451_(LOCK_TECHNIQUE) != technique) {
                restoreTopSpeed(player);
            }

            UUID uuid = player.m_20148_();
            Object currentOverride = managerClass
                    .getMethod("getOverrideForTechnique", UUID.class, int.class)
                    .invoke(null, uuid, technique);
            boolean tracking = data.m_128471_(LOCK_ACTIVE)
                    && data.m_128451_(LOCK_TECHNIQUE) == technique;

            // When tracked, the stored override is compared with what was last applied. If it is
            // unchanged and already in the wanted state, nothing is written. If it is unchanged
            // but in the wrong state, the method falls through and rewrites it against the same
            // baseline.
            if (tracking && currentOverride != null) {
                String currentJson = serializeCtData(ctDataClass, currentOverride);
                String appliedJson = data.m_128461_(APPLIED_JSON);
                if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
                    if (hasTopSpeedAvailability(currentOverride, enabled))
                        return;
                } else {
                    // The override was edited elsewhere, so it becomes the new baseline. Its Top
                    // Speed flag is first reset from the old baseline, so the lock's own toggle is
                    // never saved as original.
                    Object previousBaseline = parseCtData(ctDataClass,
                            data.m_128461_(ORIGINAL_JSON));
                    Object updatedBaseline = cloneCtData(ctDataClass, currentOverride);
                    restoreTopSpeedEnabledState(updatedBaseline, previousBaseline);
                    data.m_128379_(HAD_OVERRIDE, true);
                    data.m_128359_(ORIGINAL_JSON,
                            serializeCtData(ctDataClass, updatedBaseline));
                    currentOverride = updatedBaseline;
                }
            }

            // Without an override the configured default is used; HAD_OVERRIDE false makes the
            // later restore remove the override rather than set one.
            if (currentOverride == null) {
                Object configured = configClass
                        .getMethod("getCtByTechniqueNumber", int.class)
                        .invoke(null, technique);
                if (configured == null)
                    return;
                data.m_128379_(HAD_OVERRIDE, false);
                data.m_128359_(ORIGINAL_JSON,
                        serializeCtData(ctDataClass, configured));
                currentOverride = configured;
            } else if (!tracking) {
                data.m_128379_(HAD_OVERRIDE, true);
                data.m_128359_(ORIGINAL_JSON,
                        serializeCtData(ctDataClass, currentOverride));
            }

            // Edits a JSON round-trip copy, so currentOverride and the stored baseline text stay
            // as they were.
            Object lockedOverride = cloneCtData(ctDataClass, currentOverride);
            // Data with no Top Speed entry cannot be locked. Tags written above are cleared and
            // nothing is stored.
            if (!setTopSpeedEnabled(lockedOverride, enabled)) {
                clearLockTags(data);
                return;
            }

            configClass
                    .getMethod("normalizeOverrideAbilityIds", ctDataClass)
                    .invoke(null, lockedOverride);
            managerClass
                    .getMethod("setOverride", UUID.class, ctDataClass)
                    .invoke(null, uuid, lockedOverride);
            // Tags are written only after setOverride succeeds. APPLIED_JSON is taken after
            // normalisation, so it matches what the manager holds.
            data.m_128379_(LOCK_ACTIVE, true);
            data.m_128405_(LOCK_TECHNIQUE, technique);
            data.m_128359_(APPLIED_JSON, serializeCtData(ctDataClass, lockedOverride));
            syncJjrbOverride(uuid);
        } catch (ClassNotFoundException ignored) {
            // JJR:B is not installed; nothing to lock.
        } catch (Throwable t) {
            warnJjrbOnce("Could not update Naoya's Top Speed availability.", t);
        }
    }

    /**
     * Three outcomes: an untouched override is returned to the original or removed, an edited one
     * only gets its Top Speed flag reset, and a missing one is left missing.
     */
    private static void restoreTopSpeed(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(LOCK_ACTIVE))
            return;

        try {
            Class<?> managerClass =
                    Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> ctDataClass =
                    Class.forName("com.jujutsurebalanced.data.CTData");

            UUID uuid = player.m_20148_();
            int technique = data.m_128451_(LOCK_TECHNIQUE);
            Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
                    .invoke(null, uuid, technique);
            String originalJson = data.m_128461_(ORIGINAL_JSON);
            String appliedJson = data.m_128461_(APPLIED_JSON);
            boolean hadOverride = data.m_128471_(HAD_OVERRIDE);

            if (currentOverride != null) {
                String currentJson = serializeCtData(ctDataClass, currentOverride);
                // Still exactly what was applied, so the pre-lock state is put back: the saved
                // override if one existed, otherwise no override.
                if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
                    if (hadOverride && !originalJson.isEmpty()) {
                        Object restored = parseCtData(ctDataClass, originalJson);
                        managerClass.getMethod("setOverride", UUID.class, ctDataClass)
                                .invoke(null, uuid, restored);
                    } else {
                        managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
                    }
                } else {
                    // If ORIGINAL_JSON is empty the baseline is null, and the edited override is
                    // stored again unchanged.
                    Object baseline = parseCtData(ctDataClass, originalJson);
                    Object restored = cloneCtData(ctDataClass, currentOverride);
                    restoreTopSpeedEnabledState(restored, baseline);
                    managerClass.getMethod("setOverride", UUID.class, ctDataClass)
                            .invoke(null, uuid, restored);
                }
                syncJjrbOverride(uuid);
            }
        } catch (ClassNotFoundException ignored) {
            // Safe fallback if JJR:B is absent.
        } catch (Throwable t) {
            warnJjrbOnce("Could not restore Naoya's Top Speed ability.", t);
        } finally {
            // Runs even when restoring failed, so a failed restore is not retried on later ticks.
            clearLockTags(data);
        }
    }

    /**
     * Sets every Top Speed entry, not just the first. Returns false when none exists, which
     * callers treat as not lockable.
     */
    private static boolean setTopSpeedEnabled(Object ctData, boolean enabled)
            throws Exception {
        Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
        Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
        List<?> abilities = (List<?>) ctDataClass.getMethod("getAbilities").invoke(ctData);
        Method getSkillId = abilityClass.getMethod("getSkillId");
        Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);

        boolean found = false;
        for (Object ability : abilities) {
            int skillId = ((Number) getSkillId.invoke(ability)).intValue();
            if (skillId == TOP_SPEED_SKILL) {
                setEnabled.invoke(ability, enabled);
                found = true;
            }
        }
        return found;
    }

    /**
     * True only if at least one Top Speed entry exists and every one matches. For example, entries
     * true and false with enabled true give false.
     */
    private static boolean hasTopSpeedAvailability(Object ctData, boolean enabled)
            throws Exception {
        Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
        Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
        Method getSkillId = abilityClass.getMethod("getSkillId");
        Method isEnabled = abilityClass.getMethod("isEnabled");

        boolean found = false;
        for (Object ability : (List<?>) ctDataClass.getMethod("getAbilities").invoke(ctData)) {
            if (((Number) getSkillId.invoke(ability)).intValue() != TOP_SPEED_SKILL)
                continue;
            found = true;
            if (((Boolean) isEnabled.invoke(ability)).booleanValue() != enabled)
                return false;
        }
        return found;
    }

    /**
     * Copies the first Top Speed flag found in baseline onto every Top Speed entry of target. Does
     * nothing if either is null or the baseline has no such entry.
     */
    private static void restoreTopSpeedEnabledState(Object target, Object baseline)
            throws Exception {
        if (target == null || baseline == null)
            return;

        Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
        Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
        Method getSkillId = abilityClass.getMethod("getSkillId");
        Method isEnabled = abilityClass.getMethod("isEnabled");
        Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);

        List<?> baselineAbilities = (List<?>) ctDataClass.getMethod("getAbilities").invoke(baseline);
        List<?> targetAbilities = (List<?>) ctDataClass.getMethod("getAbilities").invoke(target);
        Boolean originalEnabled = null;
        for (Object ability : baselineAbilities) {
            int skillId = ((Number) getSkillId.invoke(ability)).intValue();
            if (skillId == TOP_SPEED_SKILL) {
                originalEnabled = (Boolean) isEnabled.invoke(ability);
                break;
            }
        }
        if (originalEnabled == null)
            return;

        for (Object ability : targetAbilities) {
            int skillId = ((Number) getSkillId.invoke(ability)).intValue();
            if (skillId == TOP_SPEED_SKILL) {
                setEnabled.invoke(ability, originalEnabled.booleanValue());
            }
        }
    }

    /**
     * A copy made by serialising with toJson and rebuilding with fromJson, so edits to the result
     * do not reach source.
     */
    private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
        Object json = ctDataClass.getMethod("toJson").invoke(source);
        Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
        return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
    }

    /**
     * The toJson text is used as the equality key between applied and current overrides.
     */
    private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
        return ctDataClass.getMethod("toJson").invoke(ctData).toString();
    }

    /**
     * Null or empty text yields null, which restoreTopSpeedEnabledState ignores.
     */
    private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
        if (jsonText == null || jsonText.isEmpty())
            return null;
        Class<?> parserClass = Class.forName("com.google.gson.JsonParser");
        Object jsonElement = parserClass.getMethod("parseString", String.class).invoke(null, jsonText);
        Object jsonObject = jsonElement.getClass().getMethod("getAsJsonObject").invoke(jsonElement);
        Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
        return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, jsonObject);
    }

    /**
     * Pushes the changed override to that player's client after every write or removal.
     */
    private static void syncJjrbOverride(UUID uuid) throws Exception {
        Class<?> packetClass =
                Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
        packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
    }

    private static void clearLockTags(CompoundTag data) {
        data.m_128473_(LOCK_ACTIVE);
        data.m_128473_(LOCK_TECHNIQUE);
        data.m_128473_(HAD_OVERRIDE);
        data.m_128473_(ORIGINAL_JSON);
        data.m_128473_(APPLIED_JSON);
    }

    private static void warnJjrbOnce(String message, Throwable t) {
        if (warnedAboutJjrb)
            return;
        warnedAboutJjrb = true;
        System.err.println("[Culling] " + message);
        t.printStackTrace();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the cast marker is dropped; lock tags live in persistent data and are undone by the
        // next tick that finds the vow inactive.
        ACTIVE_CASTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Both UUIDs are cleared, so a respawned or cloned player must spend a new window.
        ACTIVE_CASTS.remove(event.getOriginal().m_20148_());
        ACTIVE_CASTS.remove(event.getEntity().m_20148_());
    }
}
