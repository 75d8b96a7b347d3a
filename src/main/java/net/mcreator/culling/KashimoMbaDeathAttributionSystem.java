/*
 * Tracks players using technique 7 while they hold the mythical beast amber effect. The aim is to
 * recognize a death caused by that effect ending and credit it to the last enemy player who hurt
 * them. A Session per player UUID records that enemy, the tick of removal and any death event
 * seen. Effect, damage and death events update it, and the end of each server tick resolves it.
 * When the effect has just gone and the player is dead, the death is reported to
 * CullingCombatLivesSystem. If no death event was seen, the player is first killed with a credited
 * damage source.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KashimoMbaDeathAttributionSystem {
	private static final int KASHIMO_TECHNIQUE = 7;
	/**
	 * A death within this many ticks of removal counts as caused by the effect ending; removed at
	 * tick 100, a death at tick 105 counts and one at 106 does not.
	 */
	private static final int EXPIRATION_WINDOW_TICKS = 5;

	private static final ResourceLocation MBA_ID =
		new ResourceLocation("jujutsucraft", "mythical_beast_amber_effect");
	/**
	 * Keyed by UUID, but each Session also keeps the exact player object, and identity checks
	 * elsewhere ignore a session belonging to a different object with the same UUID.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();

	private KashimoMbaDeathAttributionSystem() {
	}

	/**
	 * The server tick counter is the clock for removedAt and the expiration window.
	 */
	private static long now(ServerPlayer player) {
		return player.m_284548_().m_7654_().m_129921_();
	}

	private static boolean hasMba(ServerPlayer player) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(MBA_ID);
		return effect != null && player.m_21023_(effect);
	}

	private static boolean mba(MobEffect effect) {
		return effect != null && MBA_ID.equals(ForgeRegistries.MOB_EFFECTS.getKey(effect));
	}

	/**
	 * Returns null unless the player passes the alive checks and uses technique 7. Otherwise it
	 * reuses the session for this exact player object or replaces it with a new one.
	 */
	private static Session observe(ServerPlayer player) {
		if (!player.m_6084_() || player.m_5833_()
				|| BindingVowContext.getTechnique(player) != KASHIMO_TECHNIQUE)
			return null;

		Session current = SESSIONS.get(player.m_20148_());
		if (current == null || current.player != player) {
			current = new Session(player);
			SESSIONS.put(player.m_20148_(), current);

			CompoundTag data = player.getPersistentData();
			if (data.m_128403_("CullingMbaLastEnemyUUID"))
				current.lastEnemy = data.m_128342_("CullingMbaLastEnemyUUID");

			// Take over the stored last enemy, then clear the persisted attribution keys.
			for (String key : new String[] {
				"CullingMbaLastEnemyUUID",
				"CullingMbaDeathTriggered",
				"CullingMbaForcedDeathContext",
				"CullingMbaOriginalCombat",
				"CullingMbaOriginalDanger"
			}) {
				data.m_128473_(key);
			}
		}
		return current;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onMbaAdded(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !mba(event.getEffectInstance().m_19544_()))
			return;
		Session session = observe(player);
		if (session != null) {
			// Re-applying MBA voids any pending removal.
			session.removedAt = -1L;
			session.expirationDeath = false;
			session.deathEvent = null;
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Creating the session at tick start means damage and removal events later in the tick can
		// find it.
		if (event.phase != TickEvent.Phase.START)
			return;
		if (!(event.player instanceof ServerPlayer player) || !hasMba(player))
			return;
		observe(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onMbaRemoved(MobEffectEvent.Remove event) {
		if (event.getEntity() instanceof ServerPlayer player && mba(event.getEffect()))
			markRemoval(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onMbaExpired(MobEffectEvent.Expired event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& event.getEffectInstance() != null
				&& mba(event.getEffectInstance().m_19544_()))
			markRemoval(player);
	}

	private static void markRemoval(ServerPlayer player) {
		// Removal on a dead or zero-health player is ignored, so an effect cleared by dying is not
		// taken as an expiration.
		if (!player.m_6084_() || player.m_21223_() <= 0F)
			return;
		Session session = SESSIONS.get(player.m_20148_());
		// The session can be missing if removal happens before any tick observed it; it is then
		// created only while the effect is still reported present.
		if (session == null && hasMba(player))
			session = observe(player);
		if (session != null && session.player == player)
			session.removedAt = now(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDamaged(LivingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer victim)
				|| event.getAmount() <= 0F || !hasMba(victim))
			return;
		Session session = observe(victim);
		if (session == null)
			return;

		// Credit goes to the causing entity, falling back to the direct entity, and a projectile
		// is traced back to its owner.
		Entity source = event.getSource().m_7639_();
		if (source == null)
			source = event.getSource().m_7640_();
		if (source instanceof Projectile projectile)
			source = projectile.m_19749_();

		// Only an enemy player other than the victim is remembered, and the latest such hit
		// overwrites earlier ones.
		if (source instanceof ServerPlayer attacker && attacker != victim
				&& BindingVowContext.enemyTeams(victim, attacker))
			session.lastEnemy = attacker.m_20148_();
	}

	/**
	 * True when the effect is gone and either a death was already classed as an expiration or
	 * removal is within the window; removedAt 200 at tick 204 gives true.
	 */
	public static boolean isMbaExpirationDeath(ServerPlayer player) {
		Session session = SESSIONS.get(player.m_20148_());
		return session != null && session.player == player && !hasMba(player)
			&& (session.expirationDeath
				|| session.removedAt >= 0L
					&& now(player) - session.removedAt <= EXPIRATION_WINDOW_TICKS);
	}

	/**
	 * Records the death event so the server tick can decide whether the MBA
	 * expiration caused the death.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onPlayerDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Session session = SESSIONS.get(player.m_20148_());
		if (session != null && session.player == player) {
			// Kept even when canceled, so process can tell a canceled death from one that never
			// fired.
			session.deathEvent = event;
			if (isMbaExpirationDeath(player))
				session.expirationDeath = true;
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Iterates a copy because process removes entries from SESSIONS.
		for (Session session : new ArrayList<>(SESSIONS.values()))
			process(session);
	}

	private static void process(Session session) {
		ServerPlayer player = session.player;
		// Skips sessions replaced by a newer one for the UUID, and those already reported.
		if (SESSIONS.get(player.m_20148_()) != session || session.submitted)
			return;

		if (hasMba(player)) {
			if (player.m_6084_()) {
				// MBA is present and the player is alive, so any pending removal is void.
				session.removedAt = -1L;
				session.expirationDeath = false;
				session.deathEvent = null;
			} else if (session.deathEvent != null) {
				// The player died while MBA was still active; not an expiration death.
				SESSIONS.remove(player.m_20148_(), session);
			}
			return;
		}

		// A death that was recorded but not classed as an expiration ends tracking without a
		// report.
		if (session.deathEvent != null && !session.expirationDeath) {
			SESSIONS.remove(player.m_20148_(), session);
			return;
		}
		// If the effect disappeared without a removal event, the first tick without it starts the
		// window.
		if (session.removedAt < 0L)
			session.removedAt = now(player);

		// Writing the test as !(health > 0) also treats NaN health as dead.
		if (!(player.m_21223_() > 0F) && !player.m_6084_()) {
			if (session.deathEvent != null && session.deathEvent.isCanceled()) {
				SESSIONS.remove(player.m_20148_(), session);
				return;
			}
			session.expirationDeath = true;
			session.submitted = true;
			// With no death event seen, the player is given a death through deathSource, but only
			// while this object is still the online player for its UUID.
			if (session.deathEvent == null && !player.m_213877_()
					&& player.m_20194_().m_6846_()
							.m_11259_(player.m_20148_()) == player)
				player.m_6667_(deathSource(session));
			// Reports the expiration death when it was forced here or when the recorded event was
			// not canceled.
			if (session.deathEvent == null || !session.deathEvent.isCanceled())
				CullingCombatLivesSystem.registerMbaExpirationDeath(player);
			SESSIONS.remove(player.m_20148_(), session);
			return;
		}

		// Once more than 5 ticks pass after removal with the player still alive, tracking ends.
		if (now(player) - session.removedAt > EXPIRATION_WINDOW_TICKS)
			SESSIONS.remove(player.m_20148_(), session);
	}

	/**
	 * Credits lastEnemy only if that player is online, alive, not the victim, in the same level
	 * and still on an enemy team; otherwise the source carries no entity.
	 */
	private static DamageSource deathSource(Session session) {
		ServerPlayer victim = session.player;
		Holder.Reference<DamageType> type = victim.m_284548_().m_9598_()
			.m_175515_(Registries.f_268580_)
			.m_246971_(DamageTypes.f_286979_);
		ServerPlayer attacker = session.lastEnemy == null ? null
			: victim.m_20194_().m_6846_().m_11259_(session.lastEnemy);
		if (attacker != null && attacker != victim && attacker.m_6084_()
				&& attacker.m_9236_() == victim.m_9236_()
				&& BindingVowContext.enemyTeams(victim, attacker))
			return new DamageSource(type, attacker, attacker);
		return new DamageSource(type);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		SESSIONS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		SESSIONS.clear();
	}

	/**
	 * The submitted flag marks a session already reported, so process does not handle it twice
	 * before removal.
	 */
	private static final class Session {
		private final ServerPlayer player;
		private UUID lastEnemy;
		private long removedAt = -1L;
		private boolean expirationDeath;
		private boolean submitted;
		private LivingDeathEvent deathEvent;

		private Session(ServerPlayer player) {
			this.player = player;
		}
	}
}
