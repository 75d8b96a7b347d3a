/*
 * Picks a safe border center for each of the three match stages, spreads the players around it,
 * sets up team beds, and runs a saved clock that later shrinks the border. A high-priority command
 * listener records which player started each stage. While a search runs, it also cancels the
 * border, spread, setup and announcement commands that the generated procedures issue, so this
 * class's own sequence runs in their place. The work is a chain of delayed server tasks:
 * loadNextCandidate, evaluateLoadedCandidate, applyCenter, runPlayerShuffle,
 * finishAfterPlayersLand. Each task stops unless its SearchOperation is still activeOperation, so
 * starting a new stage ends any older chain. ZoneCenters saved data holds the used centers and the
 * BorderClock, which the tick handlers move through its phases.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SafeStageCenterCommands {
	/**
	 * The stage a command asked for. SearchOperation.settingsStage can differ from it, because
	 * that value comes from the current round number.
	 */
	private enum Stage {
		START, CONTINUE, END
	}

	/**
	 * Used in the success message. The scan itself uses VERIFIED_RADIUS, and half of this value
	 * gives the inner ring of the quick check.
	 */
	private static final int OCEAN_CLEARANCE = 100;
	private static final int VERIFIED_RADIUS = 104;
	private static final int CONTINUE_ANCHOR_X = 2000;
	private static final int CONTINUE_ANCHOR_Z = 2000;
	private static final int END_CENTER_OFFSET = 2000;
	/**
	 * Inclusive limit on |x| and |z| for search anchors, candidate points and centers loaded from
	 * saved data.
	 */
	private static final int MAX_CENTER_COORDINATE = 29_998_000;

	private static final int START_BORDER_WIDTH = 2000;
	private static final int CONTINUE_BORDER_WIDTH = 1000;
	private static final int END_BORDER_WIDTH = 500;
	private static final int FINAL_BORDER_WIDTH = 150;
	private static final int START_WAIT_SECONDS = 10 * 60;
	private static final int CONTINUE_WAIT_SECONDS = 8 * 60;
	private static final int END_WAIT_SECONDS = 5 * 60;
	/**
	 * Delay between the "shrinking at..." broadcast and the reveal of the rolled speed: 3 * 20 =
	 * 60 ticks.
	 */
	private static final int SPEED_REVEAL_TICKS = 3 * 20;
	private static final int SPAWN_BORDER_MARGIN = 20;
	/**
	 * Block spacing between neighbouring points of the spiral search grid.
	 */
	private static final int SEARCH_STEP = 200;
	private static final int REGION_LOAD_WAIT_TICKS = 20;
	private static final int CENTER_LOAD_WAIT_TICKS = 20;
	private static final int PLAYER_LAND_WAIT_TICKS = 40;
	/**
	 * Width the border is set to during a search, so the runner's teleports are not stopped by the
	 * old border. runPlayerShuffle later sets the real stage width.
	 */
	private static final double TEMPORARY_BORDER_SIZE = 59_999_968D;
	/**
	 * Candidates closer than this to the origin are rejected. End-stage candidates are also
	 * rejected when this close to the previous center or to any saved center.
	 */
	private static final int OLD_AREA_CLEARANCE = 2000;
	private static final int STAGE_SEPARATION = 2000;

	/**
	 * UUIDs of the players who last typed each stage command. selectCenter reads them, and
	 * clearRememberedRunner or onServerStopped clears them.
	 */
	private static UUID startCommandRunner;
	private static UUID continueCommandRunner;
	private static UUID endCommandRunner;

	/**
	 * The only live search. Every delayed task compares its own operation with this field by
	 * identity and does nothing if they differ.
	 */
	private static SearchOperation activeOperation;
	/**
	 * Set while the border is seen shrinking, so the first tick after it stops still turns the
	 * game rule off, even though the clock may already be inactive.
	 */
	private static boolean borderWasShrinking;
	/**
	 * These two fields identify the spreadplayers dispatch that runPlayerShuffle issues, so the
	 * listener lets it through untouched. They are non-null only during that dispatch.
	 */
	private static CommandSourceStack internalShuffleSource;
	private static String internalShuffleCommand;
	private static final int MAX_SHUFFLE_ATTEMPTS = 8;
	/**
	 * Minimum horizontal distance between players who are not on the same team. It is also the
	 * spread separation for every stage except START.
	 */
	private static final int VERIFIED_TEAM_SEPARATION = 280;

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void rememberRealCommandRunner(CommandEvent event) {
		// Runs at HIGHEST priority so it can cancel commands before other listeners handle them.
		// Checks are ordered: the class's own shuffle first, then procedure announcements, then
		// start interception, then search filters, then recording the runner.
		CommandSourceStack source = event.getParseResults().getContext().getSource();
		// Null unless the command's source entity is a server player. In that case only the
		// filtering below applies and no runner is recorded.
		ServerPlayer sourcePlayer = source.m_81373_() instanceof ServerPlayer player ? player : null;
		String input = event.getParseResults().getReader().getString().trim();
		// Removing the leading slash lets typed input and dispatched strings be compared the same
		// way.
		if (input.startsWith("/"))
			input = input.substring(1);
		// Returns before any filter, so the class's own spreadplayers command is never cancelled,
		// even during a START search.
		if (source == internalShuffleSource && input.equals(internalShuffleCommand))
			return;
		// The first whitespace-separated token, with its case kept. It is compared
		// case-insensitively, so "ccgamestart" and "CCGameStart" both match.
		String commandName = input.isEmpty() ? "" : input.split("\\s+", 2)[0];
		// The whole input in lower case, for exact matches. For example, "WorldBorder Center 0 0"
		// becomes "worldborder center 0 0".
		String command = input.toLowerCase(Locale.ROOT);
		// A tellraw or "worldborder set 150" is dropped only when one of the three procedure
		// classes is on the call stack. The same text typed by a player passes here.
		if (isLegacyBorderAnnouncement(command) && isGeneratedStageProcedure()) {
			event.setCanceled(true);
			return;
		}
		// If a start runner was recorded within the last queued tick and no START search is
		// running, the procedure's "worldborder center 0 0" is replaced by beginInitialStage for
		// that runner.
		if (startCommandRunner != null && (activeOperation == null || activeOperation.stage != Stage.START)
				&& command.equals("worldborder center 0 0")) {
			ServerPlayer runner = source.m_81377_().m_6846_().m_11259_(startCommandRunner);
			// If the recorded runner has left, the command is not intercepted and runs normally.
			if (runner != null) {
				beginInitialStage(source, runner);
				event.setCanceled(true);
				return;
			}
		}
		SearchOperation operation = activeOperation;
		if (operation != null) {
			// During any search, these commands would set up beds, switch to survival, clear the
			// effect, enable mobs or announce the stage too early. finishAfterPlayersLand issues
			// its own versions after clearing activeOperation, so those pass. CZGradeCap is still
			// allowed during a START search.
			if (commandName.equalsIgnoreCase("CZSetupbeds")
					|| commandName.equalsIgnoreCase("ccsetupbeds")
					|| operation.stage != Stage.START && commandName.equalsIgnoreCase("CZGradeCap")
					|| command.matches("gamemode\\s+survival(?:\\s+.*)?")
					|| command.equals("effect clear @a jujutsucraft:zone")
					|| command.equals("gamerule domobspawning true")
					|| command.startsWith("playsound culling:continue ")
					|| command.startsWith("playsound culling:endgame ")
					|| command.startsWith("title @a title {\"text\":\"once more!")
					|| command.startsWith("title @a title {\"text\":\"final matchup")) {
				event.setCanceled(true);
				return;
			}
			// A START search sets its own border width and spread, so the procedure's fixed origin
			// border and spread are dropped.
			if (operation.stage == Stage.START && (command.equals("worldborder center 0 0")
					|| command.equals("worldborder set 2000")
					|| command.equals("spreadplayers 0 0 400 1000 true @a"))) {
				event.setCanceled(true);
				return;
			}
			// While searching, a final 150-wide border would shrink the zone before players are
			// placed. The clock sets FINAL_BORDER_WIDTH on its own schedule.
			if (command.matches("worldborder\\s+set\\s+150(?:\\s+.*)?")) {
				event.setCanceled(true);
				return;
			}
		}
		if (sourcePlayer == null)
			return;
		// Any of three spellings records the start runner. The queued check clears it again if no
		// search began by then and the field still holds this same runner. This keeps a stale
		// runner from taking over a later "worldborder center 0 0".
		if (commandName.equalsIgnoreCase("CCGamStart") || commandName.equalsIgnoreCase("CCGameStart") || commandName.equalsIgnoreCase("CCStartGame")) {
			startCommandRunner = sourcePlayer.m_20148_();
			UUID expectedRunner = startCommandRunner;
			CullingMod.queueServerWork(1, () -> {
				if (activeOperation == null && expectedRunner.equals(startCommandRunner))
					startCommandRunner = null;
			});
		} else if (commandName.equalsIgnoreCase("CCGameContinue") || commandName.equalsIgnoreCase("CCContinueGame")) {
			// Continue and end runners stay recorded until their stage finishes, aborts, or the
			// server stops.
			continueCommandRunner = sourcePlayer.m_20148_();
		} else if (commandName.equalsIgnoreCase("CCGameEnd") || commandName.equalsIgnoreCase("CCEndGame")) {
			endCommandRunner = sourcePlayer.m_20148_();
		}
	}

	@SubscribeEvent
	public static void keepPlayersSafeDuringSearch(TickEvent.ServerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && activeOperation != null) {
			MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
			if (server != null && server.m_129921_() % 5 == 0) {
				for (ServerPlayer player : server.m_6846_().m_11314_()) {
					player.m_143403_(GameType.CREATIVE);
					player.f_19789_ = 0.0F;
				}
			}
		}
	}

	@SubscribeEvent
	public static void stopMobSpawningWhenBorderCloses(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;

		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;

		ServerLevel level = server.m_129783_();
		ZoneCenters centers = getZoneCenters(level);
		advanceRoundClock(server, level, centers);

		// A positive remaining transition time means the border is still moving toward its target
		// size.
		boolean shrinking = level.m_6857_().m_61960_() > 0L;
		if (shrinking) {
			borderWasShrinking = true;
			return;
		}
		// The CLOSING check also covers a clock loaded from save whose shrink finished before this
		// flag could be set.
		if (!borderWasShrinking && centers.clock.phase != BorderClock.CLOSING)
			return;

		borderWasShrinking = false;
		if (centers.clock.phase == BorderClock.CLOSING) {
			centers.clock.cancel();
			centers.m_77762_();
		}
		// The game rule is turned off after every observed shrink, not only when the clock was
		// closing.
		server.m_129783_().m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Needs permission level 2. It re-dispatches "CCGameEnd" with the caller's source, so the
		// listener records the caller as end runner when that caller is a player.
		event.getDispatcher().register(Commands.m_82127_("CZEndGame")
				.requires(source -> source.m_6761_(2))
				.executes(context -> context.getSource().m_81377_().m_129892_()
						.m_230957_(context.getSource(), "CCGameEnd")));

		// Uses the calling player as runner and starts the origin-centered first stage without any
		// search.
		event.getDispatcher().register(Commands.m_82127_("StartZoneFix")
				.requires(source -> source.m_6761_(2))
				.executes(context -> beginInitialStage(context.getSource(), context.getSource().m_81375_())));

		// Both fix commands go through selectCenter. That method resolves the runner and starts
		// the spiral search from the stage's anchor.
		event.getDispatcher().register(Commands.m_82127_("ContinueZoneFix")
				.requires(source -> source.m_6761_(2))
				.executes(context -> selectCenter(context.getSource(), Stage.CONTINUE)));

		event.getDispatcher().register(Commands.m_82127_("EndGameFix")
				.requires(source -> source.m_6761_(2))
				.executes(context -> selectCenter(context.getSource(), Stage.END)));
	}

	/**
	 * The first stage skips the search and uses the origin. It replaces any running search,
	 * cancels the clock, widens and recenters the border, then hands the origin's surface point to
	 * applyCenter.
	 */
	private static int beginInitialStage(CommandSourceStack source, ServerPlayer runner) {
		if (activeOperation != null)
			cancelActiveOperationForRestart(source, Stage.START);
		ServerLevel level = source.m_81377_().m_129783_();
		// The runner's own source, raised to permission level 4 and bound to the level, is used
		// for every command the chain issues later.
		CommandSourceStack activeSource = runner.m_20203_().m_81325_(4).m_81327_(level);
		cancelRoundClock(level);
		level.m_6857_().m_61917_(TEMPORARY_BORDER_SIZE);
		level.m_6857_().m_61949_(0, 0);
		// Must be set before applyCenter, which returns 0 unless activeOperation has the same
		// level and stage.
		activeOperation = new SearchOperation(activeSource, level, Stage.START, 0, 0, null, runner.m_20148_());
		int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
		applyCenter(activeSource, level, Stage.START, new BlockPos(0, surfaceY, 0));
		return 1;
	}

	private static int selectCenter(CommandSourceStack source, Stage stage) {
		MinecraftServer server = source.m_81377_();
		ServerLevel level = server.m_129783_();
		// Runner lookup order: the UUID remembered for this stage, then the player who sent this
		// command. If neither is online, the call fails without changing any state.
		UUID runnerId = stage == Stage.START ? startCommandRunner : stage == Stage.CONTINUE ? continueCommandRunner : endCommandRunner;
		ServerPlayer realRunner = runnerId == null ? null : server.m_6846_().m_11259_(runnerId);
		if (realRunner == null && source.m_81373_() instanceof ServerPlayer sourcePlayer)
			realRunner = sourcePlayer;
		if (realRunner == null) {
			source.m_81352_(Component.m_237113_("The real player who ran the game command could not be found."));
			return 0;
		}
		ZoneCenters centers = getZoneCenters(level);
		BlockPos previousCenter = null;
		// For END, the previous center comes from the saved current center. If that is missing, it
		// comes from a running search's previous center, and failing that from the live border
		// center at sea level.
		if (stage == Stage.END) {
			previousCenter = centers.currentCenter;
			if (previousCenter == null && activeOperation != null && activeOperation.level == level)
				previousCenter = activeOperation.previousCenter;
			if (previousCenter == null)
				previousCenter = new BlockPos(Mth.m_14107_(level.m_6857_().m_6347_()), level.m_5736_(), Mth.m_14107_(level.m_6857_().m_6345_()));
		}
		CommandSourceStack activeSource = realRunner.m_20203_().m_81325_(4).m_81327_(level);
		// CONTINUE uses the fixed anchor (2000, 2000). END starts 2000 blocks further on each
		// axis, so a previous center of (2000, 2000) gives the anchor (4000, 4000).
		int anchorX = stage == Stage.START ? 0 : stage == Stage.CONTINUE ? CONTINUE_ANCHOR_X : previousCenter.m_123341_() + END_CENTER_OFFSET;
		int anchorZ = stage == Stage.START ? 0 : stage == Stage.CONTINUE ? CONTINUE_ANCHOR_Z : previousCenter.m_123343_() + END_CENTER_OFFSET;
		// The limit check runs before anything is canceled, so a bad anchor leaves a running
		// search and the clock untouched.
		if (!isWithinWorldLimits(anchorX, anchorZ)) {
			source.m_81352_(Component.m_237113_("The next zone search would start outside the world limits."));
			return 0;
		}
		if (activeOperation != null)
			cancelActiveOperationForRestart(source, stage);
		if (stage == Stage.END)
			centers.remember(previousCenter);
		cancelRoundClock(level);
		level.m_6857_().m_61917_(TEMPORARY_BORDER_SIZE);
		level.m_6857_().m_61949_(0, 0);
		activeOperation = new SearchOperation(activeSource, level, stage, anchorX, anchorZ, previousCenter, realRunner.m_20148_());
		// First grid point is (0, 0), so the anchor itself is the first candidate.
		loadNextCandidate(activeOperation);
		return 1;
	}

	private static void cancelActiveOperationForRestart(CommandSourceStack source, Stage replacementStage) {
		// The field is cleared first. Tasks queued by the abandoned chain then find a different
		// activeOperation and end quietly.
		SearchOperation abandoned = activeOperation;
		activeOperation = null;
		if (abandoned == null)
			return;
		// The notice is also sent to other operators.
		source.m_288197_(
				() -> Component.m_237113_("Restarting " + getStageName(replacementStage) + " setup. The previous zone search was canceled.")
						.m_130940_(ChatFormatting.YELLOW),
				true);
	}

	private static String getStageName(Stage stage) {
		return stage == Stage.START ? "First Zone" : stage == Stage.CONTINUE ? "Continue Zone" : "End Game";
	}

	/**
	 * Each call tests one grid point. It teleports the runner there so that terrain is generated
	 * and loaded, then waits CENTER_LOAD_WAIT_TICKS before evaluateLoadedCandidate judges it. A
	 * rejection calls this method again, so the loop ends only on success, the world limit, or the
	 * runner leaving.
	 */
	private static void loadNextCandidate(SearchOperation operation) {
		if (activeOperation != operation)
			return;
		ServerPlayer runner = operation.source.m_81377_().m_6846_().m_11259_(operation.runnerId);
		if (runner == null) {
			abortSearch(operation, "The loading player disconnected.");
			return;
		}
		// The sum is computed in long so a large grid index cannot overflow int before the limit
		// check. For example, anchor (2000, 2000) with grid (1, 0) gives (2200, 2000).
		long candidateLongX = operation.anchorX + operation.gridX * (long) SEARCH_STEP;
		long candidateLongZ = operation.anchorZ + operation.gridZ * (long) SEARCH_STEP;
		if (!isWithinWorldLimits(candidateLongX, candidateLongZ)) {
			abortSearch(operation, "Zone search reached the world limits.");
			return;
		}
		int candidateX = (int) candidateLongX;
		int candidateZ = (int) candidateLongZ;
		// The spiral moves on before the evaluation runs, so the next call already holds the next
		// grid point.
		advanceSpiral(operation);
		operation.attempts++;
		operation.level.m_6325_(candidateX >> 4, candidateZ >> 4);
		// The runner is placed 2 blocks above the heightmap top with velocity and fall distance
		// cleared, so the landing is harmless.
		int candidateY = operation.level.m_6924_(Heightmap.Types.MOTION_BLOCKING, candidateX, candidateZ);
		runner.m_8999_(operation.level, candidateX + 0.5D, candidateY + 2.0D, candidateZ + 0.5D, runner.m_146908_(), runner.m_146909_());
		runner.m_20256_(Vec3.f_82478_);
		runner.f_19789_ = 0.0F;
		// Progress is reported on attempt 1 and on every tenth attempt, to avoid flooding chat.
		if (operation.attempts == 1 || operation.attempts % 10 == 0) {
			operation.source.m_288197_(
					() -> Component.m_237113_("Searching for a safe center near " + candidateX + ", " + candidateZ + " (attempt " + operation.attempts + ")...")
							.m_130940_(ChatFormatting.YELLOW),
					false);
		}
		CullingMod.queueServerWork(CENTER_LOAD_WAIT_TICKS, () -> evaluateLoadedCandidate(operation, candidateX, candidateZ));
	}

	private static void evaluateLoadedCandidate(SearchOperation operation, int candidateX, int candidateZ) {
		if (activeOperation != operation)
			return;
		// A null result means rejection, and the search goes straight on to the next point.
		BlockPos center = checkCandidate(operation.level, operation.stage, candidateX, candidateZ, operation.previousCenter);
		if (center == null) {
			loadNextCandidate(operation);
			return;
		}
		applyCenter(operation.source, operation.level, operation.stage, center);
	}

	/**
	 * Square spiral around the anchor. Leg lengths run 1, 1, 2, 2, 3, 3 and so on, and each turn
	 * rotates the direction (dx, dz) to (-dz, dx). From (0, 0) heading +X, the visited points are
	 * (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1), (2,-1), and outward from
	 * there.
	 */
	private static void advanceSpiral(SearchOperation operation) {
		operation.gridX += operation.directionX;
		operation.gridZ += operation.directionZ;
		operation.legProgress++;
		if (operation.legProgress < operation.legLength)
			return;
		operation.legProgress = 0;
		int oldDirectionX = operation.directionX;
		operation.directionX = -operation.directionZ;
		operation.directionZ = oldDirectionX;
		operation.completedLegs++;
		// The leg length grows after every second turn.
		if (operation.completedLegs % 2 == 0)
			operation.legLength++;
	}

	private static void abortSearch(SearchOperation operation, String message) {
		// Clears only if this operation is still the live one. It also forgets the stage's runner,
		// so the listener cannot reuse it.
		if (activeOperation == operation)
			activeOperation = null;
		clearRememberedRunner(operation.stage);
		operation.source.m_81352_(Component.m_237113_(message));
	}

	/**
	 * Cheap distance tests come first, then biome tests from sparse to dense: the center point,
	 * the 12-point quick ring, then the full disc. Only then is the surface block inspected. The
	 * center it returns carries the surface Y.
	 */
	private static BlockPos checkCandidate(ServerLevel level, Stage stage, int x, int z, BlockPos previousCenter) {
		if (distanceSquared(x, z, 0, 0) < square(OLD_AREA_CLEARANCE))
			return null;
		if (stage == Stage.END && previousCenter != null && distanceSquared(x, z, previousCenter.m_123341_(), previousCenter.m_123343_()) < square(OLD_AREA_CLEARANCE))
			return null;
		if (stage == Stage.END && getZoneCenters(level).isTooClose(x, z))
			return null;
		if (isOceanBiome(level, x, z))
			return null;
		if (!passesQuickOceanCheck(level, x, z))
			return null;
		if (hasOceanWithinClearance(level, x, z))
			return null;
		int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		if (!isUsableLand(level, x, surfaceY, z))
			return null;
		return new BlockPos(x, surfaceY, z);
	}

	private static boolean passesQuickOceanCheck(ServerLevel level, int centerX, int centerZ) {
		// The ring has four axis points at 104 blocks, four diagonals at floor(104 / sqrt 2) = 73
		// on each axis, and four axis points at 100 / 2 = 50.
		int diagonal = Mth.m_14107_(VERIFIED_RADIUS / Math.sqrt(2.0D));
		int half = OCEAN_CLEARANCE / 2;
		int[][] offsets = {{VERIFIED_RADIUS, 0}, {-VERIFIED_RADIUS, 0}, {0, VERIFIED_RADIUS}, {0, -VERIFIED_RADIUS},
				{diagonal, diagonal}, {diagonal, -diagonal}, {-diagonal, diagonal}, {-diagonal, -diagonal},
				{half, 0}, {-half, 0}, {0, half}, {0, -half}};
		for (int[] offset : offsets) {
			if (isOceanBiome(level, centerX + offset[0], centerZ + offset[1]))
				return false;
		}
		return true;
	}

	private static boolean hasOceanWithinClearance(ServerLevel level, int centerX, int centerZ) {
		// Samples every fourth block on both axes from -104 to 104, which is 53 values per axis.
		// Points outside the circle of radius 104 are skipped. Biomes are stored at a 4-block
		// horizontal resolution.
		int radiusSquared = VERIFIED_RADIUS * VERIFIED_RADIUS;
		for (int offsetX = -VERIFIED_RADIUS; offsetX <= VERIFIED_RADIUS; offsetX += 4) {
			for (int offsetZ = -VERIFIED_RADIUS; offsetZ <= VERIFIED_RADIUS; offsetZ += 4) {
				if (offsetX * offsetX + offsetZ * offsetZ > radiusSquared)
					continue;
				if (isOceanBiome(level, centerX + offsetX, centerZ + offsetZ))
					return true;
			}
		}
		return false;
	}

	private static boolean isOceanBiome(ServerLevel level, int x, int z) {
		// The biome is sampled at sea-level height and tested against the biome tag.
		BlockPos biomePosition = new BlockPos(x, level.m_5736_(), z);
		return level.m_204166_(biomePosition).m_203656_(BiomeTags.f_207603_);
	}

	private static boolean isUsableLand(ServerLevel level, int x, int surfaceY, int z) {
		// A heightmap top at or next to the world's minimum height means an empty column, so it is
		// rejected.
		if (surfaceY <= level.m_141937_() + 1)
			return false;
		BlockPos surface = new BlockPos(x, surfaceY - 1, z);
		BlockPos feet = surface.m_7494_();
		BlockState state = level.m_8055_(surface);
		// The top block must not be air and must hold no fluid, and the space above it must hold
		// no fluid either.
		if (state.m_60795_() || !level.m_6425_(surface).m_76178_() || !level.m_6425_(feet).m_76178_())
			return false;
		// The top block must have a non-empty collision shape, so players land on something solid.
		return state.m_60812_(level, surface).m_83281_() == false;
	}

	private static int applyCenter(CommandSourceStack source, ServerLevel level, Stage stage, BlockPos center) {
		// Only the live operation with a matching level and stage can move the border. This stops
		// a late or stray call from changing it.
		SearchOperation operation = activeOperation;
		if (operation == null || operation.level != level || operation.stage != stage)
			return 0;

		int centerX = center.m_123341_();
		int centerZ = center.m_123343_();
		level.m_6857_().m_61949_(centerX, centerZ);
		// Saving the center marks the data dirty. Later END searches then use it as previousCenter
		// and reject nearby points.
		getZoneCenters(level).remember(center);
		int spawnY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centerX, centerZ);
		// World spawn is moved to the center's surface.
		level.m_8733_(new BlockPos(centerX, spawnY, centerZ), 0.0F);
		// The wait gives chunks around the new center time to load before players are spread
		// there.
		CullingMod.queueServerWork(CENTER_LOAD_WAIT_TICKS, () -> runPlayerShuffle(operation, source, level, stage, centerX, centerZ));
		return 1;
	}

	private static void runPlayerShuffle(SearchOperation operation, CommandSourceStack source, ServerLevel level, Stage stage, int centerX, int centerZ) {
		if (activeOperation != operation)
			return;
		if (++operation.shuffleAttempts > MAX_SHUFFLE_ATTEMPTS) {
			abortSearch(operation, "Team spread could not be verified. Beds and survival were not started; rerun the stage command.");
			return;
		}
		operation.teamAnchors.clear();
		source.m_81377_().m_129892_().m_230957_(source.m_81324_().m_81325_(4).m_81327_(level), "gamemode creative @a");
		// The temporary search width is replaced here by the real stage width. For example, END
		// settings use 500.
		level.m_6857_().m_61917_(getBorderWidth(operation.settingsStage));
		String spreadCommand = "spreadplayers " + centerX + " " + centerZ + " " + getSpreadSeparation(operation.settingsStage)
				+ " " + getSpreadRange(operation.settingsStage) + " true @a";
		CommandSourceStack shuffleSource = source.m_81324_().m_81325_(4).m_81327_(level);
		// Setting these right before the dispatch lets the listener recognise this exact source
		// object and string. The finally block clears them even if the dispatch throws.
		internalShuffleSource = shuffleSource;
		internalShuffleCommand = spreadCommand;
		int result;
		try {
			result = source.m_81377_().m_129892_().m_230957_(shuffleSource, spreadCommand);
		} finally {
			internalShuffleSource = null;
			internalShuffleCommand = null;
		}
		// Success needs a positive command result, every pair of players far enough apart, and at
		// least one numbered team anchor.
		if (result > 0 && captureVerifiedTeamAnchors(operation)) {
			for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
				if (player.m_284548_() != level)
					continue;
				// Loading each player's chunk and clearing fall distance before the wait keeps
				// players from falling into unloaded terrain.
				level.m_6325_(player.m_20183_().m_123341_() >> 4, player.m_20183_().m_123343_() >> 4);
				player.f_19789_ = 0.0F;
			}
			CullingMod.queueServerWork(PLAYER_LAND_WAIT_TICKS, () -> finishAfterPlayersLand(operation, source, level, stage, centerX, centerZ));
			return;
		}
		source.m_288197_(() -> Component.m_237113_("Shuffle was not ready; trying again...").m_130940_(ChatFormatting.YELLOW), false);
		// A failed attempt retries after the center wait rather than at once.
		CullingMod.queueServerWork(CENTER_LOAD_WAIT_TICKS, () -> runPlayerShuffle(operation, source, level, stage, centerX, centerZ));
	}

	/**
	 * Runs after players have landed. It checks the spacing again, because players may have moved,
	 * and then runs team bed setup. If either check fails, the next shuffle starts at once and
	 * uses up one of the eight attempts.
	 */
	private static void finishAfterPlayersLand(SearchOperation operation, CommandSourceStack source, ServerLevel level, Stage stage, int centerX, int centerZ) {
		if (activeOperation != operation)
			return;
		if (!playersRemainSeparated(operation) || !TeamBedSystem.setupTeamBeds(source.m_81377_(), operation.teamAnchors)) {
			runPlayerShuffle(operation, source, level, stage, centerX, centerZ);
			return;
		}
		// Load each player's chunk and lift anyone who ended up near the bottom of the world back onto the surface.
		for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
			if (player.m_284548_() != level)
				continue;
			int chunkX = player.m_20183_().m_123341_() >> 4;
			int chunkZ = player.m_20183_().m_123343_() >> 4;
			level.m_6325_(chunkX, chunkZ);
			// Players less than 4 blocks above the world's minimum height are lifted 2 blocks
			// above the heightmap top at their column.
			if (player.m_20186_() < level.m_141937_() + 4) {
				int x = player.m_20183_().m_123341_();
				int z = player.m_20183_().m_123343_();
				int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
				player.m_8999_(level, x + 0.5D, y + 2.0D, z + 0.5D, player.m_146908_(), player.m_146909_());
				player.m_20256_(Vec3.f_82478_);
			}
			player.f_19789_ = 0.0F;
		}
		// Cleared before the commands below, so the listener no longer cancels the effect clear,
		// CZGradeCap, sound, title, game rule and survival commands issued here.
		activeOperation = null;
		runCommand(source, level, "effect clear @a jujutsucraft:zone");
		// The grade cap is on only when the round settings are START.
		runCommand(source, level, operation.settingsStage == Stage.START ? "CZGradeCap on" : "CZGradeCap off");
		if (stage == Stage.CONTINUE) {
			runCommand(source, level, "playsound culling:continue master @a ~ ~ ~ 0.4 1");
			runCommand(source, level, "title @a title {\"text\":\"ONCE MORE!\",\"color\":\"green\"}");
		} else if (stage == Stage.END) {
			runCommand(source, level, "playsound culling:endgame master @a ~ ~ ~ 0.5 1");
			runCommand(source, level, "title @a title {\"text\":\"FINAL MATCHUP\",\"color\":\"red\"}");
		}
		runCommand(source, level, "gamerule doMobSpawning true");
		runCommand(source, level, "gamemode survival @a");
		// The zone flag stays off until the clock's announcement turns it on.
		setZoneClosing(level, false);
		// PVP stays off in a START-settings round until the announcement turns it on.
		runCommand(source, level, operation.settingsStage == Stage.START ? "gamerule jujutsuPVP false" : "gamerule jujutsuPVP true");
		ZoneCenters centers = getZoneCenters(level);
		// The clock is measured in game time. With START settings it announces 600 * 20 = 12000
		// ticks from now.
		centers.clock.begin(operation.settingsStage, level.m_46467_());
		centers.m_77762_();
		clearRememberedRunner(stage);
		String stageName = getStageName(stage);
		source.m_288197_(
				() -> Component.m_237113_(stageName + " center: " + centerX + ", " + centerZ
						+ ". No ocean biome is within " + OCEAN_CLEARANCE + " blocks. Border closing begins in "
						+ (getWaitingSeconds(operation.settingsStage) / 60) + " minutes.")
						.m_130940_(ChatFormatting.GREEN),
				true);
	}

	/**
	 * Returns 1 to 4 for a player on a team named exactly "team1" to "team4", and 0 for no team or
	 * any other name.
	 */
	private static int teamNumber(ServerPlayer player) {
		if (player.m_5647_() == null)
			return 0;
		for (int team = 1; team <= 4; team++) {
			if (("team" + team).equals(player.m_5647_().m_5758_()))
				return team;
		}
		return 0;
	}

	/**
	 * Records the first position seen for each numbered team, skipping fake players. putIfAbsent
	 * keeps the first player per team, and the LinkedHashMap keeps first-seen order. Returns false
	 * when no player is on team1 to team4.
	 */
	private static boolean captureVerifiedTeamAnchors(SearchOperation operation) {
		if (!playersRemainSeparated(operation))
			return false;
		for (ServerPlayer player : operation.source.m_81377_().m_6846_().m_11314_()) {
			if (player instanceof FakePlayer)
				continue;
			int team = teamNumber(player);
			if (team != 0)
				operation.teamAnchors.putIfAbsent(team, player.m_20183_());
		}
		return !operation.teamAnchors.isEmpty();
	}

	/**
	 * Every non-fake player must be in the operation's level and inside the border. Each pair not
	 * on the same team must be at least 280 blocks apart horizontally. Two players with no team
	 * are still compared.
	 */
	private static boolean playersRemainSeparated(SearchOperation operation) {
		List<ServerPlayer> players = operation.source.m_81377_().m_6846_().m_11314_();
		for (int i = 0; i < players.size(); i++) {
			ServerPlayer first = players.get(i);
			if (first instanceof FakePlayer)
				continue;
			if (first.m_284548_() != operation.level || !operation.level.m_6857_().m_61937_(first.m_20183_()))
				return false;
			for (int j = i + 1; j < players.size(); j++) {
				ServerPlayer second = players.get(j);
				if (second instanceof FakePlayer)
					continue;
				if (first.m_5647_() != null && first.m_5647_() == second.m_5647_())
					continue;
				double dx = first.m_20185_() - second.m_20185_();
				double dz = first.m_20189_() - second.m_20189_();
				// Squared distances are compared, to avoid a square root. For example, offsets of
				// 200 and 150 give 62500, which is below 78400 and fails.
				if (dx * dx + dz * dz < 280.0D * 280.0D)
					return false;
			}
		}
		// Once anchors exist, an online player whose numbered team has no anchor means the anchors
		// are out of date, so the check fails.
		if (!operation.teamAnchors.isEmpty()) {
			for (ServerPlayer player : players) {
				int team = teamNumber(player);
				if (team != 0 && !operation.teamAnchors.containsKey(team))
					return false;
			}
		}
		return true;
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Static fields outlive a server instance in the same process, so every piece of search
		// and runner state is reset here.
		activeOperation = null;
		startCommandRunner = null;
		continueCommandRunner = null;
		endCommandRunner = null;
		internalShuffleSource = null;
		internalShuffleCommand = null;
		borderWasShrinking = false;
	}

	private static int runCommand(CommandSourceStack source, ServerLevel level, String command) {
		// Each command runs at permission level 4, bound to the given level. The dispatcher's
		// result count is returned.
		return source.m_81377_().m_129892_().m_230957_(source.m_81324_().m_81325_(4).m_81327_(level), command);
	}

	private static void clearRememberedRunner(Stage stage) {
		if (stage == Stage.START)
			startCommandRunner = null;
		else if (stage == Stage.CONTINUE)
			continueCommandRunner = null;
		else
			endCommandRunner = null;
	}

	private static long distanceSquared(int firstX, int firstZ, int secondX, int secondZ) {
		// Long arithmetic keeps the squares from overflowing int. Coordinates near the 29,998,000
		// limit give differences of up to about 6e7.
		long differenceX = (long) firstX - secondX;
		long differenceZ = (long) firstZ - secondZ;
		return differenceX * differenceX + differenceZ * differenceZ;
	}

	private static long square(long value) {
		return value * value;
	}

	private static boolean isLegacyBorderAnnouncement(String command) {
		// Matches "worldborder set 150" with or without trailing arguments, and any tellraw to all
		// players.
		return command.matches("worldborder\\s+set\\s+150(?:\\s+.*)?") || command.startsWith("tellraw @a ");
	}

	private static boolean isGeneratedStageProcedure() {
		// Walks the current thread's call stack. It is true only when the command is being
		// dispatched from inside one of the three named procedure classes.
		return StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> {
			String owner = frame.getClassName();
			return owner.equals("net.mcreator.culling.procedures.StartGameProcedureProcedure")
					|| owner.equals("net.mcreator.culling.procedures.ContinueGameProcedureProcedure")
					|| owner.equals("net.mcreator.culling.procedures.LastGameProcedure");
		}));
	}

	private static boolean isWithinWorldLimits(long x, long z) {
		return Math.abs(x) <= MAX_CENTER_COORDINATE && Math.abs(z) <= MAX_CENTER_COORDINATE;
	}

	private static Stage getSettingsStage(MinecraftServer server, Stage fallback) {
		// Round 1 maps to START, round 2 to CONTINUE, and any higher round to END. A round of zero
		// or less falls back to the requested stage. So a continue command in round 1 still uses
		// START widths and timers.
		int round = BestOfThreeSystem.getRoundForZoneSetup(server);
		return round <= 0 ? fallback : round == 1 ? Stage.START : round == 2 ? Stage.CONTINUE : Stage.END;
	}

	private static int getBorderWidth(Stage stage) {
		return stage == Stage.START ? START_BORDER_WIDTH : stage == Stage.CONTINUE ? CONTINUE_BORDER_WIDTH : END_BORDER_WIDTH;
	}

	private static int getWaitingSeconds(Stage stage) {
		return stage == Stage.START ? START_WAIT_SECONDS : stage == Stage.CONTINUE ? CONTINUE_WAIT_SECONDS : END_WAIT_SECONDS;
	}

	private static int getSpreadRange(Stage stage) {
		// Half the border width minus a 20-block margin keeps spawns inside the border. For
		// example, 2000 gives 980 and 500 gives 230.
		return getBorderWidth(stage) / 2 - SPAWN_BORDER_MARGIN;
	}

	private static int getSpreadSeparation(Stage stage) {
		return stage == Stage.START ? 400 : VERIFIED_TEAM_SEPARATION;
	}

	private static void setZoneClosing(ServerLevel level, boolean closing) {
		CullingModVariables.WorldVariables variables = CullingModVariables.WorldVariables.get(level);
		// Data is synced only when the flag actually changes.
		if (variables.Zone != closing) {
			variables.Zone = closing;
			variables.syncData(level);
		}
	}

	/**
	 * Also clears borderWasShrinking and the zone flag, so the tick handler does not react to the
	 * reset.
	 */
	private static void cancelRoundClock(ServerLevel level) {
		ZoneCenters centers = getZoneCenters(level);
		centers.clock.cancel();
		centers.m_77762_();
		borderWasShrinking = false;
		setZoneClosing(level, false);
	}

	private static void advanceRoundClock(MinecraftServer server, ServerLevel level, ZoneCenters centers) {
		// Does nothing while inactive or while a search is running. matchStarted becomes true on
		// the first tick outside a between-rounds wait. After that, any later between-rounds wait
		// cancels the clock.
		BorderClock clock = centers.clock;
		if (clock.phase == BorderClock.INACTIVE || activeOperation != null)
			return;
		boolean betweenRounds = BestOfThreeSystem.isWaitingBetweenRounds(server);
		if (betweenRounds && clock.matchStarted) {
			clock.cancel();
			centers.m_77762_();
			return;
		}
		if (!betweenRounds && !clock.matchStarted) {
			clock.matchStarted = true;
			centers.m_77762_();
		}
		long now = level.m_46467_();
		CommandSourceStack source = server.m_129893_().m_81327_(level);
		// The WAITING phase reaches its due tick first. The ANNOUNCED phase then rolls the speed
		// SPEED_REVEAL_TICKS later, so the two branches never fire on the same tick.
		if (clock.readyToAnnounce(now)) {
			server.m_6846_().m_240416_(Component.m_237113_("World border is now shrinking at...").m_130940_(ChatFormatting.RED), false);
			setZoneClosing(level, true);
			runCommand(source, level, "playsound culling:storm master @a ~ ~ ~ 0.6 1");
			if (clock.stage == Stage.START) {
				runCommand(source, level, "gamerule doDaylightCycle true");
				runCommand(source, level, "gamerule jujutsuPVP true");
			}
			clock.announce(now);
			centers.m_77762_();
		} else if (clock.readyToShrink(now)) {
			// nextInt(n) gives 0 to n-1, so each roll plus 1 falls in 1 to 10.
			ClosingSpeed speed = rollClosingSpeed(clock.stage, RandomSource.m_216327_()::m_188503_);
			clock.shrink(speed.seconds());
			centers.m_77762_();
			// Shrinks from the current size to 150 over the rolled time, given in milliseconds.
			// For example, 480 s gives 480000 ms.
			level.m_6857_().m_61919_(level.m_6857_().m_61959_(), FINAL_BORDER_WIDTH, speed.seconds() * 1000L);
			borderWasShrinking = true;
			server.m_6846_().m_240416_(Component.m_237113_(speed.message()).m_130940_(speed.color()), false);
		}
	}

	private static ZoneCenters getZoneCenters(ServerLevel level) {
		// Loaded from or created in the level's data storage under a fixed key, so every call
		// returns the same saved instance.
		return level.m_8895_().m_164861_(ZoneCenters::load, ZoneCenters::new, "culling_zone_centers");
	}

	/**
	 * Round timer stored inside ZoneCenters. begin, announce, shrink and cancel move it between
	 * INACTIVE, WAITING, ANNOUNCED and CLOSING. dueTick is a game-time tick and is used only by
	 * the WAITING and ANNOUNCED phases.
	 */
	private static final class BorderClock {
		private static final int INACTIVE = 0;
		private static final int WAITING = 1;
		private static final int ANNOUNCED = 2;
		private static final int CLOSING = 3;

		private int phase;
		private Stage stage = Stage.START;
		private long dueTick;
		private int closingSeconds;
		private boolean matchStarted;

		private void begin(Stage settings, long now) {
			stage = settings;
			// For example, CONTINUE settings give 480 * 20 = 9600 ticks after now.
			dueTick = now + getWaitingSeconds(settings) * 20L;
			closingSeconds = 0;
			matchStarted = false;
			phase = WAITING;
		}

		private boolean readyToAnnounce(long now) {
			return phase == WAITING && now >= dueTick;
		}

		private void announce(long now) {
			phase = ANNOUNCED;
			dueTick = now + SPEED_REVEAL_TICKS;
		}

		private boolean readyToShrink(long now) {
			return phase == ANNOUNCED && now >= dueTick;
		}

		private void shrink(int seconds) {
			phase = CLOSING;
			closingSeconds = seconds;
		}

		private void cancel() {
			phase = INACTIVE;
			dueTick = 0L;
			closingSeconds = 0;
			matchStarted = false;
		}

		private void load(CompoundTag tag) {
			int savedPhase = tag.m_128451_("BorderClockPhase");
			int savedStage = tag.m_128451_("BorderClockStage");
			// Out-of-range saved values reset the clock to inactive. Absent keys read as 0, which
			// is INACTIVE with START.
			if (savedPhase < INACTIVE || savedPhase > CLOSING || savedStage < 0 || savedStage >= Stage.values().length) {
				cancel();
				return;
			}
			phase = savedPhase;
			stage = Stage.values()[savedStage];
			// Negative saved values are clamped to 0.
			dueTick = Math.max(0L, tag.m_128454_("BorderClockDueTick"));
			closingSeconds = Math.max(0, tag.m_128451_("BorderClockClosingSeconds"));
			matchStarted = tag.m_128471_("BorderClockMatchStarted");
		}

		private void save(CompoundTag tag) {
			tag.m_128405_("BorderClockPhase", phase);
			tag.m_128405_("BorderClockStage", stage.ordinal());
			tag.m_128356_("BorderClockDueTick", dueTick);
			tag.m_128405_("BorderClockClosingSeconds", closingSeconds);
			tag.m_128379_("BorderClockMatchStarted", matchStarted);
		}
	}

	/**
	 * Shrink duration in seconds, with the text and color broadcast to players.
	 */
	private record ClosingSpeed(int seconds, String message, ChatFormatting color) {
	}

	/**
	 * START settings: 5 in 10 slow (600 s), then 3 in 10 of the rest fast (360 s), otherwise
	 * normal (480 s). That is 50%, 15% and 35%. Other stages: chaotic 10%, fast 27%, slow 31.5%,
	 * normal 31.5%, with CONTINUE and END durations differing. Each branch makes a fresh roll.
	 */
	private static ClosingSpeed rollClosingSpeed(Stage stage, IntUnaryOperator random) {
		if (stage == Stage.START) {
			if (random.applyAsInt(10) + 1 >= 6)
				return new ClosingSpeed(600, "slowly... You'll be alright", ChatFormatting.BLUE);
			if (random.applyAsInt(10) + 1 > 7)
				return new ClosingSpeed(360, "Fast speeds! Pick up the pace", ChatFormatting.RED);
			return new ClosingSpeed(480, "Normal speeds, lucky", ChatFormatting.GREEN);
		}
		if (random.applyAsInt(10) + 1 == 1)
			return new ClosingSpeed(stage == Stage.CONTINUE ? 176 : 120, "CHAOTIC SPEEDS, RUN FOR YOUR LIFE", ChatFormatting.BLACK);
		if (random.applyAsInt(10) + 1 > 7)
			return new ClosingSpeed(stage == Stage.CONTINUE ? 264 : 168, "Fast speeds! Pick up the pace", ChatFormatting.RED);
		if (random.applyAsInt(10) + 1 >= 6)
			return new ClosingSpeed(stage == Stage.CONTINUE ? 440 : 224, "slowly... You'll be alright", ChatFormatting.BLUE);
		return new ClosingSpeed(stage == Stage.CONTINUE ? 352 : 280, "Normal speeds, lucky", ChatFormatting.GREEN);
	}

	/**
	 * State for one search and its shuffles. Setup values are fixed at creation, while the spiral
	 * position, attempt counters and team anchors change as the chain runs.
	 */
	private static final class SearchOperation {
		private final CommandSourceStack source;
		private final ServerLevel level;
		private final Stage stage;
		private final Stage settingsStage;
		private final int anchorX;
		private final int anchorZ;
		private final BlockPos previousCenter;
		private final UUID runnerId;
		private int gridX;
		private int gridZ;
		/**
		 * The spiral starts heading toward +X with legs of length 1.
		 */
		private int directionX = 1;
		private int directionZ;
		private int legLength = 1;
		private int legProgress;
		private int completedLegs;
		private int attempts;
		private int shuffleAttempts;
		private final Map<Integer, BlockPos> teamAnchors = new LinkedHashMap<>();

		private SearchOperation(CommandSourceStack source, ServerLevel level, Stage stage, int anchorX, int anchorZ, BlockPos previousCenter, UUID runnerId) {
			this.source = source;
			this.level = level;
			this.stage = stage;
			// Fixed at creation from the current round. Later round changes do not alter widths or
			// timers for this operation.
			this.settingsStage = getSettingsStage(source.m_81377_(), stage);
			this.anchorX = anchorX;
			this.anchorZ = anchorZ;
			this.previousCenter = previousCenter;
			this.runnerId = runnerId;
		}
	}

	/**
	 * Saved per level. It holds the border clock, the latest center, and every center used so far,
	 * with Y stored as 0.
	 */
	private static final class ZoneCenters extends SavedData {
		private final BorderClock clock = new BorderClock();
		private BlockPos currentCenter;
		private final List<BlockPos> usedCenters = new ArrayList<>();

		private static ZoneCenters load(CompoundTag tag) {
			ZoneCenters data = new ZoneCenters();
			data.clock.load(tag);
			// 10 is the compound tag type
			ListTag history = tag.m_128437_("Centers", 10);
			for (int i = 0; i < history.size(); i++) {
				CompoundTag entry = history.m_128728_(i);
				int x = entry.m_128451_("X");
				int z = entry.m_128451_("Z");
				// Entries outside the world limits are dropped on load.
				if (isWithinWorldLimits(x, z))
					data.usedCenters.add(new BlockPos(x, 0, z));
			}
			if (tag.m_128471_("HasCurrent")) {
				int x = tag.m_128451_("CurrentX");
				int z = tag.m_128451_("CurrentZ");
				if (isWithinWorldLimits(x, z))
					data.currentCenter = new BlockPos(x, 0, z);
			}
			return data;
		}

		private void remember(BlockPos center) {
			// Y is set to 0 so that contains compares only horizontal positions, and a center
			// picked twice is stored once.
			BlockPos horizontal = new BlockPos(center.m_123341_(), 0, center.m_123343_());
			if (!usedCenters.contains(horizontal))
				usedCenters.add(horizontal);
			currentCenter = horizontal;
			// Marks the data dirty so the new center is written on the next save.
			m_77762_();
		}

		private boolean isTooClose(int x, int z) {
			// Checks every used center, including the current one, against the 2000-block
			// clearance.
			for (BlockPos center : usedCenters) {
				if (distanceSquared(x, z, center.m_123341_(), center.m_123343_()) < square(OLD_AREA_CLEARANCE))
					return true;
			}
			return false;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			clock.save(tag);
			tag.m_128379_("HasCurrent", currentCenter != null);
			if (currentCenter != null) {
				tag.m_128405_("CurrentX", currentCenter.m_123341_());
				tag.m_128405_("CurrentZ", currentCenter.m_123343_());
			}
			ListTag history = new ListTag();
			for (BlockPos center : usedCenters) {
				CompoundTag entry = new CompoundTag();
				entry.m_128405_("X", center.m_123341_());
				entry.m_128405_("Z", center.m_123343_());
				history.add(entry);
			}
			tag.m_128365_("Centers", history);
			return tag;
		}
	}

}
