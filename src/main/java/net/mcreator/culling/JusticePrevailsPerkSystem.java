/*
 * While a server player owns the justice_prevails perk, this raises their clashing power to 1.2
 * times a baseline and grants the remaining criteria of another mod's anti-open-barrier
 * advancement. The clash settings are reached only through reflection into a separate balancing
 * mod. Each player tick drives both changes and refreshes a cached perk display, while logout and
 * server stop revert the boost. State about what was applied lives in the player's persistent data
 * under PlayerPersisted, so it can be undone after losing the perk, and clonePlayer copies it to
 * the new entity.
 */
package net.mcreator.culling;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JusticePrevailsPerkSystem {
    private static final String PERK = "justice_prevails";
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ROOT = "CullingJusticePrevails";
    private static final ResourceLocation ANTI_OPEN = new ResourceLocation("jujutsucraft", "anti_open_barrier_type_domain");
    /**
     * Last display state sent per player UUID, so the display is refreshed only when the player
     * entity or the active flag changes.
     */
    private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
    /**
     * Built lazily by api() and dropped on server stop so the next server resolves the reflective
     * handles again.
     */
    private static Access access;
    /**
     * Limits failure logging to one error per server run; reset in stopped.
     */
    private static boolean warned;

    private JusticePrevailsPerkSystem() {
    }

    /**
     * Returns this perk's compound, creating PlayerPersisted and the root compound on first use,
     * so callers can write into it directly.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(PERSISTED, 10)) persistent.m_128365_(PERSISTED, new CompoundTag());
        CompoundTag kept = persistent.m_128469_(PERSISTED);
        if (!kept.m_128425_(ROOT, 10)) kept.m_128365_(ROOT, new CompoundTag());
        return kept.m_128469_(ROOT);
    }

    private static boolean ownsPerk(ServerPlayer player) {
        return CullingPerkSystem.hasPerk(player, PERK);
    }

    /**
     * Active only when the player passes all three checks; owning the perk alone is not enough.
     */
    private static boolean playing(ServerPlayer player) {
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_();
    }

    // Grants the missing criteria of the anti-open-barrier advancement while the perk is owned,
    // remembering which ones were granted so only those are revoked later.
    private static void antiOpen(ServerPlayer player, boolean enabled) {
        // When the advancement id is not found, such as when the other mod lacks it, nothing is
        // granted or revoked.
        var advancement = player.f_8924_.m_129889_().m_136041_(ANTI_OPEN);
        if (advancement == null) return;
        CompoundTag root = data(player);
        CompoundTag owned = root.m_128469_("GrantedCriteria");
        var progress = player.m_8960_().m_135996_(advancement);
        if (enabled) {
            var missing = new ArrayList<String>();
            // The criteria are copied into a list first so that granting does not change the
            // collection being iterated.
            progress.m_8219_().forEach(missing::add);
            for (String criterion : missing) {
                owned.m_128379_(criterion, true);
                // Writing the compound back keeps the recorded names attached to root even if
                // GrantedCriteria was fetched as a new compound.
                root.m_128365_("GrantedCriteria", owned);
                player.m_8960_().m_135988_(advancement, criterion);
            }
        } else {
            // Only criteria recorded as granted here are revoked, so criteria the player earned
            // some other way stay.
            for (String criterion : owned.m_128431_())
                player.m_8960_().m_135998_(advancement, criterion);
            root.m_128473_("GrantedCriteria");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) return;
        boolean owns = ownsPerk(player);
        boolean active = owns && playing(player);
        try {
            // Players without the perk are still processed while their stored record is not empty,
            // so earlier grants and patches can be undone.
            if (owns || !data(player).m_128456_()) {
                antiOpen(player, owns);
                updatePower(player, active);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
        }
        if (event.phase == TickEvent.Phase.END) {
            Display old = DISPLAYS.get(player.m_20148_());
            if (owns) {
                // A different player object means a new entity, such as after respawn, so the
                // display is sent again.
                if (old == null || old.player != player || old.active != active) {
                    CullingPerkSystem.updateDisplay(player, PERK, active, 0, 0, 0);
                    DISPLAYS.put(player.m_20148_(), new Display(player, active));
                }
            } else if (DISPLAYS.remove(player.m_20148_()) != null) {
                CullingPerkSystem.clearDisplay(player, PERK);
            }
        }
    }

    private static Access api() throws ReflectiveOperationException {
        if (access == null) access = new Access();
        return access;
    }

    // Keeps a per-technique override whose clashing power is 1.2x the baseline, recording the
    // original value so the override can be reverted when the perk is inactive.
    private static void updatePower(ServerPlayer player, boolean enabled) throws ReflectiveOperationException {
        Access api = api();
        CompoundTag root = data(player);
        // Writing the compound back keeps later edits to patches stored under root.
        CompoundTag patches = root.m_128469_("Patches");
        root.m_128365_("Patches", patches);
        Object raw = api.get.invoke(null, player.m_20148_());
        int technique = ((Number) api.currentTechnique.invoke(null, player)).intValue();
        if (raw != null) {
            int rawTechnique = ((Number) api.technique.invoke(raw)).intValue();
            // An override left from another technique, or any override once the perk is inactive,
            // is reverted before anything new is applied.
            if (!enabled || rawTechnique != technique) restore(player, api, raw, patches);
        }
        if (!enabled) return;
        // Thrown on purpose: the tick handler catches it and logs it once through warn.
        if (Boolean.TRUE.equals(api.levelingActive.invoke(null))) throw new IllegalStateException("Justice Prevails requires JJRB's grade-based clash resolver; point leveling bypasses CT overrides.");
        Object current = api.currentCt.invoke(null, player);
        if (current == null) return;
        String key = Integer.toString(technique);
        CompoundTag patch = patches.m_128469_(key);
        JsonObject json = api.json(current);
        double setting = ((Number) api.power.invoke(current)).doubleValue();
        Object existing = api.getForTechnique.invoke(null, player.m_20148_(), technique);
        // recognized means an override exists for this technique and its power still equals the
        // value stored as Applied, within 1e-7.
        boolean recognized = existing != null && patch.m_128425_("Applied", 6) && same(setting, patch.m_128459_("Applied"));
        boolean made = recognized && patch.m_128471_("MadeOverride");
        // untouched means the override was made here and nothing except clashingPower has changed
        // since.
        boolean untouched = made && withoutPower(json).equals(patch.m_128461_("BaseJson"));
        Object base = current;
        double original;
        if (untouched) {
            // For an unchanged override of our own, the baseline is read again from the configured
            // technique, so configuration edits pass through.
            Object configured = api.configured.invoke(null, technique);
            if (configured != null) {
                base = configured;
                json = api.json(base);
            }
            original = ((Number) api.power.invoke(base)).doubleValue();
        } else {
            // Otherwise the stored Original is kept if the value is still ours, or the current
            // setting becomes the baseline when it was changed elsewhere.
            original = recognized ? patch.m_128459_("Original") : setting;
            // An override of ours whose other fields were edited is no longer treated as made
            // here, so restore will not delete it.
            if (made) made = false;
        }
        // For an unrecognized value, the override counts as made here only if none existed for
        // this technique.
        if (!recognized) made = existing == null;
        // A negative configured power means the default for the player is used.
        double baseline = original >= 0 ? original : ((Number) api.defaultPower.invoke(null, player, base)).doubleValue();
        if (!Double.isFinite(baseline) || baseline < 0) return;
        // For example, original 10 gives 12; original -1 falls back to the player's default power,
        // say 5, giving 6.
        double boosted = baseline * 1.2D;
        if (!Double.isFinite(boosted)) return;
        JsonObject desired = json.deepCopy();
        desired.addProperty("clashingPower", boosted);
        patch.m_128347_("Original", original);
        patch.m_128347_("Applied", boosted);
        patch.m_128379_("MadeOverride", made);
        patch.m_128359_("BaseJson", withoutPower(json));
        patches.m_128365_(key, patch);
        // Writing only on a difference avoids re-setting and re-syncing the override on every
        // tick.
        if (!api.json(current).equals(desired)) api.write(player, desired);
    }

    private static String withoutPower(JsonObject json) {
        JsonObject result = json.deepCopy();
        result.remove("clashingPower");
        return result.toString();
    }

    private static boolean same(double a, double b) {
        // Tolerance for comparing powers that passed through JSON and stored doubles.
        return Math.abs(a - b) <= 0.0000001D;
    }

    // Undoes the boost only if the override still carries the value this class applied.
    private static void restore(ServerPlayer player, Access api, Object raw, CompoundTag patches) throws ReflectiveOperationException {
        int technique = ((Number) api.technique.invoke(raw)).intValue();
        CompoundTag patch = patches.m_128469_(Integer.toString(technique));
        // If the override's power no longer matches what was applied, someone else changed it and
        // it is left alone.
        if (!patch.m_128425_("Applied", 6) || !same(((Number) api.power.invoke(raw)).doubleValue(), patch.m_128459_("Applied"))) return;
        JsonObject current = api.json(raw);
        // An override created here with its other fields unchanged is removed outright and the
        // removal synced.
        if (patch.m_128471_("MadeOverride") && withoutPower(current).equals(patch.m_128461_("BaseJson"))) {
            api.remove.invoke(null, player.m_20148_());
            api.sync.invoke(null, player.m_20148_());
        } else if (!same(((Number) api.power.invoke(raw)).doubleValue(), patch.m_128459_("Original"))) {
            current.addProperty("clashingPower", patch.m_128459_("Original"));
            api.write(player, current);
        }
    }

    /**
     * Reverts the boost for one player and logs failures once through warn instead of throwing.
     */
    private static void cleanup(ServerPlayer player) {
        try {
            Access api = api();
            Object raw = api.get.invoke(null, player.m_20148_());
            if (raw != null) restore(player, api, raw, data(player).m_128469_("Patches"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
        if (original.m_128425_(ROOT, 10)) {
            CompoundTag replacement = event.getEntity().getPersistentData();
            if (!replacement.m_128425_(PERSISTED, 10)) replacement.m_128365_(PERSISTED, new CompoundTag());
            // A copy of the root compound is stored so the new entity keeps the record of grants
            // and patches.
            replacement.m_128469_(PERSISTED).m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
        }
        // The new entity has no display yet, so the next END tick sends it again.
        DISPLAYS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
        DISPLAYS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Each online player is reverted before the server stops, so boosted overrides are not
        // left in place.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cleanup(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        DISPLAYS.clear();
        access = null;
        warned = false;
    }

    private static void warn(Throwable failure) {
        if (!warned) {
            warned = true;
            LogUtils.getLogger().error("[Culling] Justice Prevails could not update native clash settings.", failure);
        }
    }

    private record Display(ServerPlayer player, boolean active) {
    }

    // Reflective handles into the optional clash-balancing mod.
    private static final class Access {
        final Method get, getForTechnique, currentTechnique, currentCt, configured, technique, power, defaultPower, toJson, fromJson, set, remove, sync, levelingActive;

        Access() throws ReflectiveOperationException {
            Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
            Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
            Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            get = manager.getMethod("getOverride", UUID.class);
            getForTechnique = manager.getMethod("getOverrideForTechnique", UUID.class, int.class);
            set = manager.getMethod("setOverride", UUID.class, ct);
            remove = manager.getMethod("removeOverride", UUID.class);
            currentTechnique = resolver.getMethod("getCurrentTechniqueNumber", Entity.class);
            currentCt = resolver.getMethod("getCurrentCtForPlayer", Entity.class);
            // Declared rather than public lookup, made accessible before being invoked.
            defaultPower = resolver.getDeclaredMethod("getDefaultClashingPowerForPlayer", Entity.class, ct);
            defaultPower.setAccessible(true);
            configured = Class.forName("com.jujutsurebalanced.data.CTConfigManager").getMethod("getCtByTechniqueNumber", int.class);
            technique = ct.getMethod("getTechniqueNumber");
            power = ct.getMethod("getClashingPower");
            toJson = ct.getMethod("toJson");
            fromJson = ct.getMethod("fromJson", JsonObject.class);
            sync = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket").getMethod("pushToUuidIfOnline", UUID.class);
            levelingActive = Class.forName("com.jujutsurebalanced.util.LevelingStatResolver").getMethod("isActive");
        }

        JsonObject json(Object ct) throws ReflectiveOperationException {
            // Returns a deep copy so callers can edit the JSON without touching the object it came
            // from.
            return ((JsonObject) toJson.invoke(ct)).deepCopy();
        }

        /**
         * Rebuilds the data object from JSON, stores it as the player's override, then pushes the
         * change to the player if online.
         */
        void write(ServerPlayer player, JsonObject json) throws ReflectiveOperationException {
            Object replacement = fromJson.invoke(null, json);
            set.invoke(null, player.m_20148_(), replacement);
            sync.invoke(null, player.m_20148_());
        }
    }
}
