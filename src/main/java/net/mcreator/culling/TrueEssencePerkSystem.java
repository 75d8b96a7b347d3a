/*
 * Implements a perk where a confirmed black flash arms the player, the next qualifying
 * non-physical cursed-technique cast consumes that charge and issues a stamp, and damage traced
 * back to that stamp is raised by half. Per-player state (Ready, Cast, Domain, SeenSkill) lives in
 * a compound under the persisted player data. That compound is rebuilt with a new random Epoch
 * whenever the perk roll, game serial or round serial changes. Ammo entities get a copy of the
 * stamp when they join a level, taken from their owner chain or from the entity ticking at that
 * moment. Call-stack checks on jujutsucraft procedure classes decide whether a spawn or hit really
 * came from the cast, and valid rejects any stamp that no longer matches the current state.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only static handlers; all shared state lives in the static fields below and is reset by the
 * server-stopped handler.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrueEssencePerkSystem {
	private static final String PERK = "true_essence";
	private static final String ROOT = "CullingTrueEssence";
	private static final String ORIGIN = "CullingTrueEssenceOrigin";
	private static final String PERSISTED = "PlayerPersisted";
	private static final String NATIVE = "net.mcreator.jujutsucraft.procedures.";
	/**
	 * Together with the Projectile type, these tags decide which entities count as ammo that can
	 * carry a stamp.
	 */
	private static final TagKey<EntityType<?>> AMMO = TagKey.m_203882_(Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo"));
	private static final TagKey<EntityType<?>> STATIONARY = TagKey.m_203882_(Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo_no_move"));
	/**
	 * A player acting as the direct attacker is boosted only for damage of one of these two types.
	 */
	private static final ResourceKey<DamageType> CURSE = ResourceKey.m_135785_(Registries.f_268580_,
			new ResourceLocation("jujutsucraft", "damage_curse"));
	private static final ResourceKey<DamageType> COMBAT = ResourceKey.m_135785_(Registries.f_268580_,
			new ResourceLocation("jujutsucraft", "damage_combat"));
	private static final StackWalker WALKER = StackWalker.getInstance();
	/**
	 * Entities whose stored origin has an Owner, keyed by UUID; hasActiveEntity scans it to keep
	 * the display lit, and removed entities are pruned at the end of every server tick.
	 */
	private static final Map<UUID, Entity> EMPOWERED_ENTITIES = new HashMap<>();
	/**
	 * Keyed by victim identity, so each victim holds at most one pending impact; it is cleared at
	 * the end of every server tick.
	 */
	private static final Map<LivingEntity, ProjectileImpact> PROJECTILE_IMPACTS = new IdentityHashMap<>();
	/**
	 * Stores the player instance too, so a cloned or respawned player object counts as a change
	 * and forces a display update.
	 */
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
	// Entity currently being ticked on the server, used to attribute spawned ammo to its source.
	private static Entity ticking;
	/**
	 * Reflection caches for the jujutsucraft capability and its PhysicalAttack field; warned
	 * limits the failure log to one entry per server run.
	 */
	private static Field capability;
	private static Field physical;
	private static boolean warned;
	private TrueEssencePerkSystem() {
	}

	private record ProjectileImpact(long tick, CompoundTag stamp) {
	}
	private record Display(ServerPlayer player, boolean lit, long tick) {
	}
	private static boolean eligible(ServerPlayer player) {
		return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
				&& CullingPerkSystem.hasPerk(player, PERK);
	}

	/**
	 * Returns the live state compound, so callers' edits persist directly. A missing state has no
	 * Epoch and takes the reset branch, which stores a fresh one. When the perk state is null, no
	 * Roll is written, so every call rebuilds the state with a new Epoch and no earlier stamp can
	 * ever match.
	 */
	private static CompoundTag data(ServerPlayer player) {
		CompoundTag nbt = player.getPersistentData();
		if (!nbt.m_128425_(PERSISTED, 10))
			nbt.m_128365_(PERSISTED, new CompoundTag());
		CompoundTag kept = nbt.m_128469_(PERSISTED);
		CompoundTag data = kept.m_128469_(ROOT);
		CullingPerkRules.State perks = CullingPerkSystem.state(player);
		int game = BindingVowState.getGameSerial(player.m_20194_());
		int round = BindingVowState.getRoundSerial(player.m_20194_());
		// Reset the stored state whenever the perk roll, game or round changes.
		if (perks == null || !data.m_128403_("Epoch") || !data.m_128403_("Roll")
				|| !perks.roll().equals(data.m_128342_("Roll")) || data.m_128451_("Game") != game
				|| data.m_128451_("Round") != round) {
			data = new CompoundTag();
			// A new Epoch invalidates every stamp issued before it, including stamps already
			// copied onto projectiles.
			data.m_128362_("Epoch", UUID.randomUUID());
			if (perks != null)
				data.m_128362_("Roll", perks.roll());
			data.m_128405_("Game", game);
			data.m_128405_("Round", round);
			kept.m_128365_(ROOT, data);
		}
		return data;
	}

	/**
	 * Public entry point that arms the perk. If a technique is already running, its skill is
	 * recorded as seen, so the cast in progress cannot consume the charge; only a later different
	 * skill or a fresh start can.
	 */
	public static void onConfirmedBlackFlash(ServerPlayer player) {
		if (!eligible(player))
			return;
		CompoundTag root = data(player);
		root.m_128379_("Ready", true);
		if (player.m_21023_(effect("cursed_technique"))) {
			int skill = activeSkill(player);
			if (skill > 0)
				root.m_128405_("SeenSkill", skill);
		}
		publish(player, true);
	}

	/**
	 * Each cast gets a random Token. The other fields copy the current state, so valid can later
	 * compare them one by one.
	 */
	private static CompoundTag newCast(ServerPlayer player, int skill) {
		CompoundTag root = data(player);
		CompoundTag stamp = new CompoundTag();
		stamp.m_128362_("Owner", player.m_20148_());
		stamp.m_128362_("Epoch", root.m_128342_("Epoch"));
		stamp.m_128362_("Token", UUID.randomUUID());
		stamp.m_128362_("Roll", root.m_128342_("Roll"));
		stamp.m_128405_("Game", root.m_128451_("Game"));
		stamp.m_128405_("Round", root.m_128451_("Round"));
		stamp.m_128405_("Skill", skill);
		return stamp;
	}

	/**
	 * Reads the jujutsucraft PhysicalAttack flag by reflection and caches the field lookups.
	 * Missing player variables and any reflective or linkage failure both return true, which
	 * observeCast treats as physical, so no cast is issued.
	 */
	private static boolean physicalSelection(ServerPlayer player) {
		try {
			if (capability == null) {
				Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
				capability = type.getField("PLAYER_VARIABLES_CAPABILITY");
			}
			@SuppressWarnings("unchecked")
			Capability<Object> cap = (Capability<Object>) capability.get(null);
			Object vars = player.getCapability(cap).resolve().orElse(null);
			if (vars == null)
				return true;
			// The cached field is looked up again when the variables object is of a class that
			// does not declare it.
			if (physical == null || !physical.getDeclaringClass().isInstance(vars))
				physical = vars.getClass().getField("PhysicalAttack");
			return physical.getBoolean(vars);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			if (!warned) {
				warned = true;
				LogUtils.getLogger().error("[Culling] True Essence could not classify a native cast.", failure);
			}
			return true;
		}
	}

	private static MobEffect effect(String path) {
		return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
	}

	/**
	 * The skill is stored as a double and rounded to the nearest integer, e.g. 515.4 gives 515.
	 */
	private static int activeSkill(ServerPlayer player) {
		return (int) Math.round(player.getPersistentData().m_128459_("skill"));
	}

	/**
	 * Acts only when the active skill differs from SeenSkill, unless freshStart is set, so
	 * repeated ticks of the same cast do nothing. A new skill always drops the old Cast. It then
	 * consumes Ready only if the player is eligible and the move qualifies.
	 */
	private static void observeCast(ServerPlayer player, CompoundTag root, boolean freshStart) {
		int skill = activeSkill(player);
		if (skill <= 0)
			return;
		if (!freshStart && root.m_128451_("SeenSkill") == skill)
			return;
		root.m_128405_("SeenSkill", skill);
		root.m_128473_("Cast");
		// The move is the last two digits of the skill: 515 gives 15, which qualifies; 502 (move
		// 2) and 121 (move 21) are excluded.
		int move = Math.floorMod(skill, 100);
		if (!eligible(player) || !root.m_128471_("Ready") || move <= 2 || move == 21 || physicalSelection(player))
			return;
		root.m_128379_("Ready", false);
		root.m_128365_("Cast", newCast(player, skill));
		publish(player, true);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void castStarted(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		MobEffect type = event.getEffectInstance().m_19544_();
		if (type == effect("cursed_technique")) {
			if (!eligible(player))
				return;
			// Re-adding the effect through the start procedure counts as a fresh start, so casting
			// the same skill again can still use a new charge.
			boolean freshStart = event.getOldEffectInstance() == null || nativeFrame("StartCursedTechniqueProcedure");
			observeCast(player, data(player), freshStart);
		} else if (type == effect("domain_expansion")) {
			CompoundTag root = data(player);
			CompoundTag cast = root.m_128469_("Cast");
			// A domain inherits the cast only when that cast's move is 20 and its stamp still
			// validates; otherwise any earlier Domain stamp is dropped.
			if (cast.m_128451_("Skill") % 100 == 20 && valid(cast, player))
				root.m_128365_("Domain", cast.m_6426_());
			else
				root.m_128473_("Domain");
		}
	}

	/**
	 * An empty or foreign compound fails the key and owner checks. Calling data may rebuild the
	 * state first, and any stamp issued before the rebuild then fails the Epoch comparison.
	 */
	private static boolean valid(CompoundTag stamp, ServerPlayer player) {
		if (!stamp.m_128403_("Token") || !stamp.m_128403_("Owner") || !stamp.m_128403_("Epoch") || !stamp.m_128403_("Roll")
				|| !stamp.m_128342_("Owner").equals(player.m_20148_()) || !eligible(player))
			return false;
		CompoundTag root = data(player);
		return stamp.m_128342_("Epoch").equals(root.m_128342_("Epoch"))
				&& stamp.m_128342_("Roll").equals(root.m_128342_("Roll")) && stamp.m_128451_("Game") == root.m_128451_("Game")
				&& stamp.m_128451_("Round") == root.m_128451_("Round");
	}

	// True if the given jujutsucraft procedure class is on the current call stack.
	private static boolean nativeFrame(String suffix) {
		return WALKER.walk(frames -> frames.anyMatch(f -> f.getClassName().equals(NATIVE + suffix)));
	}

	private static boolean castFrame() {
		return nativeFrame("CursedTechniqueOnPotionActiveTickProcedure")
				|| nativeFrame("CursedTechniqueOnPotionActivetick2Procedure")
				|| nativeFrame("CursedTechniqueOnPotionActiveTick3Procedure");
	}

	private static boolean domainFrame() {
		return nativeFrame("DomainActiveProcedure");
	}

	/**
	 * A player acting directly gets a stamp only while a domain or cast tick procedure is on the
	 * stack. The domain is checked first. The cast must match the current skill exactly, and
	 * observeCast runs first so a skill change within the tick is seen.
	 */
	private static CompoundTag playerOrigin(ServerPlayer player) {
		CompoundTag root = data(player);
		if (domainFrame() && player.m_21023_(effect("domain_expansion"))) {
			CompoundTag domain = root.m_128469_("Domain");
			return valid(domain, player) ? domain : new CompoundTag();
		}
		if (castFrame() && player.m_21023_(effect("cursed_technique"))) {
			observeCast(player, root, false);
			CompoundTag cast = root.m_128469_("Cast");
			return cast.m_128451_("Skill") == activeSkill(player) && valid(cast, player) ? cast : new CompoundTag();
		}
		return new CompoundTag();
	}

	private static boolean ammo(Entity entity) {
		return entity instanceof Projectile || entity.m_6095_().m_204039_(AMMO) || entity.m_6095_().m_204039_(STATIONARY);
	}

	private static Entity find(MinecraftServer server, UUID id) {
		if (server == null)
			return null;
		for (ServerLevel level : server.m_129785_()) {
			Entity found = level.m_8791_(id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Prefers a Projectile's own owner. Otherwise it reads OWNER_UUID, stored either as a UUID tag
	 * or as a string; a string that is not a UUID makes fromString throw, and the catch returns
	 * null.
	 */
	private static Entity immediateOwner(Entity entity) {
		if (entity instanceof Projectile projectile && projectile.m_19749_() != null)
			return projectile.m_19749_();
		CompoundTag nbt = entity.getPersistentData();
		try {
			UUID id = nbt.m_128403_("OWNER_UUID") ? nbt.m_128342_("OWNER_UUID")
					: UUID.fromString(nbt.m_128461_("OWNER_UUID"));
			return find(entity.m_20194_(), id);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	// Follows the owner chain up to a player, with a bounded depth.
	private static ServerPlayer rootOwner(Entity entity) {
		// The starting entity counts as depth 0, so at most eight entities are examined, which
		// also stops owner cycles.
		int depth = 0;
		for (; entity != null && depth < 8; entity = immediateOwner(entity), depth++) {
			if (entity instanceof ServerPlayer player)
				return player;
		}
		return null;
	}

	/**
	 * A non-ammo, non-player entity is boosted only as the player's Rika during a blast. That
	 * needs the procedure on the stack, a valid Cast with skill exactly 515, the technique effect,
	 * skill_num 10 on the entity, and the entity's UUID equal to the player's stored RIKA_UUID.
	 */
	private static CompoundTag delegatedRika(Entity entity) {
		ServerPlayer player = rootOwner(entity);
		if (player == null || !nativeFrame("RikaBlastProcedure"))
			return new CompoundTag();
		CompoundTag cast = data(player).m_128469_("Cast");
		if (cast.m_128451_("Skill") != 515 || !valid(cast, player) || !player.m_21023_(effect("cursed_technique"))
				|| entity.getPersistentData().m_128459_("skill_num") != 10.0
				|| !entity.m_20148_().toString().equals(player.getPersistentData().m_128461_("RIKA_UUID")))
			return new CompoundTag();
		return cast;
	}

	private static CompoundTag origin(Entity entity) {
		if (entity instanceof ServerPlayer player)
			return playerOrigin(player);
		if (entity == null)
			return new CompoundTag();
		if (ammo(entity))
			return entity.getPersistentData().m_128469_(ORIGIN);
		return delegatedRika(entity);
	}

	/**
	 * Matches only the exact runtime class, so code that the entity runs from an inherited
	 * superclass method does not count.
	 */
	private static boolean contextOnStack(Entity context) {
		String name = context.getClass().getName();
		return WALKER.walk(frames -> frames.anyMatch(f -> f.getClassName().equals(name)));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void spawned(EntityJoinLevelEvent event) {
		Entity entity = event.getEntity();
		// Only server-side ammo is stamped.
		if (event.getLevel().m_5776_() || !ammo(entity))
			return;
		CompoundTag nbt = entity.getPersistentData();
		// The stamp is decided once; reloads and later rejoins keep the stored one, and entities
		// loaded from disk without one get an empty stamp.
		if (!nbt.m_128425_(ORIGIN, 10)) {
			CompoundTag stamp = new CompoundTag();
			Entity parent = immediateOwner(entity);
			Entity context = ticking;
			// Child ammo inherits its parent ammo's stored stamp; a player parent supplies the
			// live cast or domain stamp.
			if (!event.loadedFromDisk() && parent != null && !(parent instanceof ServerPlayer) && ammo(parent))
				stamp = origin(parent);
			else if (!event.loadedFromDisk() && parent instanceof ServerPlayer player)
				stamp = playerOrigin(player);
			else if (!event.loadedFromDisk() && context != null && context.m_9236_() == entity.m_9236_()
					&& contextOnStack(context)) {
				stamp = origin(context);
				ServerPlayer expected = rootOwner(context);
				ServerPlayer actual = rootOwner(entity);
				// An ownerless spawn keeps the inherited stamp, but one whose owner chain leads to
				// a different player loses it.
				if (actual != null && actual != expected)
					stamp = new CompoundTag();
			}
			// Stored as a copy, so later changes to the source stamp do not affect this entity.
			nbt.m_128365_(ORIGIN, stamp.m_6426_());
		}
		if (nbt.m_128469_(ORIGIN).m_128403_("Owner"))
			EMPOWERED_ENTITIES.put(entity.m_20148_(), entity);
	}

	/**
	 * Highest priority sets the ticking entity before other handlers of the same tick can spawn
	 * ammo.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void livingTick(LivingEvent.LivingTickEvent event) {
		if (!event.getEntity().m_9236_().m_5776_())
			ticking = event.getEntity();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void projectileImpact(ProjectileImpactEvent event) {
		if (!event.getProjectile().m_9236_().m_5776_())
			ticking = event.getProjectile();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void levelTick(TickEvent.LevelTickEvent event) {
		// Runs on both phases, so no ticking entity carries over between level ticks.
		if (!event.level.m_5776_())
			ticking = null;
	}

	@SubscribeEvent
	public static void left(EntityLeaveLevelEvent event) {
		EMPOWERED_ENTITIES.remove(event.getEntity().m_20148_());
	}

	// Remembers a stamped projectile hit so a damage event re-sourced to the player this tick keeps its origin.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void captureProjectileImpact(LivingAttackEvent event) {
		LivingEntity victim = event.getEntity();
		if (victim.m_9236_().m_5776_() || !event.getSource().m_276093_(CURSE))
			return;
		Entity actor = event.getSource().m_7640_();
		if (actor == null)
			actor = event.getSource().m_7639_();
		// This is the player-sourced attack issued from inside the native handler, so the impact
		// recorded just before it is kept for the damage event.
		if (actor instanceof ServerPlayer && nativeFrame("WhenEntityAttacked2Procedure"))
			return;
		// Any older impact on this victim is dropped before a new one is recorded.
		PROJECTILE_IMPACTS.remove(victim);
		if (actor == null || actor instanceof ServerPlayer || !ammo(actor))
			return;
		CompoundTag stamp = actor.getPersistentData().m_128469_(ORIGIN);
		if (stamp.m_128403_("Owner"))
			PROJECTILE_IMPACTS.put(victim, new ProjectileImpact(victim.m_9236_().m_46467_(), stamp));
	}

	/**
	 * Accepts the recorded impact only within the same game tick, for the same owner, and while
	 * the native handler is on the stack. It is removed on use, so one hit is boosted once.
	 */
	private static CompoundTag rewrittenProjectileOrigin(LivingDamageEvent event, ServerPlayer actor) {
		if (!event.getSource().m_276093_(COMBAT) && !event.getSource().m_276093_(CURSE))
			return new CompoundTag();
		LivingEntity victim = event.getEntity();
		ProjectileImpact impact = PROJECTILE_IMPACTS.get(victim);
		if (impact == null || impact.tick() != victim.m_9236_().m_46467_()
				|| !impact.stamp().m_128342_("Owner").equals(actor.m_20148_())
				|| !nativeFrame("WhenEntityAttacked2Procedure"))
			return new CompoundTag();
		PROJECTILE_IMPACTS.remove(victim);
		return impact.stamp();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingDamageEvent event) {
		// Ignores canceled, non-finite and non-positive amounts, client sides, one vanilla
		// damage-type tag and two vanilla damage types.
		if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0
				|| event.getEntity().m_9236_().m_5776_() || event.getSource().m_269533_(DamageTypeTags.f_268738_)
				|| event.getSource().m_276093_(DamageTypes.f_268440_) || event.getSource().m_276093_(DamageTypes.f_268464_))
			return;
		// The direct entity, such as a projectile, is preferred over the causing entity.
		Entity actor = event.getSource().m_7640_();
		if (actor == null)
			actor = event.getSource().m_7639_();
		if (actor == null)
			return;
		if (actor instanceof ServerPlayer && !event.getSource().m_276093_(CURSE) && !event.getSource().m_276093_(COMBAT))
			return;
		CompoundTag stamp = actor instanceof ServerPlayer owner ? rewrittenProjectileOrigin(event, owner)
				: new CompoundTag();
		if (!stamp.m_128403_("Owner"))
			stamp = origin(actor);
		if (!stamp.m_128403_("Owner") || actor.m_20194_() == null)
			return;
		// The owner must be online, must not be the victim, and must be in the victim's level.
		ServerPlayer player = actor.m_20194_().m_6846_().m_11259_(stamp.m_128342_("Owner"));
		if (player == null || player == event.getEntity() || player.m_9236_() != event.getEntity().m_9236_()
				|| !valid(stamp, player))
			return;
		// Multiplies by 1.5 in double and clamps to the float range, e.g. 10 becomes 15, while
		// 3e38 would give 4.5e38 and is clamped to Float.MAX_VALUE.
		event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * 1.5D));
	}

	/**
	 * Linear scan over every tracked entity; any live entity whose stamp validates for this player
	 * counts.
	 */
	private static boolean hasActiveEntity(ServerPlayer player) {
		for (Entity entity : EMPOWERED_ENTITIES.values()) {
			if (!entity.m_213877_() && valid(entity.getPersistentData().m_128469_(ORIGIN), player))
				return true;
		}
		return false;
	}

	/**
	 * Without the perk, the display is cleared once and the cached entry dropped. Unforced calls
	 * recompute at most once per 10 game ticks: with the last update at tick 100, a call at 105
	 * returns and one at 110 recomputes. The display is sent only when forced, first seen, for a
	 * new player object, or when lit changes.
	 */
	private static void publish(ServerPlayer player, boolean force) {
		if (!CullingPerkSystem.hasPerk(player, PERK)) {
			if (DISPLAYS.remove(player.m_20148_()) != null)
				CullingPerkSystem.clearDisplay(player, PERK);
			return;
		}
		long tick = player.m_20194_().m_129783_().m_46467_();
		Display old = DISPLAYS.get(player.m_20148_());
		if (!force && old != null && old.player() == player && tick - old.tick() < 10L)
			return;
		CompoundTag root = data(player);
		boolean lit = eligible(player) && (root.m_128471_("Ready") || valid(root.m_128469_("Cast"), player)
				|| valid(root.m_128469_("Domain"), player) || hasActiveEntity(player));
		if (force || old == null || old.player() != player || old.lit() != lit)
			CullingPerkSystem.updateDisplay(player, PERK, lit, 0, 0, 0);
		DISPLAYS.put(player.m_20148_(), new Display(player, lit, tick));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer player))
			return;
		// The start phase marks the player as ticking and checks for a new cast before the
		// player's own tick work.
		if (event.phase == TickEvent.Phase.START) {
			ticking = player;
			if (eligible(player) && player.m_21023_(effect("cursed_technique")))
				observeCast(player, data(player), false);
			return;
		}
		CompoundTag root = data(player);
		// Once the technique ends or no skill is set, the cast and seen skill are dropped, so the
		// same skill can later start a new cast.
		if (!player.m_21023_(effect("cursed_technique")) || activeSkill(player) <= 0) {
			root.m_128473_("Cast");
			root.m_128473_("SeenSkill");
		}
		if (!player.m_21023_(effect("domain_expansion")))
			root.m_128473_("Domain");
		// An ineligible player also loses the charge.
		if (!eligible(player)) {
			root.m_128379_("Ready", false);
			root.m_128473_("Cast");
			root.m_128473_("Domain");
		}
		publish(player, false);
		// Cleared only if no other entity has taken over in the meantime.
		if (ticking == player)
			ticking = null;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void endTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		ticking = null;
		PROJECTILE_IMPACTS.clear();
		EMPOWERED_ENTITIES.entrySet().removeIf(e -> e.getValue().m_213877_());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void died(LivingDeathEvent event) {
		// Death advances the Epoch, so stamps on projectiles still in flight stop boosting.
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player))
			return;
		CompoundTag root = data(player);
		root.m_128362_("Epoch", UUID.randomUUID());
		root.m_128379_("Ready", false);
		root.m_128473_("Cast");
		root.m_128473_("Domain");
		publish(player, true);
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		CompoundTag target = event.getEntity().getPersistentData();
		if (!target.m_128425_(PERSISTED, 10))
			target.m_128365_(PERSISTED, new CompoundTag());
		CompoundTag kept = target.m_128469_(PERSISTED);
		// A death clone starts without state; a non-death clone copies the state, so an existing
		// charge and cast carry over.
		if (event.isWasDeath())
			kept.m_128473_(ROOT);
		else
			kept.m_128365_(ROOT,
					event.getOriginal().getPersistentData().m_128469_(PERSISTED).m_128469_(ROOT).m_6426_());
		// Dropping the cached display forces the next publish to update the new player object.
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// The charge and Epoch survive logout; only per-cast entries are cleared.
		if (event.getEntity() instanceof ServerPlayer player) {
			data(player).m_128473_("Cast");
			data(player).m_128473_("Domain");
			data(player).m_128473_("SeenSkill");
		}
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Clears every static cache so the next server run resolves reflection and state from
		// scratch.
		EMPOWERED_ENTITIES.clear();
		PROJECTILE_IMPACTS.clear();
		DISPLAYS.clear();
		ticking = null;
		capability = null;
		physical = null;
		warned = false;
	}
}
