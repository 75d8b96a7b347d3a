/*
 * Keeps per-player state for two revival perks in the player's persistent data, scoped to the
 * current game serial. One perk (EYES) is carried out here by cancelling lethal damage or death in
 * combat and restoring health, energy and effects; the other is handed to TenthTreasurePerkSystem.
 * The order in which each perk was unlocked for the current roll decides which perk fires when
 * both could. In-memory maps keyed by player UUID hold request throttling, the last published
 * display, the rescue-protection deadline and activations in progress, and are cleared on clone,
 * logout and server stop. A per-tick handler keeps unlock records, the effect and the display
 * current, and an admin command reports every check.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RevivalPerkSystem {
	public static final String EYES = "six_eyes_awakening";
	public static final String TREASURE = "tenth_treasure";
	private static final String PERSISTED = "PlayerPersisted", ROOT = "CullingRevivalPerks";
	/**
	 * Server tick of the last setEnabled request that got past the throttle, even if a later check
	 * rejected it.
	 */
	private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
	/**
	 * Length of the post-rescue protection window in server ticks; also the minimum value
	 * activateEyes writes to f_19802_.
	 */
	private static final int RESCUE_PROTECTION_TICKS = 20;
	/**
	 * Server tick count until which a rescued player ignores attacks, damage and death; tick()
	 * drops the entry once it has expired.
	 */
	private static final Map<UUID, Integer> SAVED_TICKS = new HashMap<>();
	/**
	 * Paths already logged as missing, so each missing effect is reported once per server run.
	 */
	private static final Set<String> WARNED_EFFECTS = new HashSet<>();
	/**
	 * Players currently inside activateEyes; damage and death events raised by the restore steps
	 * are suppressed while they are in here.
	 */
	private static final Set<UUID> ACTIVATING = new HashSet<>();

	private RevivalPerkSystem() {
	}

	public static boolean isRevivalPerk(String id) {
		return EYES.equals(id) || TREASURE.equals(id);
	}

	/**
	 * Returns the live revival section, creating PlayerPersisted and CullingRevivalPerks as
	 * needed.
	 */
	private static CompoundTag data(ServerPlayer player) {
		var root = player.getPersistentData();
		if (!root.m_128425_(PERSISTED, 10)) root.m_128365_(PERSISTED, new CompoundTag());
		var persistent = root.m_128469_(PERSISTED);
		if (!persistent.m_128425_(ROOT, 10)) persistent.m_128365_(ROOT, new CompoundTag());
		var tag = persistent.m_128469_(ROOT);
		int game = BindingVowState.getGameSerial(player.m_20194_());
		// If Game is absent or differs from the current serial, the section is replaced with one
		// holding only Game, so Roll, Orders, Disabled, EyesUsed and EyesUntil all reset; e.g.
		// stored 4 with serial 5 makes Awakening usable again.
		if (!tag.m_128425_("Game", 3) || tag.m_128451_("Game") != game) {
			tag = new CompoundTag();
			tag.m_128405_("Game", game);
			persistent.m_128365_(ROOT, tag);
		}
		return tag;
	}

	/**
	 * Records the order in which revival perks became unlocked for the current roll.
	 */
	private static void observe(ServerPlayer player, CullingPerkRules.State state) {
		if (state == null) return;
		var tag = data(player);
		// A different roll starts over: orders and disable flags are dropped and the counter goes
		// back to 0.
		if (!tag.m_128403_("Roll") || !tag.m_128342_("Roll").equals(state.roll())) {
			tag.m_128362_("Roll", state.roll());
			tag.m_128473_("Orders");
			tag.m_128473_("Disabled");
			tag.m_128405_("Sequence", 0);
		}

		var orders = tag.m_128469_("Orders");
		for (int slot = 0; slot < 3; slot++) {
			String id = state.slots().get(slot);
			// Only unlocked slots holding a revival perk without an order yet get the next number,
			// so each perk keeps the number from its first unlock; e.g. Treasure unlocked first
			// gets 1 and Eyes later gets 2.
			if (state.unlocked(slot) && isRevivalPerk(id) && !orders.m_128425_(id, 3)) {
				int sequence = tag.m_128451_("Sequence") + 1;
				orders.m_128405_(id, sequence);
				tag.m_128405_("Sequence", sequence);
			}
		}
		tag.m_128365_("Orders", orders);
	}

	@SubscribeEvent
	public static void perksChanged(CullingPerkSystem.Changed event) {
		// When the roll is unchanged, the previous state is recorded first so perks already
		// present before this change get lower numbers than ones new in current.
		if (event.previous() != null && event.current() != null && event.previous().roll().equals(event.current().roll()))
			observe(event.player(), event.previous());
		observe(event.player(), event.current());
	}

	/**
	 * Non-revival ids are never enabled; a revival perk is enabled unless its Disabled flag is
	 * set, and observe runs first so a new roll has already cleared stale flags.
	 */
	public static boolean isEnabled(ServerPlayer player, String id) {
		if (!isRevivalPerk(id)) return false;
		observe(player, CullingPerkSystem.state(player));
		return !data(player).m_128469_("Disabled").m_128471_(id);
	}

	private static boolean eyesAvailable(ServerPlayer player) {
		// All conditions must hold: in combat, perk owned and enabled, not yet used this game, the
		// two player checks, and survival mode.
		return isInCombat(player) && CullingPerkSystem.hasPerk(player, EYES) && isEnabled(player, EYES)
				&& !data(player).m_128471_("EyesUsed") && !player.m_213877_() && !player.m_5833_()
				&& player.f_8941_.m_9290_() == GameType.SURVIVAL;
	}

	public static boolean isInCombat(ServerPlayer player) {
		// Players without the capability count as out of combat.
		return player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY)
				.map(vars -> vars.InCombat).orElse(false);
	}

	/**
	 * Picks the perk with the lower unlock number among those eligible; e.g. EYES 2 and TREASURE 1
	 * gives TREASURE, equal numbers give TREASURE, and neither eligible gives "", which matches no
	 * id.
	 */
	private static String firstEligible(CompoundTag orders, boolean eyes, boolean treasure) {
		if (!eyes) return treasure ? TREASURE : "";
		if (!treasure) return EYES;
		return orders.m_128451_(EYES) < orders.m_128451_(TREASURE) ? EYES : TREASURE;
	}

	/**
	 * True only for the single perk firstEligible picks, so one check never activates both;
	 * nothing activates while a Treasure revival is pending.
	 */
	public static boolean shouldActivate(ServerPlayer player, String id) {
		if (!isInCombat(player) || TenthTreasurePerkSystem.hasPendingRevival(player)) return false;
		observe(player, CullingPerkSystem.state(player));
		return id.equals(firstEligible(data(player).m_128469_("Orders"), eyesAvailable(player),
				TenthTreasurePerkSystem.canActivate(player)));
	}

	/**
	 * Maps to the display modes passed to updateDisplay: 3 when used, otherwise 1 for enabled and
	 * 2 for disabled.
	 */
	public static int displayMode(ServerPlayer player, String id, boolean used) {
		return used ? 3 : isEnabled(player, id) ? 1 : 2;
	}

	public static void setEnabled(ServerPlayer player, String id, UUID roll, boolean enabled) {
		var state = CullingPerkSystem.state(player);
		// Requests for a stale roll, a non-revival id or a perk the player lacks are ignored.
		if (!isRevivalPerk(id) || state == null || !state.roll().equals(roll) || !state.has(id)) return;

		int tick = player.m_20194_().m_129921_();
		Integer previous = LAST_REQUEST.get(player.m_20148_());
		// Requests within 4 server ticks of the last one are dropped; e.g. last at 100, 103 is
		// dropped and 104 is accepted. The stamp is stored before the later checks, so a request
		// rejected below still restarts the window.
		if (previous != null && tick - previous < 4) return;
		LAST_REQUEST.put(player.m_20148_(), tick);
		if (!player.m_6084_() || player.m_5833_() || TenthTreasurePerkSystem.hasPendingRevival(player)) return;

		// A spent perk cannot be toggled.
		if (id.equals(EYES) && data(player).m_128471_("EyesUsed") ||
				id.equals(TREASURE) && TenthTreasurePerkSystem.isSpent(player)) return;
		observe(player, state);
		var tag = data(player);
		var disabled = tag.m_128469_("Disabled");
		disabled.m_128379_(id, !enabled);
		tag.m_128365_("Disabled", disabled);
		// The display of the toggled perk is refreshed at once rather than waiting for the next
		// tick.
		if (id.equals(TREASURE)) TenthTreasurePerkSystem.refreshDisplay(player);
		else publishEyes(player, true);

		var perk = CullingPerkCatalog.get(id);
		// Falls back to the raw id when the catalog has no entry.
		player.m_5661_(Component.m_237113_((perk == null ? id : perk.title()) + (enabled ? " enabled." : " disabled.")), true);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void preventLethalDamage(LivingDamageEvent event) {
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F)
			return;
		if (isRescueProtected(player) || ACTIVATING.contains(player.m_20148_())) {
			stopDamage(event);
		} else if (event.getAmount() >= player.m_21223_() && shouldActivate(player, EYES)) {
			stopDamage(event);
			activateEyes(player);
		}
	}

	/**
	 * Zeroing the amount blocks the damage even when the event cannot be cancelled.
	 */
	private static void stopDamage(LivingDamageEvent event) {
		event.setAmount(0.0F);
		if (event.isCancelable()) event.setCanceled(true);
	}

	/**
	 * Protected while the server tick count is below the deadline; saved at 1000, the deadline is
	 * 1020 and tick 1019 is the last protected one.
	 */
	private static boolean isRescueProtected(ServerPlayer player) {
		Integer until = SAVED_TICKS.get(player.m_20148_());
		return until != null && player.m_20194_().m_129921_() < until;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectRescueAttack(LivingAttackEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isRescueProtected(player)) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectRescueHurt(LivingHurtEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isRescueProtected(player)) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void lethal(LivingDeathEvent event) {
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
		if (isRescueProtected(player) || ACTIVATING.contains(player.m_20148_())) {
			// Death during the rescue window is cancelled and health restored.
			event.setCanceled(true);
			player.m_21153_(player.m_21233_());
			player.f_20919_ = 0;
			return;
		}
		if (!shouldActivate(player, EYES)) return;
		event.setCanceled(true);
		activateEyes(player);
	}

	/**
	 * EyesUsed is set before anything else, so Awakening fires once per game even if a later step
	 * fails. EyesUntil is overworld game time plus 600 ticks and drives sixEyesTicksRemaining and
	 * the display countdown.
	 */
	private static void activateEyes(ServerPlayer player) {
		var tag = data(player);
		tag.m_128379_("EyesUsed", true);
		tag.m_128356_("EyesUntil", player.m_20194_().m_129783_().m_46467_() + 600L);
		SAVED_TICKS.put(player.m_20148_(), player.m_20194_().m_129921_() + RESCUE_PROTECTION_TICKS);
		// The finally block always clears this flag, even when a restore step throws.
		ACTIVATING.add(player.m_20148_());
		try {
			player.m_21153_(player.m_21233_());
			player.f_20919_ = 0;
			player.f_19789_ = 0.0F;
			player.f_19802_ = Math.max(player.f_19802_, RESCUE_PROTECTION_TICKS);
			// A failed output reset is logged and the remaining restore steps still run.
			try {
				RctOutputSystem.setOutput(player, 1.0D);
			} catch (RuntimeException | LinkageError exception) {
				LogUtils.getLogger().error("[Culling] Awakening RCT output reset failed.", exception);
			}
			restoreEnergy(player);
			// Runs after EyesUntil is written, so about 600 ticks remain and the effect is granted
			// now.
			maintainSixEyes(player);
			grantEffect(player, "infinity_effect", 160, false);
			player.m_7292_(new MobEffectInstance(MobEffects.f_19620_,
					160, 3, false, false, true));
			AvengerPerkNetwork.activate(player, EYES);
			publishEyes(player, true);
		} finally {
			ACTIVATING.remove(player.m_20148_());
		}
	}

	/**
	 * Reaches the other mod's capability by reflection, zeroes two curse-power fields, then adds
	 * 1500 bonus energy. Any failure is logged and the rescue continues.
	 */
	private static void restoreEnergy(ServerPlayer player) {
		try {
			Class<?> variables = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			@SuppressWarnings({"rawtypes", "unchecked"})
			Capability<Object> capability = (Capability) variables.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Object vars = player.getCapability(capability).resolve().orElse(null);
			// Thrown so a missing capability goes through the same logging path.
			if (vars == null) throw new IllegalStateException("Missing JJC capability");
			vars.getClass().getField("PlayerCursePower").setDouble(vars, 0.0D);
			vars.getClass().getField("PlayerCursePowerChange").setDouble(vars, 0.0D);
			BlackFlashZoneSystem.grantBonusCursedEnergy(player, 1500.0D);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			LogUtils.getLogger().error("[Culling] Six Eyes Awakening CE reset failed.", exception);
		}
	}

	private static MobEffect effect(String path) {
		return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
	}

	/**
	 * Granted at amplifier 0 with particles hidden; when the effect is not registered, the grant
	 * is skipped and a warning is logged once per path.
	 */
	private static void grantEffect(ServerPlayer player, String path, int ticks, boolean icon) {
		MobEffect effect = effect(path);
		if (effect == null) {
			if (WARNED_EFFECTS.add(path))
				LogUtils.getLogger().error("[Culling] Missing jujutsucraft:{}; Awakening still saved the player.", path);
			return;
		}
		player.m_7292_(new MobEffectInstance(effect, ticks, 0, false, false, icon));
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// Needs permission level 2 and must be run by a player; the next-revival check tries EYES
		// first, matching the order the death and damage handlers use.
		event.getDispatcher().register(Commands.m_82127_("CZrevivalstatus").requires(s -> s.m_6761_(2))
				.executes(context -> {
					var player = context.getSource().m_81375_();
					context.getSource().m_288197_(() -> Component.m_237113_(
							"Revival checks v3 | In Combat: " + isInCombat(player)
							+ " | Survival: " + (player.f_8941_.m_9290_() == GameType.SURVIVAL)
							+ " | Awakening unlocked: " + CullingPerkSystem.hasPerk(player, EYES)
							+ " | enabled: " + isEnabled(player, EYES)
							+ " | spent: " + data(player).m_128471_("EyesUsed")
							+ " | Treasure unlocked: " + CullingPerkSystem.hasPerk(player, TREASURE)
							+ " | enabled: " + isEnabled(player, TREASURE)
							+ " | spent: " + TenthTreasurePerkSystem.isSpent(player)
							+ " | next revival: " + (shouldActivate(player, EYES) ? "Six Eyes Awakening"
							: shouldActivate(player, TREASURE) ? "The Tenth Treasure" : "none")),
							false);
					return 1;
				}));
	}

	public static boolean isSixEyesAwakeningActive(ServerPlayer player) {
		return sixEyesTicksRemaining(player) > 0;
	}

	/**
	 * Reads the section without creating or resetting it, unlike data(); returns 0 for a missing
	 * server, a dead or excluded player or another game. Clamped to 0..600; e.g. EyesUntil 10600
	 * at time 10000 gives 600, and at 10650 gives 0.
	 */
	private static int sixEyesTicksRemaining(ServerPlayer player) {
		var server = player.m_20194_();
		if (server == null || !player.m_6084_() || player.m_5833_()) return 0;
		var tag = player.getPersistentData().m_128469_(PERSISTED).m_128469_(ROOT);
		if (!tag.m_128425_("Game", 3) || tag.m_128451_("Game") != BindingVowState.getGameSerial(server)) return 0;
		return (int) Math.max(0L, Math.min(600L,
				tag.m_128454_("EyesUntil") - server.m_129783_().m_46467_()));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void allowPerkSixEyes(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		MobEffect sixEyes = effect("six_eyes");
		if (sixEyes != null && event.getEffectInstance() != null
				&& event.getEffectInstance().m_19544_() == sixEyes
				&& isSixEyesAwakeningActive(player)) event.setResult(Event.Result.ALLOW);
	}

	private static void maintainSixEyes(ServerPlayer player) {
		int remaining = sixEyesTicksRemaining(player);
		if (remaining <= 0) return;
		MobEffect sixEyes = effect("six_eyes");
		MobEffectInstance current = sixEyes == null ? null : player.m_21124_(sixEyes);
		// Regranted when missing, or when the effect is not infinite and its duration is below
		// remaining - 1; e.g. remaining 300 regrants over 250 but keeps 299.
		if (current == null || !current.m_267577_() && current.m_19557_() < remaining - 1)
			grantEffect(player, "six_eyes", remaining, true);
	}

	private static void publishEyes(ServerPlayer player, boolean force) {
		// A player who no longer owns the perk has the display cleared, but only if one was
		// published.
		if (!CullingPerkSystem.hasPerk(player, EYES)) {
			if (DISPLAYS.remove(player.m_20148_()) != null) CullingPerkSystem.clearDisplay(player, EYES);
			return;
		}
		var tag = data(player);
		int remaining = player.m_6084_() && !player.m_5833_() ? (int) Math.max(0L,
				Math.min(600L, tag.m_128454_("EyesUntil") - player.m_20194_().m_129783_().m_46467_())) : 0;
		// Lit while the countdown runs or while Awakening could still fire.
		boolean lit = remaining > 0 || player.m_6084_() && eyesAvailable(player);
		int mode = displayMode(player, EYES, tag.m_128471_("EyesUsed"));
		var old = DISPLAYS.get(player.m_20148_());
		// Sends an update when forced, on first publish, when the player entity changes, when mode
		// or lit changes, or every 20 ticks of player age while counting down.
		if (force || old == null || old.player() != player || old.mode() != mode || old.lit() != lit
				|| remaining > 0 && player.f_19797_ % 20 == 0) {
			CullingPerkSystem.updateDisplay(player, EYES, lit, remaining, 0, mode);
			DISPLAYS.put(player.m_20148_(), new Display(player, mode, lit));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		observe(player, CullingPerkSystem.state(player));
		if (!isRescueProtected(player)) SAVED_TICKS.remove(player.m_20148_());
		maintainSixEyes(player);
		publishEyes(player, false);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void clonePlayer(PlayerEvent.Clone event) {
		if (!(event.getOriginal() instanceof ServerPlayer old) || !(event.getEntity() instanceof ServerPlayer player)) return;
		var data = player.getPersistentData();
		if (!data.m_128425_(PERSISTED, 10)) data.m_128365_(PERSISTED, new CompoundTag());
		var oldData = old.getPersistentData().m_128469_(PERSISTED);
		if (oldData.m_128425_(ROOT, 10)) data.m_128469_(PERSISTED)
				.m_128365_(ROOT, oldData.m_128469_(ROOT).m_6426_());
		DISPLAYS.remove(player.m_20148_());
		SAVED_TICKS.remove(player.m_20148_());
		ACTIVATING.remove(player.m_20148_());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		LAST_REQUEST.remove(event.getEntity().m_20148_());
		DISPLAYS.remove(event.getEntity().m_20148_());
		SAVED_TICKS.remove(event.getEntity().m_20148_());
		ACTIVATING.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		LAST_REQUEST.clear();
		DISPLAYS.clear();
		SAVED_TICKS.clear();
		ACTIVATING.clear();
		WARNED_EFFECTS.clear();
	}

	/**
	 * Last published mode and lit state, plus the entity they were published for.
	 */
	private record Display(ServerPlayer player, int mode, boolean lit) {
	}
}
