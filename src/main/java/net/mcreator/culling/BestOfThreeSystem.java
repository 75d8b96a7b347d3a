/*
 * Runs round-based team matches on the server in two modes: first to two round wins, or best of
 * three with a finalists-only tiebreaker. Match progress lives in a world saved-data record
 * fetched through getData, while per-player participant, elimination and team flags live in a
 * nested compound inside each player's persistent data. An operator command arms a mode and resets
 * everything. Server ticks then wait until the set of ready players stays unchanged for a while,
 * and beginRound flags those players and makes the round active. Eliminations and logouts queue a
 * delayed winner check, and only the most recently queued check runs; its result moves the match
 * to the next round or to completion. A sidebar objective shows the round wins, and scoreboard
 * commands that name the old lives objectives are cancelled.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Team;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BestOfThreeSystem {
	/**
	 * Key under which MatchData is stored in the level's saved-data storage.
	 */
	private static final String DATA_NAME = "culling_best_of_three";
	/**
	 * Delay before a queued winner check runs; 100 ticks is five seconds at the normal 20 ticks
	 * per second.
	 */
	private static final int ROUND_END_DELAY_TICKS = 100;
	/**
	 * Number of consecutive ticks the ready-player set must stay identical before a round starts;
	 * 40 ticks is two seconds.
	 */
	private static final int SPAWN_STABLE_TICKS = 40;

	/**
	 * Name of the nested compound in the player's persistent data that holds all the keys below.
	 */
	private static final String PLAYER_PERSISTED = "PlayerPersisted";
	private static final String PARTICIPANT = "CullingBo3Participant";
	private static final String ELIMINATED = "CullingBo3Eliminated";
	private static final String PARTICIPANT_TEAM = "CullingBo3Team";

	/**
	 * Entity type that spawnStevensonRewards places next to the team that won the previous round.
	 */
	private static final ResourceLocation STEVENSON_SCREEN_ID =
			new ResourceLocation("jujutsucraft", "stevenson_screen");

	/**
	 * These three statics are not saved with the world; resetTransientState clears them.
	 */
	private static String lastReadySignature = "";
	private static int readyStableTicks = 0;
	/**
	 * Each queued winner check captures the value this has after its own increment, and runs only
	 * if the value is still the same when the check fires.
	 */
	private static long winnerCheckToken = 0L;

	private enum GameMode {
		FIRST_TO_TWO,
		BEST_OF_THREE
	}

	/**
	 * DISABLED is only reached when load cannot read the stored phase; the tick loop does nothing
	 * in it or in COMPLETE.
	 */
	private enum MatchPhase {
		DISABLED,
		ARMED,
		ACTIVE,
		WAITING_NEXT_ROUND,
		COMPLETE
	}

	private BestOfThreeSystem() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Registers /CZGameMode with bestof3, firstto2 and status subcommands, gated by the
		// level-2 check in requires.
		event.getDispatcher().register(
				Commands.m_82127_("CZGameMode")
						.requires(source -> source.m_6761_(2))
						.then(Commands.m_82127_("bestof3")
								.executes(context -> {
									armBestOfThree(context.getSource().m_81377_());
									return 1;
								}))
						.then(Commands.m_82127_("firstto2")
								.executes(context -> {
									armFirstToTwo(context.getSource().m_81377_());
									return 1;
								}))
						.then(Commands.m_82127_("status")
								.executes(context -> {
									sendStatus(context.getSource());
									return 1;
								}))
		);
	}

	/**
	 * The team comes from the caller, not from the player's scoreboard team. The elimination is
	 * recorded only for an active participant who is not yet eliminated. Because every accepted
	 * elimination queues a fresh check, a burst of deaths leads to one winner check, 100 ticks
	 * after the last death.
	 */
	public static void registerRoundElimination(ServerPlayer player, String teamName) {
		// Players the perk system still counts as alive are never marked eliminated.
		if (TenthTreasurePerkSystem.countsAsAlive(player)) return;
		MinecraftServer server = player.m_20194_();
		MatchData data = getData(server);
		String team = normalizeTeam(teamName);
		if (isRoundMode(data.mode) && data.phase == MatchPhase.ACTIVE && isParticipant(player)
				&& !isEliminated(player) && isCullingTeam(team)) {
			CompoundTag persisted = getPersistedData(player);
			persisted.m_128379_(ELIMINATED, true);
			persisted.m_128359_(PARTICIPANT_TEAM, team);
			scheduleWinnerCheck(server);
		}
	}

	public static boolean isBestOfThreeEnabled(MinecraftServer server) {
		return server != null && getData(server).mode == GameMode.BEST_OF_THREE;
	}

	/**
	 * True only for a participant who has not been eliminated, and only while a best-of-three
	 * round is active.
	 */
	public static boolean isBestOfThreeRoundActive(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) return false;
		MatchData data = getData(player.m_20194_());
		return data.mode == GameMode.BEST_OF_THREE && data.phase == MatchPhase.ACTIVE
				&& isParticipant(player) && !isEliminated(player);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Ticks fire in both the start and end phases, so this filter makes the work run once per
		// tick.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		MatchData data = getData(server);
		if (!isRoundMode(data.mode)) return;
		// Refreshes the sidebar once every 20 ticks so that team changes between rounds show up.
		if (server.m_129921_() % 20 == 0) {
			updateRoundWinsDisplay(server, data);
		}

		// Between rounds the loop waits for players to be ready to start; during a round it keeps
		// ineligible and eliminated players in spectator mode.
		if (data.phase == MatchPhase.ARMED || data.phase == MatchPhase.WAITING_NEXT_ROUND) {
			enforceTiebreakerSpectators(server, data);
			watchForCompletedSpawn(server, data);
		} else if (data.phase == MatchPhase.ACTIVE) {
			enforceActiveRoundEligibility(server, data);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		MatchData data = getData(server);
		if (isRoundMode(data.mode) && data.phase == MatchPhase.ACTIVE) {
			scheduleWinnerCheck(server);
		}
	}

	/**
	 * Both arm methods apply the same reset and differ only in the mode and the chat message.
	 */
	private static void armBestOfThree(MinecraftServer server) {
		MatchData data = getData(server);
		data.mode = GameMode.BEST_OF_THREE;
		data.phase = MatchPhase.ARMED;
		data.currentRound = 0;
		data.nextRound = 1;
		data.roundOneWinner = "";
		data.roundTwoWinner = "";
		data.finalistOne = "";
		data.finalistTwo = "";
		data.rewardTeam = "";
		java.util.Arrays.fill(data.roundWins, 0);
		data.participatingTeams = 0;
		data.m_77762_();

		// Bumping the token here discards any winner check still queued from the previous match.
		resetTransientState();
		// Clears flags only for players who are online now.
		clearAllPlayerMatchState(server);
		updateRoundWinsDisplay(server, data);
		broadcast(server, Component.m_237113_("Best of 3 selected. Run /CCLobby to choose teams, then /CCcharacterselect. The game will start automatically after character selection.")
				.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
	}

	private static void armFirstToTwo(MinecraftServer server) {
		MatchData data = getData(server);
		data.mode = GameMode.FIRST_TO_TWO;
		data.phase = MatchPhase.ARMED;
		data.currentRound = 0;
		data.nextRound = 1;
		data.roundOneWinner = "";
		data.roundTwoWinner = "";
		data.finalistOne = "";
		data.finalistTwo = "";
		data.rewardTeam = "";
		java.util.Arrays.fill(data.roundWins, 0);
		data.participatingTeams = 0;
		data.m_77762_();

		resetTransientState();
		clearAllPlayerMatchState(server);
		updateRoundWinsDisplay(server, data);
		broadcast(server, Component.m_237113_("First to Two selected. All teams return each round; the first team to win two rounds wins the game. Run /CCLobby, then /CCcharacterselect.")
				.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
	}

	/**
	 * Win slots 0 to 3 belong to team1 to team4, shown as Red, Blue, Yellow and Green.
	 */
	private static void sendStatus(CommandSourceStack source) {
		MatchData data = getData(source.m_81377_());
		String message = "Gamemode: " + modeName(data.mode)
				+ " | Phase: " + data.phase.name()
				+ " | Round: " + data.currentRound
				+ " | Wins: Red " + data.roundWins[0]
				+ ", Blue " + data.roundWins[1]
				+ ", Yellow " + data.roundWins[2]
				+ ", Green " + data.roundWins[3];
		source.m_288197_(() -> Component.m_237113_(message), false);
	}

	private static boolean isRoundMode(GameMode mode) {
		return mode == GameMode.BEST_OF_THREE || mode == GameMode.FIRST_TO_TWO;
	}

	private static String modeName(GameMode mode) {
		// Any mode other than FIRST_TO_TWO is shown as Best of 3.
		return mode == GameMode.FIRST_TO_TWO ? "First to Two" : "Best of 3";
	}

	public static boolean isRoundModeEnabled(MinecraftServer server) {
		return server != null && isRoundMode(getData(server).mode);
	}

	/**
	 * COMPLETE counts as waiting too, so callers treat a finished match the same as a pause
	 * between rounds.
	 */
	public static boolean isWaitingBetweenRounds(MinecraftServer server) {
		if (server == null) return false;
		MatchData data = getData(server);
		return data.phase == MatchPhase.WAITING_NEXT_ROUND
				|| data.phase == MatchPhase.COMPLETE;
	}

	public static boolean isFirstToTwoEnabled(MinecraftServer server) {
		return server != null && getData(server).mode == GameMode.FIRST_TO_TWO;
	}

	/**
	 * Returns the round being played while active, the upcoming round while armed or waiting, and
	 * 0 otherwise. For example, after team1 wins round 1, nextRound is 2 and the phase is waiting,
	 * so this returns 2.
	 */
	public static int getRoundForZoneSetup(MinecraftServer server) {
		if (server == null) return 0;
		MatchData data = getData(server);
		if (!isRoundMode(data.mode)) return 0;
		if (data.phase == MatchPhase.ACTIVE) return data.currentRound;
		if (data.phase == MatchPhase.ARMED || data.phase == MatchPhase.WAITING_NEXT_ROUND) {
			return data.nextRound;
		}
		return 0;
	}

	public static boolean isRoundRunning(MinecraftServer server) {
		if (server == null) return false;
		MatchData data = getData(server);
		return isRoundMode(data.mode) && data.phase == MatchPhase.ACTIVE;
	}

	/**
	 * Unlike isBestOfThreeRoundActive, this holds in either round mode and also covers eliminated
	 * players whom the perk system still counts as alive.
	 */
	public static boolean isEliminationRoundActive(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) return false;
		MatchData data = getData(player.m_20194_());
		return isRoundMode(data.mode) && data.phase == MatchPhase.ACTIVE
				&& isParticipant(player) && (!isEliminated(player) || TenthTreasurePerkSystem.countsAsAlive(player));
	}

	/**
	 * A player is ready when in survival mode and on one of the four teams that may play the next
	 * round. Any change to the ready set restarts the count at 1, and an empty set clears it. If
	 * the same set is seen on 40 consecutive ticks, the count reaches SPAWN_STABLE_TICKS on the
	 * 40th tick and the round begins.
	 */
	private static void watchForCompletedSpawn(MinecraftServer server, MatchData data) {
		List<ServerPlayer> ready = new ArrayList<>();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			String team = normalizeTeam(getTeamName(player));
			if (isSurvival(player) && isCullingTeam(team) && isEligibleForNextRound(team, data)) {
				ready.add(player);
			}
		}
		// Sorting by UUID string makes the signature independent of the order in which the server
		// lists players.
		ready.sort(Comparator.comparing(player -> player.m_20148_().toString()));

		StringBuilder signatureBuilder = new StringBuilder();
		for (ServerPlayer player : ready) {
			signatureBuilder.append(player.m_20148_()).append(';');
		}
		String signature = signatureBuilder.toString();

		if (ready.isEmpty()) {
			lastReadySignature = "";
			readyStableTicks = 0;
			return;
		}

		if (!signature.equals(lastReadySignature)) {
			lastReadySignature = signature;
			readyStableTicks = 1;
			return;
		}

		readyStableTicks++;
		if (readyStableTicks >= SPAWN_STABLE_TICKS) {
			beginRound(server, data, ready);
		}
	}

	/**
	 * Rejects round numbers below 1, and above 3 in best of three. Every online player's flags are
	 * wiped first, then each ready player on an eligible team is flagged as a participant with
	 * their team recorded.
	 */
	private static void beginRound(MinecraftServer server, MatchData data, List<ServerPlayer> ready) {
		int round = data.nextRound;
		if (round < 1 || (data.mode == GameMode.BEST_OF_THREE && round > 3)) return;

		clearAllPlayerMatchState(server);
		int participantCount = 0;
		for (ServerPlayer player : ready) {
			String team = normalizeTeam(getTeamName(player));
			if (!isEligibleForRound(team, round, data)) {
				player.m_143403_(GameType.SPECTATOR);
				continue;
			}

			CompoundTag persisted = getPersistedData(player);
			persisted.m_128379_(PARTICIPANT, true);
			persisted.m_128379_(ELIMINATED, false);
			persisted.m_128359_(PARTICIPANT_TEAM, team);
			// Bit i stands for team i+1. For example, team2 and team4 give 0b1010 = 10. Bits are
			// ORed in, so teams from earlier rounds of the same match stay set.
			data.participatingTeams |= 1 << teamIndex(team);
			clearOldRespawnWait(persisted);
			participantCount++;
		}

		// With no participants the phase stays unchanged, so the tick loop keeps trying to start
		// the round.
		if (participantCount == 0) return;
		// If BindingVowState is present, its static beginRound(MinecraftServer) is called. Any
		// reflective failure other than a missing class is rethrown, which aborts the start before
		// the phase changes.
		try {
			Class<?> vows = Class.forName("net.mcreator.culling.BindingVowState");
			vows.getMethod("beginRound", net.minecraft.server.MinecraftServer.class).invoke(null, server);
		} catch (ClassNotFoundException ignored) {
			// BindingVowState is optional; without it there is nothing to reset.
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not reset round Binding Vows.", e);
		}

		data.currentRound = round;
		data.phase = MatchPhase.ACTIVE;
		// The reward team is read and then cleared in the same step, so each reward is granted for
		// one round only.
		String rewardTeam = data.rewardTeam;
		data.rewardTeam = "";
		data.m_77762_();

		resetTransientState();
		announceRoundStart(server, round);
		updateRoundWinsDisplay(server, data);

		// The reward spawns 20 ticks after the round starts.
		if (isCullingTeam(rewardTeam)) {
			CullingMod.queueServerWork(20, () -> spawnStevensonRewards(server, rewardTeam));
		}
	}

	/**
	 * Example: eliminations at tick 0 and tick 30 produce tokens 1 and 2. The first task fires at
	 * tick 100, sees 1 ≠ 2, and exits; the second fires at tick 130 and runs the check.
	 */
	private static void scheduleWinnerCheck(MinecraftServer server) {
		long token = ++winnerCheckToken;
		CullingMod.queueServerWork(ROUND_END_DELAY_TICKS, () -> {
			if (token != winnerCheckToken) return;
			checkForRoundWinner(server);
		});
	}

	/**
	 * Counts the distinct teams that still have an online, non-eliminated participant, using the
	 * team recorded at round start. With two or more teams the round continues, with none it is a
	 * draw, and with exactly one that team wins.
	 */
	private static void checkForRoundWinner(MinecraftServer server) {
		MatchData data = getData(server);
		if (!isRoundMode(data.mode) || data.phase != MatchPhase.ACTIVE) return;

		Set<String> teamsStillPlaying = new LinkedHashSet<>();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			// && binds tighter than ||, so a player is skipped when not a participant, or when
			// eliminated and not counted alive by the perk system.
			if (!isParticipant(player) || isEliminated(player) && !TenthTreasurePerkSystem.countsAsAlive(player)) continue;
			String team = getPersistedData(player).m_128461_(PARTICIPANT_TEAM);
			team = normalizeTeam(team);
			if (isCullingTeam(team) && isEligibleForRound(team, data.currentRound, data)) teamsStillPlaying.add(team);
		}

		if (teamsStillPlaying.size() > 1) return;
		if (teamsStillPlaying.isEmpty()) {
			finishDrawnRound(server, data);
			return;
		}
		finishWonRound(server, data, teamsStillPlaying.iterator().next());
	}

	/**
	 * A draw replays the same round number and adds no win.
	 */
	private static void finishDrawnRound(MinecraftServer server, MatchData data) {
		data.phase = MatchPhase.WAITING_NEXT_ROUND;
		data.nextRound = data.currentRound;
		data.rewardTeam = "";
		data.m_77762_();
		setEveryoneSpectator(server);
		clearAllPlayerMatchState(server);
		resetTransientState();
		Component message = Component.m_237113_("ROUND " + data.currentRound + " ENDED IN A DRAW!")
				.m_130944_(ChatFormatting.GRAY, ChatFormatting.BOLD);
		sendTitle(server, message);
		broadcast(server, message);
	}

	/**
	 * Everyone is made a spectator and all flags are cleared before wins are counted, so the tick
	 * loop can restart from a clean state.
	 */
	private static void finishWonRound(MinecraftServer server, MatchData data, String winner) {
		int finishedRound = data.currentRound;
		announceRoundWinner(server, winner, finishedRound);
		setEveryoneSpectator(server);
		clearAllPlayerMatchState(server);
		resetTransientState();
		int winnerIndex = teamIndex(winner);
		if (winnerIndex >= 0) data.roundWins[winnerIndex]++;
		updateRoundWinsDisplay(server, data);

		if (data.mode == GameMode.FIRST_TO_TWO) {
			// Example: team3 wins rounds 1 and 3, so roundWins[2] reaches 2 after round 3 and the
			// match ends.
			if (winnerIndex >= 0 && data.roundWins[winnerIndex] >= 2) {
				finishMatch(server, data, winner);
			} else {
				data.rewardTeam = winner;
				data.nextRound = finishedRound + 1;
				data.phase = MatchPhase.WAITING_NEXT_ROUND;
				data.m_77762_();
			}
			return;
		}

		// In best of three, the round-1 winner is remembered and gets the reward at the start of
		// round 2.
		if (finishedRound == 1) {
			data.roundOneWinner = winner;
			data.rewardTeam = winner;
			data.nextRound = 2;
			data.phase = MatchPhase.WAITING_NEXT_ROUND;
			data.m_77762_();
		} else if (finishedRound == 2) {
			data.roundTwoWinner = winner;
			if (winner.equals(data.roundOneWinner)) {
				finishMatch(server, data, winner);
			} else {
				data.finalistOne = data.roundOneWinner;
				data.finalistTwo = winner;
				data.rewardTeam = winner;
				data.nextRound = 3;
				data.phase = MatchPhase.WAITING_NEXT_ROUND;
				data.m_77762_();
				broadcast(server, Component.m_237113_(displayTeam(data.finalistOne) + " and " + displayTeam(data.finalistTwo) + " advance to the tiebreaker!")
						.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
			}
		} else {
			// Reached for round 3, the tiebreaker, whose winner takes the match.
			finishMatch(server, data, winner);
		}
	}

	private static void finishMatch(MinecraftServer server, MatchData data, String winner) {
		// COMPLETE stops the tick loop from starting another round until a mode is armed again.
		data.phase = MatchPhase.COMPLETE;
		data.nextRound = 0;
		data.rewardTeam = "";
		data.m_77762_();
		Component title = Component.m_237113_(displayTeam(winner) + " WON THE GAME!")
				.m_130944_(teamColor(winner), ChatFormatting.BOLD);
		sendTitle(server, title);
		broadcast(server, title);
	}

	private static void announceRoundStart(MinecraftServer server, int round) {
		// Only best-of-three round 3 is labelled TIEBREAKER.
		String label = getData(server).mode == GameMode.BEST_OF_THREE && round == 3
				? "TIEBREAKER" : "ROUND " + round;
		Component title = Component.m_237113_(label).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
		sendTitle(server, title);
		broadcast(server, Component.m_237113_(label + " HAS STARTED!").m_130940_(ChatFormatting.GOLD));
	}

	private static void announceRoundWinner(MinecraftServer server, String winner, int round) {
		Component title = Component.m_237113_(displayTeam(winner) + " WON ROUND " + round + "!")
				.m_130944_(teamColor(winner), ChatFormatting.BOLD);
		sendTitle(server, title);
		broadcast(server, title);
	}

	/**
	 * Runs after the queued delay and stops if the round is no longer active by then. Winners are
	 * participants whose current scoreboard team matches.
	 */
	private static void spawnStevensonRewards(MinecraftServer server, String winnerTeam) {
		MatchData data = getData(server);
		if (!isRoundMode(data.mode) || data.phase != MatchPhase.ACTIVE) return;

		List<ServerPlayer> winners = new ArrayList<>();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (isParticipant(player) && winnerTeam.equals(normalizeTeam(getTeamName(player)))) {
				winners.add(player);
			}
		}
		if (winners.isEmpty()) return;

		EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(STEVENSON_SCREEN_ID);
		if (entityType == null) {
			broadcast(server, Component.m_237113_("Could not find jujutsucraft:stevenson_screen.")
					.m_130940_(ChatFormatting.RED));
			return;
		}

		// Always spawns two entities. With one winner, index % size anchors both on that player;
		// with more, the first two winners are used.
		for (int index = 0; index < 2; index++) {
			ServerPlayer anchor = winners.get(index % winners.size());
			Entity reward = entityType.m_20615_(anchor.m_284548_());
			if (reward == null) continue;
			// The two entities sit on opposite sides of the anchor, at (+4, +2) and (-4, -2) in X
			// and Z, facing the anchor's yaw with zero pitch.
			double offsetX = index == 0 ? 4.0D : -4.0D;
			double offsetZ = index == 0 ? 2.0D : -2.0D;
			reward.m_7678_(
					anchor.m_20185_() + offsetX,
					anchor.m_20186_(),
					anchor.m_20189_() + offsetZ,
					anchor.m_146908_(),
					0.0F);
			anchor.m_284548_().m_7967_(reward);
		}

		broadcast(server, Component.m_237113_(displayTeam(winnerTeam) + " received two Stevenson Screens!")
				.m_130944_(teamColor(winnerTeam), ChatFormatting.BOLD));
	}

	/**
	 * Before the tiebreaker, players on non-finalist teams are forced into spectator mode each
	 * tick, which also keeps them out of the ready set.
	 */
	private static void enforceTiebreakerSpectators(MinecraftServer server, MatchData data) {
		if (data.mode != GameMode.BEST_OF_THREE || data.nextRound != 3) return;
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			String team = normalizeTeam(getTeamName(player));
			if (isCullingTeam(team) && !isEligibleForRound(team, 3, data)
					&& player.f_8941_.m_9290_() != GameType.SPECTATOR) {
				player.m_143403_(GameType.SPECTATOR);
			}
		}
	}

	/**
	 * During the tiebreaker, players on non-finalist teams are forced into spectator mode. In any
	 * round, eliminated participants are moved to spectator if they are not already.
	 */
	private static void enforceActiveRoundEligibility(MinecraftServer server, MatchData data) {
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			String team = normalizeTeam(getTeamName(player));
			if (data.mode == GameMode.BEST_OF_THREE && data.currentRound == 3 && isCullingTeam(team)
					&& !isEligibleForRound(team, 3, data)) {
				player.m_143403_(GameType.SPECTATOR);
			} else if (isParticipant(player) && isEliminated(player)
					&& player.f_8941_.m_9290_() != GameType.SPECTATOR) {
				player.m_143403_(GameType.SPECTATOR);
			}
		}
	}

	private static boolean isEligibleForNextRound(String team, MatchData data) {
		return isEligibleForRound(team, data.nextRound, data);
	}

	/**
	 * Teams other than the four never qualify. In first to two, and in rounds 1 and 2, all four
	 * do; from round 3 in best of three only the two finalists do.
	 */
	private static boolean isEligibleForRound(String team, int round, MatchData data) {
		if (!isCullingTeam(team)) return false;
		if (data.mode == GameMode.FIRST_TO_TWO || round < 3) return true;
		return team.equals(data.finalistOne) || team.equals(data.finalistTwo);
	}

	private static void setEveryoneSpectator(MinecraftServer server) {
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			player.m_143403_(GameType.SPECTATOR);
		}
	}

	/**
	 * Players who are offline keep whatever flags they had.
	 */
	private static void clearAllPlayerMatchState(MinecraftServer server) {
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			CompoundTag persisted = getPersistedData(player);
			persisted.m_128473_(PARTICIPANT);
			persisted.m_128473_(ELIMINATED);
			persisted.m_128473_(PARTICIPANT_TEAM);
			clearOldRespawnWait(persisted);
		}
	}

	/**
	 * Removes every respawn-wait key, so no wait recorded before a round boundary is left in the
	 * compound.
	 */
	private static void clearOldRespawnWait(CompoundTag persisted) {
		persisted.m_128473_("CullingWaitingToRespawn");
		persisted.m_128473_("CullingRespawnAtTick");
		persisted.m_128473_("CullingRespawnDimension");
		persisted.m_128473_("CullingRespawnX");
		persisted.m_128473_("CullingRespawnY");
		persisted.m_128473_("CullingRespawnZ");
		persisted.m_128473_("CullingRespawnYRot");
		persisted.m_128473_("CullingRespawnXRot");
	}

	private static boolean isParticipant(ServerPlayer player) {
		return getPersistedData(player).m_128471_(PARTICIPANT);
	}

	private static boolean isEliminated(ServerPlayer player) {
		return getPersistedData(player).m_128471_(ELIMINATED);
	}

	private static boolean isSurvival(ServerPlayer player) {
		return player.f_8941_.m_9290_() == GameType.SURVIVAL;
	}

	/**
	 * Tag type 10 is a compound. The nested compound is created if it is missing or has another
	 * type, and the same object is returned, so writes to it land directly in the player's data.
	 */
	private static CompoundTag getPersistedData(ServerPlayer player) {
		CompoundTag root = player.getPersistentData();
		if (!root.m_128425_(PLAYER_PERSISTED, 10)) {
			root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
		}
		return root.m_128469_(PLAYER_PERSISTED);
	}

	private static String getTeamName(ServerPlayer player) {
		Team team = player.m_5647_();
		// A player without a scoreboard team gets an empty name.
		return team == null ? "" : team.m_5758_();
	}

	/**
	 * Null becomes an empty string, and other names are trimmed and lowercased; for example "
	 * Team2 " becomes "team2".
	 */
	private static String normalizeTeam(String team) {
		return team == null ? "" : team.trim().toLowerCase(Locale.ROOT);
	}

	private static boolean isCullingTeam(String team) {
		String normalized = normalizeTeam(team);
		return "team1".equals(normalized)
				|| "team2".equals(normalized)
				|| "team3".equals(normalized)
				|| "team4".equals(normalized);
	}

	private static String displayTeam(String team) {
		return switch (normalizeTeam(team)) {
			case "team1" -> "TEAM RED";
			case "team2" -> "TEAM BLUE";
			case "team3" -> "TEAM YELLOW";
			case "team4" -> "TEAM GREEN";
			default -> "UNKNOWN TEAM";
		};
	}

	private static ChatFormatting teamColor(String team) {
		return switch (normalizeTeam(team)) {
			case "team1" -> ChatFormatting.RED;
			case "team2" -> ChatFormatting.BLUE;
			case "team3" -> ChatFormatting.YELLOW;
			case "team4" -> ChatFormatting.GREEN;
			default -> ChatFormatting.WHITE;
		};
	}

	private static void sendTitle(MinecraftServer server, Component title) {
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			// The timing packet goes first, with fade-in 10, stay 80 and fade-out 20 ticks, so it
			// applies to the title sent next.
			player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
			player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
		}
	}

	private static void broadcast(MinecraftServer server, Component message) {
		server.m_6846_().m_240416_(message, false);
	}

	/**
	 * Incrementing the token also cancels any queued winner check.
	 */
	private static void resetTransientState() {
		lastReadySignature = "";
		readyStableTicks = 0;
		winnerCheckToken++;
	}

	private static final java.util.regex.Pattern RETIRED_LIVES_OBJECTIVE =
			java.util.regex.Pattern.compile("(?i)\\b(?:TeamLives|TeamLivesP)\\b");

	/**
	 * Example: "/scoreboard objectives add TeamLives dummy" loses its slash, starts with
	 * "scoreboard " and matches the pattern, so it is cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void suppressRetiredLivesScores(CommandEvent event) {
		String command = event.getParseResults().getReader().getString().trim();
		if (command.startsWith("/")) command = command.substring(1);
		if (command.toLowerCase(Locale.ROOT).startsWith("scoreboard ")
				&& RETIRED_LIVES_OBJECTIVE.matcher(command).find()) {
			event.setCanceled(true);
		}
	}

	/**
	 * Gives the slot used both in roundWins and in the participatingTeams bit mask; -1 means not
	 * one of the four teams.
	 */
	private static int teamIndex(String team) {
		return switch (normalizeTeam(team)) {
			case "team1" -> 0;
			case "team2" -> 1;
			case "team3" -> 2;
			case "team4" -> 3;
			default -> -1;
		};
	}

	/**
	 * Removes the old lives objectives and creates CZRoundWins if it is missing. Participating
	 * teams get their win count and the other teams' entries are reset, then the objective is
	 * placed in display slot 1, the sidebar.
	 */
	private static void updateRoundWinsDisplay(MinecraftServer server, MatchData data) {
		var board = server.m_129896_();
		for (String old : new String[]{"TeamLives", "TeamLivesP"}) {
			var objective = board.m_83477_(old);
			if (objective != null) board.m_83502_(objective);
		}
		var objective = board.m_83477_("CZRoundWins");
		if (objective == null) {
			objective = board.m_83436_("CZRoundWins", ObjectiveCriteria.f_83588_,
					Component.m_237113_("Round Wins").m_130940_(ChatFormatting.WHITE),
					ObjectiveCriteria.RenderType.INTEGER);
		}
		int participating = participatingTeamsForDisplay(server, data);
		// The labels are score-holder names carrying § colour codes, so they appear coloured on
		// the sidebar.
		String[] labels = {"§cTeam Red", "§9Team Blue", "§eTeam Yellow", "§aTeam Green"};
		for (int i = 0; i < labels.length; i++) {
			if ((participating & (1 << i)) == 0) {
				board.m_83479_(labels[i], objective);
			} else {
				board.m_83471_(labels[i], objective).m_83402_(data.roundWins[i]);
			}
		}
		board.m_7136_(1, objective);
	}

	/**
	 * A saved non-zero mask is returned as is. Otherwise the mask is built from online players'
	 * recorded or current teams, plus any team with wins.
	 */
	private static int participatingTeamsForDisplay(MinecraftServer server, MatchData data) {
		if (data.participatingTeams != 0) return data.participatingTeams;
		int teams = 0;
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			String team = isParticipant(player)
					? getPersistedData(player).m_128461_(PARTICIPANT_TEAM) : getTeamName(player);
			int index = teamIndex(team);
			if (index >= 0) teams |= 1 << index;
		}

		// Teams with recorded wins are always shown.
		for (int i = 0; i < data.roundWins.length; i++) if (data.roundWins[i] > 0) teams |= 1 << i;
		// The mask is stored only once a round has started, so before round 1 it is recomputed on
		// each refresh as players change teams.
		if (data.currentRound > 0 && teams != 0) { data.participatingTeams = teams; data.m_77762_(); }
		return teams;
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		resetTransientState();
	}

	/**
	 * Loads the record, or creates a default one, under DATA_NAME. Changes to the returned object
	 * are persisted once it is marked dirty.
	 */
	private static MatchData getData(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
				MatchData::load,
				MatchData::new,
				DATA_NAME
		);
	}

	/**
	 * A world with no stored record starts in First to Two, armed for round 1, so round handling
	 * runs without any command.
	 */
	private static final class MatchData extends SavedData {
		private GameMode mode = GameMode.FIRST_TO_TWO;
		private MatchPhase phase = MatchPhase.ARMED;
		private int currentRound = 0;
		private int nextRound = 1;
		private String roundOneWinner = "";
		private String roundTwoWinner = "";
		private String finalistOne = "";
		private String finalistTwo = "";
		private String rewardTeam = "";
		private final int[] roundWins = new int[4];
		/**
		 * Four-bit mask of the teams shown on the sidebar, with bit i standing for team i+1.
		 */
		private int participatingTeams = 0;

		/**
		 * A stored mode or phase name that no constant matches falls back to FIRST_TO_TWO or to
		 * DISABLED.
		 */
		private static MatchData load(CompoundTag tag) {
			MatchData data = new MatchData();
			try {
				data.mode = GameMode.valueOf(tag.m_128461_("Mode"));
			} catch (IllegalArgumentException exception) {
				data.mode = GameMode.FIRST_TO_TWO;
			}
			try {
				data.phase = MatchPhase.valueOf(tag.m_128461_("Phase"));
			} catch (IllegalArgumentException exception) {
				data.phase = MatchPhase.DISABLED;
			}
			data.currentRound = tag.m_128451_("CurrentRound");
			// Masking with 0xF keeps only the four team bits.
			data.participatingTeams = tag.m_128451_("ParticipatingTeams") & 0xF;
			data.nextRound = tag.m_128451_("NextRound");
			data.roundOneWinner = normalizeTeam(tag.m_128461_("RoundOneWinner"));
			data.roundTwoWinner = normalizeTeam(tag.m_128461_("RoundTwoWinner"));
			data.finalistOne = normalizeTeam(tag.m_128461_("FinalistOne"));
			data.finalistTwo = normalizeTeam(tag.m_128461_("FinalistTwo"));
			data.rewardTeam = normalizeTeam(tag.m_128461_("RewardTeam"));
			CompoundTag wins = tag.m_128469_("RoundWins");
			for (int i = 0; i < data.roundWins.length; i++) {
				// Negative stored counts are clamped to zero.
				data.roundWins[i] = Math.max(0, wins.m_128451_("team" + (i + 1)));
			}
			// Without stored win counts, rebuild them from the recorded round winners.
			if (!tag.m_128425_("RoundWins", 10) && data.mode == GameMode.BEST_OF_THREE) {
				int first = teamIndex(data.roundOneWinner), second = teamIndex(data.roundTwoWinner);
				if (first >= 0) data.roundWins[first]++;
				if (second >= 0) data.roundWins[second]++;
			}
			// If the stored mode is neither name, all progress is reset to armed round 1 and
			// marked dirty, so the next save writes a consistent record.
			if (!tag.m_128461_("Mode").equals(GameMode.BEST_OF_THREE.name())
					&& !tag.m_128461_("Mode").equals(GameMode.FIRST_TO_TWO.name())) {
				data.phase = MatchPhase.ARMED;
				data.currentRound = 0;
				data.nextRound = 1;
				data.roundOneWinner = "";
				data.roundTwoWinner = "";
				data.finalistOne = "";
				data.finalistTwo = "";
				data.rewardTeam = "";
				java.util.Arrays.fill(data.roundWins, 0);
				data.participatingTeams = 0;
				data.m_77762_();
			}
			return data;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			tag.m_128359_("Mode", mode.name());
			tag.m_128359_("Phase", phase.name());
			tag.m_128405_("CurrentRound", currentRound);
			tag.m_128405_("ParticipatingTeams", participatingTeams);
			tag.m_128405_("NextRound", nextRound);
			tag.m_128359_("RoundOneWinner", roundOneWinner);
			tag.m_128359_("RoundTwoWinner", roundTwoWinner);
			tag.m_128359_("FinalistOne", finalistOne);
			tag.m_128359_("FinalistTwo", finalistTwo);
			tag.m_128359_("RewardTeam", rewardTeam);
			CompoundTag wins = new CompoundTag();
			for (int i = 0; i < roundWins.length; i++) wins.m_128405_("team" + (i + 1), roundWins[i]);
			tag.m_128365_("RoundWins", wins);
			return tag;
		}
	}
}
