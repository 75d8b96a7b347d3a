/*
 * Grants players holding the "space_bender" perk two extra air jumps and, after they have been
 * airborne for more than 20 ticks in a row, a 1.3x multiplier on damage that they or their chain
 * of projectiles deal. The end-of-tick handler keeps one AirState per player in AIR, recording
 * when the current airborne stretch began. damageBonusReady reads that state, and outgoingDamage
 * applies the multiplier only when it reports ready. The HUD entry is republished only when
 * readiness flips. Teleport, dimension travel, perk changes, death, logout, cloning and server
 * stop drop the state, and several of them also strip the DoubleJump bonus.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpaceBenderPerkSystem {
	private static final String PERK = "space_bender";
	private static final int BONUS_JUMPS = 2;
	private static final int AIRBORNE_TICKS = 20;
	private static final double DAMAGE_MULTIPLIER = 1.3D;
	/**
	 * Keyed by player UUID. Each entry also holds the player object, so tick and damageBonusReady
	 * can detect a new player object under the same UUID by identity and treat the state as stale.
	 */
	private static final Map<UUID, AirState> AIR = new HashMap<>();

	private SpaceBenderPerkSystem() {}

	/**
	 * Returns 2 only when the three player-state checks pass and the perk is held, otherwise 0.
	 * tick and damageBonusReady read 0 as "perk inactive".
	 */
	public static int extraAirJumps(ServerPlayer player) {
		return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
				&& CullingPerkSystem.hasPerk(player, PERK) ? BONUS_JUMPS : 0;
	}

	/**
	 * True only when all six checks on the player, including a flag on its m_150110_() object, are
	 * false. If any one is true, tick resets airSince.
	 */
	private static boolean airborne(ServerPlayer player) {
		return !player.m_20096_() && !player.m_20072_() && !player.m_20077_()
				&& !player.m_6147_() && !player.m_20159_() && !player.m_150110_().f_35935_;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		// With the perk inactive the state is dropped. The DoubleJump bonus is removed only if
		// PhysicalGiftPerkSystem also reports no extra jumps. The display is cleared only if a
		// state existed, so it is not cleared again on every tick.
		if (extraAirJumps(player) == 0) {
			AirState old = AIR.remove(player.m_20148_());
			if (PhysicalGiftPerkSystem.extraAirJumps(player) == 0)
				DoubleJump.removeSpaceBenderJumpBonus(player);
			if (old != null)
				CullingPerkSystem.clearDisplay(player, PERK);
			return;
		}
		CullingPerkRules.State perkState = CullingPerkSystem.state(player);
		if (perkState == null)
			return;
		// This is the same clock that damageBonusReady compares lastTick and airSince against.
		long now = player.f_8924_.m_129921_();
		AirState state = AIR.get(player.m_20148_());
		// Rebuild when the player object or perk roll changed, or when the last update was not
		// this tick or the one before. For example, lastTick 98 with now 100 means a tick was
		// skipped. A rebuilt state starts with airSince -1, so the airborne count restarts.
		if (state == null || state.player != player || !state.roll.equals(perkState.roll())
				|| state.lastTick < now - 1L || state.lastTick > now) {
			state = new AirState(player, perkState.roll());
			AIR.put(player.m_20148_(), state);
		}
		state.lastTick = now;
		// airSince keeps the first airborne tick of the current stretch and resets the moment any
		// grounding check holds.
		if (!airborne(player))
			state.airSince = -1L;
		else if (state.airSince < 0L)
			state.airSince = now;
		boolean ready = damageBonusReady(player);
		// A fresh state has hudPublished false, so the display is pushed after every rebuild and
		// afterwards only when readiness changes.
		if (!state.hudPublished || state.hudActive != ready) {
			state.hudPublished = true;
			state.hudActive = ready;
			CullingPerkSystem.updateDisplay(player, PERK, ready, 0, 0, 0);
		}
	}

	/**
	 * Entity types in either tag may carry an owner even when they are not Projectile instances,
	 * so attackOwner walks through them.
	 */
	private static final TagKey<EntityType<?>> PERK_AMMO =
			TagKey.m_203882_(Registries.f_256939_,
					new ResourceLocation("forge", "ranged_ammo"));
	private static final TagKey<EntityType<?>> PERK_STATIONARY =
			TagKey.m_203882_(Registries.f_256939_,
					new ResourceLocation("forge", "ranged_ammo_no_move"));

	/**
	 * Tries the m_7639_ entity first and falls back to m_7640_.
	 */
	private static ServerPlayer damageOwner(DamageSource source) {
		ServerPlayer owner = attackOwner(source.m_7639_());
		return owner != null ? owner : attackOwner(source.m_7640_());
	}

	// Follows projectile owners (or the stored OWNER_UUID) up to a player, at most 8 links deep.
	private static ServerPlayer attackOwner(Entity entity) {
		Set<UUID> visited = new HashSet<>();
		int depth = 0;
		// The visited set ends the walk with null if an owner chain loops back to an entity
		// already seen.
		while (entity != null && depth < 8 && visited.add(entity.m_20148_())) {
			if (entity instanceof ServerPlayer player) return player;
			if (entity.m_213877_()) return null;
			boolean projectile = entity instanceof Projectile;
			// A non-projectile outside both tags breaks the chain, so its damage is not credited
			// to any player.
			if (!projectile && !entity.m_6095_().m_204039_(PERK_AMMO) && !entity.m_6095_().m_204039_(PERK_STATIONARY))
				return null;
			Entity parent = projectile ? ((Projectile) entity).m_19749_() : null;
			// With no owner link, the owner comes from persistent "OWNER_UUID", either in UUID
			// form or as a string. A malformed string throws IllegalArgumentException, which ends
			// the walk with null.
			if (parent == null) {
				CompoundTag tag = entity.getPersistentData();
				UUID id;
				try {
					id = tag.m_128403_("OWNER_UUID")
							? tag.m_128342_("OWNER_UUID") : UUID.fromString(tag.m_128461_("OWNER_UUID"));
				} catch (IllegalArgumentException invalidOwner) {
					return null;
				}
				MinecraftServer server = entity.m_20194_();
				if (server == null) return null;
				// Looks the owner up through the server's m_6846_() first, then falls back to the
				// entity's own ServerLevel.
				parent = server.m_6846_().m_11259_(id);
				if (parent == null && entity.m_9236_() instanceof ServerLevel level)
					parent = level.m_8791_(id);
			}
			entity = parent;
			depth++;
		}
		return null;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void outgoingDamage(LivingHurtEvent event) {
		// Canceled, non-finite or non-positive amounts are left alone, so the multiplier never
		// acts on them.
		if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F)
			return;
		ServerPlayer attacker = damageOwner(event.getSource());
		// No bonus for self-damage, for targets in a different level from the attacker, or when
		// the attacker is not ready.
		if (attacker == null || event.getEntity() == attacker
				|| attacker.m_9236_() != event.getEntity().m_9236_() || !damageBonusReady(attacker))
			return;

		DamageSource source = event.getSource();
		// These three damage types never receive the multiplier.
		if (source.m_276093_(DamageTypes.f_268440_)
				|| source.m_276093_(DamageTypes.f_286979_)
				|| source.m_276093_(DamageTypes.f_268724_))
			return;
		// For example, 10 becomes 13. The result is capped at Float.MAX_VALUE so that a huge
		// amount cannot overflow to infinity.
		event.setAmount((float) Math.min(Float.MAX_VALUE,
				event.getAmount() * DAMAGE_MULTIPLIER));
	}

	/**
	 * Since tick runs at END, a state updated on the previous tick (lastTick == now - 1) still
	 * counts as current. Airborne ticks are counted inclusively: with airSince 100, now 119 gives
	 * 20 (not ready) and now 120 gives 21 (ready).
	 */
	private static boolean damageBonusReady(ServerPlayer player) {
		if (extraAirJumps(player) == 0 || !airborne(player))
			return false;
		CullingPerkRules.State perkState = CullingPerkSystem.state(player);
		AirState state = AIR.get(player.m_20148_());
		if (state == null || perkState == null || state.player != player
				|| !state.roll.equals(perkState.roll()) || state.airSince < 0L)
			return false;
		long now = player.f_8924_.m_129921_();
		return state.lastTick >= now - 1L && state.lastTick <= now
				&& now - state.airSince + 1L > AIRBORNE_TICKS;
	}

	/**
	 * Dropping the state makes the next tick rebuild it, so the airborne count restarts after a
	 * position jump.
	 */
	private static void resetFlight(Entity entity) {
		if (entity instanceof ServerPlayer player)
			AIR.remove(player.m_20148_());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void teleport(EntityTeleportEvent event) {
		resetFlight(event.getEntity());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void dimensionTravel(EntityTravelToDimensionEvent event) {
		resetFlight(event.getEntity());
	}

	@SubscribeEvent
	public static void changedPerks(CullingPerkSystem.Changed event) {
		// When the new perk set lacks the perk, the jump bonus is removed unconditionally, unlike
		// tick. The display is cleared if a state existed or the previous set had the perk.
		if (event.current() == null || !event.current().has(PERK)) {
			AirState old = AIR.remove(event.player().m_20148_());
			DoubleJump.removeSpaceBenderJumpBonus(event.player());
			if (old != null || (event.previous() != null && event.previous().has(PERK)))
				CullingPerkSystem.clearDisplay(event.player(), PERK);
		}
	}

	@SubscribeEvent
	public static void died(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			AIR.remove(player.m_20148_());
			DoubleJump.removeSpaceBenderJumpBonus(player);
			// The display is cleared only while the perk is still held.
			if (CullingPerkSystem.hasPerk(player, PERK))
				CullingPerkSystem.clearDisplay(player, PERK);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// The map entry is removed for any entity, but the jump bonus only for a ServerPlayer.
		AIR.remove(event.getEntity().m_20148_());
		if (event.getEntity() instanceof ServerPlayer player)
			DoubleJump.removeSpaceBenderJumpBonus(player);
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		AIR.remove(event.getEntity().m_20148_());
		// Both the old and the new player objects lose the bonus, so neither carries it past the
		// clone.
		if (event.getOriginal() instanceof ServerPlayer original)
			DoubleJump.removeSpaceBenderJumpBonus(original);
		if (event.getEntity() instanceof ServerPlayer replacement)
			DoubleJump.removeSpaceBenderJumpBonus(replacement);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		AIR.clear();
	}

	private static final class AirState {
		final ServerPlayer player;
		final UUID roll;
		/**
		 * -1 means not airborne; otherwise it holds the tick the current airborne stretch began.
		 */
		long airSince = -1L;
		/**
		 * The last tick written by tick. damageBonusReady trusts the state only if this is now or
		 * now - 1.
		 */
		long lastTick = -1L;
		boolean hudPublished;
		boolean hudActive;

		AirState(ServerPlayer player, UUID roll) {
			this.player = player;
			this.roll = roll;
		}
	}
}
