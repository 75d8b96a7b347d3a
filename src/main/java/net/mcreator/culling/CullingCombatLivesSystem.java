/*
 * Tracks each survival player's combat and danger status from hurt events and periodic scans, then
 * turns a captured player death into a timed respawn, a next-round wait or a round elimination. A
 * death moves through three static maps: captureDeath records a PendingDeath, and confirmDeath
 * later moves it into CONFIRMED_DEATHS and CONFIRMED_ORIGINALS. beginRespawnHandling then consumes
 * it once a different living ServerPlayer object exists for the same UUID. That handler puts the
 * player in spectator mode at the death spot and, for a positive delay, writes a wait flag, a
 * target tick and a return position into a persisted tag, which finishDelayedRespawnIfReady reads
 * on each player tick to return the player to survival. Players with a pending tenth-treasure
 * revival leave this path at confirmation or respawn and are finished through the two public
 * tenth-treasure methods.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingCombatLivesSystem {
    /**
     * Radius of the danger scan; it is compared as a square, 100 * 100 = 10000, against the
     * m_20280_ value between two players.
     */
    private static final double DANGER_RANGE = 100;
    /**
     * A hit only starts combat when the m_20280_ value between victim and attacker is at most 25 *
     * 25 = 625.
     */
    private static final double COMBAT_RANGE = 25;
    /**
     * Combat lasts this many end-phase player ticks after the last qualifying hit, since
     * tickCombatStatus subtracts one per tick.
     */
    private static final int COMBAT_DURATION_TICKS = 1100;
    /**
     * Danger is kept this long after the last scan that found an enemy. Because scans run every 10
     * ticks, a continuing enemy refreshes it first: set to 20 on a scan tick, it falls to 11 over
     * the next nine ticks and is reset to 20 on the next scan.
     */
    private static final int DANGER_GRACE_TICKS = 20;
    private static final int DANGER_SCAN_INTERVAL = 10;
    /**
     * Respawn delays by outcome, added to the current game tick to get the respawn target tick.
     */
    private static final int NORMAL_RESPAWN_TICKS = 100;
    private static final int DANGER_RESPAWN_TICKS = 400;
    private static final int COMBAT_RESPAWN_TICKS = 600;
    /**
     * Key of the compound inside the player's persistent data that holds the respawn-wait keys
     * below and the CullingBo3Team and CullingBo3Eliminated entries.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String WAITING_TO_RESPAWN = "CullingWaitingToRespawn";
    private static final String RESPAWN_AT_TICK = "CullingRespawnAtTick";
    private static final String RESPAWN_DIMENSION = "CullingRespawnDimension";
    private static final String RESPAWN_X = "CullingRespawnX";
    private static final String RESPAWN_Y = "CullingRespawnY";
    private static final String RESPAWN_Z = "CullingRespawnZ";
    private static final String RESPAWN_Y_ROT = "CullingRespawnYRot";
    private static final String RESPAWN_X_ROT = "CullingRespawnXRot";

    /**
     * Deaths captured but not yet confirmed, keyed by UUID. An entry leaves through confirmDeath,
     * logout, completeTenthTreasure or server stop.
     */
    private static final Map<UUID, PendingDeath> PENDING_DEATHS = new ConcurrentHashMap<>();
    /**
     * Confirmed deaths waiting for beginRespawnHandling. Logout does not remove these, so the
     * login handler can resume handling for a player who left while dead.
     */
    private static final Map<UUID, ConfirmedDeath> CONFIRMED_DEATHS = new ConcurrentHashMap<>();
    /**
     * The dead ServerPlayer object for each confirmed UUID; captureDeath compares by identity
     * against it so further death calls for that same dead object are ignored.
     */
    private static final Map<UUID, ServerPlayer> CONFIRMED_ORIGINALS = new ConcurrentHashMap<>();

    private CullingCombatLivesSystem() {
    }

    /**
     * Marks only the victim as in combat, for 1100 ticks, when another survival player hits them
     * from close range. Danger is cleared because the two states are kept exclusive.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerHurt(LivingHurtEvent event) {
        // Zero or negative damage and non-survival victims never start combat.
        if (!(event.getEntity() instanceof ServerPlayer victim) || event.getAmount() <= 0 || !isSurvival(victim)) {
            return;
        }

        // Covers direct hits and projectiles owned by a player; any other source yields null and
        // ends the handler.
        ServerPlayer attacker = findAttackingPlayer(event.getSource());
        // sameTeam is false when either player has no team, so teamless players can put each other
        // in combat.
        if (attacker == null || attacker == victim || !isSurvival(attacker) || sameTeam(victim, attacker)
                || victim.m_20280_(attacker) > COMBAT_RANGE * COMBAT_RANGE) {
            return;
        }

        // The attacker's own status is not changed here; it only changes if the attacker is hit in
        // turn.
        getVariables(victim).ifPresent(variables -> {
            variables.InCombat = true;
            variables.CombatTimer = COMBAT_DURATION_TICKS;
            variables.InDanger = false;
            variables.DangerTimer = 0;
            variables.syncPlayerVariables(victim);
        });
    }

    /**
     * Runs once per server player tick in the END phase: finishes any due delayed respawn first,
     * then updates the combat and danger flags.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        finishDelayedRespawnIfReady(player);
        getVariables(player).ifPresent(variables -> {
            boolean oldCombat = variables.InCombat;
            boolean oldDanger = variables.InDanger;

            // Dead or non-survival players, including spectators waiting to respawn, have every
            // status and timer zeroed on each tick.
            if (!player.m_6084_() || !isSurvival(player)) {
                variables.InCombat = false;
                variables.CombatTimer = 0;
                variables.InDanger = false;
                variables.DangerTimer = 0;
            } else {
                // Combat takes precedence; danger is only scanned for while the combat timer has
                // run out.
                tickCombatStatus(variables);
                if (variables.InCombat) {
                    variables.InDanger = false;
                    variables.DangerTimer = 0;
                } else {
                    tickDangerStatus(player, variables);
                }
            }

            // Variables are synced only when a flag flips, not on every timer decrement.
            if (oldCombat != variables.InCombat || oldDanger != variables.InDanger) {
                // Only entering danger sends a message; entering combat or leaving either state is
                // silent.
                if (!oldDanger && variables.InDanger) {
                    player.m_213846_(Component.m_237113_("A chill runs down your spine... You are In Danger.")
                            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
                }
                variables.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Cancelled deaths are skipped both by receiveCanceled and by the explicit check. Status is
     * chosen by precedence: an MBA expiration death or InCombat gives COMBAT, otherwise InDanger
     * gives DANGER, otherwise NORMAL. A player without the variables capability gets NORMAL unless
     * the MBA check matches.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        var variables = getVariables(player).orElse(null);
        DeathStatus status = DeathStatus.NORMAL;
        if (KashimoMbaDeathAttributionSystem.isMbaExpirationDeath(player)
                || (variables != null && variables.InCombat)) {
            status = DeathStatus.COMBAT;
        } else if (variables != null && variables.InDanger) {
            status = DeathStatus.DANGER;
        }

        captureDeath(player, status);
    }

    /**
     * Registers a dead player whose death came from an MBA expiration as a combat death.
     */
    public static void registerMbaExpirationDeath(ServerPlayer player) {
        // Acts only when the player is already dead by both checks (m_6084_ false and m_21223_ not
        // above 0) and the death is attributed to an MBA expiration.
        if (player == null || player.m_6084_() || player.m_21223_() > 0
                || !KashimoMbaDeathAttributionSystem.isMbaExpirationDeath(player)) {
            return;
        }

        // If a pending entry already exists for this same object, captureDeath upgrades it to
        // COMBAT instead of adding a second one.
        captureDeath(player, DeathStatus.COMBAT);
    }

    /**
     * Records at most one death per dead player object. A status can only be raised to COMBAT for
     * the same object; any other repeat call, including one from a different object while an entry
     * is pending, leaves the first entry unchanged.
     */
    private static void captureDeath(ServerPlayer player, DeathStatus status) {
        UUID uuid = player.m_20148_();
        if (CONFIRMED_ORIGINALS.get(uuid) == player) {
            return;
        }

        PendingDeath existing = PENDING_DEATHS.get(uuid);
        if (existing != null) {
            if (existing.original == player && status == DeathStatus.COMBAT) {
                existing.status = DeathStatus.COMBAT;
            }
            return;
        }

        // The Zone world flag and the team name are captured now, at death, and are not reread at
        // confirmation.
        boolean zoneClosing = CullingModVariables.WorldVariables.get(player.m_9236_()).Zone;
        PendingDeath pending = new PendingDeath(player, status, zoneClosing, getTeamName(player));
        PENDING_DEATHS.put(uuid, pending);
        // Confirmation is queued with a delay of 2 so confirmDeath can recheck that the player is
        // still dead before anything is committed.
        CullingMod.queueServerWork(2, () -> confirmDeath(pending));
    }

    /**
     * Runs at HIGHEST priority. Players with no entry in any of the three maps are left alone; the
     * rest become spectators with statuses cleared, and handling is queued with a delay of 3,
     * longer than the delay of 2 used for confirmation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (TenthTreasurePerkSystem.hasPendingRevival(player)) {
            prepareTenthTreasureSpectator(player);
            return;
        }

        UUID uuid = player.m_20148_();
        if (!PENDING_DEATHS.containsKey(uuid)
                && !CONFIRMED_DEATHS.containsKey(uuid)
                && !CONFIRMED_ORIGINALS.containsKey(uuid)) {
            return;
        }

        PendingDeath death = PENDING_DEATHS.get(uuid);
        ConfirmedDeath confirmed = CONFIRMED_DEATHS.get(uuid);
        if (death == null && confirmed != null) {
            death = confirmed.death;
        }

        // A new player object stands where the respawn event placed it; that spot is kept as the
        // position to return to after the delay.
        if (death != null && player != death.original) {
            death.respawnPosition = PositionSnapshot.capture(player);
        }

        // The original object is being replaced, so its identity entry is no longer needed for
        // duplicate suppression.
        CONFIRMED_ORIGINALS.remove(uuid);
        player.m_143403_(GameType.SPECTATOR);
        clearStatuses(player);

        CullingMod.queueServerWork(3, () -> beginRespawnHandling(uuid));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pending and identity entries are dropped; a pending death then never confirms, because
        // confirmDeath's conditional remove fails. Confirmed deaths are kept for the login
        // handler.
        UUID uuid = event.getEntity().m_20148_();
        PENDING_DEATHS.remove(uuid);
        CONFIRMED_ORIGINALS.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Safe to queue for every login: beginRespawnHandling returns at once when no confirmed
        // death exists for the UUID.
        CullingMod.queueServerWork(2, () -> beginRespawnHandling(player.m_20148_()));
    }

    /**
     * Counts the timer down and derives the flag from it; 1100 reaches 0 after 1100 calls and
     * InCombat becomes false on that call.
     */
    private static void tickCombatStatus(CullingModVariables.PlayerVariables variables) {
        if (variables.CombatTimer > 0) {
            variables.CombatTimer = Math.max(0, variables.CombatTimer - 1);
        }
        variables.InCombat = variables.CombatTimer > 0;
    }

    /**
     * Scans only when f_19797_ is a multiple of 10. A scan that finds an enemy resets the timer to
     * 20, otherwise it counts down, so InDanger stays true for up to 20 ticks after the last
     * positive scan.
     */
    private static void tickDangerStatus(ServerPlayer player, CullingModVariables.PlayerVariables variables) {
        if (player.f_19797_ % DANGER_SCAN_INTERVAL == 0 && hasEnemyWithinDangerRange(player)) {
            variables.DangerTimer = DANGER_GRACE_TICKS;
        } else if (variables.DangerTimer > 0) {
            variables.DangerTimer = Math.max(0, variables.DangerTimer - 1);
        }
        variables.InDanger = variables.DangerTimer > 0;
    }

    /**
     * An enemy is any other player in that list for which m_6084_ is true, who is in survival, is
     * not on the same team (teamless counts as enemy) and lies within 100 blocks by the squared
     * check.
     */
    private static boolean hasEnemyWithinDangerRange(ServerPlayer player) {
        double maximumDistanceSquared = DANGER_RANGE * DANGER_RANGE;
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other != player && other.m_6084_() && isSurvival(other) && !sameTeam(player, other)
                    && player.m_20280_(other) <= maximumDistanceSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two-argument remove succeeds only while this exact pending entry is still mapped, so
     * logout, tenth-treasure completion or server stop cancel confirmation. A player who is no
     * longer dead by either check is dropped as well.
     */
    private static void confirmDeath(PendingDeath pending) {
        UUID uuid = pending.original.m_20148_();
        if (!PENDING_DEATHS.remove(uuid, pending)
                || pending.original.m_6084_()
                || pending.original.m_21223_() > 0) {
            return;
        }

        // Recorded before the tenth-treasure branch, so repeat death calls for this object are
        // ignored on both paths.
        CONFIRMED_ORIGINALS.put(uuid, pending.original);
        if (TenthTreasurePerkSystem.onConfirmedDeath(pending.original)) {
            clearStatuses(pending.original);
            // The persisted round-team entry is preferred for the name color, falling back to the
            // team captured at death when it is empty.
            String treasureTeam = getPersistedData(pending.original).m_128461_("CullingBo3Team");
            broadcast(pending.original.m_20194_(),
                    coloredName(pending.original.m_6302_(), treasureTeam.isEmpty() ? pending.teamName : treasureTeam)
                            .m_7220_(Component.m_237113_(" HAS DIED! ").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                            .m_7220_(Component.m_237113_("Mahoraga holds their place in the round.")
                                    .m_130940_(ChatFormatting.GOLD)));
            return;
        }
        // A zero-delay outcome is reported to the corpse system as final, positive delays as
        // non-final.
        DeathOutcome outcome = determineOutcome(pending);
        CONFIRMED_DEATHS.put(uuid, new ConfirmedDeath(pending, outcome));
        CorpseboundFinalDeathSystem.onConfirmedDeath(pending.original, outcome.delayTicks <= 0);
        clearStatuses(pending.original);
        sendDeathMessage(pending, outcome);

        // If the player has already been replaced by a living respawned object, handle it now;
        // otherwise the respawn event queues the handler.
        ServerPlayer current = pending.original.m_20194_().m_6846_().m_11259_(uuid);
        if (current != null && current != pending.original && current.m_6084_()) {
            beginRespawnHandling(uuid);
        }
    }

    /**
     * Round checks use the player object now online for the UUID, falling back to the dead one.
     * NORMAL always respawns after 100 ticks. DANGER is eliminated only if the round is active and
     * the zone was closing, else next round when closing, else 400. COMBAT is eliminated whenever
     * the round is active, else next round when closing, else 600. Example: a combat death with no
     * active round and Zone false gives a 600-tick respawn.
     */
    private static DeathOutcome determineOutcome(PendingDeath pending) {
        ServerPlayer roundPlayer = pending.original;
        var server = pending.original.m_20194_();
        if (server != null) {
            var current = server.m_6846_().m_11259_(pending.original.m_20148_());
            if (current != null) roundPlayer = current;
        }
        boolean roundActive = BestOfThreeSystem.isEliminationRoundActive(roundPlayer);

        if (pending.status == DeathStatus.NORMAL) return DeathOutcome.normalRespawn();

        if (pending.status == DeathStatus.DANGER) {
            if (roundActive && pending.zoneClosing) {
                BestOfThreeSystem.registerRoundElimination(roundPlayer, pending.teamName);
                return DeathOutcome.roundEliminated();
            }
            return pending.zoneClosing ? DeathOutcome.nextRound() : DeathOutcome.dangerRespawn();
        }

        if (roundActive) {
            BestOfThreeSystem.registerRoundElimination(roundPlayer, pending.teamName);
            return DeathOutcome.roundEliminated();
        }
        return pending.zoneClosing ? DeathOutcome.nextRound() : DeathOutcome.combatRespawn();
    }

    /**
     * Only combat deaths and zero-delay outcomes are announced. A NORMAL death with its 100-tick
     * delay is silent, while a DANGER death giving NEXT_ROUND is broadcast as "HAS DIED!" plus the
     * no-respawn line.
     */
    private static void sendDeathMessage(PendingDeath pending, DeathOutcome outcome) {
        MinecraftServer server = pending.original.m_20194_();
        if (server == null) return;

        if (pending.status != DeathStatus.COMBAT && outcome.delayTicks > 0) {
            return;
        }

        MutableComponent message = coloredName(pending.original.m_6302_(), pending.teamName)
                .m_7220_(Component.m_237113_(pending.status == DeathStatus.COMBAT
                                ? " HAS DIED IN COMBAT! "
                                : " HAS DIED! ")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));

        // ROUND_ELIMINATED also has delay 0, so it is checked first to get its own line.
        if (outcome.type == OutcomeType.ROUND_ELIMINATED) {
            message.m_7220_(Component.m_237113_("They are out for this round.").m_130940_(ChatFormatting.GRAY));
        } else if (outcome.delayTicks <= 0) {
            message.m_7220_(Component.m_237113_("They will not respawn this round.").m_130940_(ChatFormatting.RED));
        }

        broadcast(server, message);
    }

    private static MutableComponent coloredName(String name, String team) {
        return Component.m_237113_(name).m_130944_(teamColor(team), ChatFormatting.BOLD);
    }

    /**
     * The four culling team names map to colors; any other name, including the empty string for
     * teamless players, is white.
     */
    private static ChatFormatting teamColor(String team) {
        return switch (team) {
            case "team1" -> ChatFormatting.RED;
            case "team2" -> ChatFormatting.BLUE;
            case "team3" -> ChatFormatting.YELLOW;
            case "team4" -> ChatFormatting.GREEN;
            default -> ChatFormatting.WHITE;
        };
    }


    /**
     * Clears the identity entry, statuses, death flags and any respawn wait, then hands the player
     * to the tenth-treasure system. Pending and confirmed entries are left in place.
     */
    public static void prepareTenthTreasureSpectator(ServerPlayer player) {
        CONFIRMED_ORIGINALS.remove(player.m_20148_());
        clearStatuses(player);
        clearDeathFlags(player);
        clearRespawnWait(player);
        TenthTreasurePerkSystem.prepareSpectator(player);
    }

    /**
     * Removes all three map entries for the UUID. When not revived, the player is registered as
     * eliminated under the persisted round team or else the scoreboard team, and the original
     * object's persisted data is marked eliminated. The corpse system is told the death is final
     * exactly when not revived.
     */
    public static void completeTenthTreasure(ServerPlayer player, ServerPlayer original, boolean revived) {
        PENDING_DEATHS.remove(player.m_20148_());
        CONFIRMED_DEATHS.remove(player.m_20148_());
        CONFIRMED_ORIGINALS.remove(player.m_20148_());
        clearStatuses(player);
        clearDeathFlags(player);
        clearRespawnWait(player);
        if (!revived) {
            String team = getPersistedData(player).m_128461_("CullingBo3Team");
            BestOfThreeSystem.registerRoundElimination(player, team.isEmpty() ? getTeamName(player) : team);
            if (original != null) {
                getPersistedData(original).m_128379_("CullingBo3Eliminated", true);
            }
        }
        if (original != null) {
            CorpseboundFinalDeathSystem.onConfirmedDeath(original, !revived);
        }
    }

    /**
     * Queued from confirmDeath, the respawn handler and the login handler. It proceeds only for a
     * living player object that differs from the dead one, and the conditional remove lets only
     * one caller do the work.
     */
    private static void beginRespawnHandling(UUID uuid) {
        ConfirmedDeath confirmed = CONFIRMED_DEATHS.get(uuid);
        if (confirmed == null) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player == null || player == confirmed.death.original || !player.m_6084_()) return;

        if (!CONFIRMED_DEATHS.remove(uuid, confirmed)) return;
        CONFIRMED_ORIGINALS.remove(uuid);

        DeathOutcome outcome = confirmed.outcome;
        PositionSnapshot returnPosition = confirmed.death.respawnPosition;
        // With no position saved at respawn, the player's current position is used as the return
        // point.
        if (returnPosition == null) {
            returnPosition = PositionSnapshot.capture(player);
        }

        clearStatuses(player);
        clearDeathFlags(player);
        player.m_143403_(GameType.SPECTATOR);
        clearRespawnWait(player);

        // A wait is written only for positive delays outside the between-rounds wait. Example: a
        // 600-tick delay at game tick 12000 stores a target tick of 12600. Zero-delay outcomes
        // stay in spectator with no wait record.
        if (outcome.delayTicks > 0 && !BestOfThreeSystem.isWaitingBetweenRounds(server)) {
            CompoundTag data = getPersistedData(player);
            data.m_128379_(WAITING_TO_RESPAWN, true);
            data.m_128356_(RESPAWN_AT_TICK, server.m_129783_().m_46467_() + outcome.delayTicks);
            returnPosition.saveRespawn(data);
        }
        // In every case the spectator is moved back to where the death was captured.
        confirmed.death.deathPosition.teleport(player);
    }

    /**
     * Called first on each player tick. Between rounds it drops the wait and keeps spectator mode;
     * before the target tick it does nothing. Once the tick is reached it teleports to the saved
     * spot, zeroes motion and f_19789_, and sets survival.
     */
    private static void finishDelayedRespawnIfReady(ServerPlayer player) {
        CompoundTag data = getPersistedData(player);
        if (!data.m_128471_(WAITING_TO_RESPAWN)) return;

        if (BestOfThreeSystem.isWaitingBetweenRounds(player.m_20194_())) {
            clearRespawnWait(player);
            player.m_143403_(GameType.SPECTATOR);
            return;
        }

        if (player.m_20194_() == null
                || player.m_20194_().m_129783_().m_46467_() < data.m_128454_(RESPAWN_AT_TICK)) {
            return;
        }

        // A null result is handled below; an id that is null or whose level is not loaded falls
        // back to the level from m_129783_.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(data.m_128461_(RESPAWN_DIMENSION));
        ServerLevel destination = null;
        if (dimensionId != null) {
            ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            destination = player.m_20194_().m_129880_(dimensionKey);
        }
        if (destination == null) {
            destination = player.m_20194_().m_129783_();
        }

        double x = data.m_128459_(RESPAWN_X);
        double y = data.m_128459_(RESPAWN_Y);
        double z = data.m_128459_(RESPAWN_Z);
        float yRot = data.m_128457_(RESPAWN_Y_ROT);
        float xRot = data.m_128457_(RESPAWN_X_ROT);

        // The wait keys are removed before the teleport, so the respawn runs once even if a later
        // step changes the player.
        clearRespawnWait(player);
        player.m_8999_(destination, x, y, z, yRot, xRot);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0F;
        player.m_143403_(GameType.SURVIVAL);
    }

    private static void clearStatuses(ServerPlayer player) {
        getVariables(player).ifPresent(variables -> {
            variables.InCombat = false;
            variables.CombatTimer = 0;
            variables.InDanger = false;
            variables.DangerTimer = 0;
            variables.syncPlayerVariables(player);
        });
    }

    /**
     * Resets the listed death and life-loss flags in one sync.
     */
    private static void clearDeathFlags(ServerPlayer player) {
        getVariables(player).ifPresent(variables -> {
            variables.BaseDeath = false;
            variables.InDangerDeath = false;
            variables.InCombatDeath = false;
            variables.InDangerDeathZone = false;
            variables.LifeLost1 = false;
            variables.LifeLost2 = false;
            variables.LifeLost3 = false;
            variables.LifeLost4 = false;
            variables.syncPlayerVariables(player);
        });
    }

    /**
     * Removes all eight wait keys, including the position, so no stale target tick or spot
     * survives into a later wait.
     */
    private static void clearRespawnWait(ServerPlayer player) {
        CompoundTag data = getPersistedData(player);
        data.m_128473_(WAITING_TO_RESPAWN);
        data.m_128473_(RESPAWN_AT_TICK);
        data.m_128473_(RESPAWN_DIMENSION);
        data.m_128473_(RESPAWN_X);
        data.m_128473_(RESPAWN_Y);
        data.m_128473_(RESPAWN_Z);
        data.m_128473_(RESPAWN_Y_ROT);
        data.m_128473_(RESPAWN_X_ROT);
    }

    private static boolean isCullingTeam(String teamName) {
        return "team1".equals(teamName) || "team2".equals(teamName)
                || "team3".equals(teamName) || "team4".equals(teamName);
    }

    /**
     * Teamless players get the empty string, which teamColor shows as white.
     */
    private static String getTeamName(ServerPlayer player) {
        Team team = player.m_5647_();
        return team == null ? "" : team.m_5758_();
    }

    /**
     * Teams are compared by their m_5758_ name; a player with no team never matches anyone.
     */
    private static boolean sameTeam(ServerPlayer first, ServerPlayer second) {
        Team firstTeam = first.m_5647_();
        Team secondTeam = second.m_5647_();
        return firstTeam != null && secondTeam != null && firstTeam.m_5758_().equals(secondTeam.m_5758_());
    }

    /**
     * Only SURVIVAL counts; every other game mode is excluded from combat, danger scans and enemy
     * checks.
     */
    private static boolean isSurvival(ServerPlayer player) {
        return player.f_8941_.m_9290_() == GameType.SURVIVAL;
    }

    /**
     * The m_7639_ entity is checked first, then a projectile's owner; other indirect damage gives
     * null.
     */
    private static ServerPlayer findAttackingPlayer(DamageSource source) {
        if (source.m_7639_() instanceof ServerPlayer player) {
            return player;
        }

        if (source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer owner) {
            return owner;
        }

        return null;
    }

    /**
     * Empty when the capability is absent, and every caller then skips its update.
     */
    private static Optional<CullingModVariables.PlayerVariables> getVariables(ServerPlayer player) {
        return player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY).resolve();
    }

    /**
     * When no entry of type id 10 is stored under the key, a new compound is put there first, so
     * the returned compound is the stored one and writes to it persist.
     */
    private static CompoundTag getPersistedData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(PLAYER_PERSISTED, 10)) {
            root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
        }
        return root.m_128469_(PLAYER_PERSISTED);
    }

    private static void broadcast(MinecraftServer server, Component message) {
        server.m_6846_().m_240416_(message, false);
    }

    /**
     * Precedence is set by onPlayerDeath; captureDeath only ever raises a pending entry to COMBAT.
     */
    private enum DeathStatus {
        NORMAL,
        DANGER,
        COMBAT
    }

    private enum OutcomeType {
        NORMAL_RESPAWN,
        DANGER_RESPAWN,
        COMBAT_RESPAWN,
        NEXT_ROUND,
        ROUND_ELIMINATED,
        ELIMINATED
    }

    /**
     * Holds what is captured at death. status may be raised to COMBAT before confirmation, and
     * respawnPosition is set only by the respawn handler when a new player object appears.
     */
    private static final class PendingDeath {
        private final ServerPlayer original;
        private DeathStatus status;
        private final boolean zoneClosing;
        private final String teamName;
        private final PositionSnapshot deathPosition;
        private PositionSnapshot respawnPosition;

        private PendingDeath(ServerPlayer original, DeathStatus status, boolean zoneClosing, String teamName) {
            this.original = original;
            this.status = status;
            this.zoneClosing = zoneClosing;
            this.teamName = teamName;
            this.deathPosition = PositionSnapshot.capture(original);
        }
    }

    private static final class ConfirmedDeath {
        private final PendingDeath death;
        private final DeathOutcome outcome;

        private ConfirmedDeath(PendingDeath death, DeathOutcome outcome) {
            this.death = death;
            this.outcome = outcome;
        }
    }

    /**
     * yaw and pitch are saved under the YRot and XRot keys and read back in that order by
     * finishDelayedRespawnIfReady.
     */
    private record PositionSnapshot(ResourceKey<Level> dimension, double x, double y, double z,
                                   float yaw, float pitch) {
        private static PositionSnapshot capture(ServerPlayer player) {
            return new PositionSnapshot(player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player.m_146908_(), player.m_146909_());
        }

        private void saveRespawn(CompoundTag data) {
            // The dimension is stored as its string id, parsed back into a level key when the wait
            // ends.
            data.m_128359_(RESPAWN_DIMENSION, dimension.m_135782_().toString());
            data.m_128347_(RESPAWN_X, x);
            data.m_128347_(RESPAWN_Y, y);
            data.m_128347_(RESPAWN_Z, z);
            data.m_128350_(RESPAWN_Y_ROT, yaw);
            data.m_128350_(RESPAWN_X_ROT, pitch);
        }

        /**
         * Does nothing when the server is null or the stored dimension has no loaded level.
         */
        private void teleport(ServerPlayer player) {
            MinecraftServer server = player.m_20194_();
            ServerLevel level = server == null ? null : server.m_129880_(dimension);
            if (level != null) {
                player.m_8999_(level, x, y, z, yaw, pitch);
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0F;
            }
        }
    }

    /**
     * A delay of 0 means no timed respawn this round; messages and the corpse system treat it as
     * final.
     */
    private static final class DeathOutcome {
        private final OutcomeType type;
        private final int delayTicks;

        private DeathOutcome(OutcomeType type, int delayTicks) {
            this.type = type;
            this.delayTicks = delayTicks;
        }

        private static DeathOutcome normalRespawn() {
            return new DeathOutcome(OutcomeType.NORMAL_RESPAWN, NORMAL_RESPAWN_TICKS);
        }

        private static DeathOutcome dangerRespawn() {
            return new DeathOutcome(OutcomeType.DANGER_RESPAWN, DANGER_RESPAWN_TICKS);
        }

        private static DeathOutcome combatRespawn() {
            return new DeathOutcome(OutcomeType.COMBAT_RESPAWN, COMBAT_RESPAWN_TICKS);
        }

        private static DeathOutcome nextRound() {
            return new DeathOutcome(OutcomeType.NEXT_ROUND, 0);
        }

        private static DeathOutcome roundEliminated() {
            return new DeathOutcome(OutcomeType.ROUND_ELIMINATED, 0);
        }

        private static DeathOutcome eliminated() {
            return new DeathOutcome(OutcomeType.ELIMINATED, 0);
        }
    }

    /**
     * Clears all three maps so entries from one server run cannot reach the next one started in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_DEATHS.clear();
        CONFIRMED_DEATHS.clear();
        CONFIRMED_ORIGINALS.clear();
    }
}
