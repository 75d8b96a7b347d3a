/*
 * Runs a per-player perk during elimination rounds. Once per round, being in combat grants 500
 * bonus cursed energy. Out of combat, a counter climbs to 2400 player ticks and then tries to
 * spawn a screen, retrying every 20 game ticks if that fails. The round's progress lives in a
 * compound inside the player's persisted data, is rebuilt when the game serial, round serial or
 * perk roll changes, and is copied across player clones. The tick handler ends in publish, which
 * sends throttled display updates through CullingPerkSystem; in-memory caches keyed by UUID are
 * dropped on clone, logout and server stop.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RestlessGamblerPerkSystem {
	private static final String PERK = "restless_gambler", PERSISTED = "PlayerPersisted";
	private static final String ROOT = "CullingRestlessGambler";
	/**
	 * Cap for the out-of-combat counter; a spawn is attempted only when the counter equals it.
	 */
	private static final int SCREEN_TICKS = 2400;
	/**
	 * Server tick at which each player was last handled, so a second tick event in the same server
	 * tick is ignored.
	 */
	private static final Map<UUID, Integer> LAST_TICK = new HashMap<>();
	/**
	 * Last display sent per player, which lets publish skip updates that would change nothing.
	 */
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();

	private RestlessGamblerPerkSystem() {
	}

	/**
	 * The record is replaced with a fresh one whenever the stored game or round differs, or a perk
	 * state exists and its roll is missing or different. The fresh record holds only Game, Round
	 * and Roll, so OutsideTicks, CombatRewardUsed and RetryAt all restart for each new round or
	 * reroll.
	 */
	private static CompoundTag data(ServerPlayer player) {
		CompoundTag nbt = player.getPersistentData();
		if (!nbt.m_128425_(PERSISTED, Tag.TAG_COMPOUND))
			nbt.m_128365_(PERSISTED, new CompoundTag());
		CompoundTag kept = nbt.m_128469_(PERSISTED);
		CompoundTag root = kept.m_128469_(ROOT);
		CullingPerkRules.State state = CullingPerkSystem.state(player);
		int game = BindingVowState.getGameSerial(player.m_20194_()), round = BindingVowState.getRoundSerial(player.m_20194_());
		if (!root.m_128425_("Game", Tag.TAG_INT) || root.m_128451_("Game") != game || root.m_128451_("Round") != round
				|| (state != null && (!root.m_128403_("Roll") || !root.m_128342_("Roll").equals(state.roll())))) {
			root = new CompoundTag();
			root.m_128405_("Game", game);
			root.m_128405_("Round", round);
			if (state != null)
				root.m_128362_("Roll", state.roll());
			kept.m_128365_(ROOT, root);
		}
		return root;
	}

	/**
	 * Any failed check makes tick and publish treat the timer as not running.
	 */
	private static boolean eligible(ServerPlayer player) {
		return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
				&& player.f_8941_.m_9290_() == GameType.SURVIVAL && CullingPerkSystem.hasPerk(player, PERK)
				&& BestOfThreeSystem.isEliminationRoundActive(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		int now = player.m_20194_().m_129921_();
		// Handle each player at most once per server tick
		Integer last = LAST_TICK.put(player.m_20148_(), now);
		if (last != null && last == now)
			return;
		// Ineligible players still publish, so their display switches to not running.
		if (!eligible(player)) {
			publish(player, false);
			return;
		}
		CompoundTag root = data(player);
		boolean combat = BindingVowContext.isInCombat(player);
		// Combat leaves OutsideTicks as it is, so the count resumes afterwards rather than
		// restarting.
		if (combat) {
			if (!root.m_128471_("CombatRewardUsed")) {
				root.m_128379_("CombatRewardUsed", true);
				BlackFlashZoneSystem.grantBonusCursedEnergy(player, 500.0);
				player.m_5661_(Component.m_237113_("Restless Gambler: +500 CE"), true);
				publish(player, true);
			} else {
				publish(player, false);
			}
			return;
		}
		// A stored 2399 becomes 2400, and a stored 2400 stays at 2400, so the counter sits at the
		// cap while spawns keep failing. Negative stored values count from 0.
		int value = Math.min(SCREEN_TICKS, Math.max(0, root.m_128451_("OutsideTicks")) + 1);
		root.m_128405_("OutsideTicks", value);
		long gameTime = player.m_20194_().m_129783_().m_46467_();
		if (value == SCREEN_TICKS && gameTime >= root.m_128454_("RetryAt")) {
			if (GradeStevensonSpawner.spawnStevensonScreen(player)) {
				root.m_128405_("OutsideTicks", 0);
				root.m_128473_("RetryAt");
				publish(player, true);
				return;
			}
			// On failure the counter stays at the cap and the next attempt waits at least 20 game
			// ticks.
			root.m_128356_("RetryAt", gameTime + 20L);
		}
		publish(player, false);
	}

	/**
	 * Unforced calls return early when the cached entry has the same player object, running flag,
	 * used flag, game and round, and was sent under 20 game ticks ago. Because the remaining count
	 * is not compared, the countdown refreshes roughly once every 20 game ticks.
	 */
	private static void publish(ServerPlayer player, boolean force) {
		if (!CullingPerkSystem.hasPerk(player, PERK)) {
			// The display is cleared only if one had been sent since the last cache reset.
			if (DISPLAYS.remove(player.m_20148_()) != null)
				CullingPerkSystem.clearDisplay(player, PERK);
			return;
		}
		CompoundTag root = data(player);
		boolean running = eligible(player) && !BindingVowContext.isInCombat(player);
		// For example, running with OutsideTicks 400 shows 2000; not running shows 0.
		int remaining = running ? Math.max(0, SCREEN_TICKS - root.m_128451_("OutsideTicks")) : 0;
		int used = root.m_128471_("CombatRewardUsed") ? 1 : 0;
		long gameTime = player.m_20194_().m_129783_().m_46467_();
		Display old = DISPLAYS.get(player.m_20148_());
		if (!force && old != null && old.player() == player && old.running() == running && old.used() == used
				&& old.round() == root.m_128451_("Round") && old.game() == root.m_128451_("Game")
				&& gameTime >= old.at() && gameTime - old.at() < 20L)
			return;
		CullingPerkSystem.updateDisplay(player, PERK, running, remaining, 0, used);
		DISPLAYS.put(player.m_20148_(), new Display(player, running, used, root.m_128451_("Game"),
				root.m_128451_("Round"), gameTime));
	}

	@SubscribeEvent
	public static void changed(CullingPerkSystem.Changed event) {
		publish(event.player(), true);
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		// The round record is copied to the new entity so progress survives the clone, and both
		// caches are dropped so the new entity starts without stale entries.
		CompoundTag source = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
		CompoundTag target = event.getEntity().getPersistentData();
		if (!target.m_128425_(PERSISTED, Tag.TAG_COMPOUND))
			target.m_128365_(PERSISTED, new CompoundTag());
		if (source.m_128425_(ROOT, Tag.TAG_COMPOUND))
			target.m_128469_(PERSISTED).m_128365_(ROOT, source.m_128469_(ROOT).m_6426_());
		LAST_TICK.remove(event.getEntity().m_20148_());
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		LAST_TICK.remove(event.getEntity().m_20148_());
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent ignored) {
		LAST_TICK.clear();
		DISPLAYS.clear();
	}

	private record Display(ServerPlayer player, boolean running, int used, int game, int round, long at) {
	}
}
