/*
 * Tracks one world's progress through the Culling game as a persisted FlowData and keeps the setup
 * box, lobby and Binding Vow state in step with it. On server start it builds or repairs a boxed
 * waiting area above the world spawn. Joining players in the SETUP phase are moved into that box
 * and told the next setup step. A high-priority command listener watches the game's chat commands
 * and either advances the phase or cancels commands that are out of order. The draft code outside
 * this class moves the phase through the public mark and can methods. Every phase or stage change
 * is followed by m_77762_ on the same FlowData instance that getData returns.
 */
package net.mcreator.culling;

import com.mojang.brigadier.ParseResults;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingGameFlowSystem {
    private CullingGameFlowSystem() {
    }

    /**
     * Key under which FlowData is stored. Renaming it makes existing worlds start over from a
     * fresh FlowData and run the initial setup again.
     */
    private static final String DATA_NAME = "culling_game_flow";
    /**
     * The box floor sits this many blocks above the surface height at the setup column before
     * clamping. With a surface of 64, the floor is at 74.
     */
    private static final int SETUP_HEIGHT_ABOVE_GROUND = 10;
    /**
     * The box spans 2 * 7 + 1 = 15 blocks on X and Z around the centre column. ensureSetupBox and
     * clearBox both use this constant, so changing it on a world that already has a box leaves the
     * old outer ring standing when the box is cleared.
     */
    private static final int SETUP_BOX_RADIUS = 7;
    /**
     * Layers 0 through 6 above setupY, so the box is 7 blocks tall. moveSetupBoxToSurface also
     * uses this value to keep the top layer below the level's upper bound.
     */
    private static final int SETUP_BOX_HEIGHT = 6;
    private static final String PLAYER_TRACKER_FIX_COMMAND = "playerTrackerfix";

    /**
     * Stored in FlowData as its ordinal and compared with <= LOBBY and with the ENDED bound in
     * load. Reordering or inserting constants changes what saved worlds mean and which phases
     * count as pre-draft.
     */
    private enum Phase {
        SETUP,
        LOBBY,
        DRAFT,
        CHARACTERS_SELECTED,
        STARTED,
        CONTINUED,
        ENDED
    }

    /**
     * Also saved by ordinal and clamped in load from NOT_STARTED to COMPLETE, so the constant
     * order is part of the save format.
     */
    private enum OnboardingStage {
        NOT_STARTED,
        RESTART_REQUIRED,
        CHOOSE_GAME_MODE,
        COMPLETE
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        FlowData data = getData(server);

        if (!data.setupApplied) {
            applyInitialSetup(server, level, data);
            return;
        }

        // Reaching a server start while in RESTART_REQUIRED means the world was reopened after the
        // Player Tracker command ran, so the host can move on to choosing a mode.
        if (data.onboardingStage == OnboardingStage.RESTART_REQUIRED.ordinal()) {
            data.onboardingStage = OnboardingStage.CHOOSE_GAME_MODE.ordinal();
            data.m_77762_();
        }

        // Relocation is limited to SETUP and LOBBY, so a game already past the draft never loses
        // its lobby or box placement.
        if (data.phase <= Phase.LOBBY.ordinal() && setupBoxNeedsRelocation(level, data)) {
            // The old box is cleared at the stored coordinates before moveSetupBoxToSurface
            // overwrites setupY. Reversing these two steps would leave the old box in the world.
            clearBox(level, new BlockPos(data.setupX, data.setupY, data.setupZ), SETUP_BOX_RADIUS, SETUP_BOX_HEIGHT);
            moveSetupBoxToSurface(level, data);
            // Dropping back to SETUP also removes the lobby, so the host must run /CCLobby again
            // from the new box.
            data.phase = Phase.SETUP.ordinal();
            if (data.hasLobby) {
                removeLobbyTemplate(level, data);
            }
            data.hasLobby = false;
            data.m_77762_();
            ensureSetupBox(level, data);
            return;
        }

        // The box is rebuilt on every start while still in SETUP, which restores any blocks
        // players broke.
        if (data.phase == Phase.SETUP.ordinal()) {
            ensureSetupBox(level, data);
        }
    }

    @SubscribeEvent
    public static void onPlayerJoined(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        FlowData data = getData(server);
        if (data.phase != Phase.SETUP.ordinal()) {
            return;
        }

        // The teleport and message run later through CullingMod.queueServerWork. The player can
        // leave or die in the meantime, hence the m_6084_ and server re-checks.
        CullingMod.queueServerWork(10, () -> {
            if (!player.m_6084_() || player.m_20194_() == null) {
                return;
            }

            player.m_143403_(GameType.ADVENTURE);
            // Spreads players on a 5 by 5 grid with 1.25-block spacing, keyed by entity id. For id
            // 7, offsetX is (7 % 5 - 2) * 1.25 = 0 and offsetZ is ((7 / 5) % 5 - 2) * 1.25 =
            // -1.25.
            double offsetX = (player.m_19879_() % 5 - 2) * 1.25;
            double offsetZ = ((player.m_19879_() / 5) % 5 - 2) * 1.25;
            // Y is setupY + 1, which puts the player on top of the box floor. The X and Z offsets
            // stay within 2.5 blocks of the centre, inside the 15-wide interior.
            player.m_8999_(server.m_129783_(), data.setupX + 0.5 + offsetX, data.setupY + 1.0,
                    data.setupZ + 0.5 + offsetZ, player.m_146908_(), player.m_146909_());
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;

            sendSetupMessage(player, server, data);
        });
    }

    /**
     * Walks the onboarding stages in order. One call can move NOT_STARTED to RESTART_REQUIRED and
     * then fall into the restart message. Non-operators only ever see the waiting notice until the
     * stage is COMPLETE.
     */
    private static void sendSetupMessage(ServerPlayer player, MinecraftServer server, FlowData data) {
        // Operator here means passing m_20310_(2). That same level is required to pick a game mode
        // in onCommand.
        boolean operator = player.m_20310_(2);
        if (data.onboardingStage == OnboardingStage.NOT_STARTED.ordinal()) {
            if (!operator) {
                sendWaitingForHostMessage(player);
                return;
            }

            // Runs the Player Tracker command as the joining operator, with a source derived
            // through m_81325_(4) and m_81324_.
            int result = server.m_129892_().m_230957_(
                    player.m_20203_().m_81325_(4).m_81324_(), PLAYER_TRACKER_FIX_COMMAND);
            // On a result of zero or less the stage stays NOT_STARTED, so the next operator join
            // tries the command again.
            if (result <= 0) {
                player.m_213846_(Component.m_237113_(
                        "The Player Tracker config could not be updated. Run /playerTrackerfix and check the error before continuing setup.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            // Falls through to the RESTART_REQUIRED branch below in this same call, so the host
            // gets the restart instruction right away.
            data.onboardingStage = OnboardingStage.RESTART_REQUIRED.ordinal();
            data.m_77762_();
        }

        if (data.onboardingStage == OnboardingStage.RESTART_REQUIRED.ordinal()) {
            if (operator) {
                player.m_213846_(Component.m_237113_(
                        "HOST SETUP: Close and reopen this world now. A full world restart is required for the Player Tracker config fix to take effect.")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
            } else {
                sendWaitingForHostMessage(player);
            }
            return;
        }

        if (data.onboardingStage == OnboardingStage.CHOOSE_GAME_MODE.ordinal()) {
            if (operator) {
                player.m_213846_(Component.m_237113_(
                        "Choose the game mode before creating the lobby: /CZGameMode firstto2 or /CZGameMode bestof3")
                        .m_130940_(ChatFormatting.GOLD));
            } else {
                sendWaitingForHostMessage(player);
            }
            return;
        }

        // Reached only at COMPLETE. Each player joining during SETUP then sees the lobby
        // instructions.
        player.m_213846_(Component.m_237113_(
                "Welcome! Once everyone is ready, do /CCLobby to choose your teams, and then /CCcharacterselect to play!")
                .m_130940_(ChatFormatting.GOLD));
    }

    private static void sendWaitingForHostMessage(ServerPlayer player) {
        player.m_213846_(
                Component.m_237113_("Waiting for the host to finish world setup.").m_130940_(ChatFormatting.GRAY));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommand(CommandEvent event) {
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        // Skips input with unread text, parse exceptions or no executable command, so mistyped
        // commands never change the phase.
        if (parse.getReader().canRead() || !parse.getExceptions().isEmpty()
                || parse.getContext().getCommand() == null) {
            return;
        }

        String command = parse.getReader().getString().trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        // The root is the first word, lowercased, so "/CZGameMode bestof3" yields "czgamemode". An
        // empty command yields "", which matches no case.
        String root = command.isEmpty() ? "" : command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        MinecraftServer server = source.m_81377_();
        FlowData data = getData(server);

        switch (root) {
            case "czgamemode" -> {
                String[] parts = command.split("\\s+");
                // Needs exactly one argument. "czgamemode bestof3" splits into 2 parts and is
                // valid, while "czgamemode bestof3 x" is not.
                boolean validMode = parts.length == 2
                        && (parts[1].equalsIgnoreCase("firstto2") || parts[1].equalsIgnoreCase("bestof3"));
                // A bad mode or too little permission returns without cancelling. The command runs
                // as usual and the onboarding stage does not change.
                if (!validMode || !source.m_6761_(2)) {
                    return;
                }
                if (data.onboardingStage == OnboardingStage.RESTART_REQUIRED.ordinal()) {
                    reject(event, source, "Restart the world before choosing a game mode.");
                    return;
                }
                if (data.onboardingStage == OnboardingStage.NOT_STARTED.ordinal()) {
                    reject(event, source, "The host must finish the Player Tracker setup first.");
                    return;
                }
                // Any valid mode moves CHOOSE_GAME_MODE to COMPLETE. Running it again at COMPLETE
                // is allowed and changes nothing.
                data.onboardingStage = OnboardingStage.COMPLETE.ordinal();
                data.m_77762_();
            }
            case "cclobby" -> {
                if (data.onboardingStage != OnboardingStage.COMPLETE.ordinal()) {
                    reject(event, source, "Choose a game mode first: /CZGameMode firstto2 or /CZGameMode bestof3.");
                    return;
                }
                // The lobby can be created only once per game, from SETUP. Relocation in
                // onServerStarted is the only path back to SETUP.
                if (data.phase != Phase.SETUP.ordinal()) {
                    reject(event, source, "The lobby has already been created for this game.");
                    return;
                }
                // The lobby origin is the source position floored to block coordinates, 80 blocks
                // up, where LobbySpawnProcedure places the template. removeLobbyTemplate clears from
                // this corner.
                Vec3 position = source.m_81371_();
                data.lobbyX = Mth.m_14107_(position.f_82479_);
                data.lobbyY = Mth.m_14107_(position.f_82480_) + 80;
                data.lobbyZ = Mth.m_14107_(position.f_82481_);
                data.hasLobby = true;
                data.phase = Phase.LOBBY.ordinal();
                data.m_77762_();
            }
            // Three spellings lead to the same start logic.
            case "ccgamstart", "ccgamestart", "ccstartgame" -> {
                // CHARACTERS_SELECTED starts the first zone. STARTED restarts it without touching
                // structures, since those were removed on the first start.
                boolean firstStart = data.phase == Phase.CHARACTERS_SELECTED.ordinal();
                boolean restartingFirstZone = data.phase == Phase.STARTED.ordinal();
                if (firstStart || restartingFirstZone) {
                    if (firstStart) {
                        // removeSetupStructures clears hasLobby. The m_77762_ call below covers
                        // that change along with the new phase.
                        removeSetupStructures(server, data);
                    }
                    beginBindingVowGame(server);
                    data.phase = Phase.STARTED.ordinal();
                    data.m_77762_();
                    return;
                }
                reject(event, source, "You cannot start or restart the first zone from the current game phase.");
            }
            case "ccgamecontinue", "cccontinuegame" -> {
                // Allowed from STARTED to enter the continue zone, or from CONTINUED to restart
                // it. Both reset only the Binding Vow round.
                boolean startingContinueZone = data.phase == Phase.STARTED.ordinal();
                boolean restartingContinueZone = data.phase == Phase.CONTINUED.ordinal();
                if (startingContinueZone || restartingContinueZone) {
                    beginBindingVowRound(server);
                    data.phase = Phase.CONTINUED.ordinal();
                    data.m_77762_();
                    return;
                }
                reject(event, source, "CCGameContinue requires the first or continue zone to be active.");
            }
            case "ccgameend", "ccendgame" -> {
                // ENDED is accepted too, so the end command can be repeated and the round reset
                // runs again each time.
                if (data.phase != Phase.STARTED.ordinal() && data.phase != Phase.CONTINUED.ordinal()
                        && data.phase != Phase.ENDED.ordinal()) {
                    reject(event, source, "CCGameEnd requires an active game zone.");
                    return;
                }
                beginBindingVowRound(server);
                data.phase = Phase.ENDED.ordinal();
                data.m_77762_();
            }
            default -> {
            }
        }
    }

    private static void beginBindingVowGame(MinecraftServer server) {
        invokeBindingVowBoundary(server, "beginGame", "Could not reset Binding Vows for the restarted game.");
    }

    private static void beginBindingVowRound(MinecraftServer server) {
        invokeBindingVowBoundary(server, "beginRound", "Could not reset Binding Vows for the restarted round.");
    }

    /**
     * Calls a public static method taking only a MinecraftServer on BindingVowState by reflection.
     * The message names which reset failed.
     */
    private static void invokeBindingVowBoundary(MinecraftServer server, String methodName,
                                                 String failureMessage) {
        try {
            Class<?> state = Class.forName("net.mcreator.culling.BindingVowState");
            state.getMethod(methodName, MinecraftServer.class).invoke(null, server);
        } catch (ClassNotFoundException ignored) {
            // BindingVowState is optional; nothing to reset when it is absent.
        } catch (ReflectiveOperationException exception) {
            // This catch also wraps InvocationTargetException and NoSuchMethodException. An
            // exception thrown inside beginGame or beginRound comes out of onCommand as an
            // IllegalStateException before the phase is updated.
            throw new IllegalStateException(failureMessage, exception);
        }
    }

    /**
     * Returns true only in LOBBY. Any other phase, including DRAFT, gets a red message sent to the
     * caller and false.
     */
    public static boolean canBeginCharacterDraft(ServerPlayer operator) {
        FlowData data = getData(operator.m_20194_());
        if (data.phase == Phase.LOBBY.ordinal()) {
            return true;
        }

        operator.m_213846_(
                Component.m_237113_("You must run /CCLobby before /CCcharacterselect.").m_130940_(ChatFormatting.RED));
        return false;
    }

    /**
     * Sets DRAFT with no phase check. The caller is expected to have passed canBeginCharacterDraft
     * first.
     */
    public static void markDraftStarted(MinecraftServer server) {
        FlowData data = getData(server);
        data.phase = Phase.DRAFT.ordinal();
        data.m_77762_();
    }

    /**
     * Only a draft in progress goes back to LOBBY. In any other phase nothing changes, so a late
     * cancel cannot roll back a started game.
     */
    public static void markDraftCancelled(MinecraftServer server) {
        FlowData data = getData(server);
        if (data.phase == Phase.DRAFT.ordinal()) {
            data.phase = Phase.LOBBY.ordinal();
            data.m_77762_();
        }
    }

    /**
     * Sets CHARACTERS_SELECTED with no check. That phase is the only one from which the game-start
     * command removes the setup structures.
     */
    public static void markCharactersSelected(MinecraftServer server) {
        FlowData data = getData(server);
        data.phase = Phase.CHARACTERS_SELECTED.ordinal();
        data.m_77762_();
    }

    /**
     * Cancelling the CommandEvent stops the command from running. The message goes to the command
     * source via m_81352_.
     */
    private static void reject(CommandEvent event, CommandSourceStack source, String message) {
        event.setCanceled(true);
        source.m_81352_(Component.m_237113_(message));
    }

    /**
     * X and Z come from the world spawn, and Y is computed from the surface there. The state is
     * marked before the box is built and the rules procedure runs.
     */
    private static void applyInitialSetup(MinecraftServer server, ServerLevel level, FlowData data) {
        BlockPos worldSpawn = level.m_220360_();
        data.setupX = worldSpawn.m_123341_();
        data.setupZ = worldSpawn.m_123343_();
        moveSetupBoxToSurface(level, data);
        // Once true, later server starts never run the initial setup again, even if building the
        // box or running the rules fails.
        data.setupApplied = true;
        data.phase = Phase.SETUP.ordinal();
        data.m_77762_();

        ensureSetupBox(level, data);
        runSetupRules(server, level);
    }

    private static void moveSetupBoxToSurface(ServerLevel level, FlowData data) {
        // Surface height at the setup column, ignoring leaves. Surface 64 gives 74, and the clamp
        // pulls that down when fewer than SETUP_BOX_HEIGHT + 1 blocks remain below m_151558_().
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, data.setupX, data.setupZ);
        data.setupY = Mth.m_14045_(surfaceY + SETUP_HEIGHT_ABOVE_GROUND, level.m_141937_() + 1,
                level.m_151558_() - SETUP_BOX_HEIGHT - 1);
    }

    private static boolean setupBoxNeedsRelocation(ServerLevel level, FlowData data) {
        // True for a stored Y of exactly 300, for a floor below m_141937_(), or for a top layer at
        // or above m_151558_().
        return data.setupY == 300 || data.setupY < level.m_141937_()
                || data.setupY + SETUP_BOX_HEIGHT >= level.m_151558_();
    }

    /**
     * Calls GameRulesProcedure.execute with the level and a fake player as the entity. A failure
     * is only logged, so setup goes on without the rules.
     */
    private static void runSetupRules(MinecraftServer server, ServerLevel level) {
        try {
            Class<?> procedure = Class.forName("net.mcreator.culling.procedures.GameRulesProcedure");
            Method execute = procedure.getMethod("execute", LevelAccessor.class, Entity.class);
            execute.invoke(null, level, FakePlayerFactory.getMinecraft(level));
        } catch (ReflectiveOperationException exception) {
            System.err.println("[CullingZone] Automatic CCSetupRules failed.");
            exception.printStackTrace();
        }
    }

    /**
     * Overwrites every cell of the 15 x 7 x 15 volume. The floor sits at setupY with the centre at
     * X and Z offset 0.
     */
    private static void ensureSetupBox(ServerLevel level, FlowData data) {
        BlockPos center = new BlockPos(data.setupX, data.setupY, data.setupZ);
        for (int y = 0; y <= SETUP_BOX_HEIGHT; y++) {
            for (int x = -SETUP_BOX_RADIUS; x <= SETUP_BOX_RADIUS; x++) {
                for (int z = -SETUP_BOX_RADIUS; z <= SETUP_BOX_RADIUS; z++) {
                    // A cell is shell if it lies on the floor, the ceiling or any of the four
                    // outer walls. Every other cell is set to the interior state, which clears
                    // blocks left inside.
                    boolean boundary = y == 0 || y == SETUP_BOX_HEIGHT || x == -SETUP_BOX_RADIUS
                            || x == SETUP_BOX_RADIUS || z == -SETUP_BOX_RADIUS || z == SETUP_BOX_RADIUS;
                    BlockPos pos = center.m_7918_(x, y, z);
                    level.m_7731_(pos, boundary ? Blocks.f_50058_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Clears the setup box and, if one was recorded, the lobby. The caller has to mark the data,
     * since this method changes hasLobby without doing so.
     */
    private static void removeSetupStructures(MinecraftServer server, FlowData data) {
        ServerLevel level = server.m_129783_();
        clearBox(level, new BlockPos(data.setupX, data.setupY, data.setupZ), SETUP_BOX_RADIUS, SETUP_BOX_HEIGHT);

        if (data.hasLobby) {
            removeLobbyTemplate(level, data);
            data.hasLobby = false;
        }
    }

    /**
     * Writes the same state ensureSetupBox uses for the interior to every cell of the volume, so
     * the geometry must match the box that was built.
     */
    private static void clearBox(ServerLevel level, BlockPos center, int radius, int height) {
        for (int y = 0; y <= height; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    level.m_7731_(center.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Clears a volume the size of the current culling:lobby template from the stored lobby corner.
     * If the template's size differs from the one that was placed, the cleared area differs with
     * it.
     */
    private static void removeLobbyTemplate(ServerLevel level, FlowData data) {
        StructureTemplate template = level.m_215082_().m_230359_(new ResourceLocation("culling", "lobby"));
        Vec3i size = template.m_163801_();
        BlockPos origin = new BlockPos(data.lobbyX, data.lobbyY, data.lobbyZ);
        for (int x = 0; x < size.m_123341_(); x++) {
            for (int y = 0; y < size.m_123342_(); y++) {
                for (int z = 0; z < size.m_123343_(); z++) {
                    level.m_7731_(origin.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Every caller reads and writes the single FlowData kept under DATA_NAME in the level from
     * m_129783_. A missing entry is created through the FlowData constructor with its field
     * defaults.
     */
    private static FlowData getData(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FlowData::load, FlowData::new, DATA_NAME);
    }

    /**
     * Field defaults describe a brand-new world: setup not applied, phase SETUP, stage
     * NOT_STARTED, no lobby.
     */
    public static final class FlowData extends SavedData {
        private boolean setupApplied;
        private int phase = Phase.SETUP.ordinal();
        private int setupX;
        private int setupY;
        private int setupZ;
        private boolean hasLobby;
        private int lobbyX;
        private int lobbyY;
        private int lobbyZ;
        private int onboardingStage = OnboardingStage.NOT_STARTED.ordinal();

        /**
         * The keys must match those written by m_7176_. Phase and stage are clamped to their enum
         * ranges, so out-of-range saved values become the nearest valid constant rather than an
         * invalid ordinal.
         */
        private static FlowData load(CompoundTag tag) {
            FlowData data = new FlowData();
            data.setupApplied = tag.m_128471_("SetupApplied");
            // For example, a saved phase of 9 loads as ENDED (6), and -1 loads as SETUP.
            data.phase = Mth.m_14045_(tag.m_128451_("Phase"), Phase.SETUP.ordinal(), Phase.ENDED.ordinal());
            data.setupX = tag.m_128451_("SetupX");
            data.setupY = tag.m_128451_("SetupY");
            data.setupZ = tag.m_128451_("SetupZ");
            data.hasLobby = tag.m_128471_("HasLobby");
            data.lobbyX = tag.m_128451_("LobbyX");
            data.lobbyY = tag.m_128451_("LobbyY");
            data.lobbyZ = tag.m_128451_("LobbyZ");
            data.onboardingStage = Mth.m_14045_(tag.m_128451_("OnboardingStage"),
                    OnboardingStage.NOT_STARTED.ordinal(), OnboardingStage.COMPLETE.ordinal());
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("SetupApplied", setupApplied);
            tag.m_128405_("Phase", phase);
            tag.m_128405_("SetupX", setupX);
            tag.m_128405_("SetupY", setupY);
            tag.m_128405_("SetupZ", setupZ);
            tag.m_128379_("HasLobby", hasLobby);
            tag.m_128405_("LobbyX", lobbyX);
            tag.m_128405_("LobbyY", lobbyY);
            tag.m_128405_("LobbyZ", lobbyZ);
            tag.m_128405_("OnboardingStage", onboardingStage);
            return tag;
        }
    }
}
