/*
 * Keeps a spherical "court" for each player whose technique is 27 and who carries the jujutsucraft
 * domain_expansion effect, and uses it to lock combat inside that sphere. At the start of each
 * server tick, maintainCourts creates a court the first time an owner is seen, moves its centre to
 * the owner's domain coordinates, checks for an overlapping enemy domain, sets the domain timer,
 * and applies short cooldown effects to living entities inside. The attack handlers read the same
 * ACTIVE_COURTS map to cancel player attacks and melee damage whose attacker stands in a court
 * that is not clashing. Entries are pruned every tick, removed by endCourtAfterJudgment, and
 * cleared when the server stops.
 */
package net.mcreator.culling;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaDomainBindingVowSystem {
	private static final int HIGURUMA_TECHNIQUE = 27;
	private static final int COURT_ACTIVE_DOMAIN_TICKS = 240;
	private static final int COURT_LOCK_DURATION_TICKS = 4;
	private static final int COURT_LOCK_AMPLIFIER = 2;
	private static final double DEFAULT_DOMAIN_RADIUS = 22.0D;
	private static final String DOMAINS_USED_KEY = "HigurumaDomainsUsed";

	private static final ResourceLocation DOMAIN_EFFECT_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
	private static final ResourceLocation COMBAT_COOLDOWN_ID = new ResourceLocation("jujutsucraft", "cooldown_time_combat");
	private static final ResourceLocation TECHNIQUE_COOLDOWN_ID = new ResourceLocation("jujutsucraft", "cooldown_time");
	private static final ResourceLocation DOMAIN_TIMER_ID = new ResourceLocation("culling", "domain");

	/**
	 * Keyed by owner UUID. An entry lives only while its owner qualified on the latest tick, so
	 * the event handlers never see courts that belong to lapsed domains.
	 */
	private static final Map<UUID, ActiveCourt> ACTIVE_COURTS = new ConcurrentHashMap<>();

	private HigurumaDomainBindingVowSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void maintainCourts(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		MobEffect domainEffect = getEffect(DOMAIN_EFFECT_ID);
		MobEffect combatCooldown = getEffect(COMBAT_COOLDOWN_ID);
		MobEffect technique = getEffect(TECHNIQUE_COOLDOWN_ID);
		// If any needed effect is missing from the registry, every court is dropped, which also
		// stops the attack blocking.
		if (server == null || domainEffect == null || combatCooldown == null || technique == null) {
			ACTIVE_COURTS.clear();
			return;
		}

		// Owners that qualify this tick; the removeIf at the end discards every other court.
		Set<UUID> liveOwners = new HashSet<>();
		for (ServerPlayer owner : server.m_6846_().m_11314_()) {
			if (!owner.m_6084_()) {
				continue;
			}
			boolean higurumaDomain = BindingVowContext.getTechnique(owner) == HIGURUMA_TECHNIQUE
					&& owner.m_21023_(domainEffect);
			if (!higurumaDomain) {
				continue;
			}

			liveOwners.add(owner.m_20148_());
			ActiveCourt court = ACTIVE_COURTS.get(owner.m_20148_());
			// Entries persist across ticks, so beginCourt and its round counter run once per
			// continuous domain, not once per tick.
			if (court == null) {
				court = beginCourt(owner);
				ACTIVE_COURTS.put(owner.m_20148_(), court);
			}
			court.updatePosition(owner);
			court.clashing = isClashingWithEnemyDomain(owner, court);
			// While clashing or during a trial, the timer is reset to 240 every tick and so stays
			// frozen; otherwise it is set only once and then counts down from the start of the
			// court.
			if (court.clashing || HigurumaTrialSystem.isRunning(owner)) {
				DomainExpansionCooldownSystem.setDomainTimer(owner, COURT_ACTIVE_DOMAIN_TICKS);
				court.activeTimerInstalled = true;
			} else if (!court.activeTimerInstalled) {
				DomainExpansionCooldownSystem.setDomainTimer(owner, COURT_ACTIVE_DOMAIN_TICKS);
				court.activeTimerInstalled = true;
			}
			// A clashing court applies no cooldowns, and isInsideActiveCourt ignores it too.
			if (!court.clashing) {
				applyCourtCooldowns(owner.m_284548_(), court, combatCooldown, technique);
			}
		}
		ACTIVE_COURTS.keySet().removeIf(owner -> !liveOwners.contains(owner));
	}

	/**
	 * Reports whether any live enemy-team player in the same dimension, holding the domain effect
	 * and flagged neither Failed nor Cover, has a domain sphere that touches this one. Squared
	 * distances are compared, so no square root is needed; two 22-block domains clash when their
	 * centres are within 44 blocks.
	 */
	private static boolean isClashingWithEnemyDomain(ServerPlayer owner, ActiveCourt court) {
		MobEffect domainEffect = getEffect(DOMAIN_EFFECT_ID);
		if (domainEffect == null) {
			return false;
		}
		for (ServerPlayer enemy : owner.f_8924_.m_6846_().m_11314_()) {
			if (enemy == owner || !enemy.m_6084_() || !enemy.m_9236_().m_46472_().equals(court.dimension)
					|| !enemy.m_21023_(domainEffect) || enemy.getPersistentData().m_128471_("Failed")
					|| enemy.getPersistentData().m_128471_("Cover")
					|| !BindingVowContext.enemyTeams(owner, enemy)) {
				continue;
			}
			CompoundTag data = enemy.getPersistentData();
			// Each axis falls back to the enemy's own position separately when its stored domain
			// coordinate is absent.
			double enemyX = data.m_128441_("x_pos_doma") ? data.m_128459_("x_pos_doma") : enemy.m_20185_();
			double enemyY = data.m_128441_("y_pos_doma") ? data.m_128459_("y_pos_doma") : enemy.m_20186_();
			double enemyZ = data.m_128441_("z_pos_doma") ? data.m_128459_("z_pos_doma") : enemy.m_20189_();
			double totalRadius = court.radius + getDomainRadius(enemy.m_284548_());
			double dx = court.x - enemyX;
			double dy = court.y - enemyY;
			double dz = court.z - enemyZ;
			if ((dx * dx) + (dy * dy) + (dz * dz) <= totalRadius * totalRadius) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The counter counts domains per round, so only the second and later domains in a round
	 * convert swords. The radius is read once here and stays fixed for the life of the court.
	 */
	private static ActiveCourt beginCourt(ServerPlayer owner) {
		int domainsUsed = BindingVowState.incrementRoundInt(owner, DOMAINS_USED_KEY);
		if (domainsUsed > 1) {
			convertExecutionerSword(owner);
		}
		return new ActiveCourt(owner.m_20148_(), owner.m_9236_().m_46472_(), owner.m_284548_().m_46467_(),
				getDomainRadius(owner.m_284548_()));
	}

	private static void applyCourtCooldowns(ServerLevel level, ActiveCourt court, MobEffect combatCooldown,
			MobEffect cooldown) {
		double radius = court.radius;
		// The cube is a cheap prefilter for the entity query; court.contains then keeps only
		// entities inside the sphere.
		AABB area = new AABB(court.x - radius, court.y - radius, court.z - radius,
				court.x + radius, court.y + radius, court.z + radius);
		for (LivingEntity living : level.m_6443_(LivingEntity.class, area,
				entity -> entity.m_6084_() && court.contains(entity))) {
			MobEffectInstance current = living.m_21124_(combatCooldown);
			// The combat lock is reapplied when it is absent, when its m_19564_ value is below 2,
			// or when its m_19557_ value is under 3. Refreshing a 4-tick effect every tick keeps
			// it running without a gap.
			if (current == null || current.m_19564_() < COURT_LOCK_AMPLIFIER
					|| current.m_19557_() < COURT_LOCK_DURATION_TICKS - 1) {
				living.m_7292_(new MobEffectInstance(combatCooldown, COURT_LOCK_DURATION_TICKS,
						COURT_LOCK_AMPLIFIER, false, false, false));
			}
			// The technique cooldown is added only when none is present, so a longer existing
			// cooldown is not cut down to 4 ticks.
			if (!living.m_21023_(cooldown)) {
				living.m_7292_(new MobEffectInstance(cooldown, COURT_LOCK_DURATION_TICKS, 0, false, false, false));
			}
		}
	}

	/**
	 * Ends a judged domain through its timer. The timer effect is removed if present, or set to 1
	 * tick if not, and the court entry stays until a tick finds the owner without the domain
	 * effect. If the timer effect is not registered, nothing changes.
	 */
	public static void endCourtAfterJudgment(ServerPlayer owner) {
		if (owner == null || BindingVowContext.getTechnique(owner) != HIGURUMA_TECHNIQUE) {
			return;
		}
		MobEffect domainEffect = getEffect(DOMAIN_EFFECT_ID);
		if (domainEffect == null || !owner.m_21023_(domainEffect)) {
			ACTIVE_COURTS.remove(owner.m_20148_());
			return;
		}
		MobEffect timer = getEffect(DOMAIN_TIMER_ID);
		if (timer == null) {
			return;
		}
		if (owner.m_21023_(timer)) {
			owner.m_21195_(timer);
		} else {
			DomainExpansionCooldownSystem.setDomainTimer(owner, 1);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockPlayerM1(AttackEntityEvent event) {
		// Cancels every attack made by a player who stands in an active court, whatever the
		// weapon.
		if (isInsideActiveCourt(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockLivingMelee(LivingAttackEvent event) {
		// Only living attackers with melee-type damage are blocked, so other damage sources still
		// land inside the court.
		Entity attacker = event.getSource().m_7639_();
		if (attacker instanceof LivingEntity && isInsideActiveCourt(attacker)
				&& isMeleeDamage(event.getSource())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Checks every court, including those of other owners; clashing courts and courts in other
	 * dimensions never match.
	 */
	public static boolean isInsideActiveCourt(Entity entity) {
		for (ActiveCourt court : ACTIVE_COURTS.values()) {
			if (!court.clashing && court.dimension.equals(entity.m_9236_().m_46472_()) && court.contains(entity)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCourtClashing(ServerPlayer owner) {
		ActiveCourt court = ACTIVE_COURTS.get(owner.m_20148_());
		return court != null && court.clashing;
	}

	public static boolean containsPlayer(ServerPlayer owner, ServerPlayer target) {
		ActiveCourt court = ACTIVE_COURTS.get(owner.m_20148_());
		return court != null && court.dimension.equals(target.m_9236_().m_46472_()) && court.contains(target);
	}

	private static boolean isMeleeDamage(DamageSource source) {
		String type = source.m_19385_();
		// Matches the vanilla player and mob type strings, plus any type string ending in
		// ".damage_combat".
		return type != null && (type.equals("player") || type.equals("mob") || type.equals("mob.item")
				|| type.equals("damage_combat") || type.equals("jujutsucraft.damage_combat")
				|| type.endsWith(".damage_combat"));
	}

	private static void convertExecutionerSword(ServerPlayer player) {
		try {
			// Reflection lets this class load and run even when the sword class is absent. Other
			// reflective failures are printed, and the court goes on anyway.
			Class<?> trialSystem = Class.forName("net.mcreator.culling.HigurumaExecutionerSwordBindingVowSystem");
			trialSystem.getMethod("convertAllSwordsToGavels", ServerPlayer.class).invoke(null, player);
		} catch (ClassNotFoundException illegal) {
			// Sword system absent; the Court continues without converting swords.
		} catch (ReflectiveOperationException exception) {
			exception.printStackTrace();
		}
	}

	private static MobEffect getEffect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}

	private static double getDomainRadius(ServerLevel level) {
		try {
			Class<?> variablesClass = Class.forName(
					"net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
			Object variables = variablesClass.getMethod("get", LevelAccessor.class)
					.invoke(null, level);
			// Any failure, or a radius of zero or less, falls back to 22 blocks.
			double radius = variablesClass.getField("DomainExpansionRadius").getDouble(variables);
			return radius > 0.0D ? radius : DEFAULT_DOMAIN_RADIUS;
		} catch (Throwable ignored) {
			return DEFAULT_DOMAIN_RADIUS;
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE_COURTS.clear();
	}

	private static final class ActiveCourt {
		private final UUID ownerId;
		private final ResourceKey<Level> dimension;
		private final long startedAt;
		private final double radius;
		private double x;
		private double y;
		private double z;
		private boolean clashing;
		private boolean activeTimerInstalled;

		private ActiveCourt(UUID ownerId, ResourceKey<Level> dimension, long startedAt, double radius) {
			this.ownerId = ownerId;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.radius = radius;
		}

		/**
		 * The centre follows the stored domain coordinates, each axis falling back to the owner's
		 * current position on its own.
		 */
		private void updatePosition(ServerPlayer owner) {
			CompoundTag data = owner.getPersistentData();
			x = data.m_128441_("x_pos_doma") ? data.m_128459_("x_pos_doma") : owner.m_20185_();
			y = data.m_128441_("y_pos_doma") ? data.m_128459_("y_pos_doma") : owner.m_20186_();
			z = data.m_128441_("z_pos_doma") ? data.m_128459_("z_pos_doma") : owner.m_20189_();
		}

		private boolean contains(Entity entity) {
			double dx = entity.m_20185_() - x;
			// Distance is measured from the entity's vertical midpoint. With a centre at y 64 and
			// radius 22, an entity 1.8 tall standing at y 84 has a midpoint of 84.9, giving dy
			// 20.9, so it is inside when directly above the centre.
			double dy = entity.m_20186_() + (entity.m_20206_() * 0.5D) - y;
			double dz = entity.m_20189_() - z;
			return (dx * dx) + (dy * dy) + (dz * dz) <= radius * radius;
		}
	}
}
