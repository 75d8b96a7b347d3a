/*
 * Runs the server side of adaptive music. Forge events and a shared tick loop keep per-player
 * states, combat sessions and special Jackpot or Awakening sessions in static maps, and a
 * SimpleChannel carries MusicMessage packets to clients and CombatFinishedMessage reports back. A
 * persisted MusicData flag gates everything: while music is locked, the tick loop only resends
 * states, and locking clears every runtime map and tells clients to stop. While music is unlocked,
 * every tenth server tick sends changed states, refreshes specials, and groups in-combat players
 * into sessions that each play one track at a time to listeners in range. The channel's messages
 * must be registered before anything is sent, which the static initializer and the mod setup event
 * both do through one guarded method.
 */
package net.mcreator.culling;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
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
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Synchronizes Culling music playback with player states on the server.
 *
 * <p>The server decides which music plays. Clients receive the player's music state,
 * the combat track to play and any nearby Jackpot or Awakening track. Combat tracks
 * play once; after the client reports the end, the next one starts after a pause of
 * 200 to 500 ticks.</p>
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingMusicSystem {
	/**
	 * Both accepted-version predicates require an exact match with this string, so a client and
	 * server with different values reject each other.
	 */
	private static final String NETWORK_VERSION = "1";
	/**
	 * Name under which getData loads or creates the persisted MusicData.
	 */
	private static final String DATA_NAME = "culling_music_state";

	/**
	 * Stored squared (100 × 100 = 10000) because it is compared with squared distance values,
	 * which avoids a square root; it is the hearing range around any combat source.
	 */
	private static final double COMBAT_RADIUS_SQUARED = 100.0D * 100.0D;
	/**
	 * 200 × 200 = 40000; a player entering combat joins the session of the nearest source within
	 * this range, otherwise a new session is created.
	 */
	private static final double COMBAT_JOIN_SQUARED = 200.0D * 200.0D;
	private static final double JACKPOT_RADIUS_SQUARED = 60.0D * 60.0D;

	/**
	 * 81 × 20 = 1620 ticks, which is 81 seconds at 20 ticks per second, of locked music after a
	 * start command; the next two constants give 660 and 740 ticks.
	 */
	private static final int START_INTRO_TICKS = 81 * 20;
	private static final int CONTINUE_INTRO_TICKS = 33 * 20;
	private static final int END_INTRO_TICKS = 37 * 20;

	/**
	 * Only the channel is built here; its two message types are added by registerNetwork.
	 */
	private static final SimpleChannel NETWORK = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("culling", "adaptive_music"))
			.networkProtocolVersion(() -> NETWORK_VERSION)
			.clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
			.serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
			.simpleChannel();

	/**
	 * Each entry is a sound path in the culling namespace; startCombatTrack picks one at random
	 * and never repeats the session's previous pick.
	 */
	private static final String[] COMBAT_TRACKS = {
			"impatience",
			"your_battle_my_battle",
			"countermeasure",
			"seven_to_three",
			"self_perfection",
			"boogie_woogie",
			"remember",
			"searching_for_riko",
			"physical_prowess",
			"delirious",
			"mechamaru",
			"jujutsu_sorcerer",
			"evening_festival",
			"bad_situation",
			"fight_alongside",
			"resolve",
			"entrusted",
			"hunter",
			"front_of_the_back",
			"eldest_sibling",
			"colony",
			"oppose",
			"burying",
			"sudden_blow",
			"defeat_here",
			"prohibition",
			"tokyo_n1",
			"caught_off_guard",
			"blinding",
			"thirst",
			"three_cornered",
			"ravaged"
	};

	/**
	 * Last state sent to each player, used so unforced broadcasts skip players whose state has not
	 * changed.
	 */
	private static final Map<UUID, PlayerState> LAST_STATE = new HashMap<>();
	private static final Map<UUID, CombatSession> COMBAT_SESSIONS = new HashMap<>();
	/**
	 * Maps each in-combat source player to its session id; a player missing from this map is
	 * placed into a session on the next combat update.
	 */
	private static final Map<UUID, UUID> SOURCE_SESSION = new HashMap<>();
	/**
	 * Keyed by carrier, so a carrier holds at most one special session at a time and starting a
	 * new one replaces the old.
	 */
	private static final Map<UUID, SpecialSession> SPECIALS = new HashMap<>();
	/**
	 * Highest Awakening sequence each listener has been started on; Awakening sessions with a
	 * sequence at or below it are not started again for that listener.
	 */
	private static final Map<UUID, Long> LAST_AWAKENING_HEARD = new HashMap<>();
	/**
	 * Incremented for every new special session and reset to 0 together with LAST_AWAKENING_HEARD,
	 * so the two stay comparable.
	 */
	private static long nextSpecialSequence;
	/**
	 * Players whose jackpot effect was active at the previous check, so a track starts only when
	 * the effect turns on, not on every check while it lasts.
	 */
	private static final Set<UUID> ACTIVE_JACKPOTS = new HashSet<>();
	/**
	 * Set while a rewritten sound command is dispatched, so the CommandEvent that dispatch raises
	 * is not rewritten a second time.
	 */
	private static final ThreadLocal<Boolean> REWRITING_SOUND_COMMAND = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Bumped by every lock, explicit unlock and server stop; a queued intro unlock compares
	 * against the value it captured and does nothing if it has changed.
	 */
	private static int unlockGeneration;
	private static boolean networkRegistered;

	static {
		// Registering on class load means packets can be sent even if this class is used before
		// the common setup event fires.
		registerNetwork();
	}

	private CullingMusicSystem() {
	}

	/**
	 * Called from the static initializer and from NetworkSetup; synchronized with the flag, the
	 * second call returns without registering again.
	 */
	public static synchronized void registerNetwork() {
		if (networkRegistered)
			return;
		networkRegistered = true;
		// Id 0 goes server to client and id 1 client to server; both sides register from this same
		// method, so the ids match.
		NETWORK.messageBuilder(MusicMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(MusicMessage::encode)
				.decoder(MusicMessage::decode)
				.consumerMainThread(MusicMessage::handle)
				.add();
		NETWORK.messageBuilder(CombatFinishedMessage.class, 1, NetworkDirection.PLAY_TO_SERVER)
				.encoder(CombatFinishedMessage::encode)
				.decoder(CombatFinishedMessage::decode)
				.consumerMainThread(CombatFinishedMessage::handle)
				.add();
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		MinecraftServer server = event.getServer();
		MusicData data = getData(server);
		// Example: a fresh save has both flags false, so it is initialized and unlocked only if
		// the game has already started; an initialized but locked save is unlocked once the game
		// flow counts as started.
		if (!data.initialized || (!data.unlocked && isExistingGameAlreadyStarted(server))) {
			data.unlocked = isExistingGameAlreadyStarted(server);
			data.initialized = true;
			data.m_77762_();
		}
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("CZMusic")
				.then(Commands.m_82127_("on")
						.executes(context -> setBaseMusicPreference(context.getSource(), true)))
				.then(Commands.m_82127_("off")
						.executes(context -> setBaseMusicPreference(context.getSource(), false))));
	}

	/**
	 * Stores the preference inverted, so a player without the flag counts as enabled. Muting also
	 * removes the player from combat listener sets. Then the preference and a forced state are
	 * sent, so the client updates at once.
	 */
	private static int setBaseMusicPreference(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		player.getPersistentData().m_128379_("CullingBaseMusicDisabled", !enabled);
		if (!enabled)
			removeMutedListenerFromCombatSessions(player);
		MinecraftServer server = player.m_20194_();
		// Same recovery as at server start: a running game with locked music is unlocked when any
		// player changes the preference.
		if (server != null && isExistingGameAlreadyStarted(server) && !getData(server).unlocked)
			setMusicUnlocked(server, true);
		send(player, MusicMessage.preference(enabled));
		sendState(player, true);
		source.m_288197_(() -> Component.m_237113_(enabled
				? "Culling client music enabled."
				: "Culling client music disabled. Jackpot and Awakening remain enabled."), false);
		return 1;
	}

	/**
	 * Removes the player from every combat session's listeners. A running session left with no
	 * listener is marked stopped and rescheduled 200 ticks later, because no client remains to
	 * report the track's end.
	 */
	private static void removeMutedListenerFromCombatSessions(ServerPlayer player) {
		int now = player.m_20194_().m_129921_();
		for (CombatSession session : COMBAT_SESSIONS.values()) {
			if (session.listeners.remove(player.m_20148_()) && session.listeners.isEmpty() && session.trackRunning) {
				session.trackRunning = false;
				session.nextTrackTick = now + 200;
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onCommand(CommandEvent event) {
		// The leading slash is stripped so typed commands and commands without a slash compare the
		// same way.
		String command = event.getParseResults().getReader().getString().trim();
		if (command.startsWith("/"))
			command = command.substring(1);
		// A rewritten command was cancelled and run again in fixed form, so this handler does
		// nothing more for it.
		if (rewriteOriginalMusicToRecords(event, command))
			return;
		// The root is the first word in lower case, e.g. "/CCGameStart now" gives "ccgamestart";
		// an empty command gives "", which matches no case.
		String root = command.isEmpty() ? "" : command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
		// Only commands that parsed without errors and resolved to something executable trigger a
		// lock.
		if (!event.getParseResults().getExceptions().isEmpty() || event.getParseResults().getContext().getCommand() == null)
			return;
		MinecraftServer server = event.getParseResults().getContext().getSource().m_81377_();
		// Each pair of aliases locks music and schedules an unlock after its intro length.
		switch (root) {
			case "ccgamestart", "ccstartgame" -> lockForIntro(server, START_INTRO_TICKS, true);
			case "ccgamecontinue", "cccontinuegame" -> lockForIntro(server, CONTINUE_INTRO_TICKS, true);
			case "ccgameend", "ccendgame" -> lockForIntro(server, END_INTRO_TICKS, true);
		}
	}

	private static boolean rewriteOriginalMusicToRecords(CommandEvent event, String command) {
		// Returns false during the dispatch below, which ends the recursion.
		if (REWRITING_SOUND_COMMAND.get().booleanValue())
			return false;
		String lower = command.toLowerCase(Locale.ROOT);
		boolean play = lower.startsWith("playsound culling:");
		boolean stop = lower.startsWith("stopsound ");
		if (!play && !stop)
			return false;
		String[] musicIds = {
				"culling:intro", "culling:characterselect", "culling:startgame",
				"culling:startgame1", "culling:storm", "culling:continue",
				"culling:endgame"
		};
		boolean knownMusic = false;
		for (String id : musicIds) {
			// Matching is by substring, so a command naming "culling:startgame1" matches both
			// "culling:startgame" and "culling:startgame1".
			if (lower.contains(id)) {
				knownMusic = true;
				break;
			}
		}
		// The category must appear as a separate word with a space on each side.
		if (!knownMusic || !lower.contains(" master "))
			return false;
		String fixed = command.replaceFirst("(?i)\\bmaster\\b", "record");
		event.setCanceled(true);
		// The finally block clears the flag even if the dispatch throws, so later commands can
		// still be rewritten.
		REWRITING_SOUND_COMMAND.set(true);
		try {
			CommandSourceStack source = event.getParseResults().getContext().getSource();
			source.m_81377_().m_129892_().m_230957_(source, fixed);
		} finally {
			REWRITING_SOUND_COMMAND.set(false);
		}
		return true;
	}

	/**
	 * Locks music, stops all client music, clears runtime state, forces a state broadcast, then
	 * queues an unlock after the given ticks. Example: a start command followed 500 ticks later by
	 * a continue command bumps the generation twice, so the start's 1620-tick task finds a
	 * mismatch and only the continue's 660-tick unlock takes effect.
	 */
	private static void lockForIntro(MinecraftServer server, int ticks, boolean unlockAfter) {
		int generation = ++unlockGeneration;
		MusicData data = getData(server);
		data.unlocked = false;
		data.initialized = true;
		data.m_77762_();
		clearRuntime(server, true);
		broadcastStates(server, true);
		if (!unlockAfter)
			return;
		CullingMod.queueServerWork(ticks, () -> {
			// Skips the unlock if any lock, unlock or server stop happened since this task was
			// queued.
			if (generation != unlockGeneration || !server.m_130010_())
				return;
			MusicData current = getData(server);
			current.unlocked = true;
			current.m_77762_();
			broadcastStates(server, true);
		});
	}

	/**
	 * Sets whether music is unlocked and pushes the new state to all players.
	 * Locking also stops all running music.
	 */
	public static void setMusicUnlocked(MinecraftServer server, boolean unlocked) {
		// Bumping the generation cancels any pending intro unlock, so an explicit setting is not
		// overridden when that unlock fires.
		unlockGeneration++;
		MusicData data = getData(server);
		data.unlocked = unlocked;
		data.initialized = true;
		data.m_77762_();
		if (!unlocked)
			clearRuntime(server, true);
		broadcastStates(server, true);
	}

	public static boolean isMusicUnlocked(MinecraftServer server) {
		return server != null && getData(server).unlocked;
	}

	private static boolean isBaseMusicEnabled(ServerPlayer player) {
		return !player.getPersistentData().m_128471_("CullingBaseMusicDisabled");
	}

	/**
	 * Sends the music state and preference 20 ticks after login.
	 */
	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server-side players are handled; the 20-tick delay lets the client finish joining
		// before packets arrive.
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		CullingMod.queueServerWork(20, () -> {
			// The player may have left during the delay.
			if (player.m_20194_() != null) {
				sendState(player, true);
				send(player, MusicMessage.preference(isBaseMusicEnabled(player)));
			}
		});
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().m_20148_();
		LAST_STATE.remove(id);
		LAST_AWAKENING_HEARD.remove(id);
		for (SpecialSession special : SPECIALS.values())
			special.listeners.remove(id);
		UUID sessionId = SOURCE_SESSION.remove(id);
		if (sessionId != null) {
			CombatSession session = COMBAT_SESSIONS.get(sessionId);
			if (session != null)
				session.sources.remove(id);
		}
		// Reuses the mute path so a session whose only listener left schedules its next track.
		if (event.getEntity() instanceof ServerPlayer player && player.m_20194_() != null)
			removeMutedListenerFromCombatSessions(player);
		stopSpecial(event.getEntity().m_20194_(), id);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null || server.m_129921_() % 10 != 0)
			return;
		boolean unlocked = getData(server).unlocked;
		broadcastStates(server, false);
		if (!unlocked)
			return;
		updateSpecials(server);
		updateCombat(server);
	}

	private static void broadcastStates(MinecraftServer server, boolean force) {
		for (ServerPlayer player : server.m_6846_().m_11314_())
			sendState(player, force);
	}

	/**
	 * Builds the state from the unlocked flag and the player's InCombat and InDanger variables.
	 * The record's equality compares all three fields, so an unforced send happens only when one
	 * of them changed; forced sends always go out and refresh the cache.
	 */
	private static void sendState(ServerPlayer player, boolean force) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return;
		PlayerState state = new PlayerState(
				getData(server).unlocked,
				readBooleanVariable(player, "InCombat"),
				readBooleanVariable(player, "InDanger"));
		if (!force && state.equals(LAST_STATE.get(player.m_20148_())))
			return;
		LAST_STATE.put(player.m_20148_(), state);
		send(player, MusicMessage.state(state.unlocked, state.inCombat, state.inDanger));
	}

	/**
	 * Runs in three passes. First, in-combat players become sources and new ones join a session.
	 * Second, entries for players no longer in combat are dropped. Third, offline sources are
	 * pruned, due tracks are started, and sessions with no source are removed.
	 */
	private static void updateCombat(MinecraftServer server) {
		Set<UUID> activeSources = new HashSet<>();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (!readBooleanVariable(player, "InCombat"))
				continue;
			UUID id = player.m_20148_();
			activeSources.add(id);
			if (!SOURCE_SESSION.containsKey(id))
				joinOrCreateCombatSession(server, player);
		}

		Iterator<Map.Entry<UUID, UUID>> sourceIterator = SOURCE_SESSION.entrySet().iterator();
		while (sourceIterator.hasNext()) {
			Map.Entry<UUID, UUID> entry = sourceIterator.next();
			if (activeSources.contains(entry.getKey()))
				continue;
			CombatSession session = COMBAT_SESSIONS.get(entry.getValue());
			if (session != null)
				session.sources.remove(entry.getKey());
			sourceIterator.remove();
		}

		int now = server.m_129921_();
		Iterator<CombatSession> sessions = COMBAT_SESSIONS.values().iterator();
		while (sessions.hasNext()) {
			CombatSession session = sessions.next();
			// Sources that went offline are removed even if their SOURCE_SESSION entry was already
			// dropped.
			session.sources.removeIf(sourceId -> server.m_6846_().m_11259_(sourceId) == null);
			// The start check runs before the removal check, and it requires at least one source,
			// so a session emptied in this pass is removed without starting a track.
			if (!session.trackRunning && !session.sources.isEmpty() && now >= session.nextTrackTick)
				startCombatTrack(server, session);
			if (session.sources.isEmpty())
				sessions.remove();
		}
	}

	/**
	 * Scans every source of every session in the same level and joins the session with the nearest
	 * one within 200 blocks. Example: sources at 150 and 180 blocks in two sessions means the
	 * player joins the first session; if none is within 200 blocks, a new session starts.
	 */
	private static void joinOrCreateCombatSession(MinecraftServer server, ServerPlayer source) {
		CombatSession best = null;
		double bestDistance = Double.MAX_VALUE;
		for (CombatSession session : COMBAT_SESSIONS.values()) {
			for (UUID sourceId : session.sources) {
				ServerPlayer other = server.m_6846_().m_11259_(sourceId);
				if (other == null || other.m_284548_() != source.m_284548_())
					continue;
				double distance = source.m_20280_(other);
				if (distance <= COMBAT_JOIN_SQUARED && distance < bestDistance) {
					best = session;
					bestDistance = distance;
				}
			}
		}
		if (best == null) {
			best = new CombatSession(UUID.randomUUID());
			COMBAT_SESSIONS.put(best.id, best);
		}
		best.sources.add(source.m_20148_());
		SOURCE_SESSION.put(source.m_20148_(), best.id);
		// nextTrackTick is 0 only before a session's first start attempt, since every later
		// assignment is the current tick plus at least 200 or Integer.MAX_VALUE, so only a new
		// session starts a track here.
		if (!best.trackRunning && best.nextTrackTick == 0)
			startCombatTrack(server, best);
	}

	/**
	 * Picks a random combat track other than the session's previous one and sends it
	 * to every nearby listener with base music enabled.
	 */
	private static void startCombatTrack(MinecraftServer server, CombatSession session) {
		String selected = chooseDifferent(COMBAT_TRACKS, session.lastTrack, server.m_129783_().f_46441_);
		session.lastTrack = selected;
		// The new sequence makes combatFinished ignore late end reports for earlier tracks of this
		// session.
		session.sequence++;
		session.trackRunning = true;
		// Integer.MAX_VALUE keeps updateCombat's tick check false while the track runs, so only a
		// finish report or a lost listener can free the session.
		session.nextTrackTick = Integer.MAX_VALUE;
		// Listeners are chosen again for each track; a player who comes into range mid-track hears
		// the next one.
		session.listeners.clear();
		for (ServerPlayer listener : server.m_6846_().m_11314_()) {
			if (isBaseMusicEnabled(listener) && isNearAnyCombatSource(server, listener, session.sources)) {
				session.listeners.add(listener.m_20148_());
				send(listener, MusicMessage.combat(session.id, session.sequence,
						new ResourceLocation("culling", selected)));
			}
		}
		// With nobody to play to, no end report can arrive, so the session retries 200 ticks
		// later.
		if (session.listeners.isEmpty()) {
			session.trackRunning = false;
			session.nextTrackTick = server.m_129921_() + 200;
		}
	}

	/**
	 * True if any online source is in the listener's level within 100 blocks; sources in other
	 * levels or offline never count.
	 */
	private static boolean isNearAnyCombatSource(MinecraftServer server, ServerPlayer listener, Set<UUID> sources) {
		for (UUID sourceId : sources) {
			ServerPlayer source = server.m_6846_().m_11259_(sourceId);
			if (source != null && source.m_284548_() == listener.m_284548_()
					&& source.m_20280_(listener) <= COMBAT_RADIUS_SQUARED)
				return true;
		}
		return false;
	}

	/**
	 * Accepts only a report for the session's current running sequence from a player who was sent
	 * that track. The first valid report stops the track and schedules the next one; later reports
	 * for the same sequence find trackRunning false and are ignored.
	 */
	private static void combatFinished(ServerPlayer sender, UUID sessionId, int sequence) {
		CombatSession session = COMBAT_SESSIONS.get(sessionId);
		if (session == null || !session.trackRunning || session.sequence != sequence
				|| !session.listeners.contains(sender.m_20148_()))
			return;
		session.trackRunning = false;
		int pause = 200 + sender.m_217043_().m_188503_(301);
		session.nextTrackTick = sender.m_20194_().m_129921_() + pause;
	}

	/**
	 * Watches the jujutsucraft jackpot effect and does nothing if that effect is not registered. A
	 * rising edge may start a Jackpot track with no expiry, and a falling edge stops the player's
	 * special.
	 */
	private static void updateJackpots(MinecraftServer server) {
		MobEffect jackpot = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "jackpot"));
		if (jackpot == null)
			return;
		Set<UUID> online = new HashSet<>();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			UUID id = player.m_20148_();
			online.add(id);
			boolean active = player.m_21023_(jackpot);
			boolean wasActive = ACTIVE_JACKPOTS.contains(id);
			if (active && !wasActive) {
				ACTIVE_JACKPOTS.add(id);
				// Rolls below 40 pick jackpot1 and rolls from 40 to 79 pick jackpot2; higher rolls
				// still mark the jackpot active but play nothing.
				int roll = player.m_217043_().m_188503_(100);
				if (roll < 80)
					startSpecial(player, new ResourceLocation("culling", roll < 40 ? "jackpot1" : "jackpot2"), 60.0F, Priority.JACKPOT, -1);
			} else if (!active && wasActive) {
				ACTIVE_JACKPOTS.remove(id);
				stopSpecial(server, id);
			}
		}
		// Players who went offline while their effect was active are cleared and their specials
		// stopped, since the loop above only visits online players.
		Set<UUID> disconnected = new HashSet<>(ACTIVE_JACKPOTS);
		disconnected.removeAll(online);
		for (UUID id : disconnected) {
			ACTIVE_JACKPOTS.remove(id);
			stopSpecial(server, id);
		}
	}

	/** Starts an Awakening track around the carrier for the given number of ticks. */
	public static void startAwakening(ServerPlayer carrier, ResourceLocation track, int durationTicks) {
		startSpecial(carrier, track, 60.0F, Priority.AWAKENING, durationTicks);
	}

	/** Stops the carrier's Awakening track, if one is playing. */
	public static void stopAwakening(MinecraftServer server, UUID carrierId) {
		SpecialSession session = SPECIALS.get(carrierId);
		if (session != null && session.priority == Priority.AWAKENING)
			stopSpecial(server, carrierId);
	}

	/**
	 * Ignored while music is locked or the carrier has no server. The carrier's previous special
	 * is stopped, with notifications, before the new one replaces it. A negative duration means no
	 * expiry; otherwise, e.g. tick 1000 with 600 ticks gives expiresAt 1600. updateSpecials then
	 * runs at once, so listeners in range start without waiting for the tick loop.
	 */
	private static void startSpecial(ServerPlayer carrier, ResourceLocation track, float radius, int priority, int durationTicks) {
		MinecraftServer server = carrier.m_20194_();
		if (server == null || !getData(server).unlocked)
			return;
		stopSpecial(server, carrier.m_20148_());
		int expiresAt = durationTicks < 0 ? -1 : server.m_129921_() + durationTicks;
		SpecialSession session = new SpecialSession(carrier.m_20148_(), track, radius, priority, expiresAt, ++nextSpecialSequence);
		SPECIALS.put(carrier.m_20148_(), session);
		updateSpecials(server);
	}

	/**
	 * Ends expired special tracks and starts, for each listener, the nearby special
	 * track with the highest priority.
	 */
	private static void updateSpecials(MinecraftServer server) {
		// Ended carriers are collected first and stopped afterwards, because stopSpecial removes
		// entries from SPECIALS.
		List<UUID> ended = new ArrayList<>();
		for (SpecialSession session : SPECIALS.values()) {
			ServerPlayer carrier = server.m_6846_().m_11259_(session.carrierId);
			if (carrier == null || (session.expiresAt >= 0 && server.m_129921_() >= session.expiresAt))
				ended.add(session.carrierId);
		}
		for (UUID id : ended)
			stopSpecial(server, id);

		Map<UUID, SpecialSession> selected = new HashMap<>();
		Map<UUID, Double> selectedDistance = new HashMap<>();
		for (ServerPlayer listener : server.m_6846_().m_11314_()) {
			// The default of 0 lets any Awakening count as new, since sequences start at 1.
			long lastAwakening = LAST_AWAKENING_HEARD.getOrDefault(listener.m_20148_(), 0L).longValue();
			// Highest priority the listener already hears; a non-Awakening session is considered
			// only if it is strictly higher.
			int currentPriority = Integer.MIN_VALUE;
			for (SpecialSession active : SPECIALS.values()) {
				if (active.listeners.contains(listener.m_20148_()))
					currentPriority = Math.max(currentPriority, active.priority);
			}

			for (SpecialSession session : SPECIALS.values()) {
				if (session.listeners.contains(listener.m_20148_()))
					continue;
				// An Awakening is judged only by its sequence, so a newer one can take over
				// whatever the listener hears, while one already heard or older is never offered
				// again.
				if (session.priority == Priority.AWAKENING ? session.sequence <= lastAwakening
						: session.priority <= currentPriority)
					continue;
				ServerPlayer carrier = server.m_6846_().m_11259_(session.carrierId);
				if (carrier == null || carrier.m_284548_() != listener.m_284548_())
					continue;
				double distance = listener.m_20280_(carrier);
				if (distance > session.radius * session.radius)
					continue;

				SpecialSession previous = selected.get(listener.m_20148_());
				double previousDistance = selectedDistance.getOrDefault(listener.m_20148_(), Double.MAX_VALUE);
				// Higher priority wins. Ties between Awakenings go to the newest sequence; other
				// ties go to the nearer carrier and then to the smaller carrier UUID, so the
				// choice does not depend on map order.
				if (previous == null || session.priority > previous.priority
						|| session.priority == previous.priority && (session.priority == Priority.AWAKENING
								? session.sequence > previous.sequence
								: distance < previousDistance || distance == previousDistance
												&& session.carrierId.compareTo(previous.carrierId) < 0)) {
					selected.put(listener.m_20148_(), session);
					selectedDistance.put(listener.m_20148_(), distance);
				}
			}
		}

		for (Map.Entry<UUID, SpecialSession> entry : selected.entrySet()) {
			SpecialSession session = entry.getValue();
			UUID listenerId = entry.getKey();
			ServerPlayer listener = server.m_6846_().m_11259_(listenerId);
			// add returns false if the listener already hears this session, which prevents a
			// duplicate start message.
			if (listener == null || !session.listeners.add(listenerId))
				continue;
			// Recording the sequence keeps this Awakening from being offered again, and dropping
			// the listener from all other sessions means their later stops send this listener
			// nothing.
			if (session.priority == Priority.AWAKENING) {
				LAST_AWAKENING_HEARD.put(listenerId, session.sequence);
				for (SpecialSession previous : SPECIALS.values()) {
					if (previous != session)
						previous.listeners.remove(listenerId);
				}
			}
			send(listener, MusicMessage.specialStart(session.carrierId, session.track,
					session.radius, session.priority));
		}
	}

	/** Whether an Awakening track not older than the last one heard is within range of the listener. */
	public static boolean isAwakeningAudibleTo(ServerPlayer listener) {
		// Uses < where updateSpecials uses <=, so the Awakening the listener is already hearing
		// still counts as audible.
		long lastAwakening = LAST_AWAKENING_HEARD.getOrDefault(listener.m_20148_(), 0L).longValue();
		for (SpecialSession session : SPECIALS.values()) {
			if (session.priority != Priority.AWAKENING || session.sequence < lastAwakening)
				continue;
			ServerPlayer carrier = listener.m_20194_() == null ? null : listener.m_20194_().m_6846_().m_11259_(session.carrierId);
			if (carrier != null && carrier.m_284548_() == listener.m_284548_()
					&& listener.m_20280_(carrier) <= session.radius * session.radius)
				return true;
		}
		return false;
	}

	/**
	 * A null server is tolerated because logout may pass one. Only listeners still online are sent
	 * the stop message.
	 */
	private static void stopSpecial(MinecraftServer server, UUID carrierId) {
		if (server == null)
			return;
		SpecialSession session = SPECIALS.remove(carrierId);
		if (session == null)
			return;
		for (UUID listenerId : session.listeners) {
			ServerPlayer listener = server.m_6846_().m_11259_(listenerId);
			if (listener != null)
				send(listener, MusicMessage.specialStop(carrierId, session.priority));
		}
	}

	/**
	 * Resets every runtime map and the special sequence counter together, so old sequences cannot
	 * outrank new ones; clients receive stop-all only when notifyClients is set.
	 */
	private static void clearRuntime(MinecraftServer server, boolean notifyClients) {
		if (notifyClients) {
			for (ServerPlayer player : server.m_6846_().m_11314_())
				send(player, MusicMessage.stopAll());
		}
		LAST_STATE.clear();
		COMBAT_SESSIONS.clear();
		SOURCE_SESSION.clear();
		SPECIALS.clear();
		LAST_AWAKENING_HEARD.clear();
		nextSpecialSequence = 0L;
		ACTIVE_JACKPOTS.clear();
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		unlockGeneration++;
		clearRuntime(event.getServer(), false);
	}

	private static String chooseDifferent(String[] tracks, String previous, RandomSource random) {
		// The one-track case returns early because the retry loop below could never find a
		// different track. With no previous track, the first pick is accepted.
		if (tracks.length == 1)
			return tracks[0];
		String selected;
		do {
			selected = tracks[random.m_188503_(tracks.length)];
		} while (selected.equals(previous));
		return selected;
	}

	/**
	 * Reads a boolean through the player variables capability. It yields false when the capability
	 * is absent or the name is neither supported field; the array lets the lambda pass back a
	 * value.
	 */
	private static boolean readBooleanVariable(Entity entity, String fieldName) {
		boolean[] result = {false};
		entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(capability -> {
			CullingModVariables.PlayerVariables variables = (CullingModVariables.PlayerVariables)capability;
			if ("InCombat".equals(fieldName))
				result[0] = variables.InCombat;
			else if ("InDanger".equals(fieldName))
				result[0] = variables.InDanger;
		});
		return result[0];
	}

	private static MusicData getData(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(MusicData::load, MusicData::new, DATA_NAME);
	}

	/**
	 * Reads the game flow system's saved phase by reflection; a phase of 4 or more counts as
	 * started, and any failure, such as a missing class, method or field, gives false.
	 */
	private static boolean isExistingGameAlreadyStarted(MinecraftServer server) {
		try {
			Class<?> flowClass = Class.forName("net.mcreator.culling.CullingGameFlowSystem");
			Method getDataMethod = flowClass.getDeclaredMethod("getData", MinecraftServer.class);
			getDataMethod.setAccessible(true);
			Object flowData = getDataMethod.invoke(null, server);
			Field phaseField = flowData.getClass().getDeclaredField("phase");
			phaseField.setAccessible(true);
			return phaseField.getInt(flowData) >= 4;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void send(ServerPlayer player, MusicMessage message) {
		NETWORK.send(PacketDistributor.PLAYER.with(() -> player), message);
	}

	/**
	 * Client-side entry point: sends back the session id and sequence from a combat message once
	 * its track has finished playing.
	 */
	public static void reportCombatFinished(UUID sessionId, int sequence) {
		NETWORK.sendToServer(new CombatFinishedMessage(sessionId, sequence));
	}

	/**
	 * Persists the two flags; missing tags read as false, so a new save starts uninitialized and
	 * locked until onServerStarted sets them.
	 */
	public static final class MusicData extends SavedData {
		private boolean unlocked;
		private boolean initialized;

		private static MusicData load(CompoundTag tag) {
			MusicData data = new MusicData();
			data.unlocked = tag.m_128471_("Unlocked");
			data.initialized = tag.m_128471_("Initialized");
			return data;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			tag.m_128379_("Unlocked", unlocked);
			tag.m_128379_("Initialized", initialized);
			return tag;
		}
	}

	private record PlayerState(boolean unlocked, boolean inCombat, boolean inDanger) {
	}

	/**
	 * Sources are the in-combat players who keep the session alive; listeners are the players who
	 * were sent the current track and may report its end.
	 */
	private static final class CombatSession {
		private final UUID id;
		private final Set<UUID> sources = new HashSet<>();
		private final Set<UUID> listeners = new HashSet<>();
		private String lastTrack;
		private int sequence;
		private int nextTrackTick;
		private boolean trackRunning;

		private CombatSession(UUID id) {
			this.id = id;
		}
	}

	/**
	 * All fields except the listener set are fixed at creation; expiresAt is -1 when the session
	 * never expires on its own.
	 */
	private static final class SpecialSession {
		private final UUID carrierId;
		private final ResourceLocation track;
		private final float radius;
		private final int priority;
		private final int expiresAt;
		private final long sequence;
		private final Set<UUID> listeners = new HashSet<>();

		private SpecialSession(UUID carrierId, ResourceLocation track, float radius,
				int priority, int expiresAt, long sequence) {
			this.carrierId = carrierId;
			this.track = track;
			this.radius = radius;
			this.priority = priority;
			this.expiresAt = expiresAt;
			this.sequence = sequence;
		}
	}

	/**
	 * Higher numbers win when updateSpecials chooses a session for a listener; the value is also
	 * sent to clients in special start and stop messages.
	 */
	private static final class Priority {
		private static final int NORMAL = 0;
		private static final int DANGER = 1;
		private static final int COMBAT = 2;
		private static final int JACKPOT = 3;
		private static final int AWAKENING = 4;
	}

	/**
	 * One class carries six packet kinds; the type decides which fields are set, written and read,
	 * and the other fields keep their defaults.
	 */
	public static final class MusicMessage {
		private static final int STATE = 0;
		private static final int COMBAT = 1;
		private static final int SPECIAL_START = 2;
		private static final int SPECIAL_STOP = 3;
		private static final int STOP_ALL = 4;
		private static final int PREFERENCE = 5;

		private final int type;
		private boolean unlocked;
		private boolean inCombat;
		private boolean inDanger;
		private UUID sessionId;
		private int sequence;
		private UUID carrierId;
		private ResourceLocation track;
		private float radius;
		private int priority;
		private boolean baseMusicEnabled;

		private MusicMessage(int type) {
			this.type = type;
		}

		public int type() {
			return type;
		}

		public boolean unlocked() {
			return unlocked;
		}

		public boolean inCombat() {
			return inCombat;
		}

		public boolean inDanger() {
			return inDanger;
		}

		public UUID sessionId() {
			return sessionId;
		}

		public int sequence() {
			return sequence;
		}

		public UUID carrierId() {
			return carrierId;
		}

		public ResourceLocation track() {
			return track;
		}

		public float radius() {
			return radius;
		}

		public int priority() {
			return priority;
		}

		public boolean baseMusicEnabled() {
			return baseMusicEnabled;
		}

		private static MusicMessage state(boolean unlocked, boolean inCombat, boolean inDanger) {
			MusicMessage message = new MusicMessage(STATE);
			message.unlocked = unlocked;
			message.inCombat = inCombat;
			message.inDanger = inDanger;
			return message;
		}

		private static MusicMessage combat(UUID sessionId, int sequence, ResourceLocation track) {
			MusicMessage message = new MusicMessage(COMBAT);
			message.sessionId = sessionId;
			message.sequence = sequence;
			message.track = track;
			return message;
		}

		private static MusicMessage specialStart(UUID carrierId, ResourceLocation track, float radius, int priority) {
			MusicMessage message = new MusicMessage(SPECIAL_START);
			message.carrierId = carrierId;
			message.track = track;
			message.radius = radius;
			message.priority = priority;
			return message;
		}

		private static MusicMessage specialStop(UUID carrierId, int priority) {
			MusicMessage message = new MusicMessage(SPECIAL_STOP);
			message.carrierId = carrierId;
			message.priority = priority;
			return message;
		}

		private static MusicMessage stopAll() {
			return new MusicMessage(STOP_ALL);
		}

		private static MusicMessage preference(boolean enabled) {
			MusicMessage message = new MusicMessage(PREFERENCE);
			message.baseMusicEnabled = enabled;
			return message;
		}

		private static void encode(MusicMessage message, FriendlyByteBuf buffer) {
			// The type is written as a single byte, so every type value must fit in one; STOP_ALL
			// writes nothing after it.
			buffer.writeByte(message.type);
			switch (message.type) {
				case STATE -> {
					buffer.writeBoolean(message.unlocked);
					buffer.writeBoolean(message.inCombat);
					buffer.writeBoolean(message.inDanger);
				}
				case COMBAT -> {
					buffer.m_130077_(message.sessionId);
					buffer.m_130130_(message.sequence);
					buffer.m_130085_(message.track);
				}
				case SPECIAL_START -> {
					buffer.m_130077_(message.carrierId);
					buffer.m_130085_(message.track);
					buffer.writeFloat(message.radius);
					buffer.m_130130_(message.priority);
				}
				case SPECIAL_STOP -> {
					buffer.m_130077_(message.carrierId);
					buffer.m_130130_(message.priority);
				}
				case PREFERENCE -> buffer.writeBoolean(message.baseMusicEnabled);
			}
		}

		private static MusicMessage decode(FriendlyByteBuf buffer) {
			// Fields are read in exactly the order encode writes them; a type with no case here
			// gives a message with no payload.
			MusicMessage message = new MusicMessage(buffer.readByte());
			switch (message.type) {
				case STATE -> {
					message.unlocked = buffer.readBoolean();
					message.inCombat = buffer.readBoolean();
					message.inDanger = buffer.readBoolean();
				}
				case COMBAT -> {
					message.sessionId = buffer.m_130259_();
					message.sequence = buffer.m_130242_();
					message.track = buffer.m_130281_();
				}
				case SPECIAL_START -> {
					message.carrierId = buffer.m_130259_();
					message.track = buffer.m_130281_();
					message.radius = buffer.readFloat();
					message.priority = buffer.m_130242_();
				}
				case SPECIAL_STOP -> {
					message.carrierId = buffer.m_130259_();
					message.priority = buffer.m_130242_();
				}
				case PREFERENCE -> message.baseMusicEnabled = buffer.readBoolean();
			}
			return message;
		}

		/**
		 * Work is queued to the main thread and runs only on the client side, so a server never
		 * reaches the client handler.
		 */
		private static void handle(MusicMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> CullingMusicClient.handle(message)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Sent by a client when its combat track ends, naming the session and track sequence it
	 * played.
	 */
	public static final class CombatFinishedMessage {
		private final UUID sessionId;
		private final int sequence;

		public CombatFinishedMessage(UUID sessionId, int sequence) {
			this.sessionId = sessionId;
			this.sequence = sequence;
		}

		private static void encode(CombatFinishedMessage message, FriendlyByteBuf buffer) {
			buffer.m_130077_(message.sessionId);
			buffer.m_130130_(message.sequence);
		}

		private static CombatFinishedMessage decode(FriendlyByteBuf buffer) {
			return new CombatFinishedMessage(buffer.m_130259_(), buffer.m_130242_());
		}

		/**
		 * combatFinished is queued to the main thread because it changes session maps that the
		 * server tick loop also uses; a message with no sender is dropped.
		 */
		private static void handle(CombatFinishedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayer sender = context.getSender();
				if (sender != null)
					CullingMusicSystem.combatFinished(sender, message.sessionId, message.sequence);
			});
			context.setPacketHandled(true);
		}
	}

	@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class NetworkSetup {
		private NetworkSetup() {
		}

		@SubscribeEvent
		public static void onCommonSetup(FMLCommonSetupEvent event) {
			event.enqueueWork(CullingMusicSystem::registerNetwork);
		}
	}
}
