/*
 * Runs a sneak-triggered perk that grants the player a short, hidden jujutsucraft Infinity effect.
 * On each START player tick, a new sneak press while the player holds water_barrier and is off
 * cooldown grants 40 ticks of the effect and starts the cooldown. Timers, the perk roll and an
 * OWNED flag are kept in the player's persistent NBT, while the State map holds sneaking, HUD and
 * ownership data for the session. Ticks, perk loss, death, logout, login and server stop all tear
 * down through end(), which removes only the effect this class granted. The BarrierInfinity
 * instance and infinityAdded keep that ownership accurate.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WaterBarrierPerkSystem {
	private static final String PERK = "water_barrier";
	private static final String PERSISTED = "PlayerPersisted";
	private static final String ROOT = "CullingWaterBarrier";
	private static final String ROLL = "Roll";
	private static final String ACTIVE_END = "ActiveEnd";
	private static final String COOLDOWN_END = "CooldownEnd";
	private static final String OWNED = "OwnsInfinity";
	/**
	 * Both timers count from the same press, so after the barrier ends the wait is 320 more ticks.
	 */
	private static final int ACTIVE_TICKS = 40, COOLDOWN_TICKS = 360;
	private static final ResourceLocation INFINITY =
			new ResourceLocation("jujutsucraft", "infinity_effect");
	/**
	 * Keyed by UUID, and each State also stores its player, so tick() rebuilds the State when a
	 * new entity object shares that UUID.
	 */
	private static final Map<UUID, State> PLAYERS = new HashMap<>();
	/**
	 * triedNative limits the Class.forName lookup to one attempt, and warnedNative limits the
	 * error log to one line.
	 */
	private static Method passiveCondition;
	private static boolean triedNative, warnedNative;

	private WaterBarrierPerkSystem() {
	}

	private static MobEffect infinity() {
		return ForgeRegistries.MOB_EFFECTS.getValue(INFINITY);
	}

	private static long now(ServerPlayer player) {
		return player.f_8924_.m_129783_().m_46467_();
	}

	/**
	 * With create false, returns null as soon as either compound is missing instead of writing
	 * empty tags; tag type 10 is the NBT compound type.
	 */
	private static CompoundTag data(ServerPlayer player, boolean create) {
		CompoundTag root = player.getPersistentData();
		if (!root.m_128425_(PERSISTED, 10)) {
			if (!create) return null;
			root.m_128365_(PERSISTED, new CompoundTag());
		}
		CompoundTag persisted = root.m_128469_(PERSISTED);
		if (!persisted.m_128425_(ROOT, 10)) {
			if (!create) return null;
			persisted.m_128365_(ROOT, new CompoundTag());
		}
		return persisted.m_128469_(ROOT);
	}

	/**
	 * Checked before granting and on every owned tick. It requires the player checks to pass,
	 * Infinity to be registered, a skill value above -999, the jujutsucraft passive procedure to
	 * return TRUE, and no neutralization effect (that test is skipped if neutralization is not
	 * registered).
	 */
	private static boolean allowed(ServerPlayer player) {
		if (!player.m_6084_() || player.m_213877_() || player.m_5833_()
				|| infinity() == null)
			return false;
		if (player.getPersistentData().m_128459_("skill") <= -999) return false;
		try {
			// If the first lookup throws, passiveCondition stays null and every later call returns
			// false through the null check.
			if (!triedNative) {
				triedNative = true;
				passiveCondition = Class
						.forName("net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure")
						.getMethod("execute", Entity.class);
			}
			MobEffect neutralization = ForgeRegistries.MOB_EFFECTS
					.getValue(new ResourceLocation("jujutsucraft", "neutralization"));
			return passiveCondition != null
					&& Boolean.TRUE.equals(passiveCondition.invoke(null, player))
					&& (neutralization == null || !player.m_21023_(neutralization));
		} catch (ReflectiveOperationException | LinkageError failure) {
			// Failures, including one thrown inside invoke, deny the barrier, and only the first
			// is logged.
			if (!warnedNative) {
				warnedNative = true;
				System.err.println("[Culling Water Barrier] Could not check native Infinity conditions: " + failure);
			}
			return false;
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.START
				|| !(event.player instanceof ServerPlayer player))
			return;
		boolean sneaking = player.m_6144_();
		State state = PLAYERS.get(player.m_20148_());
		// A new State seeds wasSneaking with the current value, so holding sneak across an entity
		// swap does not count as a press.
		if (state == null || state.player != player) {
			state = new State(player, sneaking);
			PLAYERS.put(player.m_20148_(), state);
		}
		// A fresh sneak press triggers the barrier
		boolean pressed = sneaking && !state.wasSneaking;
		state.wasSneaking = sneaking;
		CullingPerkRules.State perks = CullingPerkSystem.state(player);
		// Without the perk, or when a player check fails, any barrier is ended and the HUD is
		// cleared only if it was published.
		if (perks == null || !perks.has(PERK) || !player.m_6084_()
				|| player.m_213877_() || player.m_5833_()) {
			end(player, state, data(player, false));
			if (state.hudPublished) CullingPerkSystem.clearDisplay(player, PERK);
			state.hudPublished = false;
			return;
		}

		CompoundTag data = data(player, true);
		// A different roll means a new perk assignment: the old barrier ends and both timers
		// reset, so the previous roll's cooldown does not carry over.
		if (!data.m_128403_(ROLL) || !data.m_128342_(ROLL).equals(perks.roll())) {
			end(player, state, data);
			data.m_128362_(ROLL, perks.roll());
			data.m_128356_(ACTIVE_END, 0L);
			data.m_128356_(COOLDOWN_END, 0L);
			state.hudPublished = false;
		}
		long now = now(player);
		long until = data.m_128454_(ACTIVE_END);
		// An active barrier that fails allowed() stops early; an expired barrier, or a leftover
		// OWNED flag with ACTIVE_END at 0, is cleaned up.
		if (until > now && !allowed(player)) {
			end(player, state, data);
			until = 0L;
		} else if (until <= now && (until != 0L || data.m_128471_(OWNED))) {
			end(player, state, data);
			until = 0L;
		}
		// For example, a valid press at tick 1000 sets ACTIVE_END to 1040 and COOLDOWN_END to
		// 1360.
		if (pressed && data.m_128454_(COOLDOWN_END) <= now && allowed(player)) {
			data.m_128356_(ACTIVE_END, now + ACTIVE_TICKS);
			data.m_128356_(COOLDOWN_END, now + COOLDOWN_TICKS);
			until = now + ACTIVE_TICKS;
			state.hudPublished = false;
		}
		if (until > now) {
			MobEffect type = infinity();
			// Grants only when no Infinity instance is present, so an instance from another source
			// is not overwritten.
			if (player.m_21124_(type) == null) {
				BarrierInfinity effect = new BarrierInfinity(type, (int) Math.min(ACTIVE_TICKS, until - now));
				// applying makes infinityAdded ignore the event fired by this add, and the finally
				// block resets it even if the add throws.
				state.applying = true;
				try {
					player.m_7292_(effect);
				} finally {
					state.applying = false;
				}
				// If another instance is now present, the add was refused or replaced, so the
				// cooldown is refunded and the barrier ends.
				if (player.m_21124_(type) == effect) {
					state.owned = effect;
					data.m_128379_(OWNED, true);
				} else {
					data.m_128356_(COOLDOWN_END, 0L);
					end(player, state, data);
					until = 0L;
				}
			}
		}
		boolean active = until > now;
		boolean cooling = data.m_128454_(COOLDOWN_END) > now;
		// The HUD refreshes on the first publish, on a change of state, or whenever f_19797_ is a
		// multiple of 20 while the barrier is active or cooling.
		if (!state.hudPublished || state.shownActive != active
				|| state.shownCooling != cooling
				|| (active || cooling) && player.f_19797_ % 20 == 0) {
			CullingPerkSystem.updateDisplay(player, PERK, active,
					active ? (int) Math.min(ACTIVE_TICKS, until - now) : 0,
					cooling ? (int) Math.min(COOLDOWN_TICKS,
							data.m_128454_(COOLDOWN_END) - now) : 0, 0);
			state.hudPublished = true;
			state.shownActive = active;
			state.shownCooling = cooling;
		}
	}

	/**
	 * LOWEST priority sees the add after other listeners. A higher-level, infinite (-1) or longer
	 * Infinity arriving over ours drops ownership, so end() leaves the other effect in place.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void infinityAdded(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| event.getEffectInstance().m_19544_() != infinity())
			return;
		State state = PLAYERS.get(player.m_20148_());
		if (state == null || state.applying || state.owned == null) return;
		MobEffectInstance incoming = event.getEffectInstance();
		MobEffectInstance current = player.m_21124_(infinity());
		if (current == state.owned && incoming != current
				&& (incoming.m_19564_() > current.m_19564_()
				|| incoming.m_19557_() == -1
				|| incoming.m_19557_() > current.m_19557_())) {
			state.owned = null;
			CompoundTag data = data(player, false);
			if (data != null) data.m_128379_(OWNED, false);
		}
	}

	/**
	 * The effect is removed only when it is the instance stored in State, or, with no live owner,
	 * when the saved flag and shape checks match. ACTIVE_END and OWNED are always cleared but
	 * COOLDOWN_END is kept, so ending early does not reset the cooldown.
	 */
	private static void end(ServerPlayer player, State state, CompoundTag data) {
		MobEffect type = infinity();
		MobEffectInstance current = type == null ? null : player.m_21124_(type);
		if (state != null && current != null && current == state.owned)
			player.m_21195_(type);
		// Without a live owner, remove the effect only if the saved flag marks it
		// as ours and it still looks like a hidden level-0 barrier of at most 40 ticks.
		else if ((state == null || state.owned == null) && data != null
				&& data.m_128471_(OWNED) && current != null
				&& current.m_19564_() == 0 && current.m_19557_() > 0
				&& current.m_19557_() <= ACTIVE_TICKS && !current.m_19571_()
				&& !current.m_19572_() && !current.m_19575_())
			player.m_21195_(type);
		if (state != null) state.owned = null;
		if (data != null) {
			data.m_128356_(ACTIVE_END, 0L);
			data.m_128379_(OWNED, false);
		}
	}

	@SubscribeEvent
	public static void changedPerks(CullingPerkSystem.Changed event) {
		if (event.current() == null || !event.current().has(PERK)) {
			State state = PLAYERS.get(event.player().m_20148_());
			end(event.player(), state, data(event.player(), false));
			if (state != null && state.hudPublished) {
				CullingPerkSystem.clearDisplay(event.player(), PERK);
				state.hudPublished = false;
			}
		}
	}

	@SubscribeEvent
	public static void died(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			finishSession(player, true);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			finishSession(player, false);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// No State exists yet, so end() relies on the saved flag and shape checks to clear a
			// leftover barrier, and any stale map entry is then dropped.
			end(player, null, data(player, false));
			PLAYERS.remove(player.m_20148_());
		}
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		if (!(event.getOriginal() instanceof ServerPlayer original)
				|| !(event.getEntity() instanceof ServerPlayer replacement))
			return;
		// Only the roll and the cooldown carry over, because the copy resets ACTIVE_END and OWNED.
		CompoundTag old = data(original, false);
		if (old != null) {
			CompoundTag copy = old.m_6426_();
			copy.m_128356_(ACTIVE_END, 0L);
			copy.m_128379_(OWNED, false);
			// PlayerPersisted is put back after the change, so it exists even if the replacement
			// had none.
			CompoundTag persisted = replacement.getPersistentData().m_128469_(PERSISTED);
			persisted.m_128365_(ROOT, copy);
			replacement.getPersistentData().m_128365_(PERSISTED, persisted);
		}
		// Both UUIDs lose their State, so the next tick builds a fresh one.
		PLAYERS.remove(original.m_20148_());
		PLAYERS.remove(replacement.m_20148_());
	}

	/**
	 * Death clears the HUD, while logout skips that step.
	 */
	private static void finishSession(ServerPlayer player, boolean display) {
		State state = PLAYERS.remove(player.m_20148_());
		end(player, state, data(player, false));
		if (display && state != null && state.hudPublished)
			CullingPerkSystem.clearDisplay(player, PERK);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Every tracked player is ended with their saved data before the map is cleared.
		for (State state : PLAYERS.values())
			end(state.player, state, data(state.player, false));
		PLAYERS.clear();
	}

	/**
	 * Level 0 with three false flags, which matches the shape that end() checks when no live owner
	 * exists.
	 */
	private static final class BarrierInfinity extends MobEffectInstance {
		private boolean nativeTick;

		BarrierInfinity(MobEffect effect, int duration) {
			super(effect, duration, 0, false, false, false);
		}

		@Override
		public void m_19550_(LivingEntity entity) {
			if (entity instanceof ServerPlayer player) {
				State state = PLAYERS.get(player.m_20148_());
				CompoundTag data = WaterBarrierPerkSystem.data(player, false);
				boolean owned = state != null && state.owned == this
						&& data != null
						&& data.m_128454_(ACTIVE_END) > now(player);
				if (!owned) {
					super.m_19550_(entity);
					return;
				}
				if (!allowed(player)) {
					end(player, state, data);
					return;
				}
				// Set only around the base call, so the duration override below applies only
				// inside it.
				nativeTick = true;
				try {
					super.m_19550_(entity);
				} finally {
					nativeTick = false;
				}
				return;
			}
			super.m_19550_(entity);
		}

		// During an owned tick, durations ending in 5 are reported one lower
		@Override
		public int m_19557_() {
			// For example, 35 reads as 34 and 30 stays 30, while the stored duration is unchanged.
			int duration = super.m_19557_();
			return nativeTick && duration % 10 == 5 ? duration - 1 : duration;
		}
	}

	/**
	 * Holds session-only state that is not written to NBT, so anything that must last lives in the
	 * player data.
	 */
	private static final class State {
		final ServerPlayer player;
		boolean wasSneaking, applying, hudPublished;
		boolean shownActive, shownCooling;
		/**
		 * Compared by identity in end(), infinityAdded and the barrier's own m_19550_ override.
		 */
		MobEffectInstance owned;

		State(ServerPlayer player, boolean sneaking) {
			this.player = player;
			wasSneaking = sneaking;
		}
	}
}
