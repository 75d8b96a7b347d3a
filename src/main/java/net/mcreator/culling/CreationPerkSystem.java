/*
 * Gives holders of the creation perk a per-game budget of 2400 combat ticks, during which an
 * air-jump cooldown effect is both denied and stripped, plus a one-time claim of two weapons from
 * a fixed list. Per-player state sits in a nested tag under the player's persistent data: data()
 * rebuilds it when the roll, game or round changes, and clonePlayer copies it onto the respawned
 * entity. The end-of-tick handler spends budget while in combat and pushes a throttled display.
 * Network requests either open the chooser view or check and deliver a claim. Three UUID-keyed
 * maps hold per-session caches and are emptied on logout and server stop.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreationPerkSystem {
	private static final String PERK = "creation", PERSISTED = "PlayerPersisted", ROOT = "CullingCreation";
	/**
	 * At the standard 20 ticks per second, a budget of 2400 is two minutes of combat.
	 */
	private static final int COMBAT_BUDGET = 2400; private static final ResourceLocation COOLDOWN = new ResourceLocation("culling", "air_jump_cooldown");
	/**
	 * List order sets the order of the options sent to the client; each path is looked up under
	 * the jujutsucraft namespace.
	 */
	private static final List<String> WEAPONS = List.of("hammer", "slaughter_demon", "sword_okkotsu_yuta", "sword_black", "naginata", "weapon_nanami",
			"nyoi_staff", "mei_mei_axe", "sword_ogi", "blazing_courage", "sword_miwa_kasumi", "fester_life_blade", "dragon_bone", "knife", "sword_shigemo",
			"sword_kusakabe", "g_staff", "split_soul_katana", "inverted_spear_of_heaven", "black_rope", "playful_cloud", "supreme_martial_solution", "hiten");
	/**
	 * These are dropped from the options when zTier holds.
	 */
	private static final Set<String> Z_BANNED = Set.of("split_soul_katana", "hiten", "playful_cloud", "inverted_spear_of_heaven", "weapon_nanami");
	/**
	 * TICKS stops a server tick being counted twice for one player entity; DISPLAYS caches the
	 * last display pushed so refreshes can be throttled.
	 */
	private static final Map<UUID, TickStamp> TICKS = new HashMap<>(); private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
	/**
	 * Tick of each player's last request, used to throttle non-claim requests.
	 */
	private static final Map<UUID, Integer> REQUESTS = new HashMap<>();

	private CreationPerkSystem() {}

	// Returns the per-player creation data, resetting it when the roll, game or round changes (claim state survives within the same game).
	private static CompoundTag data(ServerPlayer player) {
		CompoundTag persistent = player.getPersistentData();
		if (!persistent.m_128425_(PERSISTED, 10)) persistent.m_128365_(PERSISTED, new CompoundTag());
		CompoundTag kept = persistent.m_128469_(PERSISTED);
		if (!kept.m_128425_(ROOT, 10)) kept.m_128365_(ROOT, new CompoundTag());
		CompoundTag root = kept.m_128469_(ROOT); CullingPerkRules.State state = CullingPerkSystem.state(player);
		int round = BindingVowState.getRoundSerial(player.m_20194_());
		// With no perk state (state null), the stored root is returned unchanged; otherwise a
		// missing or different roll, a different game, or a missing or different round forces a
		// rebuild.
		if (state != null && (!root.m_128403_("Roll") || !state.roll().equals(root.m_128342_("Roll")) || root.m_128451_("Game") != state.game()
				|| !root.m_128425_("Round", 3) || root.m_128451_("Round") != round)) {
			// sameGame is true when only the round differs, so the claim and both choices carry
			// over while CombatTicks starts again at zero; a new roll or game also wipes the
			// claim.
			boolean sameGame = root.m_128403_("Roll") && state.roll().equals(root.m_128342_("Roll")) && root.m_128451_("Game") == state.game();
			CompoundTag previous = root; root = new CompoundTag(); root.m_128362_("Roll", state.roll()); root.m_128405_("Game", state.game());
			root.m_128405_("Round", round);
			if (sameGame) { root.m_128379_("Claimed", previous.m_128471_("Claimed")); root.m_128359_("First", previous.m_128461_("First"));
				root.m_128359_("Second", previous.m_128461_("Second")); }
			// The new root must be stored back so later writes by callers land in the persisted
			// tag.
			kept.m_128365_(ROOT, root);
		}
		return root;
	}

	private static boolean playing(ServerPlayer player) { return player.m_6084_() && !player.m_213877_() && !player.m_5833_(); }

	public static int remainingTicks(ServerPlayer player) {
		if (!CullingPerkSystem.hasPerk(player, PERK)) return 0;
		// Stored ticks are clamped on both sides: a missing value gives 2400, and 2500 gives
		// max(0, -100) = 0.
		return Math.max(0, COMBAT_BUDGET - Math.max(0, data(player).m_128451_("CombatTicks")));
	}

	public static boolean preventsAirJumpCooldown(ServerPlayer player) { return playing(player) && remainingTicks(player) > 0; }

	/**
	 * At LOWEST priority this handler runs after the others, so its DENY is the last word on the
	 * result.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void cooldownApplicable(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getEffectInstance() == null) return;
		if (COOLDOWN.equals(ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_())) && preventsAirJumpCooldown(player))
			event.setResult(Event.Result.DENY);
	}

	private static void clearCooldown(ServerPlayer player) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(COOLDOWN);
		if (effect != null && player.m_21023_(effect)) player.m_21195_(effect);
	}

	/**
	 * Runs at the start of the tick, before other handlers, so an effect applied earlier is gone
	 * before their logic runs.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void startTick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player && preventsAirJumpCooldown(player)) clearCooldown(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		// Without the perk, the caches are dropped, and the display is cleared only if one was
		// shown.
		UUID id = player.m_20148_(); if (!CullingPerkSystem.hasPerk(player, PERK)) { TICKS.remove(id);
			if (DISPLAYS.remove(id) != null) CullingPerkSystem.clearDisplay(player, PERK); return; }
		CompoundTag root = data(player); boolean playing = playing(player), combat = playing && CullingPerkSystem.inCombat(player);
		// Clamped into 0..2400 so a bad stored value cannot push remaining outside the budget.
		int used = Math.max(0, Math.min(COMBAT_BUDGET, root.m_128451_("CombatTicks")));
		if (playing && used < COMBAT_BUDGET) clearCooldown(player); int now = player.m_20194_().m_129921_();
		// Count each server tick only once per player instance.
		TickStamp last = TICKS.put(id, new TickStamp(player, now));
		// The same entity seen at the same server tick returns here; a new entity after respawn is
		// a different object and is counted fresh.
		if (last != null && last.player == player && last.tick == now) return;
		// Budget is spent only in combat and stops at 2400, so the stored count never exceeds the
		// cap.
		if (combat && used < COMBAT_BUDGET) { used++; root.m_128405_("CombatTicks", used); }
		int remaining = COMBAT_BUDGET - used; boolean active = playing && remaining > 0;
		Display old = DISPLAYS.get(id); UUID roll = root.m_128342_("Roll"); int round = root.m_128451_("Round");
		boolean claimed = root.m_128471_("Claimed");
		// Refresh the display on any state change, or at least once per second.
		if (old == null || old.player != player || !old.roll.equals(roll) || old.round != round || old.active != active
				|| old.combat != combat || old.claimed != claimed || now < old.tick || now - old.tick >= 20) {
			// Out of combat the value is rounded up to whole seconds: 2381 gives (2400/20)*20 =
			// 2400, and 2380 gives (2399/20)*20 = 2380.
			int shown = combat ? remaining : ((remaining + 19) / 20) * 20;
			CullingPerkSystem.updateDisplay(player, PERK, active, active ? shown : 0, 0, claimed ? 1 : 0);
			DISPLAYS.put(id, new Display(player, roll, round, now, active, combat, claimed));
		}
	}

	/**
	 * The restricted tier is technique -1 or one of four listed ids.
	 */
	private static boolean zTier(ServerPlayer player) { int technique = BindingVowContext.getTechnique(player);
		return technique == -1 || technique == 5 || technique == 15 || technique == 21 || technique == 29; }

	/**
	 * Entries whose registry lookup yields null or the air item are skipped, as are items
	 * TwoWeaponLimitSystem does not treat as limited. The result is an unmodifiable copy.
	 */
	private static List<ResourceLocation> options(ServerPlayer player) {
		List<ResourceLocation> result = new ArrayList<>(); boolean restricted = zTier(player);
		for (String path : WEAPONS) { if (restricted && Z_BANNED.contains(path)) continue; ResourceLocation id = new ResourceLocation("jujutsucraft", path);
			Item item = ForgeRegistries.ITEMS.getValue(id); if (item != null && item != Items.f_41852_ && TwoWeaponLimitSystem.isLimitedWeapon(new ItemStack(item))) result.add(id); }
		return List.copyOf(result);
	}

	/**
	 * Returns an empty string when delivery can go ahead, or else the first matching reason,
	 * checked in this order.
	 */
	private static String deliveryBlock(ServerPlayer player) {
		MobEffect confiscation = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("culling", "weapon_confiscation"));
		if (confiscation != null && player.m_21023_(confiscation)) return "Weapons are confiscated. Choose them after it ends.";
		// Under the inventory curse only free space is checked; existing weapons and an occupied
		// off hand do not block.
		if (TwoWeaponLimitSystem.isWearingInventoryCurse(player)) return freeSlots(player).size() < 2 ? "Make room for two weapons in your inventory or off hand." : "";
		for (int slot = 0; slot < 36; slot++) if (TwoWeaponLimitSystem.isLimitedWeapon(player.m_150109_().m_8020_(slot)))
			return "Clear your current weapons before claiming two more.";
		if (TwoWeaponLimitSystem.isLimitedWeapon(player.m_21206_())) return "Clear your current weapons before claiming two more.";
		// Once this passes, the off hand is free, so freeSlots needs only one more empty inventory
		// slot to reach two.
		if (!player.m_21206_().m_41619_()) return "Clear your off hand to receive the second weapon.";
		return freeSlots(player).size() < 2 ? "Make room for two weapons in your inventory or off hand." : "";
	}

	// Slot -1 stands for the off hand.
	private static List<Integer> freeSlots(ServerPlayer player) { List<Integer> result = new ArrayList<>();
		if (player.m_21206_().m_41619_()) result.add(-1);
		for (int slot = 0; slot < 36 && result.size() < 2; slot++) if (player.m_150109_().m_8020_(slot).m_41619_()) result.add(slot);
		return result; }

	public static void request(ServerPlayer player, CreationPerkNetwork.Request message) {
		int now = player.m_20194_().m_129921_(); Integer last = REQUESTS.get(player.m_20148_());
		// Non-claim requests within 5 ticks of the previous one are dropped; claims are never
		// throttled, but they still update the stored tick.
		if (!message.claim() && last != null && now >= last && now - last < 5) return; REQUESTS.put(player.m_20148_(), now);
		if (!playing(player) || !CullingPerkSystem.hasPerk(player, PERK)) { player.m_5661_(Component.m_237113_("Creation must be unlocked to choose weapons."), false); return; }
		// A non-claim request just opens the chooser view.
		CompoundTag root = data(player); if (!message.claim()) { send(player, root, true, ""); return; }
		// The client echoes the roll, game and round it was shown; any mismatch means its view is
		// stale.
		if (!root.m_128342_("Roll").equals(message.roll()) || root.m_128451_("Game") != message.game() || root.m_128451_("Round") != message.round()) {
			send(player, root, false, "The round changed. Select your weapons again."); return; }
		if (root.m_128471_("Claimed")) { send(player, root, false, "Your one-time weapon grant has already been claimed this game."); return; }
		// Choices are checked against a freshly computed list, so a weapon banned for this player
		// or missing from the registry is refused.
		List<ResourceLocation> allowed = options(player); if (message.first().equals(message.second()) || !allowed.contains(message.first()) || !allowed.contains(message.second())) {
			send(player, root, false, "Choose two different available weapons."); return; }
		String blocked = deliveryBlock(player); if (!blocked.isEmpty()) { send(player, root, false, blocked); return; }
		// deliveryBlock has just passed, which guarantees at least two free slots here.
		List<Integer> slots = freeSlots(player); ItemStack first = new ItemStack((ItemLike) ForgeRegistries.ITEMS.getValue(message.first()));
		// The claim is recorded before the stacks are placed.
		ItemStack second = new ItemStack((ItemLike) ForgeRegistries.ITEMS.getValue(message.second())); root.m_128379_("Claimed", true);
		root.m_128359_("First", message.first().toString()); root.m_128359_("Second", message.second().toString());
		// The first weapon goes to the first free slot, which is the off hand when it is empty.
		put(player, slots.get(0), first); put(player, slots.get(1), second); player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
		send(player, root, false, "Your two weapons have been received.");
	}

	private static void put(ServerPlayer player, int slot, ItemStack stack) { if (slot < 0) player.m_8061_(EquipmentSlot.OFFHAND, stack); else player.m_150109_().m_6836_(slot, stack); }

	private static void send(ServerPlayer player, CompoundTag root, boolean open, String notice) {
		// A claim takes precedence over any delivery block; a non-empty notice replaces the block
		// text, while the can-claim flag still follows blocked alone.
		boolean claimed = root.m_128471_("Claimed"); String blocked = claimed ? "Your one-time weapon grant has already been claimed this game." : deliveryBlock(player);
		CreationPerkNetwork.send(player, new CreationPerkNetwork.View(root.m_128342_("Roll"), root.m_128451_("Game"), root.m_128451_("Round"), options(player),
				claimed, blocked.isEmpty(), remainingTicks(player), notice.isEmpty() ? blocked : notice, open));
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		// Copying a copy of the root keeps the claim and spent budget across death and dimension
		// clones.
		CompoundTag kept = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
		if (kept.m_128425_(ROOT, 10)) {
			CompoundTag persistent = event.getEntity().getPersistentData();
			if (!persistent.m_128425_(PERSISTED, 10)) persistent.m_128365_(PERSISTED, new CompoundTag());
			persistent.m_128469_(PERSISTED).m_128365_(ROOT, kept.m_128469_(ROOT).m_6426_());
		}
		// Caches keyed to the old entity are dropped; REQUESTS keeps its entry because the UUID is
		// unchanged.
		TICKS.remove(event.getOriginal().m_20148_()); DISPLAYS.remove(event.getOriginal().m_20148_());
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { UUID id = event.getEntity().m_20148_();
		TICKS.remove(id); DISPLAYS.remove(id); REQUESTS.remove(id); }
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { TICKS.clear(); DISPLAYS.clear(); REQUESTS.clear(); }
	/**
	 * The player field is compared by identity to tell a respawned entity from the old one.
	 */
	private record TickStamp(ServerPlayer player, int tick) {}
	private record Display(ServerPlayer player, UUID roll, int round, int tick, boolean active, boolean combat, boolean claimed) {}
}
