/*
 * Tracks a per-player zone level from 0 to 5, plus temporary cursed energy (CE) won by confirmed
 * Black Flash hits, and reads and writes the player's CE through reflected player variables.
 * Damage events record each player's latest hit and a snapshot of the pending change taken before
 * it. When a Black Flash entity spawns, it is matched to one of those hits or to a nearby
 * attacking player, then either accepted or cancelled, and queued for the end of the server tick,
 * where the zone advances and the reward is paid. Player tick handlers count the zone duration
 * down, fall back to perk or teammate floors, and decay CE held above the stored base maximum.
 * Zone state lives in a compound inside the player's persistent data, while short-lived matching
 * state lives in static concurrent maps whose per-player entries are dropped on clone and logout.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Every handler is static and hooked to the Forge bus, so all state shared between events sits in
 * the static collections below or in player NBT.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BlackFlashZoneSystem {

    /**
     * Compared against the registry id of each joining entity's type; any other entity is ignored
     * by onBlackFlashEntitySpawned.
     */
    private static final ResourceLocation BLACK_FLASH_ENTITY_ID =
            new ResourceLocation("jujutsucraft", "entity_black_flash");

    /**
     * Resolved on every use through getZoneEffect, and a zone level L is applied as amplifier L -
     * 1.
     */
    private static final ResourceLocation ZONE_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "zone");

    /**
     * Used only in the fallback search of findMatchingAttacker, when no recorded hit lies near a
     * spawned flash.
     */
    private static final ResourceLocation ATTACKING_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "attacking");
    /**
     * Combat damage with no attacking entity and a tiny amount marks the native probe hit; see
     * isNativeBlackFlashProbe.
     */
    private static final ResourceKey<DamageType> JJC_COMBAT_DAMAGE =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("jujutsucraft", "damage_combat"));
    /**
     * Curse damage from a player is quartered when an invalid probe for the same victim was
     * recorded in the same game tick.
     */
    private static final ResourceKey<DamageType> JJC_CURSE_DAMAGE =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("jujutsucraft", "damage_curse"));

    /**
     * Outer compound in the player's persistent data; DATA_ROOT is nested inside it.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * This system's compound. It is replaced with a fresh one on a technique change and removed on
     * a death clone.
     */
    private static final String DATA_ROOT = "CullingBlackFlashZone";

    /**
     * ZONE_LEVEL is read clamped to 0..5 and ZONE_TICKS is floored at 0 wherever they are read.
     */
    private static final String ZONE_LEVEL = "ZoneLevel";
    private static final String ZONE_TICKS = "ZoneTicks";
    /**
     * Technique number from the last check; a different current number triggers
     * resetAfterCharacterChange.
     */
    private static final String LAST_TECHNIQUE = "LastTechnique";
    /**
     * The next three keys describe CE above the base maximum: the active flag, the base the excess
     * is measured from, and how much excess may still remain.
     */
    private static final String TEMPORARY_CE_ACTIVE = "TemporaryCeActive";
    private static final String BASE_CE_MAXIMUM = "BaseCeMaximum";
    private static final String TEMPORARY_CE_REMAINING = "TemporaryCeRemaining";
    /**
     * Teammate floor countdown, lowered by one on every END player tick while the key exists, and
     * used as the zone's fallback duration when it expires.
     */
    private static final String TEAM_ZONE_FLOOR_TICKS = "ExceptionZoneFloorTicks";
    /**
     * Marks a level-1 zone that exists only through the max-volume perk floor, so
     * maintainMaxVolumeFloor can withdraw it when the perk is gone.
     */
    private static final String MAX_VOLUME_FLOOR_ONLY = "MaxVolumeFloorOnly";

    /**
     * In ticks. Level 1 gets 6000, and so does a zone at level 4 or 5 that expires and drops back
     * to level 1; levels 2 to 5 get 3600 when entered.
     */
    private static final int FIRST_ZONE_DURATION = 6000;
    private static final int LATER_ZONE_DURATION = 3600;

    /**
     * One unit of excess CE is removed on each tick divisible by CE_DECAY_INTERVAL, which works
     * out to 1 per 2 ticks.
     */
    private static final double CE_DECAY_PER_UPDATE = 1.0D;
    private static final int CE_DECAY_INTERVAL = 2;

    /**
     * Subtracted from the mastery field after a native flash; BLACK_FLASH_MASTERY_REWARD is then
     * added back only for accepted flashes.
     */
    private static final double NATIVE_BLACK_FLASH_MASTERY = 2500.0D;
    private static final double BLACK_FLASH_MASTERY_REWARD = 600.0D;
    private static final double RCT_OUTPUT_REWARD = 0.5D;
    /**
     * 36 is 6 squared, so a recorded hit's target must lie within 6 blocks of the spawned flash.
     */
    private static final double BLACK_FLASH_MATCH_DISTANCE_SQUARED = 36.0D;
    /**
     * A recorded hit matches only if it is 0 to 3 ticks older than the flash spawn.
     */
    private static final long HIT_MATCH_WINDOW = 3L;
    private static final double PHYSICAL_ATTACK_SEARCH_DISTANCE_SQUARED = 32.0D * 32.0D;
    /**
     * Upper bound of the probe amount; anything above it, or zero, is not treated as a probe.
     */
    private static final float BLACK_FLASH_PROBE_MAX_DAMAGE = 0.111F;

    /**
     * Latest damaging hit per attacker UUID. It is overwritten on each hit and pruned once it is
     * more than 10 ticks old.
     */
    private static final Map<UUID, HitRecord> RECENT_PLAYER_HITS =
            new ConcurrentHashMap<>();
    /**
     * Keyed by victim UUID, and pruned at the end of the server tick once more than one tick old.
     */
    private static final Map<UUID, InvalidFlashProbe> INVALID_FLASH_PROBES =
            new ConcurrentHashMap<>();
    /**
     * Flashes matched during a tick, consumed at the END phase of the server tick.
     */
    private static final Queue<PendingBlackFlash> PENDING_BLACK_FLASHES =
            new ConcurrentLinkedQueue<>();
    /**
     * Game tick of the last processed flash per player, which suppresses duplicates at most 2
     * ticks apart.
     */
    private static final Map<UUID, Long> LAST_BLACK_FLASH_TICK =
            new ConcurrentHashMap<>();
    /**
     * Decay applied by this system in its last decay update, readable for the same tick only.
     */
    private static final Map<UUID, CeDecayRecord> LAST_TEMPORARY_CE_DECAY =
            new ConcurrentHashMap<>();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One flag for every message, so only the first reflection failure of any kind is logged.
     */
    private static boolean jjcWarningPrinted;

    /**
     * Runs first on hurt. If the damage is a native probe and exactly one physical attacker is in
     * range, and that attacker has neither flow nor a full charge, the probe is cancelled and any
     * stale probe record for the victim is cleared. With several candidates it cannot pick the
     * culprit, so the probe passes and rememberAmbiguousInvalidBlackFlashProbe records the
     * suspects instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventInvalidBlackFlashProbe(LivingHurtEvent event) {
        if (isNativeBlackFlashProbe(event.getSource(), event.getAmount())
                && event.getEntity().m_9236_() instanceof ServerLevel level) {
            List<ServerPlayer> candidates =
                    findActivePhysicalAttackers(level, event.getEntity());
            if (candidates.size() == 1
                    && isUnauthorizedPhysicalBlackFlash(candidates.get(0))) {
                // Cancelling here means the probe never reaches the damage stage, so no record is
                // made for it.
                event.setCanceled(true);
                INVALID_FLASH_PROBES.remove(event.getEntity().m_20148_());
            }
        }
    }

    /**
     * Runs last on the damage stage for a probe that survived. It records every unauthorized
     * candidate against the victim, with dimension and tick, or clears the victim's record when
     * none qualify.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rememberAmbiguousInvalidBlackFlashProbe(
            LivingDamageEvent event) {
        if (isNativeBlackFlashProbe(event.getSource(), event.getAmount())
                && event.getEntity().m_9236_() instanceof ServerLevel level) {
            Set<UUID> invalidAttackers = new HashSet<>();
            for (ServerPlayer candidate
                    : findActivePhysicalAttackers(level, event.getEntity())) {
                if (isUnauthorizedPhysicalBlackFlash(candidate)) {
                    invalidAttackers.add(candidate.m_20148_());
                }
            }
            if (invalidAttackers.isEmpty()) {
                INVALID_FLASH_PROBES.remove(event.getEntity().m_20148_());
            } else {
                INVALID_FLASH_PROBES.put(event.getEntity().m_20148_(),
                        new InvalidFlashProbe(level.m_46472_(),
                                level.m_46467_(),
                                invalidAttackers));
            }
        }
    }

    /**
     * Follows up a recorded probe. Curse damage from a player listed in the victim's probe record,
     * in the same dimension and game tick, is cut to a quarter after a fresh authorization check.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restoreInvalidBlackFlashDamage(LivingHurtEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker
                && isDamageType(event.getSource(), JJC_CURSE_DAMAGE,
                "damage_curse")) {
            InvalidFlashProbe probe =
                    INVALID_FLASH_PROBES.get(event.getEntity().m_20148_());
            // Any mismatch leaves both the record and the damage untouched, so a later hit in the
            // same tick may still match.
            if (probe == null
                    || !probe.dimension.equals(
                    attacker.m_284548_().m_46472_())
                    || probe.gameTick != attacker.m_284548_().m_46467_()
                    || !probe.invalidAttackers.contains(attacker.m_20148_())) {
                return;
            }

            // Two-argument remove drops the entry only if it is still this record, and it happens
            // before the recheck so the record is used once either way.
            INVALID_FLASH_PROBES.remove(event.getEntity().m_20148_(), probe);
            if (!isUnauthorizedPhysicalBlackFlash(attacker)) {
                return;
            }

            // For example, 40 curse damage becomes 10.
            event.setAmount(event.getAmount() / 4.0F);
        }
    }

    /**
     * Returns true only for damage with no attacking entity, of the combat type (by key or message
     * id), in the range (0, 0.111].
     */
    private static boolean isNativeBlackFlashProbe(DamageSource source,
                                                   float amount) {
        return source != null
                && source.m_7639_() == null
                && isDamageType(source, JJC_COMBAT_DAMAGE, "damage_combat")
                && amount > 0.0F
                && amount <= BLACK_FLASH_PROBE_MAX_DAMAGE;
    }

    /**
     * Matches either the registry key or the legacy message id string, so either form identifies
     * the type.
     */
    private static boolean isDamageType(DamageSource source,
                                        ResourceKey<DamageType> type,
                                        String messageId) {
        return source != null
                && (source.m_276093_(type)
                || messageId.equals(source.m_19385_()));
    }

    /**
     * Collects players within 32 blocks of the victim that pass the two state checks, carry the
     * persistent "attack" flag and have the reflected PhysicalAttack field set. The result may be
     * empty or hold several players.
     */
    private static List<ServerPlayer> findActivePhysicalAttackers(ServerLevel level,
                                                                  LivingEntity victim) {
        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()
                    || player.m_5833_()
                    || !player.getPersistentData().m_128471_("attack")) {
                continue;
            }

            if (player.m_20280_(victim)
                    > PHYSICAL_ATTACK_SEARCH_DISTANCE_SQUARED) {
                continue;
            }

            if (isJjcPhysicalAttackActive(player)) {
                candidates.add(player);
            }
        }
        return candidates;
    }

    /**
     * A physical attack is unauthorized when it is active, the player has no flow and the attack
     * is not fully charged.
     */
    private static boolean isUnauthorizedPhysicalBlackFlash(ServerPlayer player) {
        return isJjcPhysicalAttackActive(player)
                && !FlowSystem.shouldHaveFlow(player)
                && !isPhysicalAttackFullyCharged(player);
    }

    /**
     * Reads the boolean PhysicalAttack field from the player-variables capability found by
     * reflection. A missing class, field or capability, or any other throwable, yields false.
     */
    private static boolean isJjcPhysicalAttackActive(ServerPlayer player) {
        try {
            Class<?> variablesClass = Class.forName(
                    "net.mcreator.jujutsucraft.network."
                            + "JujutsucraftModVariables");
            Object capabilityObject = variablesClass
                    .getField("PLAYER_VARIABLES_CAPABILITY")
                    .get(null);
            if (!(capabilityObject instanceof Capability<?>)) {
                return false;
            }

            Object variables = player.getCapability(
                    (Capability<?>) capabilityObject).resolve().orElse(null);
            return variables != null && variables.getClass()
                    .getField("PhysicalAttack")
                    .getBoolean(variables);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs last, after other listeners have adjusted the amount, and keeps one record per
     * attacking player for positive damage only. The record snapshots the pending change before
     * any native Black Flash gain, the target position and the charge state. NaN stands for
     * missing CE data and later disables native-gain removal.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDealsDamage(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) {
            return;
        }

        if (event.getAmount() <= 0.0F) {
            return;
        }

        CurseData curseData = getCurseData(attacker);

        RECENT_PLAYER_HITS.put(
                attacker.m_20148_(),
                new HitRecord(
                        attacker.m_284548_().m_46472_(),
                        attacker.m_284548_().m_46467_(),
                        event.getEntity().m_20182_(),
                        curseData == null
                                ? Double.NaN
                                : curseData.change,
                        isPhysicalAttackFullyCharged(attacker)
                )
        );
    }

    /**
     * Matches a spawned Black Flash entity to an attacker. An unmatched spawn is left alone. A
     * matched one is accepted when the attacker is offline, has flow, or was fully charged at hit
     * time, and is cancelled otherwise. Either way it is queued, so the CE bookkeeping runs at the
     * server tick end.
     */
    @SubscribeEvent
    public static void onBlackFlashEntitySpawned(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        Entity entity = event.getEntity();
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(
                entity.m_6095_()
        );

        if (!BLACK_FLASH_ENTITY_ID.equals(entityId)) {
            return;
        }

        HitMatch match = findMatchingAttacker(level, entity.m_20182_());

        if (match == null) {
            return;
        }

        ServerPlayer attacker = level.m_7654_()
                .m_6846_()
                .m_11259_(match.playerId);
        // An offline attacker cannot be checked, so the flash is accepted, and mastery is adjusted
        // only for an online one.
        boolean accepted = attacker == null
                || FlowSystem.shouldHaveFlow(attacker)
                || match.fullyCharged;

        if (attacker != null) {
            adjustNativeBlackFlashMastery(attacker, accepted);
        }

        if (!accepted) {
            event.setCanceled(true);
        }

        PENDING_BLACK_FLASHES.offer(
                new PendingBlackFlash(
                        match.playerId,
                        level.m_46472_(),
                        level.m_46467_(),
                        match.pendingChangeBefore,
                        accepted
                )
        );

        // Removing the hit means one hit can match at most one flash.
        RECENT_PLAYER_HITS.remove(match.playerId);
    }

    /**
     * Drains the pending queue, then prunes hit records older than 10 ticks and probe records
     * older than 1 tick, using one level's game time as the reference for all of them.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server == null) {
            return;
        }

        // Draining only the size taken at the start keeps re-queued entries from being polled
        // again in the same pass.
        int pendingCount = PENDING_BLACK_FLASHES.size();

        for (int index = 0; index < pendingCount; index++) {
            PendingBlackFlash pending = PENDING_BLACK_FLASHES.poll();

            if (pending == null) {
                break;
            }

            ServerPlayer player = server.m_6846_()
                    .m_11259_(pending.playerId);

            if (player == null) {
                continue;
            }

            long currentTick = player.m_284548_().m_46467_();

            // A level clock behind the spawn tick means the flash is not due yet, so it goes back
            // to the end of the queue.
            if (currentTick < pending.spawnTick) {
                PENDING_BLACK_FLASHES.offer(pending);
                continue;
            }

            // A player who changed dimension since the spawn loses the flash.
            if (!player.m_284548_()
                    .m_46472_()
                    .equals(pending.dimension)) {
                continue;
            }

            if (pending.accepted) {
                processBlackFlash(player, pending.pendingChangeBefore);
            } else {
                rejectUnchargedBlackFlash(
                        player,
                        pending.pendingChangeBefore
                );
            }
        }

        // Example: a hit recorded at tick 100 survives until cleanup at tick 111, and a probe from
        // tick 100 is dropped at tick 102.
        long cleanupTick = server.m_129783_().m_46467_();
        RECENT_PLAYER_HITS.entrySet()
                .removeIf(entry -> cleanupTick
                        - entry.getValue().gameTick > 10L);
        INVALID_FLASH_PROBES.entrySet()
                .removeIf(entry -> cleanupTick
                        - entry.getValue().gameTick > 1L);
    }

    /**
     * START phase with highest priority: the floor and the zone-five cap are applied, and excess
     * CE is protected before anything else runs in this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTickStart(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        maintainMaxVolumeFloor(player);
        enforceZoneFiveEligibility(player);
        protectTemporaryCurseEnergy(player, getZoneData(player));
    }

    /**
     * END phase with highest priority, so the CE ceiling is reasserted before lower-priority END
     * listeners, including onPlayerTickEnd, run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectBeforeJjcCurseEnergyTick(
            TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        protectTemporaryCurseEnergy(player, getZoneData(player));
    }

    /**
     * Caps current CE at base plus the remaining excess and lifts the maximum to at least the
     * current value. Example: base 1000, remaining 300, current 1200 gives a current of 1200 and a
     * maximum of 1200; a current of 1500 becomes 1300 with a maximum of 1300.
     */
    private static void protectTemporaryCurseEnergy(ServerPlayer player,
                                                     CompoundTag data) {
        if (!data.m_128471_(TEMPORARY_CE_ACTIVE)) {
            return;
        }

        double baseMaximum = data.m_128459_(BASE_CE_MAXIMUM);
        double temporaryRemaining =
                Math.max(0.0D, data.m_128459_(TEMPORARY_CE_REMAINING));
        CurseData curseData = getCurseData(player);
        if (curseData == null) {
            return;
        }

        double temporaryCeiling = baseMaximum + temporaryRemaining;
        double protectedCurrent = Math.min(curseData.current, temporaryCeiling);
        double protectiveMaximum = Math.max(baseMaximum, protectedCurrent);
        setCurseData(player, protectedCurrent, protectiveMaximum);
    }

    /**
     * END phase with lowest priority. Every 10 ticks it checks for a technique change, then
     * applies floors, counts down the team floor and the zone, and on expiry picks the fallback in
     * this order: drop from level 4+ to level 1, max-volume floor, team floor, none. Finally it
     * runs the CE decay on even ticks and the CE cap on odd ticks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = getZoneData(player);
        if (player.f_19797_ % 10 == 0
                && resetAfterCharacterChange(player, data)) {
            // A reset replaces the compound under DATA_ROOT, so the old reference is detached and
            // must be fetched again.
            data = getZoneData(player);
        }
        maintainMaxVolumeFloor(player);
        enforceZoneFiveEligibility(player);
        int level = Mth.m_14045_(data.m_128451_(ZONE_LEVEL), 0, 5);
        int ticks = Math.max(0, data.m_128451_(ZONE_TICKS));
        // Example: a stored floor of 5 becomes 4 this tick, and once it reaches 0 it stays at 0.
        int teamFloor = Math.max(
                0,
                data.m_128451_(TEAM_ZONE_FLOOR_TICKS) - 1
        );

        if (data.m_128441_(TEAM_ZONE_FLOOR_TICKS)) {
            data.m_128405_(TEAM_ZONE_FLOOR_TICKS, teamFloor);
        }

        if (level > 0) {
            // Example: level 2 with 1 tick left reaches 0, and with no floors the zone is cleared
            // and its effect removed.
            if (--ticks <= 0) {
                if (level >= 4) {
                    level = 1;
                    ticks = FIRST_ZONE_DURATION;
                    data.m_128405_(ZONE_LEVEL, level);
                    data.m_128405_(ZONE_TICKS, ticks);
                    ensureZoneEffect(player, level, ticks);
                } else if (MaxVolumePerkSystem.hasZoneFloor(player)) {
                    level = 1;
                    // An unbounded duration keeps the floor zone alive; maintainMaxVolumeFloor
                    // withdraws it once the perk is gone.
                    ticks = Integer.MAX_VALUE;
                    data.m_128379_(MAX_VOLUME_FLOOR_ONLY, true);
                    data.m_128405_(ZONE_LEVEL, level);
                    data.m_128405_(ZONE_TICKS, ticks);
                    ensureZoneEffect(player, level, ticks);
                } else if (teamFloor > 0) {
                    level = 1;
                    ticks = teamFloor;
                    data.m_128405_(ZONE_LEVEL, level);
                    data.m_128405_(ZONE_TICKS, ticks);
                    ensureZoneEffect(player, level, ticks);
                } else {
                    level = 0;
                    ticks = 0;
                    data.m_128405_(ZONE_LEVEL, 0);
                    data.m_128405_(ZONE_TICKS, 0);
                    removeZoneEffect(player);
                }
            } else {
                data.m_128405_(ZONE_TICKS, ticks);

                // The effect is refreshed only every 20 ticks; ensureZoneEffect itself skips the
                // refresh when the effect is already close enough.
                if (player.f_19797_ % 20 == 0) {
                    ensureZoneEffect(player, level, ticks);
                }
            }
        }

        if (data.m_128471_(TEMPORARY_CE_ACTIVE)) {
            if (player.f_19797_ % CE_DECAY_INTERVAL == 0) {
                decayTemporaryCurseEnergy(player, data);
            } else {
                maintainTemporaryCurseEnergy(player, data);
            }
        }
    }

    /**
     * When the fame game rule is on, rewrites the reflected mastery field as max(0, value - 2500 +
     * reward), where the reward is 600 if accepted and 0 if not, then syncs the variables.
     * Example: 3000 becomes 1100 when accepted; 2000 rejected becomes 0.
     */
    private static void adjustNativeBlackFlashMastery(ServerPlayer player,
                                                       boolean accepted) {
        try {
            Class<?> rulesClass = Class.forName(
                    "net.mcreator.jujutsucraft.init."
                            + "JujutsucraftModGameRules");
            GameRules.Key<GameRules.BooleanValue> gainFameKey =
                    (GameRules.Key<GameRules.BooleanValue>)
                            rulesClass.getField("JUJUTSU_GAIN_FAME")
                                    .get(null);
            if (!player.m_284548_()
                    .m_46469_()
                    .m_46207_(gainFameKey)) {
                return;
            }

            Class<?> variablesClass = Class.forName(
                    "net.mcreator.jujutsucraft.network."
                            + "JujutsucraftModVariables");
            Capability<Object> capability =
                    (Capability<Object>) variablesClass
                            .getField("PLAYER_VARIABLES_CAPABILITY")
                            .get(null);
            Object variables = player.getCapability(capability)
                    .resolve()
                    .orElse(null);
            if (variables == null) {
                return;
            }

            Field masteryField = variables.getClass()
                    .getField("PlayerTechniqueUsedNumber");
            double replacementReward = accepted
                    ? BLACK_FLASH_MASTERY_REWARD
                    : 0.0D;
            double correctedMastery = Math.max(
                    0.0D,
                    masteryField.getDouble(variables)
                            - NATIVE_BLACK_FLASH_MASTERY
                            + replacementReward
            );
            masteryField.setDouble(variables, correctedMastery);
            variables.getClass()
                    .getMethod("syncPlayerVariables", Entity.class)
                    .invoke(variables, player);
        } catch (ReflectiveOperationException exception) {
            warnJjcOnce(
                    "Could not adjust Black Flash mastery reward.",
                    exception
            );
        }
    }

    /**
     * Advances the zone one level and pays CE. The base maximum stays fixed, and whatever goes
     * above it becomes temporary excess. The native gain measured since the hit snapshot is taken
     * back out of the pending change. After that the flash is reported to the awakening, RCT
     * output, window, cooldown and perk systems.
     */
    private static void processBlackFlash(ServerPlayer player,
                                          double pendingChangeBefore) {

        long currentTick = player.m_284548_().m_46467_();
        long previousTick = LAST_BLACK_FLASH_TICK.getOrDefault(
                player.m_20148_(),
                Long.MIN_VALUE
        );

        // Example: after a flash at tick 100, ticks 101 and 102 are ignored and tick 103 is
        // processed.
        if (previousTick != Long.MIN_VALUE
                && currentTick - previousTick <= 2L) {
            return;
        }

        LAST_BLACK_FLASH_TICK.put(player.m_20148_(), currentTick);
        maintainMaxVolumeFloor(player);
        enforceZoneFiveEligibility(player);
        CompoundTag data = getZoneData(player);
        // A real flash takes over any floor-only zone, so the floor flag is cleared before the
        // level changes.
        data.m_128473_(MAX_VOLUME_FLOOR_ONLY);
        int oldLevel = Mth.m_14045_(data.m_128451_(ZONE_LEVEL), 0, 5);
        int newLevel;
        int newDuration;
        double reward;

        // Ladder: 0 to 1 (6000 ticks, 1000 CE), 1 to 2 (800), 2 to 3 (550), 3 to 4 (300). At 4 the
        // zone reaches 5 (300) only when eligible; otherwise, like at 5, it stays with its
        // remaining ticks and pays 200.
        switch (oldLevel) {
            case 0 -> {
                newLevel = 1;
                newDuration = FIRST_ZONE_DURATION;
                reward = 1000.0D;
            }
            case 1 -> {
                newLevel = 2;
                newDuration = LATER_ZONE_DURATION;
                reward = 800.0D;
            }
            case 2 -> {
                newLevel = 3;
                newDuration = LATER_ZONE_DURATION;
                reward = 550.0D;
            }
            case 3 -> {
                newLevel = 4;
                newDuration = LATER_ZONE_DURATION;
                reward = 300.0D;
            }
            case 4 -> {
                boolean enterFifth = BlessedBySparksPerkSystem
                        .canReachZoneFive(player);
                newLevel = enterFifth ? 5 : 4;
                newDuration = enterFifth
                        ? LATER_ZONE_DURATION
                        : Math.max(1, data.m_128451_(ZONE_TICKS));
                reward = enterFifth ? 300.0D : 200.0D;
            }
            default -> {
                newLevel = 5;
                newDuration = Math.max(1, data.m_128451_(ZONE_TICKS));
                reward = 200.0D;
            }
        }

        CurseData curseData = getCurseData(player);

        if (curseData != null) {
            // While excess is active the stored base is used, so stacked rewards grow the excess
            // instead of the base.
            double baseMaximum = data.m_128471_(TEMPORARY_CE_ACTIVE)
                    ? data.m_128459_(BASE_CE_MAXIMUM)
                    : curseData.maximum;
            double nativeGain = 0.0D;

            // Example: a snapshot of 100 and a current change of 450 give a native gain of 350 and
            // a cleaned change of 100; a change of 800 is capped at a gain of 500, leaving 300.
            if (!Double.isNaN(pendingChangeBefore)) {
                nativeGain = Mth.m_14008_(
                        curseData.change - pendingChangeBefore,
                        0.0D,
                        500.0D
                );
            }

            double cleanedPendingChange = curseData.change - nativeGain;
            double rewardedCurrent = curseData.current + reward;
            // Example: base 2000, current 1800 and a reward of 800 give 2600, so 600 becomes
            // temporary excess.
            double temporaryExcess =
                    Math.max(0.0D, rewardedCurrent - baseMaximum);

            if (temporaryExcess > 0.0D) {
                data.m_128379_(TEMPORARY_CE_ACTIVE, true);
                data.m_128347_(BASE_CE_MAXIMUM, baseMaximum);
                data.m_128347_(TEMPORARY_CE_REMAINING, temporaryExcess);
            } else {
                clearTemporaryCeData(data);
            }

            setCurseData(
                    player,
                    rewardedCurrent,
                    cleanedPendingChange,
                    baseMaximum
            );

            data.m_128405_(ZONE_LEVEL, newLevel);
            data.m_128405_(ZONE_TICKS, newDuration);

            if (oldLevel != newLevel) {
                ensureZoneEffect(player, newLevel, newDuration);
            }

            // Written again after the effect change, so the final CE values are these whether or
            // not the effect was reapplied.
            setCurseData(
                    player,
                    rewardedCurrent,
                    cleanedPendingChange,
                    baseMaximum
            );
        } else {
            data.m_128405_(ZONE_LEVEL, newLevel);
            data.m_128405_(ZONE_TICKS, newDuration);

            if (oldLevel != newLevel) {
                ensureZoneEffect(player, newLevel, newDuration);
            }
        }

        // Uses the level before this flash, so only a flash landed while already at level 4 or 5
        // counts.
        if (oldLevel >= 4) {
            AwakenedSystem.tryUnlockFromZoneFourBlackFlash(player);
        }

        RctOutputSystem.addOutput(player, RCT_OUTPUT_REWARD);
        notifyBlackFlashWindowSystem(player);
        notifyDomainCooldownSystem(player);
        TheExceptionPerkSystem.onConfirmedBlackFlash(player);
        TrueEssencePerkSystem.onConfirmedBlackFlash(player);
    }

    /**
     * Public entry for teammate rewards. It raises the team floor to at least the duration, lifts
     * a zone at level 0 or 1 (or one with no ticks left) to level 1 for at least the duration, and
     * leaves higher zones' level and ticks alone before adding bonus CE. Example: level 1 with 500
     * ticks and a duration of 1200 gives 1200 ticks.
     */
    public static void grantTeammateZoneReward(ServerPlayer player,
                                               int duration,
                                               double bonusCe) {
        if (!player.m_6084_()
                || player.m_5833_()
                || duration <= 0) {
            return;
        }

        CompoundTag data = getZoneData(player);

        if (resetAfterCharacterChange(player, data)) {
            data = getZoneData(player);
        }

        data.m_128405_(
                TEAM_ZONE_FLOOR_TICKS,
                Math.max(duration,
                        data.m_128451_(TEAM_ZONE_FLOOR_TICKS))
        );

        int level = Mth.m_14045_(data.m_128451_(ZONE_LEVEL), 0, 5);
        int ticks = Math.max(0, data.m_128451_(ZONE_TICKS));

        if (level <= 1 || ticks == 0) {
            level = 1;
            ticks = Math.max(ticks, duration);
            data.m_128405_(ZONE_LEVEL, level);
            data.m_128405_(ZONE_TICKS, ticks);
        }

        ensureZoneEffect(player, level, ticks);
        grantBonusCursedEnergy(player, bonusCe);
    }

    /**
     * Adds a finite, positive bonus to current CE. Anything above the base (the stored base while
     * excess is active, otherwise the maximum) is recorded as temporary excess. Example: base
     * 1000, current 900, bonus 250 gives 1150 with 150 excess.
     */
    public static void grantBonusCursedEnergy(ServerPlayer player,
                                              double bonusCe) {
        if (!player.m_6084_() || player.m_5833_()) {
            return;
        }

        CompoundTag data = getZoneData(player);

        if (resetAfterCharacterChange(player, data)) {
            data = getZoneData(player);
        }

        CurseData curseData = getCurseData(player);

        if (curseData == null
                || !Double.isFinite(bonusCe)
                || bonusCe <= 0.0D) {
            return;
        }

        double base = data.m_128471_(TEMPORARY_CE_ACTIVE)
                ? data.m_128459_(BASE_CE_MAXIMUM)
                : curseData.maximum;

        // A non-finite or non-positive base, or a non-finite current, leaves CE and the excess
        // data untouched.
        if (!Double.isFinite(base)
                || base <= 0.0D
                || !Double.isFinite(curseData.current)) {
            return;
        }

        double current = curseData.current + bonusCe;
        double excess = Math.max(0.0D, current - base);

        if (excess > 0.0D) {
            data.m_128379_(TEMPORARY_CE_ACTIVE, true);
            data.m_128347_(BASE_CE_MAXIMUM, base);
            data.m_128347_(TEMPORARY_CE_REMAINING, excess);
        } else {
            clearTemporaryCeData(data);
        }

        setCurseData(player, current, curseData.change, base);
    }

    /**
     * Optional hook found by class name. A missing class is silent, and other reflection failures
     * print a stack trace.
     */
    private static void notifyBlackFlashWindowSystem(ServerPlayer player) {
        try {
            Class<?> system = Class.forName(
                    "net.mcreator.culling.BlackFlashWindowSystem"
            );

            system.getMethod(
                            "onConfirmedBlackFlash",
                            ServerPlayer.class
                    )
                    .invoke(null, player);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same optional-hook pattern as notifyBlackFlashWindowSystem, for the domain cooldown system.
     */
    private static void notifyDomainCooldownSystem(ServerPlayer player) {
        try {
            Class<?> system = Class.forName(
                    "net.mcreator.culling.DomainExpansionCooldownSystem"
            );
            Method method = system.getMethod(
                    "onConfirmedBlackFlash",
                    ServerPlayer.class
            );
            method.invoke(null, player);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * For a cancelled flash, removes the native gain from the pending change without paying any
     * reward. It then removes the zone effect and reapplies it from the stored level and ticks, so
     * the player's effect matches this system's zone state. CE is written again afterwards to keep
     * the restored values.
     */
    private static void rejectUnchargedBlackFlash(ServerPlayer player,
                                                  double pendingChangeBefore) {

        CurseData curseData = getCurseData(player);

        if (curseData == null) {
            return;
        }

        double nativeGain = 0.0D;

        if (!Double.isNaN(pendingChangeBefore)) {
            nativeGain = Mth.m_14008_(
                    curseData.change - pendingChangeBefore,
                    0.0D,
                    500.0D
            );
        }

        double cleanedPendingChange = curseData.change - nativeGain;
        double currentCe = curseData.current;
        double maximumCe = curseData.maximum;

        setCurseData(player, currentCe, cleanedPendingChange, maximumCe);

        CompoundTag data = getZoneData(player);

        int level = Mth.m_14045_(data.m_128451_(ZONE_LEVEL), 0, 5);
        int ticks = Math.max(0, data.m_128451_(ZONE_TICKS));

        removeZoneEffect(player);

        if (level > 0 && ticks > 0) {
            ensureZoneEffect(player, level, ticks);

            setCurseData(
                    player,
                    currentCe,
                    cleanedPendingChange,
                    maximumCe
            );
        }
    }

    /**
     * Keeps the max-volume perk's level-1 floor in sync. With the perk, an empty zone (or a
     * floor-owned level-1 zone below 6000 ticks) becomes an unbounded level 1, and a zone above
     * level 1 stops being floor-owned. Without the perk, a floor-owned level 1 falls back to the
     * team floor or to nothing.
     */
    public static void maintainMaxVolumeFloor(ServerPlayer player) {
        CompoundTag data = getZoneData(player);
        int level = Mth.m_14045_(data.m_128451_(ZONE_LEVEL), 0, 5);
        int ticks = Math.max(0, data.m_128451_(ZONE_TICKS));
        boolean owned = data.m_128471_(MAX_VOLUME_FLOOR_ONLY);

        if (MaxVolumePerkSystem.hasZoneFloor(player)) {
            if (level == 0
                    || (owned && level == 1 && ticks < FIRST_ZONE_DURATION)) {
                data.m_128405_(ZONE_LEVEL, 1);
                data.m_128405_(ZONE_TICKS, Integer.MAX_VALUE);
                data.m_128379_(MAX_VOLUME_FLOOR_ONLY, true);
                ensureZoneEffect(player, 1, Integer.MAX_VALUE);
            } else if (level > 1) {
                data.m_128473_(MAX_VOLUME_FLOOR_ONLY);
            }
        } else if (owned) {
            data.m_128473_(MAX_VOLUME_FLOOR_ONLY);

            if (level == 1) {
                int teamFloor = Math.max(
                        0,
                        data.m_128451_(TEAM_ZONE_FLOOR_TICKS)
                );
                // Example: a team floor of 300 leaves level 1 with 300 ticks; a floor of 0 clears
                // the zone.
                data.m_128405_(ZONE_LEVEL, teamFloor > 0 ? 1 : 0);
                data.m_128405_(ZONE_TICKS, teamFloor);
                removeZoneEffect(player);

                if (teamFloor > 0 && player.m_6084_()
                        && !player.m_5833_()) {
                    ensureZoneEffect(player, 1, teamFloor);
                }
            }
        }
    }

    /**
     * Caps a stored level above 4 at 4 for a player who no longer qualifies for zone five, keeping
     * the remaining ticks.
     */
    public static void enforceZoneFiveEligibility(ServerPlayer player) {
        CompoundTag data = getZoneData(player);
        if (data.m_128451_(ZONE_LEVEL) > 4
                && !BlessedBySparksPerkSystem.canReachZoneFive(player)) {
            data.m_128405_(ZONE_LEVEL, 4);
            ensureZoneEffect(player, 4, Math.max(1, data.m_128451_(ZONE_TICKS)));
        }
    }

    /**
     * Public reader for the clamped level. A server player with the max-volume floor reports at
     * least 1, even before the tick handlers have written the floor.
     */
    public static int getZoneLevel(Player player) {
        int level = Mth.m_14045_(
                getZoneData(player).m_128451_(ZONE_LEVEL),
                0,
                5
        );
        return player instanceof ServerPlayer serverPlayer
                && MaxVolumePerkSystem.hasZoneFloor(serverPlayer)
                ? Math.max(1, level)
                : level;
    }

    /**
     * Runs on decay ticks. It first clears the last decay record, so a stale amount is never
     * reported. The remaining excess is the smaller of the stored excess and the actual excess
     * over base. Example: base 1000, stored 300, current 1250 gives remaining 250, then 249, and
     * current 1249.
     */
    private static void decayTemporaryCurseEnergy(ServerPlayer player,
                                                  CompoundTag data) {
        LAST_TEMPORARY_CE_DECAY.remove(player.m_20148_());
        CurseData curseData = getCurseData(player);

        if (curseData == null) {
            return;
        }
        double baseMaximum = data.m_128459_(BASE_CE_MAXIMUM);
        double storedRemaining =
                Math.max(0.0D, data.m_128459_(TEMPORARY_CE_REMAINING));
        double actualExcess =
                Math.max(0.0D, curseData.current - baseMaximum);

        // On ticks divisible by 20, a current sitting exactly at base while excess is still stored
        // is treated as clipped, and it is restored to base plus the stored excess before
        // decaying.
        boolean correctedByJjrb = player.f_19797_ % 20 == 0
                && storedRemaining > 0.0D
                && actualExcess <= 1.0E-6D
                && Math.abs(curseData.current - baseMaximum) <= 1.0E-6D;
        double protectedCurrent = correctedByJjrb
                ? baseMaximum + storedRemaining
                : curseData.current;
        if (correctedByJjrb) {
            actualExcess = storedRemaining;
        }
        double remaining = Math.min(storedRemaining, actualExcess);

        // No excess left: current is capped at base and the temporary data is cleared.
        if (remaining <= 0.0D) {
            setCurseData(
                    player,
                    Math.min(curseData.current, baseMaximum),
                    baseMaximum
            );
            clearTemporaryCeData(data);
            return;
        }

        double remainingBeforeDecay = remaining;
        remaining = Math.max(0.0D, remaining - CE_DECAY_PER_UPDATE);
        // Normally 1; smaller when less than 1 remains, for example 0.5 remaining decays by 0.5
        // and ends the excess.
        double systemDecay = remainingBeforeDecay - remaining;
        if (systemDecay > 0.0D) {
            LAST_TEMPORARY_CE_DECAY.put(player.m_20148_(),
                    new CeDecayRecord(player.m_284548_().m_46467_(),
                            systemDecay));
        }

        double newCurrent =
                Math.min(protectedCurrent, baseMaximum + remaining);

        if (remaining <= 0.0D) {
            setCurseData(
                    player,
                    Math.min(newCurrent, baseMaximum),
                    baseMaximum
            );
            clearTemporaryCeData(data);
        } else {
            data.m_128347_(TEMPORARY_CE_REMAINING, remaining);
            setCurseData(player, newCurrent, baseMaximum);
        }
    }

    /**
     * Public accessor: the decay applied to this player in the current game tick, or 0 if none was
     * recorded this tick.
     */
    public static double getTemporaryCeDecayThisTick(ServerPlayer player) {
        CeDecayRecord record = LAST_TEMPORARY_CE_DECAY
                .get(player.m_20148_());
        return record != null
                && record.gameTick == player.m_284548_().m_46467_()
                ? record.amount
                : 0.0D;
    }

    /**
     * Runs on the odd ticks between decays. It shrinks the stored excess to what is actually above
     * base, so spent CE is not restored, and caps current at base plus that excess. Example: base
     * 1000, stored 300, current 1100 leaves 100 stored.
     */
    private static void maintainTemporaryCurseEnergy(ServerPlayer player,
                                                     CompoundTag data) {
        CurseData curseData = getCurseData(player);

        if (curseData == null) {
            return;
        }

        double baseMaximum = data.m_128459_(BASE_CE_MAXIMUM);
        double storedRemaining =
                Math.max(0.0D, data.m_128459_(TEMPORARY_CE_REMAINING));
        double actualExcess =
                Math.max(0.0D, curseData.current - baseMaximum);
        double remaining = Math.min(storedRemaining, actualExcess);
        if (remaining <= 0.0D) {
            setCurseData(player,
                    Math.min(curseData.current, baseMaximum), baseMaximum);
            clearTemporaryCeData(data);
            return;
        }

        data.m_128347_(TEMPORARY_CE_REMAINING, remaining);
        setCurseData(player,
                Math.min(curseData.current, baseMaximum + remaining),
                baseMaximum);
    }

    /**
     * Applies the zone effect at amplifier level - 1 unless the effect already has that amplifier
     * and at least duration - 5 ticks left. Example: asking for 3600 with 3597 left is skipped. CE
     * is snapshotted before the effect is replaced and written back afterwards, so swapping the
     * effect leaves CE unchanged.
     */
    private static void ensureZoneEffect(ServerPlayer player,
                                         int level,
                                         int duration) {
        MobEffect zone = getZoneEffect();
        if (zone == null || level <= 0) {
            return;
        }

        int amplifier = level - 1;
        MobEffectInstance current = player.m_21124_(zone);

        if (current != null && current.m_19564_() == amplifier
                && current.m_19557_() >= duration - 5) {
            return;
        }

        CurseData before = getCurseData(player);
        player.m_21195_(zone);
        // Duration is floored at 1; the three flags are ambient false, visible true and show icon
        // true.
        player.m_7292_(new MobEffectInstance(
                zone, Math.max(1, duration), amplifier, false, true, true
        ));
        if (before != null) {
            setCurseData(player, before.current, before.change, before.maximum);
        }
    }

    private static void removeZoneEffect(ServerPlayer player) {
        MobEffect zone = getZoneEffect();

        if (zone != null && player.m_21023_(zone)) {
            player.m_21195_(zone);
        }
    }

    /**
     * First picks the closest recorded hit target in the same dimension, 0 to 3 ticks old and
     * within 6 blocks of the flash. Failing that, it takes the nearest player within 32 blocks
     * marked by the attacking effect or the "attack" flag. In the fallback the snapshot is the
     * current pending change, so only gains after this point count as native.
     */
    private static HitMatch findMatchingAttacker(ServerLevel level,
                                                 Vec3 blackFlashPosition) {

        long currentTick = level.m_46467_();
        HitMatch bestMatch = null;
        double bestDistance = Double.MAX_VALUE;

        for (Map.Entry<UUID, HitRecord> entry
                : RECENT_PLAYER_HITS.entrySet()) {

            HitRecord record = entry.getValue();

            if (!record.dimension.equals(level.m_46472_())) {
                continue;
            }

            long age = currentTick - record.gameTick;

            if (age < 0L || age > HIT_MATCH_WINDOW) {
                continue;
            }

            double distance = record.targetPosition.m_82557_(
                    blackFlashPosition
            );

            if (distance <= BLACK_FLASH_MATCH_DISTANCE_SQUARED
                    && distance < bestDistance) {

                bestDistance = distance;
                bestMatch = new HitMatch(
                        entry.getKey(),
                        record.pendingChangeBefore,
                        record.fullyCharged
                );
            }
        }

        if (bestMatch != null) {
            return bestMatch;
        }

        MobEffect attacking = ForgeRegistries.MOB_EFFECTS.getValue(
                ATTACKING_EFFECT_ID
        );
        ServerPlayer closest = null;
        double closestDistance = Double.MAX_VALUE;

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }

            boolean marked = attacking != null
                    && player.m_21023_(attacking);
            boolean attackFlag = player.getPersistentData()
                    .m_128471_("attack");

            if (!marked && !attackFlag) {
                continue;
            }

            double distance = player.m_20182_()
                    .m_82557_(blackFlashPosition);

            if (distance < closestDistance
                    && distance <= PHYSICAL_ATTACK_SEARCH_DISTANCE_SQUARED) {

                closest = player;
                closestDistance = distance;
            }
        }

        if (closest == null) {
            return null;
        }

        CurseData curseData = getCurseData(closest);

        return new HitMatch(
                closest.m_20148_(),
                curseData == null ? Double.NaN : curseData.change,
                isPhysicalAttackFullyCharged(closest)
        );
    }

    /**
     * Calls the charge system by reflection; a missing class, a non-Boolean result or any
     * throwable counts as not charged.
     */
    private static boolean isPhysicalAttackFullyCharged(ServerPlayer player) {
        try {
            Class<?> chargeSystem = Class.forName(
                    "net.mcreator.culling.PhysicalAttackChargeSystem"
            );
            Object result = chargeSystem.getMethod(
                    "isFullyCharged",
                    Player.class
            ).invoke(null, player);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true after wiping the zone data because the resolved technique changed. An unknown
     * or non-positive technique does nothing. A transformed player and a first sighting only store
     * the number. A change restores the base maximum, removes the effect and installs a compound
     * holding only the new technique, so callers must fetch the zone data again.
     */
    private static boolean resetAfterCharacterChange(ServerPlayer player,
                                                     CompoundTag data) {

        int currentTechnique = getCurrentTechniqueNumber(player);

        if (currentTechnique <= 0 || currentTechnique == Integer.MIN_VALUE) {
            return false;
        }

        if (YujiSukunaCompatibilitySystem.isTransformedYuji(player)) {
            data.m_128405_(LAST_TECHNIQUE, currentTechnique);
            return false;
        }

        // The type check means a missing or differently typed entry counts as a first sighting.
        if (!data.m_128425_(LAST_TECHNIQUE, 3)) {
            data.m_128405_(LAST_TECHNIQUE, currentTechnique);
            return false;
        }

        if (data.m_128451_(LAST_TECHNIQUE) == currentTechnique) {
            return false;
        }

        restoreBaseMaximum(player, data);
        removeZoneEffect(player);

        CompoundTag replacement = new CompoundTag();
        replacement.m_128405_(LAST_TECHNIQUE, currentTechnique);

        getPersistedData(player).m_128365_(DATA_ROOT, replacement);
        return true;
    }

    /**
     * Caps current at the stored base and sets the maximum back to it, but only while excess is
     * active.
     */
    private static void restoreBaseMaximum(ServerPlayer player,
                                           CompoundTag data) {
        if (!data.m_128471_(TEMPORARY_CE_ACTIVE)) {
            return;
        }
        CurseData curseData = getCurseData(player);
        double baseMaximum = data.m_128459_(BASE_CE_MAXIMUM);
        if (curseData != null) {
            setCurseData(player,
                    Math.min(curseData.current, baseMaximum), baseMaximum);
        }
    }

    /**
     * Resolves the technique number through a reflected resolver and passes a player's result
     * through the compatibility stabilizer. Any failure gives Integer.MIN_VALUE, which callers
     * treat as unknown.
     */
    private static int getCurrentTechniqueNumber(Entity entity) {
        try {
            Class<?> resolver = Class.forName(
                    "com.jujutsurebalanced.data.CTResolver"
            );
            Object result = resolver.getMethod(
                    "getCurrentTechniqueNumber",
                    Entity.class
            ).invoke(null, entity);
            int resolvedTechnique = ((Number) result).intValue();
            return entity instanceof Player player
                    ? YujiSukunaCompatibilitySystem.stabilizeCharacterTechnique(
                    player, resolvedTechnique)
                    : resolvedTechnique;
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Snapshots current, change and maximum along with the reflected fields and variables object,
     * so setCurseData can write them back. Any failure logs once and returns null, and callers
     * then skip CE handling.
     */
    private static CurseData getCurseData(ServerPlayer player) {
        try {
            Class<?> variablesClass = Class.forName(
                    "net.mcreator.jujutsucraft.network."
                            + "JujutsucraftModVariables"
            );

            Object capabilityObject = variablesClass
                    .getField("PLAYER_VARIABLES_CAPABILITY")
                    .get(null);

            Capability<?> capability = (Capability<?>) capabilityObject;
            Object variables = player.getCapability(capability)
                    .resolve()
                    .orElse(null);

            if (variables == null) {
                return null;
            }

            Field currentField = variables.getClass()
                    .getField("PlayerCursePower");
            Field changeField = variables.getClass()
                    .getField("PlayerCursePowerChange");
            Field maximumField = variables.getClass()
                    .getField("PlayerCursePowerMAX");

            return new CurseData(
                    variables,
                    currentField,
                    changeField,
                    maximumField,
                    currentField.getDouble(variables),
                    changeField.getDouble(variables),
                    maximumField.getDouble(variables)
            );
        } catch (Throwable exception) {
            warnJjcOnce(
                    "Could not read JJC cursed energy data.",
                    exception
            );
            return null;
        }
    }

    /**
     * Overload that keeps the pending change as it is now.
     */
    private static void setCurseData(ServerPlayer player,
                                     double current,
                                     double maximum) {
        CurseData existing = getCurseData(player);
        if (existing == null) return;
        setCurseData(player, current, existing.change, maximum);
    }

    /**
     * Reads the variables again, then writes the maximum and current (each floored at 0) and the
     * change unchanged, and syncs them to the client. A failed read writes nothing; a failed write
     * logs once.
     */
    private static void setCurseData(ServerPlayer player,
                                     double current,
                                     double change,
                                     double maximum) {
        CurseData data = getCurseData(player);

        if (data == null) {
            return;
        }

        try {
            double safeMaximum = Math.max(0.0D, maximum);
            double safeCurrent = Math.max(0.0D, current);
            double safeChange = change;

            data.maximumField.setDouble(data.variables, safeMaximum);
            data.currentField.setDouble(data.variables, safeCurrent);
            data.changeField.setDouble(data.variables, safeChange);

            data.variables.getClass()
                    .getMethod("syncPlayerVariables", Entity.class)
                    .invoke(data.variables, player);
        } catch (Throwable exception) {
            warnJjcOnce(
                    "Could not update JJC cursed energy data.",
                    exception
            );
        }
    }

    private static MobEffect getZoneEffect() {
        return ForgeRegistries.MOB_EFFECTS.getValue(ZONE_EFFECT_ID);
    }

    private static void clearTemporaryCeData(CompoundTag data) {
        data.m_128379_(TEMPORARY_CE_ACTIVE, false);
        data.m_128473_(BASE_CE_MAXIMUM);
        data.m_128473_(TEMPORARY_CE_REMAINING);
    }

    /**
     * Creates the nested compound on first use, so callers always get an attached tag that they
     * can mutate directly.
     */
    private static CompoundTag getPersistedData(Player player) {
        CompoundTag root = player.getPersistentData();

        if (!root.m_128425_(PLAYER_PERSISTED, 10)) {
            root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
        }

        return root.m_128469_(PLAYER_PERSISTED);
    }

    /**
     * Same create-on-demand pattern one level down, under DATA_ROOT.
     */
    private static CompoundTag getZoneData(Player player) {
        CompoundTag persisted = getPersistedData(player);

        if (!persisted.m_128425_(DATA_ROOT, 10)) {
            persisted.m_128365_(DATA_ROOT, new CompoundTag());
        }

        return persisted.m_128469_(DATA_ROOT);
    }

    /**
     * On a death clone, the new player's CE is capped at the old base if excess was active, and
     * the zone data is dropped. Otherwise the zone compound is copied to the new player. Both
     * paths drop the original UUID's transient records, including probes that list it as an
     * attacker.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) {
            CompoundTag oldData = getZoneData(event.getOriginal());
            if (event.getEntity() instanceof ServerPlayer newPlayer
                    && oldData.m_128471_(TEMPORARY_CE_ACTIVE)) {
                double baseMaximum = oldData.m_128459_(BASE_CE_MAXIMUM);
                CurseData newCurseData = getCurseData(newPlayer);
                if (newCurseData != null) {
                    setCurseData(newPlayer,
                            Math.min(newCurseData.current, baseMaximum),
                            baseMaximum);
                }
            }
            getPersistedData(event.getEntity()).m_128473_(DATA_ROOT);
        } else {
            CompoundTag oldData = getPersistedData(event.getOriginal());
            if (oldData.m_128425_(DATA_ROOT, 10)) {
                getPersistedData(event.getEntity()).m_128365_(
                        DATA_ROOT, oldData.m_128469_(DATA_ROOT).m_6426_());
            }
        }

        RECENT_PLAYER_HITS.remove(event.getOriginal().m_20148_());
        INVALID_FLASH_PROBES.remove(event.getOriginal().m_20148_());
        INVALID_FLASH_PROBES.entrySet().removeIf(entry ->
                entry.getValue().invalidAttackers
                        .contains(event.getOriginal().m_20148_()));
        LAST_BLACK_FLASH_TICK.remove(event.getOriginal().m_20148_());
        LAST_TEMPORARY_CE_DECAY.remove(event.getOriginal().m_20148_());
    }

    /**
     * Drops every transient entry tied to the leaving player, including queued flashes, so none is
     * processed after logout.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(
        PlayerEvent.PlayerLoggedOutEvent event) {

        UUID playerId = event.getEntity().m_20148_();

        RECENT_PLAYER_HITS.remove(playerId);
        INVALID_FLASH_PROBES.remove(playerId);
        INVALID_FLASH_PROBES.entrySet().removeIf(entry ->
                entry.getValue().invalidAttackers.contains(playerId));
        LAST_BLACK_FLASH_TICK.remove(playerId);
        LAST_TEMPORARY_CE_DECAY.remove(playerId);

        PENDING_BLACK_FLASHES.removeIf(
                pending -> pending.playerId.equals(playerId)
        );
    }

    private static void warnJjcOnce(String message, Throwable exception) {
        if (!jjcWarningPrinted) {
            jjcWarningPrinted = true;
            LOGGER.error(message, exception);
        }
    }

    /**
     * Latest damaging hit of one attacker: where and when it landed, the pending change before it,
     * and whether it was fully charged.
     */
    private static class HitRecord {

        private final ResourceKey<Level> dimension;
        private final long gameTick;
        private final Vec3 targetPosition;
        private final double pendingChangeBefore;
        private final boolean fullyCharged;

        private HitRecord(ResourceKey<Level> dimension,
                          long gameTick,
                          Vec3 targetPosition,
                          double pendingChangeBefore,
                          boolean fullyCharged) {

            this.dimension = dimension;
            this.gameTick = gameTick;
            this.targetPosition = targetPosition;
            this.pendingChangeBefore = pendingChangeBefore;
            this.fullyCharged = fullyCharged;
        }
    }

    /**
     * Result of findMatchingAttacker, carried into the queued flash.
     */
    private static class HitMatch {

        private final UUID playerId;
        private final double pendingChangeBefore;
        private final boolean fullyCharged;

        private HitMatch(UUID playerId,
                         double pendingChangeBefore,
                         boolean fullyCharged) {
            this.playerId = playerId;
            this.pendingChangeBefore = pendingChangeBefore;
            this.fullyCharged = fullyCharged;
        }
    }

    /**
     * A flash queued for the end of the server tick. The spawn tick and dimension must line up
     * with the player's level before it is processed.
     */
    private static class PendingBlackFlash {

        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final long spawnTick;
        private final double pendingChangeBefore;
        private final boolean accepted;

        private PendingBlackFlash(UUID playerId,
                                  ResourceKey<Level> dimension,
                                  long spawnTick,
                                  double pendingChangeBefore,
                                  boolean accepted) {

            this.playerId = playerId;
            this.dimension = dimension;
            this.spawnTick = spawnTick;
            this.pendingChangeBefore = pendingChangeBefore;
            this.accepted = accepted;
        }
    }

    /**
     * Reflected CE fields and their values at read time. The values are a snapshot and are not
     * refreshed after writes.
     */
    private static class CurseData {

        private final Object variables;
        private final Field currentField;
        private final Field changeField;
        private final Field maximumField;
        private final double current;
        private final double change;
        private final double maximum;

        private CurseData(Object variables,
                          Field currentField,
                          Field changeField,
                          Field maximumField,
                          double current,
                          double change,
                          double maximum) {
            this.variables = variables;
            this.currentField = currentField;
            this.changeField = changeField;
            this.maximumField = maximumField;
            this.current = current;
            this.change = change;
            this.maximum = maximum;
        }
    }

    /**
     * Attackers judged unauthorized when a probe hit this victim, valid only in that dimension and
     * game tick.
     */
    private static class InvalidFlashProbe {

        private final ResourceKey<Level> dimension;
        private final long gameTick;
        private final Set<UUID> invalidAttackers;

        private InvalidFlashProbe(ResourceKey<Level> dimension,
                                  long gameTick,
                                  Set<UUID> invalidAttackers) {
            this.dimension = dimension;
            this.gameTick = gameTick;
            // Stored as an immutable copy of the set the caller built.
            this.invalidAttackers = Set.copyOf(invalidAttackers);
        }
    }


    /**
     * Amount decayed by this system and the game tick it happened in.
     */
    private static class CeDecayRecord {

        private final long gameTick;
        private final double amount;

        private CeDecayRecord(long gameTick, double amount) {
            this.gameTick = gameTick;
            this.amount = amount;
        }
    }

}
