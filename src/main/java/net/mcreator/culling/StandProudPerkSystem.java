/*
 * Speeds up ability charging for players who hold the stand_proud perk, based on how far nearby
 * enemies outrank them. On each player tick, a level from 0 to 3 is computed from the tier gap. At
 * the START phase that level adds extra counter progress for technique 18. In both phases it
 * rewrites chargeTimeMultiplier values in the player's override, using jujutsurebalanced data
 * classes reached by reflection. At the END phase the perk display is refreshed. Each rewrite
 * records Original and Applied multipliers per technique and skill under the persisted
 * CullingStandProud compound, so later ticks, logout and server stop can put originals back or
 * drop an override this code created.
 */
package net.mcreator.culling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StandProudPerkSystem {
    private static final String PERK = "stand_proud";
    /**
     * Compound inside the player's persistent data that holds ROOT. clonePlayer carries ROOT over
     * to the new player entity.
     */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ROOT = "CullingStandProud";

    /**
     * Last level sent to the display for each UUID. An update is resent only for a new player
     * object or a changed level.
     */
    private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
    /**
     * Fractional technique-18 counter credit per UUID. The entry is reused only when it belongs to
     * the same ServerPlayer object.
     */
    private static final Map<UUID, NativeCharge> GETO_CHARGES = new HashMap<>();
    /**
     * Reflection handles, built on first use and reset on server stop.
     */
    private static Access access;
    /**
     * Limits failure logging to one message per server run.
     */
    private static boolean warned;

    private StandProudPerkSystem() {
    }

    /**
     * Tag type 10 is the NBT compound type, so a missing or non-compound value at either level is
     * replaced by an empty compound before it is read.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128425_(PERSISTED, 10)) tag.m_128365_(PERSISTED, new CompoundTag());
        CompoundTag persisted = tag.m_128469_(PERSISTED);
        if (!persisted.m_128425_(ROOT, 10)) persisted.m_128365_(ROOT, new CompoundTag());
        return persisted.m_128469_(ROOT);
    }

    /**
     * Maps technique numbers straight to tiers 0 to 3. Technique 18 depends on the Kenjaku check.
     * Any other technique falls back to the CullingPerkTier letter, compared case-insensitively,
     * and an unknown letter gives -1.
     */
    private static int tier(ServerPlayer player) {
        return switch (BindingVowContext.getTechnique(player)) {
            case -1, 5, 15, 21, 29 -> 3;
            case 1, 2, 6, 9, 16 -> 2;
            case 4, 7, 10, 12, 20, 23, 27, 39 -> 1;
            case 8, 13, 14, 19, 24, 38 -> 0;
            case 18 -> GetoCompatibilitySystem.isKenjaku(player) ? 1 : 2;
            default -> switch (player.getPersistentData().m_128461_("CullingPerkTier").toUpperCase(Locale.ROOT)) {
                case "Z" -> 3;
                case "S" -> 2;
                case "A" -> 1;
                case "B" -> 0;
                default -> -1;
            };
        };
    }

    private static String roundTeam(ServerPlayer player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128461_("CullingBo3Team");
    }

    /**
     * During an elimination round where both players have a team, different team names mean
     * enemies. If either team is empty, the BindingVowContext rule decides.
     */
    private static boolean enemies(ServerPlayer player, ServerPlayer other) {
        if (BestOfThreeSystem.isEliminationRoundActive(player) && BestOfThreeSystem.isEliminationRoundActive(other)) {
            String playerTeam = roundTeam(player);
            String otherTeam = roundTeam(other);
            if (!playerTeam.isEmpty() && !otherTeam.isEmpty()) return !playerTeam.equals(otherTeam);
        }
        return BindingVowContext.enemyTeams(player, other);
    }

    /**
     * The holder's level is the best tier among qualifying enemies minus the holder's own tier,
     * clamped to 0..3. For example, own tier 1 (technique 4) against an enemy of tier 3 (technique
     * 5) gives 2. With no stronger enemy the result is 0, because best starts at own.
     */
    public static int level(ServerPlayer player) {
        if (!player.m_6084_() || player.m_213877_() || player.m_5833_()) return 0;
        if (!CullingPerkSystem.hasPerk(player, PERK)) return 0;
        int own = tier(player);
        // A holder with no tier gets no bonus.
        if (own < 0) return 0;
        int best = own;
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other != player && other.m_6084_() && !other.m_213877_() && !other.m_5833_() && !other.m_7500_()
                    && other.m_9236_() == player.m_9236_() && player.m_20280_(other) <= 100.0 && enemies(player, other)) {
                best = Math.max(best, tier(other));
            }
        }
        // Enemy tiers of -1 can never raise best. The lower clamp only guards the arithmetic,
        // since best is never below own.
        return Math.max(0, Math.min(3, best - own));
    }

    /**
     * The rate divides charge multipliers in variant(), and rate minus 1 is the extra counter
     * credit per tick in chargeGeto(). For example, at level 2 a multiplier of 1.0 becomes about
     * 0.69.
     */
    private static double rate(int level) {
        return switch (level) {
            case 1 -> 1.20;
            case 2 -> 1.45;
            case 3 -> 1.60;
            default -> 1.0;
        };
    }

    /**
     * Gives technique 18 extra counter progress only while skill 1815, PRESS_Z and the
     * cursed_technique effect are all active. Any other state drops the stored credit.
     */
    private static void chargeGeto(ServerPlayer player, int level) {
        CompoundTag direct = player.getPersistentData();
        if (level <= 0 || BindingVowContext.getTechnique(player) != 18 || direct.m_128459_("skill") != 1815.0
                || !direct.m_128471_("PRESS_Z")) {
            GETO_CHARGES.remove(player.m_20148_());
            return;
        }
        MobEffect active = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "cursed_technique"));
        if (active == null || !player.m_21023_(active)) {
            GETO_CHARGES.remove(player.m_20148_());
            return;
        }
        double specialCount = direct.m_128459_("cnt9");
        double formationCount = direct.m_128459_("cnt1");
        // cnt9 advances while it is in [0, 20). After that, cnt1 advances while cnt9 is in [20,
        // 25) and cnt1 is in [0, 19). Outside these ranges no counter is chosen.
        String counter = specialCount >= 0.0 && specialCount < 20.0 ? "cnt9"
                : specialCount >= 20.0 && specialCount < 25.0 && formationCount >= 0.0 && formationCount < 19.0 ? "cnt1" : "";
        if (counter.isEmpty()) {
            GETO_CHARGES.remove(player.m_20148_());
            return;
        }
        int tick = player.f_8924_.m_129921_();
        NativeCharge previous = GETO_CHARGES.get(player.m_20148_());
        // A second call in the same server tick adds nothing.
        if (previous != null && previous.player() == player && previous.tick() == tick) return;
        // Fractional extra progress carries over only across consecutive ticks on the same counter.
        double carry = previous != null && previous.player() == player && previous.counter().equals(counter)
                && tick == previous.tick() + 1 ? previous.credit() : 0.0;
        carry += rate(level) - 1.0;
        // The epsilon absorbs rounding in summed credits. At level 1, five ticks of 0.2 add up to
        // 1.0 and yield one unit. At level 3, 0.6 then 1.2 yields one unit and leaves 0.2 of
        // credit.
        int whole = (int) Math.floor(carry + 1.0e-7);
        carry -= whole;
        // The counter is raised by the whole units but never past 19.
        if (whole > 0) direct.m_128347_(counter, Math.min(19.0, direct.m_128459_(counter) + whole));
        GETO_CHARGES.put(player.m_20148_(), new NativeCharge(player, counter, tick, carry));
    }

    /**
     * Runs at HIGH priority and computes the level in both phases. Counter credit is applied at
     * START and the display at END. The override update runs in both phases.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) return;
        int level = level(player);
        if (event.phase == TickEvent.Phase.START) chargeGeto(player, level);
        try {
            // A player who lost the perk but still has stored records keeps being updated at level
            // 0, which restores any scaled override. Failures, including a missing
            // jujutsurebalanced class, are logged once and do not stop the tick.
            if (CullingPerkSystem.hasPerk(player, PERK) || !data(player).m_128456_()) update(player, level);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warn(exception);
        }
        if (event.phase == TickEvent.Phase.END) {
            Display previous = DISPLAYS.get(player.m_20148_());
            if (CullingPerkSystem.hasPerk(player, PERK)) {
                if (previous == null || previous.player != player || previous.level != level) {
                    // The display is marked active only when the level is above 0.
                    CullingPerkSystem.updateDisplay(player, PERK, level > 0, 0, 0, level);
                    DISPLAYS.put(player.m_20148_(), new Display(player, level));
                }
            } else if (DISPLAYS.remove(player.m_20148_()) != null) {
                CullingPerkSystem.clearDisplay(player, PERK);
            }
        }
    }

    /**
     * Uses a positive abilityId when present, otherwise skillId, so two variants share a record
     * only when their ids match. An ability lacking both ids fails in the caller's catch.
     */
    private static String key(JsonObject ability) {
        int id = ability.has("abilityId")
                ? ability.get("abilityId").getAsInt()
                : 0;
        return id > 0 ? "id" + id : "skill" + ability.get("skillId").getAsInt();
    }

    /**
     * A variant without an explicit multiplier counts as 1.0.
     */
    private static double charge(JsonObject variant) {
        return variant.has("chargeTimeMultiplier")
                ? variant.get("chargeTimeMultiplier").getAsDouble()
                : 1.0;
    }

    /**
     * Multipliers pass through JSON and NBT, so exact double equality is not relied on.
     */
    private static boolean same(double left, double right) {
        return Math.abs(left - right) <= 1.0e-7;
    }

    /**
     * If the stored Applied value still matches the current multiplier, the stored Original is
     * kept. This means each tick divides the same base, and scaling does not compound: 2.0 at
     * level 3 stays 1.25. A value changed elsewhere becomes the new base. When fresh is true,
     * stored values are ignored.
     */
    private static void variant(
            JsonObject variant,
            CompoundTag record,
            String branch,
            double rate,
            boolean fresh) {
        double current = charge(variant);
        CompoundTag data = record.m_128469_(branch);
        // Tag type 6 is the NBT double type.
        boolean applied = !fresh && data.m_128425_("Applied", 6)
                && same(current, data.m_128459_("Applied"));
        double original = applied
                ? data.m_128459_("Original")
                : current;
        boolean physical = variant.has("physical") && variant.get("physical").getAsBoolean();
        // Physical, non-finite or non-positive multipliers are never scaled. An earlier scaling of
        // such a variant is undone here.
        if (physical || !Double.isFinite(original) || original <= 0.0) {
            if (applied && !same(current, original)) variant.addProperty("chargeTimeMultiplier", original);
            return;
        }
        double changed = original / rate;
        data.m_128347_("Original", original);
        data.m_128347_("Applied", changed);
        // The branch is stored back so a compound that was just created by the lookup ends up
        // inside the record.
        record.m_128365_(branch, data);
        variant.addProperty("chargeTimeMultiplier", changed);
    }

    /**
     * Builds the override JSON with every recorded multiplier removed. Comparing this signature
     * against BaseJson shows whether anything besides this system's own scaling has changed.
     */
    private static JsonObject stripped(JsonObject original, CompoundTag skills) {
        JsonObject result = original.deepCopy();
        if (result.has("abilities"))
            for (JsonElement element : result.getAsJsonArray("abilities")) {
                JsonObject ability = element.getAsJsonObject();
                CompoundTag record = skills.m_128469_(key(ability));
                if (record.m_128425_("Normal", 10)) ability.remove("chargeTimeMultiplier");
                if (ability.has("shiftVariant") && record.m_128425_("Shift", 10))
                    ability.getAsJsonObject("shiftVariant").remove("chargeTimeMultiplier");
            }
        return result;
    }

    /**
     * True only when every recorded variant still carries exactly the Applied value. An override
     * with no abilities, or a recorded Shift whose shiftVariant has gone, fails.
     */
    private static boolean allMatch(JsonObject ct, CompoundTag skills) {
        if (!ct.has("abilities")) return false;
        for (JsonElement element : ct.getAsJsonArray("abilities")) {
            JsonObject ability = element.getAsJsonObject();
            CompoundTag record = skills.m_128469_(key(ability));
            if (record.m_128425_("Normal", 10) && !same(charge(ability),
                    record.m_128469_("Normal").m_128459_("Applied"))) return false;
            if (record.m_128425_("Shift", 10) && (!ability.has("shiftVariant") || !same(
                    charge(ability.getAsJsonObject("shiftVariant")),
                    record.m_128469_("Shift").m_128459_("Applied")))) return false;
        }
        return true;
    }

    /**
     * Undoes scaling when the level drops to 0 or the technique changes. At level 1 or higher, it
     * scales the current technique's data and saves enough to reverse the change later.
     */
    private static void update(ServerPlayer player, int level) throws ReflectiveOperationException {
        Access api = api();
        CompoundTag tag = data(player);
        CompoundTag patches = tag.m_128469_("Patches");
        // Put back so that a freshly created Patches compound is kept in the stored data.
        tag.m_128365_("Patches", patches);
        Object live = api.get.invoke(null, player.m_20148_());
        int technique = ((Number) api.currentTechnique.invoke(null, player)).intValue();
        // The live override is restored under its own technique number, before any scaling for a
        // new technique.
        if (live != null && (level == 0 || ((Number) api.technique.invoke(live)).intValue() != technique)) {
            restore(player, api, live, patches);
        }
        if (level == 0) return;
        Object original = api.currentCt.invoke(null, player);
        if (original == null) return;
        String store = Integer.toString(technique);
        CompoundTag patch = patches.m_128469_(store);
        CompoundTag skills = patch.m_128469_("Skills");
        JsonObject json = api.json(original);
        Object currentOverride = api.getForTechnique.invoke(null, player.m_20148_(), technique);
        boolean fresh = currentOverride == null;
        // MadeOverride is stored from this flag, so restore() can remove an override it created
        // instead of editing it.
        boolean owned = currentOverride == null;
        // An override that is still exactly ours is rebuilt from the configured technique data.
        if (currentOverride != null && patch.m_128471_("MadeOverride") && allMatch(json, skills)
                && stripped(json, skills).toString().equals(patch.m_128461_("BaseJson"))) {
            // Without configured data, the existing override is scaled in place and recorded as
            // not owned.
            Object configured = api.configured.invoke(null, technique);
            if (configured != null) {
                json = api.json(configured);
                fresh = true;
                owned = true;
            }
        }
        // working is scaled, while json stays unscaled so that BaseJson is taken from the same
        // base that restore() compares against.
        JsonObject working = json.deepCopy();
        if (!working.has("abilities")) return;
        for (JsonElement element : working.getAsJsonArray("abilities")) {
            JsonObject ability = element.getAsJsonObject();
            String name = key(ability);
            CompoundTag record = skills.m_128469_(name);
            variant(ability, record, "Normal", rate(level), fresh);
            if (ability.has("shiftVariant"))
                variant(ability.getAsJsonObject("shiftVariant"), record, "Shift", rate(level), fresh);
            skills.m_128365_(name, record);
        }
        patch.m_128365_("Skills", skills);
        patch.m_128379_("MadeOverride", owned);
        // working differs from json only in recorded multipliers, so this equals the stripped form
        // of what gets written.
        patch.m_128359_("BaseJson", stripped(json, skills).toString());
        patches.m_128365_(store, patch);
        // Writing and syncing are skipped when the scaled result equals what the player already
        // has.
        if (!api.json(original).equals(working)) api.write(player, working);
    }

    /**
     * Only variants still holding this system's Applied value get their Original back. Values
     * edited elsewhere are left alone.
     */
    private static void restoreVariant(JsonObject variant, CompoundTag data) {
        if (!data.m_128425_("Applied", 6) || !same(charge(variant), data.m_128459_("Applied"))) return;
        variant.addProperty("chargeTimeMultiplier", data.m_128459_("Original"));
    }

    /**
     * If this system created the override and nothing else in it has changed, the override is
     * removed and the player synced. Otherwise each recorded multiplier is put back and the result
     * written only if it differs. An empty Skills record means nothing to undo.
     */
    private static void restore(
            ServerPlayer player,
            Access api,
            Object live,
            CompoundTag patches) throws ReflectiveOperationException {
        String store = Integer.toString(((Number) api.technique.invoke(live)).intValue());
        CompoundTag patch = patches.m_128469_(store);
        CompoundTag skills = patch.m_128469_("Skills");
        if (skills.m_128456_()) return;
        JsonObject current = api.json(live);
        if (patch.m_128471_("MadeOverride") && allMatch(current, skills)
                && stripped(current, skills).toString().equals(patch.m_128461_("BaseJson"))) {
            api.remove.invoke(null, player.m_20148_());
            api.sync.invoke(null, player.m_20148_());
            return;
        }
        JsonObject restored = current.deepCopy();
        if (restored.has("abilities"))
            for (JsonElement element : restored.getAsJsonArray("abilities")) {
                JsonObject ability = element.getAsJsonObject();
                CompoundTag record = skills.m_128469_(key(ability));
                restoreVariant(ability, record.m_128469_("Normal"));
                if (ability.has("shiftVariant"))
                    restoreVariant(ability.getAsJsonObject("shiftVariant"), record.m_128469_("Shift"));
            }
        if (!current.equals(restored)) api.write(player, restored);
    }

    /**
     * A failed construction leaves access null, so the next call tries again.
     */
    private static Access api() throws ReflectiveOperationException {
        if (access == null) access = new Access();
        return access;
    }

    /**
     * Undoes scaling on the live override for logout and server stop. Failures go to the single
     * warning.
     */
    private static void cleanup(ServerPlayer player) {
        try {
            Access api = api();
            Object live = api.get.invoke(null, player.m_20148_());
            if (live != null) restore(player, api, live, data(player).m_128469_("Patches"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warn(exception);
        }
    }

    /**
     * Carries ROOT over to the new entity so the stored records stay available for restoring. The
     * caches are dropped because they are tied to the old player object.
     */
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag oldPersisted = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
        if (oldPersisted.m_128425_(ROOT, 10)) {
            CompoundTag tag = event.getEntity().getPersistentData();
            if (!tag.m_128425_(PERSISTED, 10)) tag.m_128365_(PERSISTED, new CompoundTag());
            tag.m_128469_(PERSISTED).m_128365_(ROOT, oldPersisted.m_128469_(ROOT).m_6426_());
        }
        DISPLAYS.remove(event.getEntity().m_20148_());
        GETO_CHARGES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
        DISPLAYS.remove(event.getEntity().m_20148_());
        GETO_CHARGES.remove(event.getEntity().m_20148_());
    }

    /**
     * Overrides are reverted for every player still online before the server stops.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cleanup(player);
    }

    /**
     * Resets static state, so a later server in the same process starts with fresh caches,
     * reflection handles and logging.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        DISPLAYS.clear();
        GETO_CHARGES.clear();
        access = null;
        warned = false;
    }

    private static void warn(Throwable exception) {
        if (warned) return;
        warned = true;
        LogUtils.getLogger().error("[Culling] Stand Proud charge update failed.", exception);
    }

    private record Display(ServerPlayer player, int level) {
    }

    /**
     * Holds the owning player object, the counter credited, the tick it was credited on, and the
     * leftover fraction in [0, 1).
     */
    private record NativeCharge(ServerPlayer player, String counter, int tick, double credit) {
    }

    /**
     * Static methods are invoked with a null receiver. Construction throws if any class or method
     * cannot be found, which makes every update and cleanup fail into warn().
     */
    private static final class Access {
        final Method get;
        final Method getForTechnique;
        final Method currentTechnique;
        final Method currentCt;
        final Method configured;
        final Method technique;
        final Method toJson;
        final Method fromJson;
        final Method set;
        final Method remove;
        final Method sync;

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
            configured = Class.forName("com.jujutsurebalanced.data.CTConfigManager")
                    .getMethod("getCtByTechniqueNumber", int.class);
            technique = ct.getMethod("getTechniqueNumber");
            toJson = ct.getMethod("toJson");
            fromJson = ct.getMethod("fromJson", JsonObject.class);
            sync = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket")
                    .getMethod("pushToUuidIfOnline", UUID.class);
        }

        /**
         * Returns a deep copy, so editing the result leaves the source object's JSON unchanged.
         */
        JsonObject json(Object ct) throws ReflectiveOperationException {
            return ((JsonObject) toJson.invoke(ct)).deepCopy();
        }

        /**
         * Converts the JSON back into the data class, stores it as the player's override, then
         * pushes it to the player.
         */
        void write(ServerPlayer player, JsonObject json) throws ReflectiveOperationException {
            set.invoke(null, player.m_20148_(), fromJson.invoke(null, json));
            sync.invoke(null, player.m_20148_());
        }
    }
}
