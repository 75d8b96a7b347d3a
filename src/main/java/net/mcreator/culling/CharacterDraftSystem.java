/*
 * Runs a server-side, turn-based character draft for online players on teams team1 to team4. An
 * operator command builds one sealed box per team high above the operator, moves the drafted
 * players into their team's box, and shuffles a pick order that takes one player from each team
 * per round. A single static DraftSession holds the draft's state. The server tick counts down a
 * 30-second planning phase and then a 15-second turn per player, picking a random available
 * character when a turn runs out. Client pick requests arrive as network messages, are checked
 * against claims and the pairing rules, and are applied by reflectively calling a selector
 * procedure; once every turn is done, a queued task removes the boxes and runs the game-start
 * command.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Subscribed on the Forge bus so the command, server tick and login handlers below receive game
 * events.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CharacterDraftSystem {

    /**
     * Indices into CHARACTERS used by the pairing rules: Itadori (0) and Sukuna (6) may not be on
     * the same team, and Geto (10) and Kenjaku (18) are claimed as one unit.
     */
    public static final int ITADORI_ID = 0;

    public static final int SUKUNA_ID = 6;

    public static final int GETO_ID = 10;

    public static final int KENJAKU_ID = 18;

    /**
     * 600 ticks, which at 20 ticks per second is the 30 seconds of planning announced in chat.
     */
    public static final int PLANNING_TICKS = 30 * 20;

    /**
     * 300 ticks, or 15 seconds per turn, matching the "15 seconds" turn message.
     */
    public static final int PICK_TICKS = 15 * 20;

    /**
     * Y of each box's floor layer; teleportToBox places players one block higher, at 301.
     */
    public static final int BOX_Y = 300;

    /**
     * Distance of each box centre from the base point on both X and Z, so the four boxes sit at
     * the corners of a 60-block square; startDraft also uses it to shift the base point along Z.
     */
    public static final int TEAM_BOX_OFFSET = 30;

    private static final String NETWORK_VERSION = "2";

    /**
     * Each side accepts a peer only when its reported protocol version equals NETWORK_VERSION.
     */
    private static final SimpleChannel NETWORK = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("culling", "character_draft"))
            .networkProtocolVersion(() -> NETWORK_VERSION)
            .clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
            .serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
            .simpleChannel();

    /**
     * Lets registerNetwork add the three message types once, even if it is called again.
     */
    private static boolean networkRegistered;

    /**
     * The one running draft, or null when there is none; each handler reads it, and finishDraft
     * and cancelDraft set it back to null.
     */
    private static DraftSession activeDraft;

    /**
     * The array index is the character id used in client requests, in claimedTeams and as the bit
     * position in a priority mask, so reordering entries changes every id, including the constants
     * above. The second string is the class name that applyCharacter loads. Geto and Kenjaku share
     * one procedure. With 26 entries, every id fits in an int mask.
     */
    public static final Character[] CHARACTERS = {new Character("Itadori", "SelectItadoriProcedure"), new Character("Yuta", "SelectOkkotsuProcedure"),
            new Character("Hakari", "SelectHakariProcedure"), new Character("Toji", "SelectMakiProcedure"), new Character("Mahito", "SelectMahitoProcedure"),
            new Character("Gojo", "SelectGojoProcedure"), new Character("Sukuna", "SelectSukunaProcedure"), new Character("Yuki", "SelectTsukumoProcedure"),
            new Character("Mahoraga", "SelectMahoragaProcedure"), new Character("Megumi", "SelectFushiguroProcedure"),
            new Character("Geto", "SelectGetoProcedure"), new Character("Yorozu", "SelectYorozuProcedure"),
            new Character("Kashimo", "SelectKashimoProcedure"), new Character("Jogo", "SelectJogoProcedure"),
            new Character("Ishigori", "SelectIshigoriProcedure"), new Character("Higuruma", "SelectHigurumaProcedure"),
            new Character("Choso", "SelectChosoProcedure"), new Character("Kurourushi", "SelectKurourushiProcedure"),
            new Character("Kenjaku", "SelectGetoProcedure"), new Character("Todo", "SelectTodoProcedure"), new Character("Nanami", "SelectNanamiProcedure"),
            new Character("Naoya", "SelectNaoyaProcedure"), new Character("Hanami", "SelectHanamiProcedure"), new Character("Uraume", "SelectUraumeProcedure"),
            new Character("Dagon", "SelectDagonProcedure"), new Character("Uro", "SelectTakakoUroProcedure")};

    /**
     * Synchronized together with the flag, so concurrent or repeated calls cannot register a
     * discriminator twice.
     */
    public static synchronized void registerNetwork() {
        if (networkRegistered)
            return;
        networkRegistered = true;
        // Id 0 carries draft state from server to client; ids 1 and 2 carry pick requests from
        // client to server. The handlers of all three run on the main thread.
        NETWORK.messageBuilder(DraftSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(DraftSyncMessage::encode)
                .decoder(DraftSyncMessage::decode).consumerMainThread(DraftSyncMessage::handle).add();
        NETWORK.messageBuilder(ChoiceRequestMessage.class, 1, NetworkDirection.PLAY_TO_SERVER).encoder(ChoiceRequestMessage::encode)
                .decoder(ChoiceRequestMessage::decode).consumerMainThread(ChoiceRequestMessage::handle).add();
        NETWORK.messageBuilder(RandomChoiceRequestMessage.class, 2, NetworkDirection.PLAY_TO_SERVER).encoder(RandomChoiceRequestMessage::encode)
                .decoder(RandomChoiceRequestMessage::decode).consumerMainThread(RandomChoiceRequestMessage::handle).add();
    }

    /**
     * The server checks turn, phase and availability, so sending a choice outside the sender's
     * turn does nothing.
     */
    public static void sendChoiceFromClient(int characterId) {
        NETWORK.sendToServer(new ChoiceRequestMessage(characterId));
    }

    /**
     * Bit i of priorityMask marks character i as acceptable; a mask of 0 accepts any available
     * character.
     */
    public static void sendRandomChoiceFromClient(int priorityMask) {
        NETWORK.sendToServer(new RandomChoiceRequestMessage(priorityMask));
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The base command starts a draft and returns the number of drafted players, or 0 if
        // startDraft refused; the cancel subcommand tears down the running draft and returns 1.
        event.getDispatcher()
                .register(Commands.m_82127_("CCcharacterselect").requires(source -> source.m_6761_(2)).executes(context -> {
                    ServerPlayer operator = context.getSource().m_81375_();
                    return startDraft(operator);
                }).then(Commands.m_82127_("cancel").executes(context -> {
                    cancelDraft(context.getSource().m_81377_(), "Character selection was cancelled.");
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only in the END phase makes the countdown drop exactly once per server tick.
        if (event.phase != TickEvent.Phase.END || activeDraft == null)
            return;
        DraftSession draft = activeDraft;
        // The counter is decremented before it is checked, so a 600-tick planning phase hands over
        // to the first turn on the 600th tick.
        draft.remainingTicks--;
        if (draft.phase == Phase.PLANNING) {
            if (draft.remainingTicks <= 0) {
                // With currentIndex still -1, beginNextTurn moves it to 0, so the first player's
                // turn starts here.
                beginNextTurn(draft);
                return;
            }
        } else if (draft.phase == Phase.PICKING && draft.remainingTicks <= 0) {
            // The returns skip the periodic sync, because the picking path already syncs clients
            // itself.
            assignRandomCharacter(draft);
            return;
        }
        // Clients are synced every 5 ticks, e.g. at 595, 590 and so on during planning, and run
        // their own countdown in between.
        if (draft.remainingTicks % 5 == 0)
            syncDraft(draft);
    }

    /**
     * Restores a participant who reconnects: a character they already have is applied again, and
     * they receive the current state so their screen reopens. A participant who has not picked yet
     * just receives the sync.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || activeDraft == null)
            return;
        DraftSession draft = activeDraft;
        if (!draft.participants.contains(player.m_20148_()))
            return;
        Integer assigned = draft.assignedCharacters.get(player.m_20148_());
        if (assigned != null)
            applyCharacter(player, assigned);
        sendSync(player, draft);
    }

    private static int startDraft(ServerPlayer operator) {
        MinecraftServer server = operator.m_20194_();
        if (server == null)
            return 0;
        // An outside game-flow check can veto the draft; the command then returns 0 with nothing
        // changed.
        if (!CullingGameFlowSystem.canBeginCharacterDraft(operator))
            return 0;
        // Cancelling first removes the old boxes and sets the old participants down before the new
        // draft overwrites activeDraft.
        if (activeDraft != null)
            cancelDraft(server, "The previous character selection was replaced.");
        // The LinkedHashMap keeps teams 1 to 4 in order. Players with no team, or on any other
        // team, are left out of the draft.
        Map<Integer, List<ServerPlayer>> teamPlayers = new LinkedHashMap<>();
        for (int team = 1; team <= 4; team++)
            teamPlayers.put(team, new ArrayList<>());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            int team = getTeamNumber(player);
            if (team >= 1 && team <= 4)
                teamPlayers.get(team).add(player);
        }
        int playerCount = teamPlayers.values().stream().mapToInt(List::size).sum();
        if (playerCount == 0) {
            operator.m_213846_(Component.m_237113_("No online players are on team1, team2, team3, or team4."));
            return 0;
        }
        // The draft needs more characters than players because Geto and Kenjaku count as one
        // claim: 26 entries give 25 separate claims, so at most 25 players.
        if (playerCount > CHARACTERS.length - 1) {
            operator.m_213846_(Component.m_237113_("There are more players than selectable characters."));
            return 0;
        }
        Random random = new Random();
        for (List<ServerPlayer> players : teamPlayers.values())
            Collections.shuffle(players, random);
        // Teams without players are dropped, so the rotation, and with it every round, covers only
        // teams that have players.
        List<Integer> teamRotation = new ArrayList<>(List.of(1, 2, 3, 4));
        teamRotation.removeIf(team -> teamPlayers.get(team).isEmpty());
        Collections.shuffle(teamRotation, random);
        // Pick order alternates between teams, one player per team each round
        List<DraftPlayer> order = new ArrayList<>();
        boolean playersRemain = true;
        // Example: team sizes team1=1, team2=1, team3=3 with rotation [3, 1, 2] give the order
        // t3a, t1a, t2a, then t3b, then t3c. Round 3 adds no one, so the loop stops.
        for (int round = 0; playersRemain; round++) {
            playersRemain = false;
            for (int team : teamRotation) {
                List<ServerPlayer> players = teamPlayers.get(team);
                if (round < players.size()) {
                    ServerPlayer player = players.get(round);
                    order.add(new DraftPlayer(player.m_20148_(), player.m_36316_().getName(), team));
                    playersRemain = true;
                }
            }
        }
        ServerLevel level = operator.m_284548_();
        // The base point is the operator's floored X, with Z moved 36 blocks on. For an operator
        // at z=100, baseZ is 136, so the box centres lie at z=106 and z=166.
        int baseX = Mth.m_14107_(operator.m_20185_());
        int baseZ = Mth.m_14107_(operator.m_20189_()) + TEAM_BOX_OFFSET + 6;
        DraftSession draft = new DraftSession(server, level, baseX, baseZ, order, random, operator.m_20148_());
        // activeDraft is set before the boxes are built. Teleporting walks the order list
        // directly, because participants is still empty until the loop below fills it.
        activeDraft = draft;
        CullingGameFlowSystem.markDraftStarted(server);
        buildDraftArea(draft);
        teleportTeamsToBoxes(draft);
        // From here on, every broadcast and sync reaches players through this set.
        for (DraftPlayer entry : order)
            draft.participants.add(entry.uuid);
        stopLobbyIntro(draft.server);
        playCharacterSelectionSound(draft);
        announceOrder(draft);
        syncDraft(draft);
        // The player count becomes the command's result value.
        return playerCount;
    }

    private static void stopLobbyIntro(MinecraftServer server) {
        // Runs a stopsound command for the intro track on all players, using a source built from
        // the server's command source.
        server.m_129892_().m_230957_(server.m_129893_().m_81324_().m_81325_(4), "stopsound @a master culling:intro");
    }

    private static void playCharacterSelectionSound(DraftSession draft) {
        // The sound is looked up by id; if it is not registered, no sound plays and the draft goes
        // on.
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("culling", "characterselect"));
        if (sound == null)
            return;
        forEachOnlineParticipant(draft, player -> player.m_6330_(sound, SoundSource.MASTER, 0.3f, 1.0f));
    }

    private static void announceOrder(DraftSession draft) {
        // The message is built once and then sent to each online participant, together with a
        // short separate planning notice.
        MutableComponent message = Component.m_237113_("Character draft order:\n").m_130940_(ChatFormatting.GOLD);
        for (int index = 0; index < draft.order.size(); index++) {
            DraftPlayer entry = draft.order.get(index);
            message.m_7220_(Component.m_237113_((index + 1) + ". " + entry.name + " (Team " + entry.team + ")\n").m_130940_(teamFormatting(entry.team)));
        }
        message.m_7220_(Component.m_237113_("Planning time: 30 seconds.").m_130940_(ChatFormatting.YELLOW));
        forEachOnlineParticipant(draft, player -> {
            player.m_213846_(message);
            player.m_5661_(Component.m_237113_("30 seconds to plan your picks!"), false);
        });
    }

    /**
     * Moves to the next order entry that has no character yet. Once the index passes the end of
     * the order, the draft finishes. A player who is offline still gets a turn; when their timer
     * runs out, assignRandomCharacter picks for them.
     */
    private static void beginNextTurn(DraftSession draft) {
        draft.currentIndex++;
        while (draft.currentIndex < draft.order.size() && draft.assignedCharacters.containsKey(draft.order.get(draft.currentIndex).uuid))
            draft.currentIndex++;
        if (draft.currentIndex >= draft.order.size()) {
            finishDraft(draft);
            return;
        }
        draft.phase = Phase.PICKING;
        draft.remainingTicks = PICK_TICKS;
        DraftPlayer current = draft.order.get(draft.currentIndex);
        ServerPlayer player = draft.server.m_6846_().m_11259_(current.uuid);
        // Only the player whose turn it is hears this cue, and only if they are online.
        if (player != null)
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.0f);
        forEachOnlineParticipant(draft, participant -> participant.m_5661_(Component.m_237113_(current.name + " is choosing — 15 seconds")
                .m_130940_(teamFormatting(current.team)), false));
        syncDraft(draft);
    }

    private static void handleChoice(ServerPlayer player, int characterId) {
        DraftSession draft = activeDraft;
        // Requests are dropped quietly when no draft is running, the draft is not in its picking
        // phase, or the id lies outside CHARACTERS.
        if (draft == null || draft.phase != Phase.PICKING || draft.currentIndex < 0 || draft.currentIndex >= draft.order.size()
                || characterId < 0 || characterId >= CHARACTERS.length)
            return;
        DraftPlayer current = draft.order.get(draft.currentIndex);
        if (!current.uuid.equals(player.m_20148_()))
            return;
        // The reply tells the two refusal causes apart. Asking for Kenjaku after Geto was taken
        // gets the "already claimed" text.
        if (!isCharacterAvailableForTeam(draft, characterId, current.team)) {
            String message = isYujiSukunaTeamConflict(draft, characterId, current.team)
                    ? "Your team cannot have both Itadori and Sukuna."
                    : "That character has already been claimed.";
            player.m_5661_(Component.m_237113_(message), false);
            return;
        }
        // If the selector fails, nothing is claimed and the turn timer keeps running, so the
        // player can choose again.
        if (!applyCharacter(player, characterId)) {
            player.m_5661_(Component.m_237113_("JJC could not apply " + CHARACTERS[characterId].displayName + ". Choose another character."),
                    false);
            return;
        }
        completePick(draft, current, characterId, false);
    }

    private static void handleRandomChoice(ServerPlayer player, int priorityMask) {
        DraftSession draft = activeDraft;
        if (draft == null || draft.phase != Phase.PICKING || draft.currentIndex < 0 || draft.currentIndex >= draft.order.size())
            return;
        DraftPlayer current = draft.order.get(draft.currentIndex);
        if (!current.uuid.equals(player.m_20148_()))
            return;
        // Keeps only the low 26 bits, one per character (mask 67108863). A mask holding only
        // higher bits becomes 0 and so accepts any available character.
        priorityMask &= (1 << CHARACTERS.length) - 1;
        List<Integer> available = randomCandidates(draft, current.team, priorityMask);
        if (available.isEmpty()) {
            player.m_5661_(Component.m_237113_("None of your marked characters are available. Change your marks."), true);
            // Syncing again refreshes the client's view of the claims so the player can change
            // their marks.
            syncDraft(draft);
            return;
        }
        int characterId = available.get(draft.random.nextInt(available.size()));
        if (!applyCharacter(player, characterId)) {
            player.m_5661_(Component.m_237113_("JJC could not apply " + CHARACTERS[characterId].displayName + ". Choose another character."), false);
            syncDraft(draft);
            return;
        }
        completePick(draft, current, characterId, false);
    }

    // A mask of 0 means every available character is a candidate
    private static List<Integer> randomCandidates(DraftSession draft, int team, int priorityMask) {
        List<Integer> available = new ArrayList<>();
        for (int id = 0; id < CHARACTERS.length; id++) {
            if ((priorityMask == 0 || (priorityMask & (1 << id)) != 0) && isCharacterAvailableForTeam(draft, id, team))
                available.add(id);
        }
        return available;
    }

    /**
     * Called when a turn times out. If nothing is left to give, the draft ends early, and later
     * players in the order get no character.
     */
    private static void assignRandomCharacter(DraftSession draft) {
        if (draft.currentIndex < 0 || draft.currentIndex >= draft.order.size()) {
            finishDraft(draft);
            return;
        }
        DraftPlayer current = draft.order.get(draft.currentIndex);
        List<Integer> available = randomCandidates(draft, current.team, 0);
        if (available.isEmpty()) {
            finishDraft(draft);
            return;
        }
        int characterId = available.get(draft.random.nextInt(available.size()));
        // For an offline player, the pick is only recorded; onPlayerLoggedIn applies it when they
        // return.
        ServerPlayer player = draft.server.m_6846_().m_11259_(current.uuid);
        // A failed automatic pick for an online player cancels the whole draft instead of moving
        // on to the next turn.
        if (player != null && !applyCharacter(player, characterId)) {
            player.m_213846_(Component.m_237113_("Automatic character selection failed. An operator should run /CCcharacterselect again."));
            cancelDraft(draft.server, "Character selection stopped due to a JJC selector error.");
            return;
        }
        completePick(draft, current, characterId, true);
    }

    private static void completePick(DraftSession draft, DraftPlayer player, int characterId, boolean automatic) {
        // claimedTeams stores the claiming team's number (1 to 4). Any nonzero value marks the
        // character as taken.
        draft.claimedTeams[characterId] = (byte) player.team;
        // Geto and Kenjaku are claimed together
        if (characterId == GETO_ID || characterId == KENJAKU_ID) {
            draft.claimedTeams[GETO_ID] = (byte) player.team;
            draft.claimedTeams[KENJAKU_ID] = (byte) player.team;
        }
        draft.assignedCharacters.put(player.uuid, characterId);
        ServerPlayer online = draft.server.m_6846_().m_11259_(player.uuid);
        // The display name is stored in the player's persistent data only when the player is
        // online at pick time.
        if (online != null)
            online.getPersistentData().m_128359_("culling_draft_character", CHARACTERS[characterId].displayName);
        String prefix = automatic ? "Time expired — " : "";
        forEachOnlineParticipant(draft, participant -> participant.m_213846_(Component.m_237113_(prefix + player.name + " selected " + CHARACTERS[characterId].displayName + ".")
                .m_130940_(teamFormatting(player.team))));
        // Sync shows the new claim first; beginNextTurn then syncs again for the next turn, or
        // closes the draft.
        syncDraft(draft);
        beginNextTurn(draft);
    }

    /**
     * A character is refused when it is already claimed, when it is Geto or Kenjaku and either of
     * the pair is claimed, or when it would put Itadori and Sukuna on one team.
     */
    private static boolean isCharacterAvailableForTeam(DraftSession draft, int characterId, int team) {
        if (draft.claimedTeams[characterId] != 0)
            return false;
        if ((characterId == GETO_ID || characterId == KENJAKU_ID) && (draft.claimedTeams[GETO_ID] != 0 || draft.claimedTeams[KENJAKU_ID] != 0))
            return false;
        return !isYujiSukunaTeamConflict(draft, characterId, team);
    }

    /**
     * Only a shared team counts as a conflict. If Sukuna is claimed by team 3, Itadori is blocked
     * for team 3 but still open to team 1. An unclaimed slot holds 0, which never equals a team
     * from 1 to 4.
     */
    private static boolean isYujiSukunaTeamConflict(DraftSession draft, int characterId, int team) {
        if (characterId == ITADORI_ID)
            return draft.claimedTeams[SUKUNA_ID] == team;
        if (characterId == SUKUNA_ID)
            return draft.claimedTeams[ITADORI_ID] == team;
        return false;
    }

    /**
     * Loads the named class from the jujutsucraft procedures package and calls its static
     * execute(LevelAccessor, double, double, double, Entity) with the player's level, coordinates
     * and the player. A missing class or method, or an exception thrown inside execute (wrapped as
     * InvocationTargetException), is caught and gives false.
     */
    private static boolean applyCharacter(ServerPlayer player, int characterId) {
        if (characterId < 0 || characterId >= CHARACTERS.length)
            return false;
        String procedureName = CHARACTERS[characterId].procedureName;
        // The team is recorded before the procedure runs so it can be put back afterwards.
        PlayerTeam originalTeam = player.m_5647_() instanceof PlayerTeam team ? team : null;
        try {
            Class<?> procedure = Class.forName("net.mcreator.jujutsucraft.procedures." + procedureName);
            Method execute = procedure.getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class);
            execute.invoke(null, player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            // Restore the player's team if the selector procedure changed it
            if (originalTeam != null && player.m_5647_() != originalTeam)
                player.m_20194_().m_129896_().m_6546_(player.m_6302_(), originalTeam);
            return true;
        } catch (ReflectiveOperationException exception) {
            System.err.println("[CullingZone] Failed to run " + procedureName + " for " + player.m_36316_().getName());
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Clients get a closed message and activeDraft is cleared, so ticks and requests stop at once.
     * The boxes stay up until the queued task runs after a delay of 20.
     */
    private static void finishDraft(DraftSession draft) {
        forEachOnlineParticipant(draft, player -> {
            player.m_213846_(Component.m_237113_("Character selection complete!").m_130940_(ChatFormatting.GREEN));
            NETWORK.send(PacketDistributor.PLAYER.with(() -> player), DraftSyncMessage.closed());
        });
        activeDraft = null;
        // Tells the game-flow system that characters are chosen before the game-start task is
        // queued.
        CullingGameFlowSystem.markCharactersSelected(draft.server);
        CullingMod.queueServerWork(20, () -> startExistingGame(draft));
    }

    private static void startExistingGame(DraftSession draft) {
        removeDraftArea(draft);
        ServerPlayer operator = draft.server.m_6846_().m_11259_(draft.operatorUuid);
        // The command runs with a source built from the operator if they are still online, and
        // otherwise with the server's command source.
        CommandSourceStack source = operator != null ? operator.m_20203_().m_81325_(4) : draft.server.m_129893_();
        draft.server.m_129892_().m_230957_(source, "CCGameStart");
        // Team automation is scheduled only after the CCGameStart command has been run.
        GameStartTeamAutomation.schedule(draft.server);
    }

    private static void removeDraftArea(DraftSession draft) {
        // All four box positions are cleared, matching buildDraftArea, which builds a box for
        // every team whether it has players or not.
        for (int team = 1; team <= 4; team++)
            clearGeneratedBox(draft.level, teamBoxCenter(draft, team));
    }

    private static void clearGeneratedBox(ServerLevel level, BlockPos center) {
        // Fills the same 9 by 9 footprint and 6 layers that buildBox uses, putting the default air
        // state in each position.
        for (int y = 0; y <= 5; y++)
            for (int x = -4; x <= 4; x++)
                for (int z = -4; z <= 4; z++)
                    level.m_7731_(center.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * The server argument is used only for the game-flow notice. The session's own server field is
     * used to reach the players.
     */
    private static void cancelDraft(MinecraftServer server, String reason) {
        DraftSession draft = activeDraft;
        if (draft == null)
            return;
        removeDraftArea(draft);
        forEachOnlineParticipant(draft, player -> {
            player.m_213846_(Component.m_237113_(reason).m_130940_(ChatFormatting.RED));
            NETWORK.send(PacketDistributor.PLAYER.with(() -> player), DraftSyncMessage.closed());
            // With the box gone the player is set down on the ground below it instead of falling.
            player.m_8999_(draft.level, player.m_20185_(), draft.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.m_14107_(player.m_20185_()), Mth.m_14107_(player.m_20189_())), player.m_20189_(), player.m_146908_(), player.m_146909_());
        });
        // activeDraft is cleared last, because the steps above still read the session through the
        // local draft variable.
        CullingGameFlowSystem.markDraftCancelled(server);
        activeDraft = null;
    }

    private static int getTeamNumber(ServerPlayer player) {
        if (player.m_5647_() == null)
            return 0;
        // The team name is lowercased with the ROOT locale, so "Team1" also counts as team 1. Any
        // other name gives 0, which startDraft leaves out.
        return switch (player.m_5647_().m_5758_().toLowerCase(Locale.ROOT)) {
            case "team1" -> 1;
            case "team2" -> 2;
            case "team3" -> 3;
            case "team4" -> 4;
            default -> 0;
        };
    }

    /**
     * Chat colour for a team's lines; any number outside 1 to 4 shows as white.
     */
    private static ChatFormatting teamFormatting(int team) {
        return switch (team) {
            case 1 -> ChatFormatting.RED;
            case 2 -> ChatFormatting.BLUE;
            case 3 -> ChatFormatting.YELLOW;
            case 4 -> ChatFormatting.GREEN;
            default -> ChatFormatting.WHITE;
        };
    }

    private static void buildDraftArea(DraftSession draft) {
        for (int team = 1; team <= 4; team++) {
            BlockPos center = teamBoxCenter(draft, team);
            buildBox(draft.level, center, teamGlass(team), teamFloor(team));
        }
    }

    /**
     * Builds a 9 by 9 box six layers high: floor blocks at y 0, wall blocks on the outer ring and
     * across the roof at y 5, and air in the 7 by 7 by 4 inside, so anything already there is
     * replaced.
     */
    private static void buildBox(ServerLevel level, BlockPos center, BlockState wall, BlockState floor) {
        for (int y = 0; y <= 5; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    boolean edge = x == -4 || x == 4 || z == -4 || z == 4;
                    if (y == 0)
                        level.m_7731_(pos, floor, 3);
                    else if (y == 5 || edge)
                        level.m_7731_(pos, wall, 3);
                    else
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Wall block for each team's box, with a fallback for any other number.
     */
    private static BlockState teamGlass(int team) {
        return switch (team) {
            case 1 -> Blocks.f_50214_.m_49966_();
            case 2 -> Blocks.f_50211_.m_49966_();
            case 3 -> Blocks.f_50204_.m_49966_();
            case 4 -> Blocks.f_50213_.m_49966_();
            default -> Blocks.f_50058_.m_49966_();
        };
    }

    /**
     * Floor block for each team's box, with a fallback for any other number.
     */
    private static BlockState teamFloor(int team) {
        return switch (team) {
            case 1 -> Blocks.f_50504_.m_49966_();
            case 2 -> Blocks.f_50501_.m_49966_();
            case 3 -> Blocks.f_50494_.m_49966_();
            case 4 -> Blocks.f_50503_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }

    /**
     * Team 1 sits at (baseX-30, 300, baseZ-30), team 2 at (+30, -30), team 3 at (-30, +30) and
     * team 4 at (+30, +30). Any other number returns the base point itself.
     */
    private static BlockPos teamBoxCenter(DraftSession draft, int team) {
        int offsetX = switch (team) {
            case 1, 3 -> -TEAM_BOX_OFFSET;
            case 2, 4 -> TEAM_BOX_OFFSET;
            default -> 0;
        };
        int offsetZ = switch (team) {
            case 1, 2 -> -TEAM_BOX_OFFSET;
            case 3, 4 -> TEAM_BOX_OFFSET;
            default -> 0;
        };
        return new BlockPos(draft.baseX + offsetX, BOX_Y, draft.baseZ + offsetZ);
    }

    private static void teleportTeamsToBoxes(DraftSession draft) {
        for (DraftPlayer entry : draft.order) {
            ServerPlayer player = draft.server.m_6846_().m_11259_(entry.uuid);
            if (player != null)
                teleportToBox(draft, player, entry.team);
        }
    }

    private static void teleportToBox(DraftSession draft, ServerPlayer player, int team) {
        BlockPos center = teamBoxCenter(draft, team);
        // Targets the middle of the centre floor block, one block above BOX_Y, so the player lands
        // inside the air space.
        player.m_8999_(draft.level, center.m_123341_() + 0.5, center.m_123342_() + 1.0, center.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
    }

    private static void syncDraft(DraftSession draft) {
        forEachOnlineParticipant(draft, player -> sendSync(player, draft));
    }

    /**
     * A new snapshot is built for each send, so each message reflects the state at the moment it
     * is sent.
     */
    private static void sendSync(ServerPlayer player, DraftSession draft) {
        NETWORK.send(PacketDistributor.PLAYER.with(() -> player), DraftSyncMessage.from(draft));
    }

    /**
     * Goes through participants in insertion order, which is the draft order. Participants who are
     * offline are skipped without error.
     */
    private static void forEachOnlineParticipant(DraftSession draft, Consumer<ServerPlayer> action) {
        for (UUID uuid : draft.participants) {
            ServerPlayer player = draft.server.m_6846_().m_11259_(uuid);
            if (player != null)
                action.accept(player);
        }
    }

    public static final class Character {
        public final String displayName;

        public final String procedureName;

        private Character(String displayName, String procedureName) {
            this.displayName = displayName;
            this.procedureName = procedureName;
        }
    }

    /**
     * The ordinal goes over the network as an int: CLOSED=0, PLANNING=1, PICKING=2. The client
     * must read the same order, so adding or moving constants changes the protocol.
     */
    private enum Phase {
        CLOSED, PLANNING, PICKING
    }

    /**
     * The name is captured when the draft starts and stays the same if the player renames or
     * leaves.
     */
    private static final class DraftPlayer {
        private final UUID uuid;

        private final String name;

        private final int team;

        private DraftPlayer(UUID uuid, String name, int team) {
            this.uuid = uuid;
            this.name = name;
            this.team = team;
        }
    }

    private static final class DraftSession {
        private final MinecraftServer server;

        private final ServerLevel level;

        private final int baseX;

        private final int baseZ;

        /**
         * Pick order built in startDraft; each player appears once.
         */
        private final List<DraftPlayer> order;

        private final Random random;

        private final UUID operatorUuid;

        /**
         * UUIDs of drafted players, used for broadcasts and for the reconnect check.
         */
        private final Set<UUID> participants = new LinkedHashSet<>();

        /**
         * Maps player UUID to character id; beginNextTurn skips anyone already listed here.
         */
        private final Map<UUID, Integer> assignedCharacters = new HashMap<>();

        // Team number that claimed each character, 0 if unclaimed
        private final byte[] claimedTeams = new byte[CHARACTERS.length];

        private Phase phase = Phase.PLANNING;

        /**
         * Counts down once per tick and is reset to PICK_TICKS at the start of each turn.
         */
        private int remainingTicks = PLANNING_TICKS;

        /**
         * Starts at -1 during planning; it reaches order.size() when the draft is done.
         */
        private int currentIndex = -1;

        private DraftSession(MinecraftServer server, ServerLevel level, int baseX, int baseZ, List<DraftPlayer> order, Random random, UUID operatorUuid) {
            this.server = server;
            this.level = level;
            this.baseX = baseX;
            this.baseZ = baseZ;
            this.order = order;
            this.random = random;
            this.operatorUuid = operatorUuid;
        }
    }

    /**
     * Client-side view of a pick-order entry, carrying the display name and team but no UUID.
     */
    public static final class ClientOrderEntry {
        public final String name;

        public final int team;

        public ClientOrderEntry(String name, int team) {
            this.name = name;
            this.team = team;
        }
    }

    /**
     * Snapshot of the draft sent to clients. The claim array is copied in from(), so later claims
     * cannot change a message that is still waiting to be sent.
     */
    public static final class DraftSyncMessage {
        public final int phase;

        public final int remainingTicks;

        public final int currentIndex;

        public final UUID currentPlayer;

        public final List<ClientOrderEntry> order;

        public final byte[] claimedTeams;

        private DraftSyncMessage(int phase, int remainingTicks, int currentIndex, UUID currentPlayer, List<ClientOrderEntry> order, byte[] claimedTeams) {
            this.phase = phase;
            this.remainingTicks = remainingTicks;
            this.currentIndex = currentIndex;
            this.currentPlayer = currentPlayer;
            this.order = order;
            this.claimedTeams = claimedTeams;
        }

        private static DraftSyncMessage from(DraftSession draft) {
            List<ClientOrderEntry> order = new ArrayList<>();
            for (DraftPlayer entry : draft.order)
                order.add(new ClientOrderEntry(entry.name, entry.team));
            // currentPlayer is null during planning (index -1) and whenever the index is out of
            // range.
            UUID current = draft.currentIndex >= 0 && draft.currentIndex < draft.order.size() ? draft.order.get(draft.currentIndex).uuid : null;
            return new DraftSyncMessage(draft.phase.ordinal(), draft.remainingTicks, draft.currentIndex, current, order,
                    Arrays.copyOf(draft.claimedTeams, draft.claimedTeams.length));
        }

        private static DraftSyncMessage closed() {
            // The closed message has phase CLOSED, index -1, no current player, an empty order and
            // an all-unclaimed array of CHARACTERS.length entries.
            return new DraftSyncMessage(Phase.CLOSED.ordinal(), 0, -1, null, List.of(), new byte[CHARACTERS.length]);
        }

        /**
         * Writes the fields in the same order decode reads them. The index is shifted up by one so
         * the planning value -1 is written as 0, and negative remaining ticks are written as 0.
         */
        private static void encode(DraftSyncMessage message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.phase);
            buffer.m_130130_(Math.max(0, message.remainingTicks));
            buffer.m_130130_(message.currentIndex + 1);
            buffer.writeBoolean(message.currentPlayer != null);
            if (message.currentPlayer != null)
                buffer.m_130077_(message.currentPlayer);
            buffer.m_130130_(message.order.size());
            for (ClientOrderEntry entry : message.order) {
                buffer.m_130072_(entry.name, 64);
                buffer.writeByte(entry.team);
            }
            buffer.m_130130_(message.claimedTeams.length);
            buffer.writeBytes(message.claimedTeams);
        }

        /**
         * Reverses the shift, so a written 0 reads back as index -1. Order size is clamped to 0–64
         * and claim size to 0–128 before any list or array is allocated, and each team byte is
         * read back unsigned.
         */
        private static DraftSyncMessage decode(FriendlyByteBuf buffer) {
            int phase = buffer.m_130242_();
            int remaining = buffer.m_130242_();
            int currentIndex = buffer.m_130242_() - 1;
            UUID current = buffer.readBoolean() ? buffer.m_130259_() : null;
            int orderSize = Mth.m_14045_(buffer.m_130242_(), 0, 64);
            List<ClientOrderEntry> order = new ArrayList<>();
            for (int index = 0; index < orderSize; index++)
                order.add(new ClientOrderEntry(buffer.m_130136_(64), buffer.readUnsignedByte()));
            int claimSize = Mth.m_14045_(buffer.m_130242_(), 0, 128);
            byte[] claims = new byte[claimSize];
            buffer.readBytes(claims);
            return new DraftSyncMessage(phase, remaining, currentIndex, current, order, claims);
        }

        private static void handle(DraftSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The work runs on the client thread and reaches CharacterDraftClient only on the
            // client distribution; the packet is marked handled either way.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CharacterDraftClient.receive(message)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Sends the client's marked-character bitmask; encode writes it as a fixed 4-byte int.
     */
    public static final class RandomChoiceRequestMessage {
        private final int priorityMask;

        private RandomChoiceRequestMessage(int priorityMask) {
            this.priorityMask = priorityMask;
        }

        private static void encode(RandomChoiceRequestMessage message, FriendlyByteBuf buffer) {
            buffer.writeInt(message.priorityMask);
        }

        private static RandomChoiceRequestMessage decode(FriendlyByteBuf buffer) {
            return new RandomChoiceRequestMessage(buffer.readInt());
        }

        private static void handle(RandomChoiceRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // A null sender means the packet has no server player behind it, so it is dropped but
            // still marked handled.
            ServerPlayer sender = context.getSender();
            if (sender != null)
                context.enqueueWork(() -> handleRandomChoice(sender, message.priorityMask));
            context.setPacketHandled(true);
        }
    }

    public static final class ChoiceRequestMessage {
        private final int characterId;

        private ChoiceRequestMessage(int characterId) {
            this.characterId = characterId;
        }

        private static void encode(ChoiceRequestMessage message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.characterId);
        }

        private static ChoiceRequestMessage decode(FriendlyByteBuf buffer) {
            return new ChoiceRequestMessage(buffer.m_130242_());
        }

        /**
         * Like the random request, the choice is handled on the main thread, where handleChoice
         * checks every condition against the current draft.
         */
        private static void handle(ChoiceRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null)
                context.enqueueWork(() -> handleChoice(sender, message.characterId));
            context.setPacketHandled(true);
        }
    }

    /**
     * Mod-bus listener that registers the network channel during common setup; enqueueWork runs
     * registerNetwork on the main thread.
     */
    @Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            event.enqueueWork(CharacterDraftSystem::registerNetwork);
        }
    }
}
