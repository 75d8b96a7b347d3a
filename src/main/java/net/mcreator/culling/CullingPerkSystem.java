/*
 * Keeps three perk slots per player for the current game, stored by player UUID in world saved
 * data and checked against the game serial from BindingVowState. Player ticks, advancement events,
 * client requests and operator commands all go through ensure and progress, which create a first
 * roll when allowed and apply milestone unlocks. Every stored change passes through put, which
 * posts a Changed event. After a change, send builds a snapshot of state, mastery, combat flag,
 * display timers and character info for CullingPerkNetwork. Two in-memory maps, for request
 * throttling and perk displays, are cleared on logout and server stop.
 */
package net.mcreator.culling;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingPerkSystem {
	/**
	 * One shared SecureRandom feeds both the first rolls in ensure and rerolls in request.
	 */
	private static final Random RANDOM = new SecureRandom();
	/**
	 * Holds the tick of each player's last accepted request; request drops any request that
	 * arrives within 5 ticks of it. It is never saved.
	 */
	private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();
	public static final String FOUNDATION_NOTICE = "Foundation build: perk effects are not connected yet.";
	/**
	 * Set after the first failed reflective lookup, so the mastery error is printed only once
	 * while the class stays loaded.
	 */
	private static boolean warnedMastery;
	/**
	 * Perk display timers per player and perk id; each entry carries the roll UUID it was made
	 * for, and displaySnapshot skips entries from another roll.
	 */
	private static final Map<UUID, Map<String, Display>> DISPLAYS = new HashMap<>();

	private CullingPerkSystem() {
	}

	/**
	 * Posted whenever a player's stored state is replaced; previous can be null or a state from an
	 * earlier game when ensure makes the first roll of a game.
	 */
	public final static class Changed extends Event {
		private final ServerPlayer player;
		private final CullingPerkRules.State previous;
		private final CullingPerkRules.State current;

		public Changed(ServerPlayer player, CullingPerkRules.State previous, CullingPerkRules.State current) {
			this.player = player;
			this.previous = previous;
			this.current = current;
		}

		public ServerPlayer player() {
			return player;
		}

		public CullingPerkRules.State previous() {
			return previous;
		}

		public CullingPerkRules.State current() {
			return current;
		}
	}

	/**
	 * Returns null when there is no entry or the entry belongs to another game serial. Reading can
	 * also write: if the catalog now gives a different non-empty tier, the state is rebuilt with
	 * revision + 1, stored and announced with Changed.
	 */
	public static CullingPerkRules.State state(ServerPlayer player) {
		PerkData data = data(player.m_20194_());
		CullingPerkRules.State existing = data.players.get(player.m_20148_());
		if (existing == null || existing.game() != BindingVowState.getGameSerial(player.m_20194_()))
			return null;
		String tier = CullingPerkCatalog.tier(existing.character());
		if (!tier.isEmpty() && !tier.equals(existing.tier())) {
			CullingPerkRules.State previous = existing;
			existing = new CullingPerkRules.State(existing.roll(), existing.game(), existing.revision() + 1,
					existing.character(), tier, existing.slots(), existing.milestones(), existing.rerolls());
			data.players.put(player.m_20148_(), existing);
			data.m_77762_();
			MinecraftForge.EVENT_BUS.post(new Changed(player, previous, existing));
		}
		// Copies the tier into persistent data so ensure can fall back to it when the catalog
		// gives no tier for a character.
		if (!existing.tier().isEmpty() && !existing.tier().equals(player.getPersistentData().m_128461_("CullingPerkTier")))
			player.getPersistentData().m_128359_("CullingPerkTier", existing.tier());
		return existing;
	}

	public static boolean hasPerk(ServerPlayer player, String id) {
		CullingPerkRules.State state = state(player);
		return state != null && state.has(id);
	}

	/**
	 * Fetches or creates the saved data under the fixed key. When the game serial differs from
	 * lastGame, it stores the serial and sets notBefore 40 ticks ahead: a game noticed at tick
	 * 1000 allows no automatic roll before tick 1040.
	 */
	private static PerkData data(MinecraftServer server) {
		PerkData data = server.m_129783_().m_8895_().m_164861_(PerkData::load, PerkData::new,
				"culling_perks_v1");
		int serial = BindingVowState.getGameSerial(server);
		if (data.lastGame != serial) {
			data.lastGame = serial;
			// Hold off automatic rolls for a short moment after a new game begins.
			data.notBefore = server.m_129921_() + 40;
			data.m_77762_();
		}
		return data;
	}

	/**
	 * Compares by identity: the rules methods hand back the same instance when nothing changed,
	 * and request relies on this too. An unchanged result is therefore neither stored nor
	 * announced.
	 */
	private static void put(ServerPlayer player, CullingPerkRules.State previous, CullingPerkRules.State state) {
		if (previous == state)
			return;
		PerkData data = data(player.m_20194_());
		data.players.put(player.m_20148_(), state);
		data.m_77762_();
		MinecraftForge.EVENT_BUS.post(new Changed(player, previous, state));
	}

	/**
	 * Returns the current state, or tries to create one. Without force it refuses while the serial
	 * is 0 or below, before notBefore, or when the player fails either of the m_5833_ or m_6084_
	 * checks. Operator commands pass force to skip those checks, but a character is still needed.
	 */
	private static CullingPerkRules.State ensure(ServerPlayer player, boolean force) {
		CullingPerkRules.State state = state(player);
		if (state != null)
			return state;
		PerkData data = data(player.m_20194_());
		int serial = BindingVowState.getGameSerial(player.m_20194_());
		if (!force && (serial <= 0 || player.m_20194_().m_129921_() < data.notBefore || player.m_5833_()
				|| !player.m_6084_()))
			return null;
		String character = character(player);
		if (character.isEmpty())
			return null;
		String tier = CullingPerkCatalog.tier(character);
		// With no catalog tier, the tier saved earlier in persistent data is reused in upper case;
		// if that is also empty, the tier stays empty.
		if (tier.isEmpty())
			tier = player.getPersistentData().m_128461_("CullingPerkTier").toUpperCase(Locale.ROOT);
		if (!tier.isEmpty())
			player.getPersistentData().m_128359_("CullingPerkTier", tier);
		state = CullingPerkRules.initial(serial, character, tier, RANDOM);
		// The old stored entry, which may be from an earlier game or absent, becomes the previous
		// value of the Changed event.
		put(player, data.players.get(player.m_20148_()), state);
		player.m_5661_(Component.m_237113_("Your three perks have been determined. You have "
				+ state.rerolls() + " perk reroll" + (state.rerolls() == 1 ? "" : "s")
				+ ". Open the Perks menu to view them."), false);
		return state;
	}

	/**
	 * Creates the state if allowed, then feeds the rules three inputs: the grade 1 advancement,
	 * the special grade advancement and mastery. A new state is stored, announced and pushed to
	 * the client.
	 */
	private static CullingPerkRules.State progress(ServerPlayer player) {
		CullingPerkRules.State previous = ensure(player, false);
		if (previous == null)
			return null;
		CullingPerkRules.State current = CullingPerkRules.progress(previous,
				advancement(player, "sorcerer_grade_1"), advancement(player, "sorcerer_grade_special"),
				mastery(player));
		if (current != previous) {
			put(player, previous, current);
			// A message goes out only for a milestone bit that is newly set and whose slot was not
			// already unlocked. For example, milestones going from 0b001 to 0b011 announce slot 1
			// only. Only slot 0 adds the reroll note.
			for (int slot = 0; slot < 3; slot++) {
				if ((current.milestones() & (1 << slot)) != 0 && (previous.milestones() & (1 << slot)) == 0
						&& !previous.unlocked(slot)) {
					String message = "Perk unlocked: " + CullingPerkCatalog.get(current.slots().get(slot)).title();
					if (slot == 0)
						message += ". +1 perk reroll";
					player.m_5661_(Component.m_237113_(message), false);
				}
			}
			send(player, false, FOUNDATION_NOTICE);
		}
		return current;
	}

	/**
	 * Reads the advancement from the jujutsucraft namespace; a missing advancement counts as not
	 * done.
	 */
	private static boolean advancement(ServerPlayer player, String path) {
		Advancement advancement = player.m_20194_().m_129889_()
				.m_136041_(new ResourceLocation("jujutsucraft", path));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	/**
	 * Looks up the capability class and its field by reflection on every call. Any reflective
	 * failure yields 0. A negative or non-finite value is also reported as 0: for example, -3 or
	 * NaN gives 0.
	 */
	public static double mastery(ServerPlayer player) {
		try {
			Class<?> variables = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capability = variables.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			@SuppressWarnings("unchecked")
			Capability<Object> typed = (Capability<Object>) capability;
			Object value = player.getCapability(typed).orElse(null);
			if (value == null)
				return 0D;
			double mastery = value.getClass().getField("PlayerTechniqueUsedNumber").getDouble(value);
			return Double.isFinite(mastery) ? Math.max(0D, mastery) : 0D;
		} catch (ReflectiveOperationException ex) {
			if (!warnedMastery) {
				warnedMastery = true;
				System.err.println("[Culling Perks] Mastery lookup failed: " + ex);
			}
			return 0D;
		}
	}

	/**
	 * Falls back to true when the capability is absent, so players without it can never reroll.
	 */
	public static boolean inCombat(ServerPlayer player) {
		return player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY)
				.map(variables -> variables.InCombat).orElse(true);
	}

	/**
	 * Ignored unless the player's current state holds the perk. Durations become absolute ticks:
	 * remaining 100 at tick 2000 gives activeUntil 2100, and 0 or less gives 0, meaning untimed.
	 * The level is clamped to 0..3, so 5 becomes 3.
	 */
	public static void updateDisplay(ServerPlayer player, String id, boolean active, int remainingTicks,
			int cooldownTicks, int level) {
		CullingPerkRules.State state = state(player);
		if (state == null || !state.has(id))
			return;
		long currentTick = player.m_20194_().m_129921_();
		DISPLAYS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>()).put(id,
				new Display(state.roll(), active, remainingTicks > 0 ? currentTick + remainingTicks : 0L,
						cooldownTicks > 0 ? currentTick + cooldownTicks : 0L, Math.max(0, Math.min(3, level))));
		send(player, false, FOUNDATION_NOTICE);
	}

	/**
	 * Removing an id that is not present still sends a fresh snapshot.
	 */
	public static void clearDisplay(ServerPlayer player, String id) {
		Map<String, Display> displays = DISPLAYS.get(player.m_20148_());
		if (displays != null)
			displays.remove(id);
		send(player, false, FOUNDATION_NOTICE);
	}

	/**
	 * Builds one entry for each slot of the current state that has a display from the same roll.
	 * The result is empty when the state or the player's display map is null.
	 */
	private static CompoundTag displaySnapshot(ServerPlayer player, CullingPerkRules.State state) {
		CompoundTag root = new CompoundTag();
		if (state == null)
			return root;
		Map<String, Display> displays = DISPLAYS.get(player.m_20148_());
		if (displays == null)
			return root;
		long currentTick = player.m_20194_().m_129921_();
		for (String id : state.slots()) {
			Display display = displays.get(id);
			if (display == null || !display.roll().equals(state.roll()) || !state.has(id))
				continue;
			CompoundTag entry = new CompoundTag();
			// An untimed display stays active; a timed one stops at activeUntil, so with
			// activeUntil 2100 it is inactive from tick 2100.
			boolean active = display.active() && (display.activeUntil() == 0L
					|| display.activeUntil() > currentTick);
			entry.m_128379_("Active", active);
			// For untimed displays activeUntil is 0, the difference is negative and the value is
			// clamped to 0. Cooldown works the same way: cooldownUntil 2100 at tick 2040 gives 60.
			entry.m_128405_("Remaining", (int) Math.max(0L, display.activeUntil() - currentTick));
			entry.m_128379_("Timed", display.activeUntil() > 0L);
			entry.m_128405_("Cooldown", (int) Math.max(0L, display.cooldownUntil() - currentTick));
			entry.m_128405_("Level", display.level());
			root.m_128365_(id, entry);
		}
		return root;
	}

	/**
	 * A drafted character in persistent data wins after normalizing. Otherwise the technique id is
	 * mapped to a character, and any unmapped id gives the empty string, which makes ensure return
	 * null.
	 */
	private static String character(ServerPlayer player) {
		String explicit = CullingPerkCatalog.normalize(player.getPersistentData().m_128461_("culling_draft_character"));
		if (!explicit.isEmpty())
			return explicit;
		return switch (BindingVowContext.getTechnique(player)) {
			case -1 -> "toji";
			case 1 -> "sukuna";
			case 2 -> "gojo";
			case 4 -> "jogo";
			case 5 -> "yuta";
			case 6 -> "megumi";
			case 7 -> "kashimo";
			case 8 -> "dagon";
			case 9 -> "yuki";
			case 10 -> "choso";
			case 12 -> "ishigori";
			case 13 -> "nanami";
			case 14 -> "hanami";
			case 15 -> "mahito";
			case 16 -> "mahoraga";
			case 18 -> "geto";
			case 19 -> "naoya";
			case 20 -> "todo";
			case 21 -> "yuji";
			case 23 -> "kurourushi";
			case 24 -> "uraume";
			case 27 -> "higuruma";
			case 29 -> "hakari";
			case 38 -> "uro";
			case 39 -> "yorozu";
			default -> "";
		};
	}

	private static void send(ServerPlayer player, boolean openMenu, String status) {
		send(player, openMenu, status, false);
	}

	/**
	 * Calls state again, which may itself raise the tier. With no state, the given status is
	 * replaced by a waiting message. includeIndex adds the shared index under "Index".
	 */
	private static void send(ServerPlayer player, boolean openMenu, String status, boolean includeIndex) {
		CullingPerkRules.State state = state(player);
		CompoundTag characterInfo = CullingCharacterInfo.snapshot(player);
		if (includeIndex)
			characterInfo.m_128365_("Index", CullingCharacterInfo.indexSnapshot(player.m_20194_()));
		CullingPerkNetwork.send(player, new CullingPerkNetwork.Snapshot(state, mastery(player),
				state == null ? "Waiting for the game to start and your character to be selected." : status,
				openMenu, inCombat(player), displaySnapshot(player, state), characterInfo));
	}

	/**
	 * Accepts only actions 0 to 3. 0 opens the menu, 1 rerolls, 2 refreshes with the index and 3
	 * claims Potential Man. The throttle is checked and stored before anything else: after an
	 * accepted request at tick 100, one at tick 103 is dropped and one at tick 105 goes through.
	 */
	public static void request(ServerPlayer player, int action, int slot, UUID roll, int revision) {
		if (action != 0 && action != 1 && action != 2 && action != 3)
			return;
		int now = player.m_20194_().m_129921_();
		Integer last = LAST_REQUEST.get(player.m_20148_());
		if (last != null && now - last < 5)
			return;
		LAST_REQUEST.put(player.m_20148_(), now);
		// Action 2 returns before progress, so a refresh never creates or advances a state.
		if (action == 2) {
			send(player, false, FOUNDATION_NOTICE, true);
			return;
		}
		// May create the first roll, which is why the menu action still gets a state after a game
		// starts.
		CullingPerkRules.State state = progress(player);
		if (action == 0) {
			send(player, true, FOUNDATION_NOTICE);
			return;
		}
		if (state == null || player.m_5833_() || !player.m_6084_()) {
			send(player, false, "Rerolls require an alive participant.");
			return;
		}
		if (action == 3) {
			// A claim is the one change allowed while in combat, since the combat check below
			// applies only to rerolls.
			CullingPerkRules.State claimed = CullingPerkRules.claimPotentialMan(state, slot, roll, revision);
			if (claimed == state) {
				send(player, false,
						"Potential Man was not claimed: the selection changed or it is already unlocked.");
				return;
			}
			put(player, state, claimed);
			player.m_5661_(Component.m_237113_(
					"Perk unlocked: " + CullingPerkCatalog.get("potential_man").title()
							+ ". +1 perk reroll"), false);
			send(player, false, "Potential Man claimed. This perk can no longer be rerolled.");
			return;
		}
		if (inCombat(player)) {
			send(player, false, "You cannot reroll perks while In Combat.");
			return;
		}
		// An out-of-range slot is not rejected here; reroll decides what to do with it and returns
		// the same instance if it refuses.
		if (slot >= 0 && slot < 3 && state.unlocked(slot)) {
			send(player, false, "Only locked perks can be rerolled. No reroll was spent.");
			return;
		}
		// The client's roll and revision are passed through so reroll can refuse a request made
		// against an older selection.
		CullingPerkRules.State next = CullingPerkRules.reroll(state, slot, roll, revision, RANDOM);
		if (next == state) {
			send(player, false, "Reroll not spent: the selection changed, no rerolls remain, "
					+ "or no replacement is available.");
			return;
		}
		put(player, state, next);
		send(player, false, "Rerolled slot " + (slot + 1) + ". " + FOUNDATION_NOTICE);
	}

	/**
	 * Runs at the end of a player tick when f_19797_ is a multiple of 20. A snapshot is sent each
	 * time, even when progress changed nothing.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
				&& player.f_19797_ % 20 == 0) {
			progress(player);
			send(player, false, FOUNDATION_NOTICE);
		}
	}

	/**
	 * Any advancement triggers progress; progress itself reads only the two grade advancements.
	 */
	@SubscribeEvent
	public static void earned(AdvancementEvent.AdvancementEarnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			progress(player);
	}

	/**
	 * Pushes the stored state without progressing it; the tick handler handles progress.
	 */
	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			send(player, false, FOUNDATION_NOTICE);
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			send(player, false, FOUNDATION_NOTICE);
	}

	/**
	 * Clears throttling and display timers, so displays do not survive a relog, while the saved
	 * perk state stays.
	 */
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		LAST_REQUEST.remove(event.getEntity().m_20148_());
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	/**
	 * Clears all in-memory maps and the character index cache so nothing carries over to the next
	 * server start.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		LAST_REQUEST.clear();
		DISPLAYS.clear();
		CullingCharacterInfo.clearIndexCache();
	}

	/**
	 * activeUntil and cooldownUntil are absolute ticks, with 0 meaning none; roll ties the display
	 * to one roll of the state.
	 */
	private record Display(UUID roll, boolean active, long activeUntil, long cooldownUntil, int level) {
	}

	/**
	 * The bare command progresses and opens the menu for the source's own player. The give, enroll
	 * and unlock subcommands all require m_6761_(2).
	 */
	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("CZperks").executes(context -> {
			progress(context.getSource().m_81375_());
			send(context.getSource().m_81375_(), true, FOUNDATION_NOTICE);
			return 1;
		}).then(giveCommand()).then(Commands.m_82127_("enroll").requires(source -> source.m_6761_(2))
				.then(Commands.m_82129_("players", EntityArgument.m_91470_()).executes(context -> {
					// Counts only players who end up with a state; ensure with force keeps an
					// existing roll and creates one only when a character is known.
					int count = 0;
					for (ServerPlayer player : EntityArgument.m_91477_(context, "players")) {
						if (ensure(player, true) != null) {
							progress(player);
							send(player, false, FOUNDATION_NOTICE);
							count++;
						}
					}
					int result = count;
					context.getSource().m_288197_(() -> Component
							.m_237113_("Enrolled " + result
									+ " player(s); existing rolls were preserved."), false);
					return count;
				}))).then(Commands.m_82127_("unlock").requires(source -> source.m_6761_(2))
						.then(Commands.m_82129_("players", EntityArgument.m_91470_())
								.then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 3))
										.executes(context -> {
											// The 1..3 argument becomes a 0..2 index. Slot 0
											// holding potential_man is claimed; otherwise progress
											// gets the matching input. For example, argument 3
											// becomes index 2 and calls progress with false, false
											// and 8000 mastery.
											int slot = IntegerArgumentType.getInteger(context, "slot") - 1;
											int count = 0;
											for (ServerPlayer player : EntityArgument.m_91477_(context, "players")) {
												CullingPerkRules.State before = ensure(player, true);
												if (before == null)
													continue;
												CullingPerkRules.State after = slot == 0
														&& before.slots().get(0).equals("potential_man")
														? CullingPerkRules.claimPotentialMan(before, 0,
																before.roll(), before.revision())
														: CullingPerkRules.progress(before, slot == 0,
																slot == 1, slot == 2 ? 8_000D : 0D);
												put(player, before, after);
												send(player, false, "Operator unlocked a perk for testing. "
														+ FOUNDATION_NOTICE);
												count++;
											}
											return count;
										})))));
	}

	/**
	 * Offers every catalog id as a tab suggestion and turns the 1..3 slot argument into a 0..2
	 * index for givePerk.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> giveCommand() {
		return Commands.m_82127_("give").requires(source -> source.m_6761_(2))
				.then(Commands.m_82129_("players", EntityArgument.m_91470_()).then(Commands
						.m_82129_("slot", IntegerArgumentType.integer(1, 3)).then(Commands
								.m_82129_("perk", StringArgumentType.word())
								.suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
										CullingPerkCatalog.ALL.stream().map(CullingPerkCatalog.Perk::id).toList(),
										builder))
								.executes(context -> givePerk(context.getSource(),
										EntityArgument.m_91477_(context, "players"),
										IntegerArgumentType.getInteger(context, "slot") - 1,
										StringArgumentType.getString(context, "perk"))))));
	}

	/**
	 * Checks run in order: unknown id, a starting-only perk outside slot 0, no character,
	 * ineligible character or tier, the same perk in another slot, and a perk already unlocked in
	 * that slot. Each failed player is reported and skipped. The return value counts only changed
	 * players.
	 */
	private static int givePerk(CommandSourceStack source, Collection<ServerPlayer> players, int slot, String id) {
		CullingPerkCatalog.Perk perk = CullingPerkCatalog.get(id);
		if (perk == null) {
			source.m_81352_(Component.m_237113_("Unknown perk: " + id + ". Use Tab to see perk IDs."));
			return 0;
		}
		if (perk.startingOnly() && slot != 0) {
			source.m_81352_(Component.m_237113_("Potential Man must be placed in slot 1."));
			return 0;
		}
		int changed = 0;
		for (ServerPlayer player : players) {
			CullingPerkRules.State before = ensure(player, true);
			String name = player.m_36316_().getName();
			if (before == null) {
				source.m_81352_(Component.m_237113_(name + ": select a character before assigning perks."));
				continue;
			}
			if (!perk.eligible(before.character(), before.tier())) {
				source.m_81352_(Component.m_237113_(name + ": this character cannot receive "
						+ perk.title() + "."));
				continue;
			}
			int existingSlot = before.slots().indexOf(id);
			// The same perk in the target slot is allowed, so a locked copy can be unlocked in
			// place.
			if (existingSlot >= 0 && existingSlot != slot) {
				source.m_81352_(Component.m_237113_(name + ": already has this perk in slot "
						+ (existingSlot + 1) + "."));
				continue;
			}
			CullingPerkRules.State after = operatorReplacement(before, slot, id);
			if (after == before) {
				source.m_81352_(Component.m_237113_(name + ": this perk is already unlocked in slot "
						+ (slot + 1) + "."));
				continue;
			}
			// Drops the display of the perk being replaced, because displaySnapshot looks displays
			// up by perk id.
			String removed = before.slots().get(slot);
			Map<String, Display> playerDisplays = DISPLAYS.get(player.m_20148_());
			if (playerDisplays != null)
				playerDisplays.remove(removed);
			put(player, before, after);
			String message = "Slot " + (slot + 1) + ": " + perk.title() + " unlocked.";
			if (after.rerolls() > before.rerolls())
				message += " +1 perk reroll.";
			player.m_5661_(Component.m_237113_(message), false);
			send(player, false, "An operator replaced your perk in slot " + (slot + 1) + ".");
			changed++;
		}
		int result = changed;
		if (result > 0) {
			source.m_288197_(() -> Component.m_237113_("Replaced perk slot " + (slot + 1) + " with "
					+ id + " for " + result + " player(s)."), false);
		}
		return changed;
	}

	/**
	 * Puts the perk in the slot, sets that slot's milestone bit and raises the revision. It adds
	 * one reroll only when slot 0 was not unlocked, capped at 2: with 2 rerolls the result stays
	 * 2. A perk already unlocked in that slot returns the same instance.
	 */
	private static CullingPerkRules.State operatorReplacement(CullingPerkRules.State state, int slot, String id) {
		if (slot < 0 || slot >= 3)
			throw new IllegalArgumentException("Invalid perk slot");
		if (state.slots().get(slot).equals(id) && state.unlocked(slot))
			return state;
		List<String> slots = new ArrayList<>(state.slots());
		slots.set(slot, id);
		int extraReroll = slot == 0 && !state.unlocked(0) ? 1 : 0;
		return new CullingPerkRules.State(state.roll(), state.game(), state.revision() + 1,
				state.character(), state.tier(), slots, state.milestones() | (1 << slot),
				Math.min(2, state.rerolls() + extraReroll));
	}

	/**
	 * lastGame starts at -1, so the first data call records the serial. notBefore is not written
	 * to the tag and is 0 after loading.
	 */
	public static final class PerkData extends SavedData {
		final Map<UUID, CullingPerkRules.State> players = new HashMap<>();
		int lastGame = -1;
		long notBefore;

		/**
		 * Version numbers below the current ones trigger the matching migrations, rewards first
		 * and then the claim, on every entry. A migrated load then calls m_77762_ in the same way
		 * other changes do.
		 */
		public static PerkData load(CompoundTag tag) {
			boolean migrateRewards = tag.m_128451_("RerollRewardsVersion") < 2;
			boolean migrateClaim = tag.m_128451_("PotentialManClaimVersion") < 1;
			PerkData data = new PerkData();
			data.lastGame = tag.m_128451_("Game");
			CompoundTag entries = tag.m_128469_("Players");
			for (String key : entries.m_128431_()) {
				try {
					CompoundTag value = entries.m_128469_(key);
					CullingPerkRules.State state = new CullingPerkRules.State(value.m_128342_("Roll"),
							value.m_128451_("Game"), value.m_128451_("Revision"), value.m_128461_("Character"),
							value.m_128461_("Tier"),
							List.of(value.m_128461_("Slot0"), value.m_128461_("Slot1"), value.m_128461_("Slot2")),
							value.m_128451_("Milestones"), value.m_128451_("Rerolls"));
					if (migrateRewards)
						state = CullingPerkRules.migrateRerollRewards(state);
					if (migrateClaim)
						state = CullingPerkRules.migratePotentialManClaim(state);
					data.players.put(UUID.fromString(key), state);
				} catch (IllegalArgumentException ex) {
					throw new IllegalStateException("Invalid saved perk entry " + key
							+ "; refusing to reroll it silently", ex);
				}
			}
			if (migrateRewards || migrateClaim)
				data.m_77762_();
			return data;
		}

		/**
		 * Writes the same version numbers that load compares against, so each migration runs only
		 * on data saved before it.
		 */
		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			tag.m_128405_("RerollRewardsVersion", 2);
			tag.m_128405_("PotentialManClaimVersion", 1);
			tag.m_128405_("Game", lastGame);
			CompoundTag entries = new CompoundTag();
			for (Map.Entry<UUID, CullingPerkRules.State> entry : players.entrySet()) {
				CullingPerkRules.State state = entry.getValue();
				CompoundTag value = new CompoundTag();
				value.m_128362_("Roll", state.roll());
				value.m_128405_("Game", state.game());
				value.m_128405_("Revision", state.revision());
				value.m_128359_("Character", state.character());
				value.m_128359_("Tier", state.tier());
				// Writes exactly three slot keys, matching the three keys that load reads.
				for (int slot = 0; slot < 3; slot++)
					value.m_128359_("Slot" + slot, state.slots().get(slot));
				value.m_128405_("Milestones", state.milestones());
				value.m_128405_("Rerolls", state.rerolls());
				entries.m_128365_(entry.getKey().toString(), value);
			}
			tag.m_128365_("Players", entries);
			return tag;
		}
	}
}
