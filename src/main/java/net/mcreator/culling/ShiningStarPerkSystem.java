/*
 * Grants the shining_star perk two things on the server: a flat +20 ADDITION modifier on the
 * Attributes.f_22276_ attribute, and a rebate on RCT spending. reconcileHealth keeps the modifier
 * in step and is called from tick, from perk changes and on respawn. rctSpent watches fatigue
 * being added from inside the native RCT procedure. It queues the raw cost in the RCT map, keyed
 * by UUID and stamped with the server tick. discountRctExpenditure must run in that same tick to
 * consume the entry and refund up to DISCOUNT per spend. Foreign mod state is reached only by
 * reflection through Access.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShiningStarPerkSystem {
	private static final String PERK = "shining_star";
	private static final double HEALTH = 20.0D;
	private static final double DISCOUNT = 2.0D;
	private static final UUID HEALTH_ID = UUID.fromString("0a7cc866-9aef-4bdc-b606-812c733c111e");
	private static final String NATIVE_RCT = "net.mcreator.jujutsucraft.procedures."
			+ "ReverseCursedTechniqueOnEffectActiveTickProcedure";
	/**
	 * Used to test whether the native RCT procedure class is on the current call stack.
	 */
	private static final StackWalker CALLERS = StackWalker.getInstance();
	/**
	 * Holds at most one queued spend per player UUID. tick drops entries from earlier server
	 * ticks, and discountRctExpenditure removes the entry whether or not it grants anything.
	 */
	private static final Map<UUID, RctSpend> RCT = new HashMap<>();
	/**
	 * Records the player instance the perk display was sent for, so a new ServerPlayer object with
	 * the same UUID triggers a fresh updateDisplay.
	 */
	private static final Map<UUID, ServerPlayer> HUD = new HashMap<>();
	/**
	 * Set by the first failure, so warn prints once per class load.
	 */
	private static boolean warned;

	private ShiningStarPerkSystem() {
	}

	/**
	 * Runs at tick END for server players. It reconciles the health modifier, then calls
	 * updateDisplay or clearDisplay only when the active state changes, not every tick.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		reconcileHealth(player);
		boolean active = player.m_6084_() && !player.m_5833_() && CullingPerkSystem.hasPerk(player, PERK);
		if (active) {
			// put returns the previous instance; a missing or different one means the display was
			// never sent for this object.
			if (HUD.put(player.m_20148_(), player) != player)
				CullingPerkSystem.updateDisplay(player, PERK, true, 0, 0, 0);
		} else if (HUD.remove(player.m_20148_()) != null)
			CullingPerkSystem.clearDisplay(player, PERK);
		// A spend recorded in an earlier tick can no longer be matched by discountRctExpenditure,
		// so it is discarded.
		RctSpend spend = RCT.get(player.m_20148_());
		if (spend != null && spend.tick < player.f_8924_.m_129921_())
			RCT.remove(player.m_20148_());
	}

	/**
	 * Makes the HEALTH_ID modifier match perk ownership and does nothing when it already does. An
	 * enabled player with exactly +20 ADDITION, or a disabled one with no modifier, returns before
	 * any packet is sent.
	 */
	private static void reconcileHealth(ServerPlayer player) {
		AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
		if (attribute == null)
			return;
		boolean enabled = CullingPerkSystem.hasPerk(player, PERK);
		AttributeModifier old = attribute.m_22111_(HEALTH_ID);
		if (enabled && old != null && old.m_22218_() == HEALTH && old.m_22217_() == AttributeModifier.Operation.ADDITION)
			return;
		if (!enabled && old == null)
			return;
		float oldMaximum = player.m_21233_();
		float oldHealth = player.m_21223_();
		// The old modifier is removed even when the perk is enabled, so one with a wrong amount or
		// operation is replaced rather than stacked.
		attribute.m_22120_(HEALTH_ID);
		if (enabled) {
			attribute.m_22125_(new AttributeModifier(HEALTH_ID, "culling.perk.shining_star", HEALTH,
					AttributeModifier.Operation.ADDITION));
		}
		// Health gains only the rise in the maximum and is capped at the new maximum. Example:
		// going from 20 to 40 with 15 health gives min(40, 15 + 20) = 35; going from 40 to 20 with
		// 35 health gives min(20, 35 + 0) = 20.
		if (player.m_6084_() && oldHealth > 0.0F)
			player.m_21153_(Math.min(player.m_21233_(), oldHealth + Math.max(0.0F, player.m_21233_() - oldMaximum)));
		// Pushes the changed attribute and the resulting health to this player's own client right
		// after the change.
		player.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(player.m_19879_(), List.of(attribute)));
		player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
				player.m_21223_(), player.m_36324_().m_38702_(), player.m_36324_().m_38722_()));
	}

	/**
	 * Runs at LOWEST priority when fatigue is added to a perk holder who passes the m_6084_,
	 * m_7500_, PRESS_M and no-jackpot checks. It queues the spend's raw cost for
	 * discountRctExpenditure.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void rctSpent(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| event.getEffectInstance().m_19544_() != effect("fatigue")
				|| !CullingPerkSystem.hasPerk(player, PERK) || !player.m_6084_() || player.m_7500_()
				|| !player.getPersistentData().m_128471_("PRESS_M") || player.m_21023_(effect("jackpot")))
			return;
		// Only count fatigue applied from within the native RCT tick procedure.
		if (!CALLERS.walk(frames -> frames
				.anyMatch(f -> NATIVE_RCT.equals(f.getClassName()))))
			return;
		try {
			// Access.variables runs initialize, so it must come before any read of the Access
			// fields below.
			Object variables = Access.variables(player);
			if (variables == null)
				return;
			double rawCost;
			// beforeChange is assigned only after MiscConfigManager has loaded, so config and
			// rctCost are set on this path.
			if (Access.beforeChange != null) {
				Object before = ((ThreadLocal<?>) Access.beforeChange.get(null)).get();
				Object beforeFatigue = ((ThreadLocal<?>) Access.beforeFatigue.get(null)).get();
				if (!(before instanceof Number amount) || !(beforeFatigue instanceof Number fatigue))
					return;
				// drained is the drop from the thread-local marker to the current
				// PlayerCursePowerChange value, floored at 0.
				double drained = Math.max(0.0D, amount.doubleValue() - Access.pending.getDouble(variables));
				double multiplier = fatigueMultiplier(fatigue.intValue());
				double original = (player.getPersistentData().m_128471_("CursedSpirit") ? 5.0D : 10.0D) / multiplier;
				// A drain equal to the default base cost (10, or 5 with CursedSpirit, divided by
				// the multiplier) counts as the configured cost over the same multiplier. Any
				// other drain keeps the measured value. Example: fatigue 1200 gives multiplier 1.8
				// and original 5.556; that drain with a configured cost of 20 counts as 11.11.
				rawCost = drained >= original - 0.0001D ? Access.configuredCost() / multiplier : drained;
			} else {
				// The MiscConfigManager class is present but the markers are not, so the drain
				// can't be measured and the spend is skipped.
				if (Access.jjrb) {
					warn(new IllegalStateException("JJRB's RCT expenditure markers were not found."));
					return;
				}
				// The cost is estimated from the base cost and the fatigue instance's m_19557_
				// value, using 0 when the effect is absent.
				MobEffectInstance fatigue = player.m_21124_(effect("fatigue"));
				rawCost = (player.getPersistentData().m_128471_("CursedSpirit") ? 5.0D : 10.0D)
						/ fatigueMultiplier(fatigue == null ? 0 : fatigue.m_19557_());
			}
			if (!Double.isFinite(rawCost) || rawCost <= 0.0D)
				return;
			long tick = player.f_8924_.m_129921_();
			RctSpend spend = RCT.get(player.m_20148_());
			// A new record starts when none exists, when it belongs to another ServerPlayer
			// instance, or when it is from an earlier tick. startingCe captures PlayerCursePower
			// at the first spend.
			if (spend == null || spend.player != player || spend.tick != tick) {
				spend = new RctSpend(player, tick, Access.current.getDouble(variables));
				RCT.put(player.m_20148_(), spend);
			}
			// Spends within one tick add up, and each one adds DISCOUNT to the later budget.
			spend.queued += rawCost;
			spend.expenditures++;
		} catch (ReflectiveOperationException | LinkageError failure) {
			warn(failure);
		}
	}

	/**
	 * Removes the RCT entry up front, so it is consumed once even when a guard below returns
	 * early.
	 */
	public static void discountRctExpenditure(ServerPlayer player, boolean jackpot, double augmentSpent) {
		RctSpend spend = RCT.remove(player.m_20148_());
		if (!CullingPerkSystem.hasPerk(player, PERK) || jackpot
				|| !player.m_6084_() || player.m_7500_()
				|| !player.getPersistentData().m_128471_("PRESS_M"))
			return;
		augmentSpent = Double.isFinite(augmentSpent) ? Math.max(0.0D, augmentSpent) : 0.0D;
		// Only a record made by this exact instance in the current server tick counts. Without
		// one, only augmentSpent can be refunded.
		boolean confirmed = spend != null && spend.player == player
				&& spend.tick == player.f_8924_.m_129921_();
		if (!confirmed && augmentSpent == 0.0D)
			return;
		try {
			Object variables = Access.variables(player);
			if (variables == null)
				return;
			double current = Access.current.getDouble(variables);
			double pending = Access.pending.getDouble(variables);
			double maximum = Access.maximum.getDouble(variables);
			if (!Double.isFinite(current) || !Double.isFinite(pending) || !Double.isFinite(maximum))
				return;
			// starting stands for PlayerCursePower before the spend. It caps the committed rebate
			// and can lift the ceiling above maximum.
			double starting = confirmed ? spend.startingCe : current + augmentSpent;
			// The budget is DISCOUNT per recorded spend (6 for three), and the augment refund
			// draws from it first. Example: one spend, augmentSpent 0.5, queued 10, off a commit
			// tick with pending >= 0. That gives liveRefund 0.5 and a budget of 1.5, so 1.5 is
			// added to the pending field and PlayerCursePower rises by 0.5.
			double budget = DISCOUNT * (confirmed ? Math.max(1, spend.expenditures) : 1);
			double liveRefund = Math.min(budget, augmentSpent);
			budget -= liveRefund;
			double raw = confirmed ? spend.queued : 0.0D;
			// When f_19797_ is a multiple of 10, the rebate goes straight into PlayerCursePower,
			// capped at starting. Otherwise rebate / factor raw units, at most raw, go back into
			// the pending field.
			boolean committed = player.f_19797_ % 10 == 0;
			double factor = committed || pending < 0.0D ? nativeCostFactor(player) : 1.0D;
			if (budget > 0.0D && raw > 0.0D) {
				double rebate = Math.min(budget, raw * factor);
				if (committed)
					liveRefund += Math.min(rebate, Math.max(0.0D, starting));
				else
					Access.pending.setDouble(variables, pending + Math.min(raw, rebate / factor));
			}
			// The result never falls below current and the refund stops at max(maximum, starting),
			// so a player who began above maximum can be refunded up to that starting value.
			double ceiling = Math.max(maximum, starting);
			Access.current.setDouble(variables,
					Math.max(current, Math.min(ceiling, current + liveRefund)));
			Access.sync.invoke(variables, player);
		} catch (ReflectiveOperationException | LinkageError failure) {
			warn(failure);
		}
	}

	/**
	 * Integer division counts whole 600-tick steps, capped at 10, each adding 0.4. Examples: 599
	 * gives 1.0, 1500 gives 1.8, 6000 or more gives 5.0, and negative values count as 0.
	 */
	private static double fatigueMultiplier(int ticks) {
		return 1.0D + Math.min(Math.max(ticks, 0) / 600, 10) * 0.4D;
	}

	/**
	 * Halves the factor under sukuna_effect, and with six_eyes multiplies it by 0.1 / (m_19564_ +
	 * 1). Example: an m_19564_ value of 1 gives 0.05, or 0.025 with sukuna_effect.
	 */
	private static double nativeCostFactor(ServerPlayer player) {
		double factor = player.m_21023_(effect("sukuna_effect")) ? 0.5D : 1.0D;
		MobEffectInstance eyes = player.m_21124_(effect("six_eyes"));
		if (eyes == null)
			return factor;
		return factor * (0.1D / (Math.max(eyes.m_19564_(), 0) + 1.0D));
	}

	/**
	 * Looks up a jujutsucraft effect by path; callers compare the result by identity.
	 */
	private static MobEffect effect(String name) {
		return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", name));
	}

	/**
	 * Reports only the first reflective failure, so repeated calls print nothing more.
	 */
	private static void warn(Throwable failure) {
		if (!warned) {
			warned = true;
			System.err.println("[Culling Shining Star] RCT discount lookup failed: " + failure);
		}
	}

	/**
	 * Re-applies the health modifier on any perk change. When the perk is gone, it drops the
	 * queued spend and clears the display if it was shown.
	 */
	@SubscribeEvent
	public static void changed(CullingPerkSystem.Changed event) {
		reconcileHealth(event.player());
		if (event.current() == null || !event.current().has(PERK)) {
			RCT.remove(event.player().m_20148_());
			if (HUD.remove(event.player().m_20148_()) != null) {
				CullingPerkSystem.clearDisplay(event.player(), PERK);
			}
		}
	}

	/**
	 * The respawned player is a new instance, so both maps are reset. The display entry is removed
	 * without clearDisplay, so the next tick's put sends it again if the perk is still active.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			RCT.remove(player.m_20148_());
			HUD.remove(player.m_20148_());
			reconcileHealth(player);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		RCT.remove(event.getEntity().m_20148_());
		HUD.remove(event.getEntity().m_20148_());
	}

	/**
	 * Empties the static maps so no player carries over into another server run in the same JVM.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		RCT.clear();
		HUD.clear();
	}

	/**
	 * Spends by one player instance in one server tick. player and tick gate the match, startingCe
	 * is PlayerCursePower at the first spend, queued sums the raw costs, and expenditures counts
	 * them.
	 */
	private static final class RctSpend {
		final ServerPlayer player;
		final long tick;
		final double startingCe;
		double queued;
		int expenditures;

		RctSpend(ServerPlayer player, long tick, double startingCe) {
			this.player = player;
			this.tick = tick;
			this.startingCe = startingCe;
		}
	}

	/**
	 * Reflective handles into the jujutsucraft player variables and the optional MiscConfigManager
	 * config, resolved on first use and cached in static fields.
	 */
	private static final class Access {
		private static Capability<?> capability;
		private static Field current;
		private static Field pending;
		private static Field maximum;
		private static Field beforeChange;
		private static Field beforeFatigue;
		private static Method sync;
		private static Method config;
		private static Method rctCost;
		private static boolean ready;
		/**
		 * Becomes true once MiscConfigManager has loaded, even if a later lookup in initialize
		 * throws.
		 */
		private static boolean jjrb;

		/**
		 * Failed lookups of the required class and members propagate to the caller. Only a missing
		 * MiscConfigManager class or missing marker fields are tolerated. ready is set last, so
		 * after a throw the next call starts over.
		 */
		private static void initialize() throws ReflectiveOperationException {
			if (ready)
				return;
			Class<?> holder = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			capability = (Capability<?>) holder.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Class<?> variables = Class.forName(
					"net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");
			current = variables.getField("PlayerCursePower");
			pending = variables.getField("PlayerCursePowerChange");
			maximum = variables.getField("PlayerCursePowerMAX");
			sync = variables.getMethod("syncPlayerVariables", Entity.class);
			try {
				Class<?> manager = Class.forName("com.jujutsurebalanced.data.MiscConfigManager");
				jjrb = true;
				config = manager.getMethod("getConfig");
				rctCost = config.getReturnType().getMethod("getReverseCursedTechniqueCost");
				Class<?> procedure = Class.forName(NATIVE_RCT);
				try {
					beforeChange = procedure.getDeclaredField("CE_CHANGE_BEFORE");
					beforeFatigue = procedure.getDeclaredField("FATIGUE_BEFORE");
					beforeChange.setAccessible(true);
					beforeFatigue.setAccessible(true);
				} catch (NoSuchFieldException incompatible) {
					beforeChange = null;
					beforeFatigue = null;
				}
			} catch (ClassNotFoundException noJjrb) {
				jjrb = false;
			}
			ready = true;
		}

		/**
		 * Returns the player's capability instance, or null when resolve finds none.
		 */
		private static Object variables(ServerPlayer player) throws ReflectiveOperationException {
			initialize();
			return player.getCapability(capability).resolve().orElse(null);
		}

		/**
		 * Calls the static getConfig, then its cost getter, and clamps negative values to 0.
		 * rctSpent then discards a zero cost.
		 */
		private static double configuredCost() throws ReflectiveOperationException {
			double value = ((Number) rctCost.invoke(config.invoke(null))).doubleValue();
			if (!Double.isFinite(value))
				throw new IllegalStateException("Non-finite RCT cost");
			return Math.max(0.0D, value);
		}
	}
}
