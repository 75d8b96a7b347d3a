/*
 * Runs server-side event handlers for a projection dash and the freeze it can cause. Each caster's
 * dash is a Session. Frame entities that join the level are bound to their owner's Session and
 * placed along a surface path, which NaoyaSurfacePath builds using WorldProbe collision tests.
 * When the dash touches another player, a route challenge starts; failing it, or being hit by a
 * domain pulse, adds stacks through NaoyaProjectionRules. Once the rules report a freeze, the
 * target is held in place under a frame visual, and some damage is blocked, scaled or breaks the
 * freeze. All state sits in static maps keyed by UUID, which player and server ticks advance and
 * which cleanup, logout, death, teleport, dimension change and server stop clear.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NaoyaProjectionSystem {
	/**
	 * Compared against the rounded "skill" value of players and entities; a player whose skill
	 * equals it and who holds cursed_technique counts as mid-cast, and domainPulse writes it into
	 * the owner's data for the duration of a pulse.
	 */
	private static final int SKILL = 1905;
	/**
	 * Technique id that naoya() requires from BindingVowContext, also compared with the rounded
	 * "skill_domain" value in domainReady.
	 */
	private static final int DOMAIN = 19;
	/**
	 * Multiplies knockback strength for pulse hits, e.g. 1.0 becomes 0.35.
	 */
	private static final float DOMAIN_KNOCKBACK_FACTOR = 0.35F;
	/**
	 * Read and removed at the start of each player tick; if it was set and the player has no
	 * session, cursed_technique is removed as well.
	 */
	private static final String ACTIVE_TAG = "CullingNaoyaProjection5";
	/**
	 * Set in persistent data once stabilizeNativeRelease takes over gravity, so recoverDashGravity
	 * can restore gravity when the flag outlives its session.
	 */
	private static final String DASH_GRAVITY = "CullingNaoyaDashGravityOwned";
	/**
	 * Stores the no-gravity value that was in force before the dash, which finish or
	 * recoverDashGravity writes back.
	 */
	private static final String DASH_PREVIOUS_GRAVITY = "CullingNaoyaDashPreviousNoGravity";

	/**
	 * Holds stacks, freezes, immunity and challenge cooldowns; throughout this class a player
	 * counts as frozen when freeze(id) is not null.
	 */
	private static final NaoyaProjectionRules RULES = new NaoyaProjectionRules();
	/**
	 * One session per caster UUID; computeIfAbsent in applicable creates it and finish removes it.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Keyed by the target's UUID, so a target has at most one running challenge; the value records
	 * which owner issued it.
	 */
	private static final Map<UUID, Challenge> CHALLENGES = new HashMap<>();
	/**
	 * Target UUID mapped to the last tick through which projection_sorcery effect applications on
	 * that target are denied; contacts store now + 2.
	 */
	private static final Map<UUID, Long> DASH_CONTACTS = new HashMap<>();
	/**
	 * Target position captured when a freeze starts; serverTick drops entries whose freeze has
	 * ended.
	 */
	private static final Map<UUID, Vec3> FREEZE_ANCHORS = new HashMap<>();
	/**
	 * Persistent-data key on a freeze visual entity, holding the frozen target's UUID string.
	 */
	private static final String FREEZE_VISUAL_TAG = "CullingNaoyaFreezeTarget";
	/**
	 * Target UUID mapped to the frame entity spawned to show its freeze, plus whether this class
	 * applied the target's scale effect.
	 */
	private static final Map<UUID, FreezeVisual> FREEZE_VISUALS = new HashMap<>();
	/**
	 * Last hit recorded in attackDamage per target, reused by hurt and damaged in the same tick;
	 * entries older than the current tick are pruned.
	 */
	private static final Map<UUID, Hit> HITS = new HashMap<>();
	/**
	 * Last tick a movement input was reported for each player; attempting() accepts inputs up to 3
	 * ticks old.
	 */
	private static final Map<UUID, Long> INPUT_MOVEMENT = new HashMap<>();
	/**
	 * Last tick a player attacked or had cursed_technique applied; counts toward attempting() just
	 * like movement input.
	 */
	private static final Map<UUID, Long> INPUT_ATTACK = new HashMap<>();
	/**
	 * Last tick a pulse damaged each owner/target pair; pulses to the same pair need 20 ticks
	 * between them, and entries are pruned after 200.
	 */
	private static final Map<NaoyaProjectionRules.Pair, Long> LAST_PULSE = new HashMap<>();
	/**
	 * Set only while domainPulse runs its attack procedure, so damage events fired synchronously
	 * inside that call can see who is pulsing.
	 */
	private static final ThreadLocal<UUID> DOMAIN_OWNER = new ThreadLocal<>();
	/**
	 * The single player the current pulse may hit; attackDamage cancels hits on any other entity
	 * while DOMAIN_OWNER is set.
	 */
	private static final ThreadLocal<UUID> DOMAIN_TARGET = new ThreadLocal<>();
	/**
	 * Projection frame entities seen joining a server level, retried each server tick until a
	 * session claims them or their tick counter passes 2.
	 */
	private static final Map<UUID, Entity> PENDING_FRAMES = new HashMap<>();

	private NaoyaProjectionSystem() {}

	/**
	 * Reads the server's tick counter through the player's level; every window, deadline and
	 * cooldown in this class is measured against it.
	 */
	private static long tick(ServerPlayer player) {
		return player.m_284548_().m_7654_().m_129921_();
	}

	private static boolean naoya(ServerPlayer player) {
		return BindingVowContext.getTechnique(player) == DOMAIN;
	}

	/**
	 * Used as the liveness gate for both casters and targets; when it fails at the end of a player
	 * tick, cleanup runs.
	 */
	private static boolean live(ServerPlayer player) {
		return player.m_6084_() && !player.m_213877_() && !player.m_5833_();
	}

	/**
	 * Rounds the stored double, so a stored 1904.6 reads as 1905.
	 */
	private static int skill(Entity entity) {
		return (int) Math.round(entity.getPersistentData().m_128459_("skill"));
	}

	/**
	 * Copies the three coordinates between the path library's V type and Vec3; the method below
	 * does the reverse.
	 */
	private static Vec3 vec(NaoyaSurfacePath.V value) {
		return new Vec3(value.x(), value.y(), value.z());
	}

	private static NaoyaSurfacePath.V point(Vec3 value) {
		return new NaoyaSurfacePath.V(value.f_82479_, value.f_82480_, value.f_82481_);
	}

	/**
	 * Runs at LOWEST priority and ignores results another listener already denied. Applying
	 * cursed_technique counts as attack input; frozen players cannot receive it, and otherwise it
	 * opens a session for a caster whose skill matches. Applying projection_sorcery to a player is
	 * denied inside a contact window, or when some caster's active dash touches that player.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void applicable(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getResult() == Event.Result.DENY)
			return;
		if (Jjc.is(event.getEffectInstance().m_19544_(), "cursed_technique")) {
			INPUT_ATTACK.put(player.m_20148_(), tick(player));
			if (RULES.freeze(player.m_20148_()) != null) {
				event.setResult(Event.Result.DENY);
			} else if (skill(player) == SKILL && naoya(player)) {
				// computeIfAbsent keeps an existing session, so re-applying the effect during one
				// cast does not reset its frames or touched set.
				SESSIONS.computeIfAbsent(player.m_20148_(), id -> new Session(player));
			}
			return;
		}
		if (!Jjc.is(event.getEffectInstance().m_19544_(), "projection_sorcery"))
			return;
		// The -1 default means no window. The end is inclusive: a contact stored at tick 100 holds
		// 102, so applications on ticks 100 to 102 are denied.
		if (DASH_CONTACTS.getOrDefault(player.m_20148_(), -1L) >= tick(player)) {
			event.setResult(Event.Result.DENY);
			return;
		}
		Session caster = nativeContact(player);
		if (caster != null) {
			event.setResult(Event.Result.DENY);
			// touched.add returns false for a player already contacted, so each target is
			// challenged at most once per session.
			DASH_CONTACTS.put(player.m_20148_(), tick(player) + 2);
			if (caster.touched.add(player.m_20148_()))
				challenge(caster.player, player);
		}
	}

	/**
	 * Among all sessions, finds the nearest caster whose dash passes through the target. Casters
	 * in another level, on the target's team, with an inactive session or with cnt3 not above zero
	 * are skipped. The first test sweeps the caster's centre from where it stood at lastPosition
	 * to its current point. If that misses and old_x/old_y/old_z exist, a second test extends a
	 * segment ahead along the latest movement.
	 */
	private static Session nativeContact(ServerPlayer target) {
		Session result = null;
		double best = Double.MAX_VALUE;
		for (Session session : SESSIONS.values()) {
			ServerPlayer caster = session.player;
			CompoundTag data = caster.getPersistentData();
			if (caster == target || !activeNative(session) || caster.m_284548_() != target.m_284548_()
					|| data.m_128459_("cnt3") <= 0 || BindingVowContext.sameTeam(caster, target))
				continue;
			AABB body = caster.m_20191_();
			Vec3 center = body.m_82399_();
			// Inflating the target box by half the caster's box size plus 0.15 on each axis turns
			// a box-against-box overlap into a test on the caster's centre point alone.
			AABB targetBox = target.m_20191_().m_82377_(body.m_82362_() / 2 + 0.15, body.m_82376_() / 2 + 0.15,
					body.m_82385_() / 2 + 0.15);
			boolean touched = touches(targetBox, center.m_82549_(session.lastPosition.m_82546_(caster.m_20182_())),
					center);
			if (!touched && data.m_128441_("old_x") && data.m_128441_("old_y") && data.m_128441_("old_z")) {
				Vec3 previous = new Vec3(data.m_128459_("old_x"), data.m_128459_("old_y"), data.m_128459_("old_z"));
				Vec3 movement = caster.m_20182_().m_82546_(previous);
				double length = movement.m_82553_();
				// The size procedure's result falls back to 1.0 when it is not a Number; the
				// radius is (2 + size) / 2, so size 1 gives 1.5.
				Object sizeValue = Jjc.procedure("ReturnEntitySizeProcedure", new Class<?>[] {Entity.class},
						caster);
				double sizeRadius = (2.0 + (sizeValue instanceof Number number ? number.doubleValue() : 1.0))
						/ 2.0;
				if (Double.isFinite(length) && Double.isFinite(sizeRadius) && length > 0 && sizeRadius > 0) {
					// For movement 4.3 blocks long, lag is round(4.3) - 1 = 3, so the segment runs
					// from the centre 3 blocks further along the movement direction, against the
					// target box grown by sizeRadius.
					double lag = Math.max(0, Math.round(length) - 1);
					AABB oldVolume = target.m_20191_().m_82400_(sizeRadius);
					touched = touches(oldVolume, center, center.m_82549_(movement.m_82490_(lag / length)));
				}
			}
			// Keeps only a strictly closer touching caster; on equal distance the session seen
			// first wins.
			if (!touched || caster.m_20280_(target) >= best)
				continue;
			best = caster.m_20280_(target);
			result = session;
		}
		return result;
	}

	/**
	 * True when either endpoint lies inside the box or the segment between them crosses it.
	 */
	private static boolean touches(AABB box, Vec3 start, Vec3 end) {
		return box.m_82390_(start) || box.m_82390_(end) || box.m_82371_(start, end).isPresent();
	}

	/**
	 * Only server-side joins are queued; serverTick and the frame's own living tick then try to
	 * bind it to a session.
	 */
	@SubscribeEvent
	public static void nativeFrameSpawn(EntityJoinLevelEvent event) {
		if (!event.getLevel().m_5776_() && nativeFrame(event.getEntity()))
			PENDING_FRAMES.put(event.getEntity().m_20148_(), event.getEntity());
	}

	/**
	 * HIGHEST priority, so this runs before the frame's own tick logic. Freeze visuals stay alive
	 * only while FREEZE_VISUALS still points at this exact entity and the freeze holds, and their
	 * cnt1 is held at 0. Projection frames are bound, then the caster's movement is swept, the
	 * preview rebuilt, earlier frames drained, and finally this frame positioned.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void beforeNativeFrame(LivingEvent.LivingTickEvent event) {
		Entity entity = event.getEntity();
		if (entity.m_9236_().m_5776_())
			return;
		if (entity.getPersistentData().m_128441_(FREEZE_VISUAL_TAG)) {
			UUID targetId;
			try {
				// A tag that does not parse as a UUID discards the entity rather than leaving an
				// orphan visual.
				targetId = UUID.fromString(entity.getPersistentData().m_128461_(FREEZE_VISUAL_TAG));
			} catch (IllegalArgumentException ignored) {
				entity.m_146870_();
				return;
			}
			FreezeVisual visual = FREEZE_VISUALS.get(targetId);
			if (visual == null || visual.entity != entity || RULES.freeze(targetId) == null)
				entity.m_146870_();
			else
				entity.getPersistentData().m_128347_("cnt1", 0D);
			return;
		}
		if (!nativeFrame(entity))
			return;
		Session session = trackFrame(entity);
		if (session == null)
			return;
		sampleMovement(session);
		rebuildNativePreview(session);
		// Drains only frames ordered before this one, so their procedures run before this frame is
		// placed.
		drainNativeFrames(session, session.frames.get(entity.m_20148_()).order);
		// Draining can finish the session or consume this entity, and then there is nothing left
		// to position.
		if (!SESSIONS.containsKey(session.player.m_20148_()) || entity.m_213877_())
			return;
		prepareNativeFrame(session, session.frames.get(entity.m_20148_()));
	}

	private static boolean nativeFrame(Entity entity) {
		return new ResourceLocation("jujutsucraft", "entity_projection_sorcery")
				.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
	}

	/**
	 * Says whether the session still counts as an ongoing dash. It fails when aborting, dead, no
	 * longer eligible, in another level, or when NameRanged no longer matches the bound identity.
	 * While mid-cast it is true. After the cast, it needs the completed state (not charging, skill
	 * 0, cnt3 > 0, cnt5 >= 20, cnt7 == 0), and then holds only for the tick first seen and the
	 * next: completion seen at tick 500 gives true at 500 and 501 and false from 502.
	 */
	private static boolean activeNative(Session session) {
		if (session.aborting || !live(session.player) || !naoya(session.player)
				|| session.player.m_284548_() != session.level)
			return false;
		CompoundTag data = session.player.getPersistentData();
		// An identity of 0 means no frame has bound the session yet, so any NameRanged is
		// accepted.
		if (session.identity != 0 && data.m_128459_("NameRanged") != session.identity)
			return false;
		if (skill(session.player) == SKILL && Jjc.has(session.player, "cursed_technique"))
			return true;
		if (session.charging || skill(session.player) != 0 || data.m_128459_("cnt3") <= 0
				|| data.m_128459_("cnt5") < 20 || data.m_128459_("cnt7") != 0)
			return false;
		if (session.completedAt < 0)
			session.completedAt = tick(session.player);
		return tick(session.player) - session.completedAt <= 1;
	}

	/**
	 * Binds a frame to its owner's session through the frame's OWNER_UUID, and requires
	 * NameRanged_ranged to be nonzero and equal to the owner's NameRanged. The first bound frame
	 * fixes session.identity. Once known, a frame returns its session at once. A new frame needs a
	 * cnt5 order from 1 to 20 and takes the owner's current cnt2 as its distance, which must be
	 * finite and non-negative.
	 */
	private static Session trackFrame(Entity entity) {
		CompoundTag data = entity.getPersistentData();
		UUID ownerId;
		try {
			ownerId = UUID.fromString(data.m_128461_("OWNER_UUID"));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
		Session session = SESSIONS.get(ownerId);
		if (session == null || !activeNative(session) || session.level != entity.m_9236_())
			return null;
		double identity = data.m_128459_("NameRanged_ranged");
		if (identity == 0 || identity != session.player.getPersistentData().m_128459_("NameRanged"))
			return null;
		if (session.identity == 0)
			session.identity = identity;
		if (session.frames.containsKey(entity.m_20148_()))
			return session;
		int order = (int) Math.round(data.m_128459_("cnt5"));
		if (order < 1 || order > 20)
			return null;
		if (!session.frames.containsKey(entity.m_20148_())) {
			double distance = session.player.getPersistentData().m_128459_("cnt2");
			if (!Double.isFinite(distance) || distance < 0)
				return null;
			session.frames.put(entity.m_20148_(), new NativeFrame(entity, order, distance));
			// Marks the preview dirty so the next rebuild assigns the new frame a destination.
			session.dirty = true;
		}
		return session;
	}

	/**
	 * While cnt3 is above zero the caster is pinned each call. Once charging has ended and nothing
	 * is dirty, it returns at once. After release, a dirty session only remaps frames onto the
	 * existing surface. Otherwise the surface path is rebuilt from the caster's current position
	 * and look. The first rebuild after release clears charging, so from then on the path stays
	 * fixed.
	 */
	private static void rebuildNativePreview(Session session) {
		CompoundTag data = session.player.getPersistentData();
		boolean released = data.m_128459_("cnt3") > 0;
		if (released)
			stabilizeNativeRelease(session);
		if (!session.charging && !session.dirty)
			return;
		if (released && !session.charging) {
			mapNativeFrames(session);
			session.dirty = false;
			return;
		}
		Vec3 position = session.player.m_20182_();
		Vec3 look = session.player.m_20154_();
		long currentTick = tick(session.player);
		// Skips a rebuild when a second caller in the same tick finds position and look unchanged
		// (squared difference under 1e-8).
		if (!released && !session.dirty && position.m_82557_(session.previewOrigin) < 1.0E-8
				&& look.m_82557_(session.previewLook) < 1.0E-8 && currentTick == session.lastBuild)
			return;
		session.previewOrigin = position;
		session.previewLook = look;
		session.lastBuild = currentTick;
		session.dirty = false;
		List<NativeFrame> frames = new ArrayList<>(session.frames.values());
		frames.sort(Comparator.comparingInt(frame -> frame.order));
		double maxDistance = frames.stream().mapToDouble(frame -> frame.distance).max().orElse(0);
		// Half-block steps with 4 spare, clamped to 1..1024; a longest frame distance of 12 gives
		// ceil(24) + 4 = 28 steps.
		int steps = Math.max(1, Math.min(1024, (int) Math.ceil(maxDistance / 0.5) + 4));
		WorldProbe probe = new WorldProbe(session.player, false);
		session.surface = NaoyaSurfacePath.build(point(position), point(look), steps, probe);
		// Records how far the surface was built for, so mapNativeFrames can tell when a frame
		// needs a longer path.
		session.surfaceBudget = maxDistance;
		mapNativeFrames(session);
		if (released)
			session.charging = false;
	}

	/**
	 * Frames are sorted by order and given one checkpoint each, at their distance along the
	 * surface from previewOrigin. If a frame asks for more than surfaceBudget (with 1e-7 slack),
	 * the surface is first rebuilt from the stored origin and look. Frames beyond the returned
	 * points get a null destination, which prepareNativeFrame hides. Removed frames keep whatever
	 * destination they had.
	 */
	private static void mapNativeFrames(Session session) {
		List<NativeFrame> frames = new ArrayList<>(session.frames.values());
		frames.sort(Comparator.comparingInt(frame -> frame.order));
		List<Double> distances = frames.stream().map(frame -> frame.distance).toList();
		WorldProbe probe = new WorldProbe(session.player, false);
		double maxDistance = frames.stream().mapToDouble(frame -> frame.distance).max().orElse(0);
		if (maxDistance > session.surfaceBudget + 1.0E-7) {
			int steps = Math.max(1, Math.min(1024, (int) Math.ceil(maxDistance / 0.5) + 4));
			session.surface = NaoyaSurfacePath.build(point(session.previewOrigin), point(session.previewLook), steps,
					probe);
			session.surfaceBudget = maxDistance;
		}
		List<NaoyaSurfacePath.V> points = NaoyaSurfacePath.nativeCheckpoints(point(session.previewOrigin),
				session.surface, distances, probe);
		for (int index = 0; index < frames.size(); index++) {
			NativeFrame frame = frames.get(index);
			if (frame.entity.m_213877_())
				continue;
			frame.destination = index < points.size() ? vec(points.get(index)) : null;
		}
		for (NativeFrame frame : frames)
			if (!frame.entity.m_213877_() && frame.destination != null)
				positionNativeFrame(session, frame);
	}

	/**
	 * Clears the flag that prepareNativeFrame sets with m_6842_(true) on frames lacking a
	 * destination. The entity is teleported only when off target by more than 1e-4 blocks, and a
	 * teleport packet is broadcast so clients see the jump at once. Its x_pos/y_pos/z_pos data are
	 * pinned and the secondary position and speed zeroed, so the frame's own procedure reads a
	 * still point.
	 */
	private static void positionNativeFrame(Session session, NativeFrame frame) {
		Vec3 point = frame.destination;
		CompoundTag data = frame.entity.getPersistentData();
		frame.entity.m_6842_(false);
		if (frame.entity.m_20182_().m_82557_(point) > 1.0E-8) {
			frame.entity.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
			session.level.m_7726_().m_8394_(frame.entity,
					new ClientboundTeleportEntityPacket(frame.entity));
		}
		data.m_128347_("x_pos", point.f_82479_);
		data.m_128347_("y_pos", point.f_82480_);
		data.m_128347_("z_pos", point.f_82481_);
		data.m_128347_("x_pos2", 0D);
		data.m_128347_("y_pos2", 0D);
		data.m_128347_("z_pos2", 0D);
		data.m_128347_("speed", 0D);
	}

	/**
	 * Gives the frame its cnt5 order and place, and may abort the dash. Once charging ends, a
	 * frame with an earlier frame still present is pushed past the owner's count: order 3 with
	 * owner cnt5 at 5 gets 6. Without such a predecessor it keeps its own order.
	 */
	private static void prepareNativeFrame(Session session, NativeFrame frame) {
		if (frame == null || frame.entity.m_213877_() || !activeNative(session))
			return;
		CompoundTag owner = session.player.getPersistentData();
		CompoundTag data = frame.entity.getPersistentData();
		boolean previous = !session.charging && session.frames.values().stream()
				.anyMatch(candidate -> candidate.order < frame.order && !candidate.entity.m_213877_());
		data.m_128347_("cnt5", previous ? Math.max(frame.order, owner.m_128459_("cnt5") + 1) : frame.order);
		Vec3 destination = frame.destination;
		if (destination == null) {
			frame.entity.m_6842_(true);
			// Only the frame the caster is due to reach now (no earlier frame left, released,
			// order not past the owner's cnt5) aborts the dash when it has no destination.
			if (!previous && owner.m_128459_("cnt3") > 0 && frame.order <= owner.m_128459_("cnt5"))
				abortNative(session);
			return;
		}
		// The frame due next must also be reachable in a straight sweep of the caster's body from
		// where the caster stands; otherwise the dash aborts.
		if (!session.charging && !previous && frame.order <= owner.m_128459_("cnt5") && !new WorldProbe(
				session.player, false).clear(point(session.player.m_20182_()), point(destination))) {
			abortNative(session);
			return;
		}
		// Once the release has completed, skip the frame's idle ticks 17-18 of each 20-tick cycle.
		if (session.completedAt >= 0) {
			// A counter at 17 becomes 20 and one at 18 becomes 21, landing on 0 and 1 of the next
			// cycle.
			double age = data.m_128459_("cnt1") % 20;
			if (age >= 17 && age <= 18)
				data.m_128347_("cnt1", data.m_128459_("cnt1") + 3);
		}
		positionNativeFrame(session, frame);
	}

	/**
	 * On the first call per session, the current no-gravity value is stored in the session and in
	 * persistent data. A water-walking gravity lock that was itself set on top of normal gravity
	 * does not count as the player's own, so finish turns gravity back on in that case. Every call
	 * then disables gravity, zeros vertical motion above 1e-8 and resets f_19789_.
	 */
	private static void stabilizeNativeRelease(Session session) {
		if (!session.gravitySaved) {
			CompoundTag data = session.player.getPersistentData();
			boolean legacyOwnedWaterLock = data.m_128471_("CullingWaterWalkingGravityOwned")
					&& !data.m_128471_("CullingWaterWalkingPreviousNoGravity");
			session.originalNoGravity = session.player.m_20068_() && !legacyOwnedWaterLock;
			session.gravitySaved = true;
			data.m_128379_(DASH_GRAVITY, true);
			data.m_128379_(DASH_PREVIOUS_GRAVITY, session.originalNoGravity);
		}
		session.player.m_20242_(true);
		Vec3 motion = session.player.m_20184_();
		if (Math.abs(motion.f_82480_) > 1.0E-8)
			session.player.m_20334_(motion.f_82479_, 0, motion.f_82481_);
		session.player.f_19789_ = 0;
	}

	/**
	 * Runs the frame AI procedure for frames in order until one is still present afterwards, which
	 * means the caster has not reached it yet. It stops at frames ordered at or past the limit, or
	 * past the owner's cnt5. The draining flag blocks re-entry from callbacks that the procedure
	 * triggers, and the finally block clears it even if the procedure throws.
	 */
	private static void drainNativeFrames(Session session, int order) {
		if (session.draining || session.charging || !activeNative(session))
			return;
		session.draining = true;
		try {
			stabilizeNativeRelease(session);
			List<NativeFrame> frames = new ArrayList<>(session.frames.values());
			frames.sort(Comparator.comparingInt(frame -> frame.order));
			for (NativeFrame frame : frames) {
				if (frame.entity.m_213877_())
					continue;
				if (frame.order >= order
						|| frame.order > session.player.getPersistentData().m_128459_("cnt5"))
					return;
				prepareNativeFrame(session, frame);
				// The procedure may have ended or replaced the session, so the loop stops before
				// touching frames of a dead session.
				if (SESSIONS.get(session.player.m_20148_()) != session || !activeNative(session))
					return;
				Jjc.procedure("AIProjectionSorceryProcedure",
						new Class<?>[] {LevelAccessor.class, Entity.class}, session.level, frame.entity);
				// Sweeps the caster's movement after each consumed frame, so players passed
				// between frames are still contacted.
				sampleMovement(session);
				if (!frame.entity.m_213877_())
					return;
				// A consumed frame with cnt7 now nonzero ends the session right away.
				if (session.player.getPersistentData().m_128459_("cnt7") != 0) {
					finish(session);
					return;
				}
			}
		} finally {
			session.draining = false;
		}
	}

	/**
	 * Sweeps for contacts only while cnt3 is above zero and the caster moved more than 1e-4
	 * blocks. lastPosition is updated either way, which also sets where nativeContact's segment
	 * begins.
	 */
	private static void sampleMovement(Session session) {
		Vec3 current = session.player.m_20182_();
		if (session.player.getPersistentData().m_128459_("cnt3") > 0
				&& current.m_82557_(session.lastPosition) > 1.0E-8)
			sweptPlayers(session, session.lastPosition, current);
		session.lastPosition = current;
	}

	/**
	 * Setting aborting first makes activeNative false for any callbacks fired while the effect is
	 * removed; skill and the effect are cleared only if the player was still mid-cast.
	 */
	private static void abortNative(Session session) {
		session.aborting = true;
		if (skill(session.player) == SKILL) {
			session.player.getPersistentData().m_128347_("skill", 0D);
			Jjc.remove(session.player, "cursed_technique");
		}
		finish(session);
	}

	/**
	 * HIGHEST priority, so the session is settled before other listeners of this removal run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void nativeEffectRemoving(MobEffectEvent.Remove event) {
		MobEffectInstance effect = event.getEffectInstance();
		if (effect != null && Jjc.is(effect.m_19544_(), "cursed_technique")
				&& event.getEntity() instanceof ServerPlayer player)
			finishBeforeCounterReset(player);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void nativeEffectExpiring(MobEffectEvent.Expired event) {
		MobEffectInstance effect = event.getEffectInstance();
		if (effect != null && Jjc.is(effect.m_19544_(), "cursed_technique")
				&& event.getEntity() instanceof ServerPlayer player)
			finishBeforeCounterReset(player);
	}

	/**
	 * Acts only in the completed-release state, the same counter checks activeNative uses, and not
	 * while draining, aborting or charging. It drains every remaining frame and finishes the
	 * session if that session is still registered and all its frames are gone.
	 */
	private static void finishBeforeCounterReset(ServerPlayer player) {
		Session session = SESSIONS.get(player.m_20148_());
		CompoundTag data = player.getPersistentData();
		if (session == null || session.draining || session.aborting || session.charging
				|| skill(player) != 0 || data.m_128459_("cnt3") <= 0
				|| data.m_128459_("cnt5") < 20 || data.m_128459_("cnt7") != 0)
			return;
		drainNativeFrames(session, Integer.MAX_VALUE);
		if (SESSIONS.get(player.m_20148_()) == session && session.frames.values().stream()
				.allMatch(frame -> frame.entity.m_213877_()))
			finish(session);
	}

	/**
	 * Restores the saved gravity when the dash flags remain in persistent data but no session
	 * exists, and removes both flags so this happens once.
	 */
	private static void recoverDashGravity(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (SESSIONS.containsKey(player.m_20148_())
				|| !data.m_128471_(DASH_GRAVITY))
			return;
		boolean original = data.m_128471_(DASH_PREVIOUS_GRAVITY);
		data.m_128473_(DASH_GRAVITY);
		data.m_128473_(DASH_PREVIOUS_GRAVITY);
		player.m_20242_(original);
	}

	/**
	 * HIGHEST priority. The START phase fixes gravity, consumes ACTIVE_TAG, stops frozen players,
	 * and pins a released caster before movement. The END phase cleans up dead players and
	 * advances the session, the challenge and the freeze hold.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer player))
			return;
		if (event.phase == TickEvent.Phase.START) {
			recoverDashGravity(player);
			if (player.getPersistentData().m_128471_(ACTIVE_TAG)) {
				player.getPersistentData().m_128473_(ACTIVE_TAG);
				if (!SESSIONS.containsKey(player.m_20148_()))
					Jjc.remove(player, "cursed_technique");
			}
			// Motion is zeroed at the start of the tick here and again by holdFrozen at its end.
			if (RULES.freeze(player.m_20148_()) != null)
				player.m_20256_(Vec3.f_82478_);
			Session pre = SESSIONS.get(player.m_20148_());
			if (pre != null && !pre.charging && activeNative(pre))
				stabilizeNativeRelease(pre);
			return;
		}
		if (!live(player)) {
			cleanup(player);
			return;
		}
		Session session = SESSIONS.get(player.m_20148_());
		if (session != null)
			updateSession(session);
		Challenge challenge = CHALLENGES.get(player.m_20148_());
		if (challenge != null)
			updateChallenge(player, challenge);
		if (RULES.freeze(player.m_20148_()) != null)
			holdFrozen(player);
	}

	/**
	 * Movement is sampled first, so contacts along the last move are found even if the session
	 * then finishes. Frames are drained and repositioned in turn. The session ends once release
	 * has completed and every frame entity is removed.
	 */
	private static void updateSession(Session session) {
		sampleMovement(session);
		if (!activeNative(session)) {
			finish(session);
			return;
		}
		rebuildNativePreview(session);
		drainNativeFrames(session, Integer.MAX_VALUE);
		// Draining can finish the session, after which its frames must not be touched.
		if (SESSIONS.get(session.player.m_20148_()) != session)
			return;
		for (NativeFrame frame : new ArrayList<>(session.frames.values()))
			prepareNativeFrame(session, frame);
		if (session.completedAt >= 0 && session.frames.values().stream()
				.allMatch(frame -> frame.entity.m_213877_()))
			finish(session);
	}

	/**
	 * The identity check on removal makes a second call a no-op. Otherwise gravity is restored,
	 * the dash flags cleared, and every frame entity still present is discarded.
	 */
	private static void finish(Session session) {
		if (SESSIONS.remove(session.player.m_20148_()) != session)
			return;
		if (session.gravitySaved) {
			session.player.m_20242_(session.originalNoGravity);
			session.player.getPersistentData().m_128473_(DASH_GRAVITY);
			session.player.getPersistentData().m_128473_(DASH_PREVIOUS_GRAVITY);
		}
		for (NativeFrame frame : session.frames.values())
			if (!frame.entity.m_213877_())
				frame.entity.m_146870_();
	}

	/**
	 * Checks every live, non-team player in the caster's level not yet touched this session. The
	 * caster's box is moved to the sweep start and then by the movement. A player is hit when the
	 * union of both boxes, grown by 0.15, overlaps their box, and the caster's centre path enters
	 * their box grown by half the caster's size plus 0.15. Each hit opens a two-tick contact
	 * window and starts a challenge.
	 */
	private static void sweptPlayers(Session session, Vec3 start, Vec3 end) {
		ServerPlayer caster = session.player;
		Vec3 movement = end.m_82546_(start);
		AABB casterStart = caster.m_20191_()
				.m_82383_(start.m_82546_(caster.m_20182_()));
		AABB casterEnd = casterStart.m_82383_(movement);
		for (ServerPlayer target : session.level.m_6907_()) {
			if (target == caster || !live(target) || BindingVowContext.sameTeam(caster, target)
					|| session.touched.contains(target.m_20148_()))
				continue;
			AABB volume = target.m_20191_().m_82377_(casterStart.m_82362_() / 2 + 0.15,
					casterStart.m_82376_() / 2 + 0.15, casterStart.m_82385_() / 2 + 0.15);
			boolean touched = casterStart.m_82367_(casterEnd).m_82400_(0.15)
					.m_82381_(target.m_20191_())
					&& (volume.m_82390_(casterStart.m_82399_())
					|| volume.m_82371_(casterStart.m_82399_(), casterEnd.m_82399_()).isPresent());
			if (!touched)
				continue;
			DASH_CONTACTS.put(target.m_20148_(), tick(caster) + 2);
			session.touched.add(target.m_20148_());
			challenge(caster, target);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void rightClick(PlayerInteractEvent.EntityInteract event) {
		rightClickPlayer(event, event.getTarget());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void rightClickSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		rightClickPlayer(event, event.getTarget());
	}

	/**
	 * For an eligible owner clicking a player, the interaction is cancelled as SUCCESS even when
	 * no challenge follows. A challenge needs the main hand, both players alive, an unfrozen
	 * owner, different teams, a squared distance within 16 (4 blocks), the owner's line-of-sight
	 * and passive checks, a target without infinity_effect, no running challenge and no
	 * protection.
	 */
	private static void rightClickPlayer(PlayerInteractEvent event, Entity targetEntity) {
		if (!(event.getEntity() instanceof ServerPlayer owner) || !naoya(owner)
				|| !(targetEntity instanceof ServerPlayer target))
			return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (event.getHand() != InteractionHand.MAIN_HAND || !live(owner) || !live(target)
				|| RULES.freeze(owner.m_20148_()) != null
				|| BindingVowContext.sameTeam(owner, target) || owner.m_20280_(target) > 4 * 4
				|| !owner.m_142582_(target) || !Jjc.passive(owner)
				|| Jjc.has(target, "infinity_effect") || CHALLENGES.containsKey(target.m_20148_())
				|| RULES.protectedNow(target.m_20148_(), tick(owner)))
			return;
		// At least 40 energy is required, and it is spent only when challenge actually starts one.
		if (Jjc.energy(owner) < 40.0)
			return;
		if (challenge(owner, target))
			Jjc.changeEnergy(owner, -40.0);
	}

	/**
	 * Re-checks the target, since sweep contacts call this directly. The route must have at least
	 * two points and RULES must accept the start. The deadline is now plus CHALLENGE_TICKS. Both
	 * players get an immediate snapshot so the route and meter appear without waiting for the next
	 * tick.
	 */
	private static boolean challenge(ServerPlayer owner, ServerPlayer target) {
		long now = tick(owner);
		if (!live(target) || CHALLENGES.containsKey(target.m_20148_())
				|| !RULES.canChallenge(target.m_20148_(), now)
				|| Jjc.has(target, "infinity_effect"))
			return false;
		List<NaoyaSurfacePath.V> route = challengeRoute(target);
		if (route.size() < 2 || !RULES.beginChallenge(target.m_20148_(), now))
			return false;
		CHALLENGES.put(target.m_20148_(), new Challenge(owner.m_20148_(), target.m_284548_(), route,
				now + NaoyaProjectionRules.CHALLENGE_TICKS, target.m_20182_()));
		snapshot(target, now);
		snapshot(owner, now);
		target.m_5661_(Component.m_237113_("Follow your frames \u2014 3 seconds"), true);
		return true;
	}

	/**
	 * Builds up to six ground points for the target to run through. The start is snapped to ground
	 * directly below, or found by probing 0.25 lower up to 16 times (4 blocks), at or below the
	 * feet and reachable. The heading comes from horizontal motion when its squared speed exceeds
	 * 0.0025 (above 0.05 per tick), otherwise from the look vector. A random side mirrors the
	 * turns. An empty list means no ground was found.
	 */
	private static List<NaoyaSurfacePath.V> challengeRoute(ServerPlayer target) {
		WorldProbe probe = new WorldProbe(target, true);
		NaoyaSurfacePath.V start = point(target.m_20182_());
		NaoyaSurfacePath.V current = probe.attach(start, NaoyaSurfacePath.UP);
		// Prefer ground directly below; otherwise search a short, bounded drop.
		if (current == null)
			for (int drop = 1; drop <= 16; drop++) {
				NaoyaSurfacePath.V candidate = probe.attach(start.add(new NaoyaSurfacePath.V(0, -drop * 0.25, 0)),
						NaoyaSurfacePath.UP);
				if (candidate != null && candidate.y() <= start.y() + 0.05 && probe.clear(start, candidate)) {
					current = candidate;
					break;
				}
			}
		if (current == null)
			return List.of();

		Vec3 motion = target.m_20184_();
		NaoyaSurfacePath.V look = point(target.m_20154_());
		double heading = motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_ > 0.0025
				? Math.atan2(motion.f_82481_, motion.f_82479_)
				: Math.atan2(look.z(), look.x());
		double side = target.m_217043_().m_188499_() ? 1 : -1;
		List<NaoyaSurfacePath.V> route = new ArrayList<>();
		// The snapped start becomes a point only when it lies over 0.35 from the feet, so a player
		// already on the ground is not asked to stand still.
		if (start.sub(current).length() > 0.35)
			route.add(current);
		NaoyaSurfacePath.V previous = current;
		// Turns add onto the heading: with side +1, if each first attempt succeeds, the legs point
		// at +20, +35, +10, -15 and -5 degrees from the start heading.
		double[] turns = {20, 15, -25, -25, 10};
		turnLoop: for (double turn : turns) {
			NaoyaSurfacePath.V next = null;
			double nextHeading = heading;
			// Per leg, tries the planned turn, then straight, the mirrored turn, then ±45 and ±90
			// degrees, and takes the first step at least 0.8 from the start and 1.0 from every
			// earlier point. If a leg finds none, the route ends there.
			double[] attempts = {turn * side, 0, -turn * side, 45 * side, -45 * side, 90 * side,
					-90 * side};
			for (double offset : attempts) {
				double tested = heading + Math.toRadians(offset);
				NaoyaSurfacePath.V candidate = challengeStep(previous, tested, probe);
				if (candidate == null || candidate.sub(start).length() < 0.8)
					continue;
				boolean overlaps = false;
				for (NaoyaSurfacePath.V old : route)
					if (candidate.sub(old).length() < 1.0) {
						overlaps = true;
						break;
					}
				if (!overlaps) {
					next = candidate;
					nextHeading = tested;
					break;
				}
			}
			if (next == null)
				break turnLoop;
			route.add(next);
			previous = next;
			heading = nextHeading;
		}
		return List.copyOf(route);
	}

	private static NaoyaSurfacePath.V challengeStep(NaoyaSurfacePath.V previous, double heading,
			WorldProbe probe) {
		// Walks 6 substeps of 0.25 (1.5 blocks) along the heading, snapping each to ground and
		// requiring a clear sweep from the one before; one failure rejects the whole step.
		NaoyaSurfacePath.V direction = new NaoyaSurfacePath.V(Math.cos(heading), 0, Math.sin(heading));
		NaoyaSurfacePath.V last = previous;
		for (int substep = 1; substep <= 6; substep++) {
			NaoyaSurfacePath.V candidate = probe.attach(previous.add(direction.mul(substep * 0.25)),
					NaoyaSurfacePath.UP);
			if (candidate == null || !probe.clear(last, candidate))
				return null;
			last = candidate;
		}
		// Verify the whole first frame interval, not only its sub-checkpoints.
		return probe.clear(previous, last) ? last : null;
	}

	/**
	 * Cancels the challenge without penalty when the owner is gone, dead, no longer eligible or in
	 * another level, when the target changed level or is protected, or when the target moved more
	 * than 8 blocks in one tick. The legs still ahead are re-checked each tick, and one that
	 * became blocked or lost its ground cancels too. Gates are then passed, and the deadline may
	 * add 2 stacks.
	 */
	private static void updateChallenge(ServerPlayer target, Challenge challenge) {
		ServerPlayer owner = target.f_8924_.m_6846_().m_11259_(challenge.owner);
		if (owner == null || !live(owner) || !naoya(owner) || owner.m_284548_() != challenge.level
				|| target.m_284548_() != challenge.level
				|| RULES.protectedNow(target.m_20148_(), tick(target))) {
			CHALLENGES.remove(target.m_20148_());
			return;
		}
		if (target.m_20182_().m_82557_(challenge.previous) > 8 * 8) {
			CHALLENGES.remove(target.m_20148_());
			return;
		}
		WorldProbe probe = new WorldProbe(target, true);
		NaoyaSurfacePath.V previous = challenge.index == 0 ? point(challenge.start)
				: challenge.route.get(challenge.index - 1);
		for (int index = challenge.index; index < challenge.route.size(); index++) {
			NaoyaSurfacePath.V point = challenge.route.get(index);
			if (!probe.clear(previous, point) || probe.attach(point, NaoyaSurfacePath.UP) == null) {
				CHALLENGES.remove(target.m_20148_());
				return;
			}
			previous = point;
		}
		while (challenge.index < challenge.route.size()) {
			Vec3 point = vec(challenge.route.get(challenge.index));
			// Each gate is 0.84 wide and reaches from 0.15 below to 0.45 above the point; it
			// counts as passed if the current or previous position is inside it or the segment
			// between them crosses it, so several gates can pass in one tick.
			AABB gate = new AABB(point.f_82479_ - 0.42, point.f_82480_ - 0.15, point.f_82481_ - 0.42,
					point.f_82479_ + 0.42, point.f_82480_ + 0.45, point.f_82481_ + 0.42);
			if (!gate.m_82390_(target.m_20182_()) && !gate.m_82390_(challenge.previous)
					&& gate.m_82371_(challenge.previous, target.m_20182_()).isEmpty())
				break;
			challenge.index++;
		}
		challenge.previous = target.m_20182_();
		// Completion is checked before the deadline, so clearing the last gate on the deadline
		// tick still succeeds.
		if (challenge.index == challenge.route.size()) {
			CHALLENGES.remove(target.m_20148_());
			return;
		}
		if (tick(target) >= challenge.deadline) {
			CHALLENGES.remove(target.m_20148_());
			addStacks(owner, target, 2);
		}
	}

	/**
	 * Stacks are added through RULES; only when it returns true does the freeze begin. The target
	 * then loses any challenge, its own dash session and cursed_technique, has its motion zeroed,
	 * and a freeze visual is spawned.
	 */
	private static void addStacks(ServerPlayer owner, ServerPlayer target, int amount) {
		if (!RULES.add(owner.m_20148_(), target.m_20148_(), amount, tick(owner)))
			return;
		CHALLENGES.remove(target.m_20148_());
		FREEZE_ANCHORS.put(target.m_20148_(), target.m_20182_());
		Session frameSession = SESSIONS.get(target.m_20148_());
		if (frameSession != null)
			finish(frameSession);
		Jjc.remove(target, "cursed_technique");
		target.m_5810_();
		target.m_20256_(Vec3.f_82478_);
		createFreezeVisual(target);
	}

	/**
	 * Spawns a frame entity 0.75 above the target to show the freeze. A target with NameRanged of
	 * 0 first gets a random one, so the frame's NameRanged_ranged can match it. Its tags point
	 * both the visual and OWNER_UUID at the target. ownsScale is true only when the target lacked
	 * scale_change, so later removal never strips an effect another source applied. If the level
	 * refuses the entity, the map entry is withdrawn.
	 */
	private static void createFreezeVisual(ServerPlayer target) {
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", "frame"));
		if (type == null)
			return;
		Entity entity = type.m_20615_(target.m_284548_());
		if (entity == null)
			return;
		CompoundTag victimData = target.getPersistentData();
		if (victimData.m_128459_("NameRanged") == 0D)
			victimData.m_128347_("NameRanged", target.m_217043_().m_188500_());
		CompoundTag data = entity.getPersistentData();
		data.m_128359_(FREEZE_VISUAL_TAG, target.m_20148_().toString());
		data.m_128347_("NameRanged_ranged", victimData.m_128459_("NameRanged"));
		data.m_128359_("FREEZE_UUID", target.m_20148_().toString());
		data.m_128359_("OWNER_UUID", target.m_20148_().toString());
		entity.m_20242_(true);
		if (entity instanceof Mob mob)
			mob.m_21557_(true);
		entity.m_7678_(target.m_20185_(), target.m_20186_() + 0.75, target.m_20189_(),
				target.m_146908_(), target.m_146909_());
		if (entity instanceof LivingEntity living) {
			// Face the frame the same way as the frozen player.
			living.m_5618_(target.m_146908_());
			living.m_5616_(target.m_146908_());
			living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 2, 9, false, false));
		}
		FreezeVisual visual = new FreezeVisual(entity, !Jjc.has(target, "scale_change"));
		FREEZE_VISUALS.put(target.m_20148_(), visual);
		if (!target.m_284548_().m_7967_(entity)) {
			FREEZE_VISUALS.remove(target.m_20148_());
			return;
		}
		refreshFreezeScale(target, visual);
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("culling", "naoya_frame"));
		// Falls back to the host mod's frame_set sound when this mod's own sound is not
		// registered.
		if (sound == null)
			sound = ForgeRegistries.SOUND_EVENTS
					.getValue(new ResourceLocation("jujutsucraft", "frame_set"));
		if (sound != null)
			target.m_284548_().m_6263_(null, target.m_20185_(), target.m_20186_() + 0.75,
					target.m_20189_(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/**
	 * Applies a 3-tick scale_change only when this class owns the effect, so a scale the target
	 * already had is left alone.
	 */
	private static void refreshFreezeScale(ServerPlayer target, FreezeVisual visual) {
		if (!visual.ownsScale)
			return;
		MobEffect effect = Jjc.effect("scale_change");
		if (effect != null)
			target.m_7292_(new MobEffectInstance(effect, 3, 0, false, false));
	}

	/**
	 * Removing the map entry first makes beforeNativeFrame discard the entity if it ticks again. A
	 * burst clears the freeze tags, so the frame runs as a normal frame. It also sets the frame's
	 * health to 0 and runs its tick procedure once. The entity is discarded in every case.
	 */
	private static void removeFreezeVisual(UUID targetId, ServerPlayer target, boolean burst) {
		FreezeVisual visual = FREEZE_VISUALS.remove(targetId);
		if (visual == null)
			return;
		if (target != null && visual.ownsScale)
			Jjc.remove(target, "scale_change");
		Entity entity = visual.entity;
		if (burst && !entity.m_213877_() && entity instanceof LivingEntity living) {
			CompoundTag data = entity.getPersistentData();
			data.m_128473_("FREEZE_UUID");
			data.m_128473_(FREEZE_VISUAL_TAG);
			data.m_128347_("cnt_die", 0D);
			data.m_128347_("NameRanged_ranged_keep", 0D);
			// Kill the frame and run its tick procedure once so it plays its break.
			living.m_21153_(0F);
			Jjc.procedure("FrameOnEntityTickUpdateProcedure",
					new Class<?>[] {LevelAccessor.class, double.class, double.class, double.class, Entity.class},
					entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		}
		entity.m_146870_();
	}

	/**
	 * A missing, removed or dead visual ends the freeze. Otherwise motion is zeroed, f_19789_
	 * reset and f_19864_ set, and a motion packet is sent to the player's own connection to stop
	 * client-side movement.
	 */
	private static void holdFrozen(ServerPlayer target) {
		FreezeVisual visual = FREEZE_VISUALS.get(target.m_20148_());
		if (visual == null || visual.entity.m_213877_() || !visual.entity.m_6084_()) {
			release(target);
			return;
		}
		target.m_20256_(Vec3.f_82478_);
		target.f_19789_ = 0;
		target.f_19864_ = true;
		target.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
	}

	private static void release(ServerPlayer target) {
		release(target, false);
	}

	/**
	 * The burst variant comes only from damaged, when a qualifying hit breaks the freeze.
	 */
	private static void release(ServerPlayer target, boolean burst) {
		RULES.release(target.m_20148_(), tick(target));
		FREEZE_ANCHORS.remove(target.m_20148_());
		removeFreezeVisual(target.m_20148_(), target, burst);
	}

	/**
	 * Cancels every cancelable interaction by a frozen player, including the right-click that
	 * would start a challenge.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void frozenAction(PlayerInteractEvent event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& RULES.freeze(player.m_20148_()) != null && event.isCancelable())
			event.setCanceled(true);
	}

	/**
	 * Attack input is recorded even when cancelled; the target check uses its UUID, so a frozen
	 * player is shielded from any direct attacker.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void attack(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer attacker)) {
			return;
		}
		INPUT_ATTACK.put(attacker.m_20148_(), tick(attacker));
		if (RULES.freeze(attacker.m_20148_()) != null
				|| RULES.freeze(event.getTarget().m_20148_()) != null) {
			event.setCanceled(true);
		}
	}

	/**
	 * Follows ownership up to 4 hops, starting at the causing entity, or the direct entity if
	 * there is none. Each hop uses the projectile's owner, or else the entity named by an
	 * OWNER_UUID tag in its server level. The visited set stops cycles. An arrow shot by a player
	 * resolves in two hops.
	 */
	private static ServerPlayer attacker(DamageSource source) {
		Entity current = source.m_7639_();
		if (current == null) {
			current = source.m_7640_();
		}
		Set<UUID> visited = new HashSet<>();
		for (int depth = 0; current != null && depth < 4
				&& visited.add(current.m_20148_()); depth++) {
			if (current instanceof ServerPlayer player)
				return player;
			Entity next = null;
			if (current instanceof Projectile projectile) {
				next = projectile.m_19749_();
			}
			if (next == null && current.m_9236_() instanceof ServerLevel level) {
				try {
					next = level.m_8791_(UUID.fromString(
							current.getPersistentData().m_128461_("OWNER_UUID")));
				} catch (IllegalArgumentException ignored) {}
			}
			current = next;
		}
		return null;
	}

	/**
	 * True for damage from a player who is mid-cast with the domain_expansion effect and the
	 * DomainAttack flag, the same state domainPulse writes for its attack.
	 */
	private static boolean nativePulse(DamageSource source) {
		ServerPlayer player = attacker(source);
		return player != null && naoya(player) && skill(player) == SKILL
				&& Jjc.has(player, "domain_expansion")
				&& player.getPersistentData().m_128471_("DomainAttack");
	}

	/**
	 * Prefers the skill of a direct entity distinct from the causing entity when it has a "skill"
	 * key, then a nonzero skill on the causing entity, then the resolved player's skill, else 0.
	 */
	private static int hitSkill(DamageSource source) {
		Entity direct = source.m_7640_();
		if (direct != null && direct != source.m_7639_()
				&& direct.getPersistentData().m_128441_("skill"))
			return skill(direct);
		Entity responsible = source.m_7639_();
		if (responsible != null && skill(responsible) != 0)
			return skill(responsible);
		ServerPlayer player = attacker(source);
		return player == null ? 0 : skill(player);
	}

	/**
	 * Melee-type damage where the skill is 0 or its last two digits fall outside 3..6: skill 1901
	 * gives 1 and is basic, 1905 gives 5 and is not.
	 */
	private static boolean basic(DamageSource source, int skill) {
		boolean melee = source.m_276093_(DamageTypes.f_268464_)
				|| source.m_276093_(DamageTypes.f_268566_);
		return melee && (skill <= 0 || skill % 100 < 3 || skill % 100 > 6);
	}

	/**
	 * HIGHEST priority, checked in order. A frozen attacker cannot deal non-pulse damage. During
	 * domainPulse, only the intended target may be hit. Pulses on players need a resolved non-team
	 * attacker, a target without simple_domain who is acting and not frozen, and 20 ticks since
	 * that pair's last pulse. Frozen targets ignore basic hits. Anything that passes is recorded
	 * in HITS for hurt and damaged.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void attackDamage(LivingAttackEvent event) {
		ServerPlayer player = attacker(event.getSource());
		boolean domain = DOMAIN_OWNER.get() != null;
		boolean pulse = domain || nativePulse(event.getSource());
		if (player != null && !pulse && RULES.freeze(player.m_20148_()) != null) {
			event.setCanceled(true);
			return;
		}
		if (domain && !event.getEntity().m_20148_().equals(DOMAIN_TARGET.get())) {
			event.setCanceled(true);
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer target))
			return;
		if (nativePulse(event.getSource())
				&& (player == null || BindingVowContext.sameTeam(player, target)
				|| Jjc.has(target, "simple_domain")
				|| !attempting(target, tick(target)) || RULES.freeze(target.m_20148_()) != null
				|| tick(target) - LAST_PULSE.getOrDefault(
				new NaoyaProjectionRules.Pair(player.m_20148_(), target.m_20148_()), -100L) < 20)) {
			event.setCanceled(true);
			return;
		}
		int skill = hitSkill(event.getSource());
		if (!pulse && RULES.freeze(target.m_20148_()) != null
				&& basic(event.getSource(), skill)) {
			event.setCanceled(true);
			return;
		}
		HITS.put(target.m_20148_(),
				new Hit(event.getSource(), skill, pulse,
						domain ? DOMAIN_OWNER.get() : nativePulse(event.getSource()) && player != null
								? player.m_20148_() : null,
						tick(target)));
	}

	/**
	 * Inside domainPulse for this target, a fresh pulse record is built. Otherwise the cached
	 * record is reused when it is from this tick with the same damage type and entities, else the
	 * hit is classified again.
	 */
	private static Hit hit(ServerPlayer target, DamageSource source) {
		boolean domain = DOMAIN_OWNER.get() != null
				&& target.m_20148_().equals(DOMAIN_TARGET.get());
		if (domain)
			return new Hit(source, hitSkill(source), true, DOMAIN_OWNER.get(),
					tick(target));
		Hit old = HITS.get(target.m_20148_());
		if (old != null && old.tick == tick(target) && old.source.m_269415_() == source.m_269415_()
				&& old.source.m_7639_() == source.m_7639_()
				&& old.source.m_7640_() == source.m_7640_())
			return old;
		ServerPlayer player = attacker(source);
		boolean pulse = nativePulse(source);
		return new Hit(source, hitSkill(source), pulse, pulse && player != null ? player.m_20148_() : null,
				tick(target));
	}

	/**
	 * LOWEST priority, after other handlers set the amount. Pulses are scaled first: 10 becomes
	 * 8.5. For frozen targets, basic non-pulse hits are cancelled, and physical techniques are
	 * multiplied: 8 becomes 20.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void hurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer target)
				|| bookkeeping(event.getSource()))
			return;
		boolean pulse = DOMAIN_OWNER.get() != null || nativePulse(event.getSource());
		if (pulse)
			// Domain pulses deal reduced damage.
			event.setAmount(event.getAmount() * 0.85F);
		if (RULES.freeze(target.m_20148_()) == null)
			return;
		Hit information = hit(target, event.getSource());
		if (!information.pulse && basic(event.getSource(), information.skill)) {
			event.setCanceled(true);
			return;
		}
		ServerPlayer player = attacker(event.getSource());
		Entity responsible = player != null ? player : event.getSource().m_7639_();
		if (!information.pulse && Jjc.physical(responsible, information.skill))
			// Frozen targets take extra damage from physical techniques.
			event.setAmount(event.getAmount() * 2.5F);
	}

	/**
	 * Runs last and only for positive damage. A pulse stores its tick for pair spacing and adds
	 * one stack. A frozen target hit by a non-basic, non-pulse source with a causing or direct
	 * entity is released with a burst.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damaged(LivingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer target) || event.getAmount() <= 0)
			return;
		Hit information = hit(target, event.getSource());
		if (bookkeeping(event.getSource()))
			return;
		if (information.pulse) {
			ServerPlayer owner = target.f_8924_.m_6846_().m_11259_(information.owner);
			if (owner != null) {
				LAST_PULSE.put(new NaoyaProjectionRules.Pair(owner.m_20148_(), target.m_20148_()),
						tick(target));
				addStacks(owner, target, 1);
			}
		} else if (RULES.freeze(target.m_20148_()) != null
				&& !basic(event.getSource(), information.skill)
				&& (event.getSource().m_7639_() != null || event.getSource().m_7640_() != null))
			release(target, true);
	}

	/**
	 * Records movement and action input ticks for a live player when called from outside this
	 * class; attempting() reads them within 3 ticks.
	 */
	public static void input(ServerPlayer player, boolean movement, boolean action) {
		if (!live(player))
			return;
		long current = tick(player);
		if (movement)
			INPUT_MOVEMENT.put(player.m_20148_(), current);
		if (action)
			INPUT_ATTACK.put(player.m_20148_(), current);
	}

	/**
	 * The START phase binds pending frames before entities tick. The END phase advances every
	 * session, retries pending frames and lets RULES expire state. It then removes visuals whose
	 * freeze has ended, prunes time-based maps, fires domain pulses, and sends snapshots every
	 * tick while any session or challenge exists, otherwise every fifth tick.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void serverTick(TickEvent.ServerTickEvent event) {
		if (event.phase == TickEvent.Phase.START) {
			for (Entity frame : new ArrayList<>(PENDING_FRAMES.values())) {
				if (frame.m_213877_()) {
					PENDING_FRAMES.remove(frame.m_20148_());
					continue;
				}
				Session session = trackFrame(frame);
				if (session != null) {
					rebuildNativePreview(session);
					prepareNativeFrame(session, session.frames.get(frame.m_20148_()));
				} else if (frame.f_19797_ > 2)
					PENDING_FRAMES.remove(frame.m_20148_());
			}
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		long now = server.m_129921_();
		for (Session session : new ArrayList<>(SESSIONS.values()))
			updateSession(session);
		for (Entity frame : new ArrayList<>(PENDING_FRAMES.values())) {
			if (frame.m_213877_()) {
				PENDING_FRAMES.remove(frame.m_20148_());
				continue;
			}
			Session session = trackFrame(frame);
			if (session != null) {
				rebuildNativePreview(session);
				prepareNativeFrame(session, session.frames.get(frame.m_20148_()));
			} else if (frame.f_19797_ > 2)
				PENDING_FRAMES.remove(frame.m_20148_());
		}
		RULES.expire(now);
		// A visual whose freeze RULES has just expired is removed without a burst; the player may
		// be offline, so a null lookup is passed through.
		for (UUID id : new ArrayList<>(FREEZE_VISUALS.keySet()))
			if (RULES.freeze(id) == null)
				removeFreezeVisual(id, server.m_6846_().m_11259_(id), false);
		FREEZE_ANCHORS.keySet().removeIf(id -> RULES.freeze(id) == null);
		HITS.values().removeIf(hit -> hit.tick < now);
		DASH_CONTACTS.values().removeIf(end -> end < now);
		// Keeps entries at now - 3 or later, the same window attempting() accepts.
		INPUT_MOVEMENT.values().removeIf(time -> time < now - 3);
		INPUT_ATTACK.values().removeIf(time -> time < now - 3);
		LAST_PULSE.values().removeIf(time -> time < now - 200);
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (domainReady(player))
				domain(player, now);
		}
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (!SESSIONS.isEmpty() || !CHALLENGES.isEmpty() || now % 5 == 0)
				snapshot(player, now);
		}
	}

	/**
	 * Requires the domain effect, a skill_domain rounding to DOMAIN, neither Failed nor Cover set,
	 * and a stored domain centre on all three axes.
	 */
	private static boolean domainReady(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		return live(player) && naoya(player) && Jjc.has(player, "domain_expansion")
				&& Math.round(data.m_128459_("skill_domain")) == DOMAIN
				&& !data.m_128471_("Failed") && !data.m_128471_("Cover")
				&& data.m_128441_("x_pos_doma") && data.m_128441_("y_pos_doma")
				&& data.m_128441_("z_pos_doma");
	}

	/**
	 * Pulses every eligible player whose box centre lies within the radius read from map
	 * variables. With radius 10, a centre 9.5 away gives 90.25 <= 100 and is included. A radius of
	 * 0, which the reflection fallback returns, fires nothing.
	 */
	private static void domain(ServerPlayer owner, long now) {
		CompoundTag data = owner.getPersistentData();
		Vec3 center = new Vec3(data.m_128459_("x_pos_doma"), data.m_128459_("y_pos_doma"),
				data.m_128459_("z_pos_doma"));
		double radius = Jjc.radius(owner.m_284548_());
		if (radius <= 0 || !Double.isFinite(radius))
			return;
		for (ServerPlayer target : owner.m_284548_().m_6907_()) {
			if (target == owner || !live(target) || BindingVowContext.sameTeam(owner, target)
					|| target.m_20191_().m_82399_().m_82557_(center) > radius * radius
					|| Jjc.has(target, "simple_domain")
					|| !Jjc.domainTarget(owner, target) || !attempting(target, now)
					|| RULES.freeze(target.m_20148_()) != null)
				continue;
			NaoyaProjectionRules.Pair pair = new NaoyaProjectionRules.Pair(owner.m_20148_(),
					target.m_20148_());
			if (now - LAST_PULSE.getOrDefault(pair, -100L) < 20)
				continue;
			domainPulse(owner, target);
		}
	}

	/**
	 * A target counts as acting with squared speed of at least 0.01 (0.1 blocks per tick), or with
	 * movement or attack input within the last 3 ticks.
	 */
	private static boolean attempting(ServerPlayer target, long now) {
		return target.m_20184_().m_82556_() >= 0.01
				|| INPUT_MOVEMENT.getOrDefault(target.m_20148_(), Long.MIN_VALUE) >= now - 3
				|| INPUT_ATTACK.getOrDefault(target.m_20148_(), Long.MIN_VALUE) >= now - 3;
	}

	/**
	 * Matches damage with no causing or direct entity and the host mod's damage_combat type; hurt
	 * and damaged ignore it.
	 */
	private static boolean bookkeeping(DamageSource source) {
		return source.m_7639_() == null && source.m_7640_() == null && source.m_269150_().m_203543_()
				.map(key -> key.m_135782_().equals(new ResourceLocation("jujutsucraft", "damage_combat")))
				.orElse(false);
	}

	/**
	 * Reduces the knockback of domain pulse hits after other handlers have run.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void pulseKnockback(LivingKnockBackEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer))
			return;
		Hit information = HITS.get(event.getEntity().m_20148_());
		// Falls back to -1 when the level has no server, so a cached hit then never matches;
		// either an in-progress pulse on this target or a pulse hit recorded this tick scales the
		// strength.
		long now = event.getEntity().m_9236_().m_7654_() == null ? -1
				: event.getEntity().m_9236_().m_7654_().m_129921_();
		if (DOMAIN_OWNER.get() != null
				&& event.getEntity().m_20148_().equals(DOMAIN_TARGET.get())
				|| information != null && information.pulse && information.tick == now)
			event.setStrength(event.getStrength() * DOMAIN_KNOCKBACK_FACTOR);
	}

	/**
	 * Copies each listed key the owner already has, points the ThreadLocals at this pair, writes
	 * temporary attack values and runs the attack procedure at the target. The finally block puts
	 * back saved keys, deletes ones that were absent, and clears the ThreadLocals even if the
	 * procedure throws, so none of the temporary values remain.
	 */
	private static void domainPulse(ServerPlayer owner, ServerPlayer target) {
		CompoundTag data = owner.getPersistentData();
		String[] keys = {"skill", "Damage", "Range", "DomainAttack", "target_type", "onlyLiving",
				"effect", "knockback", "swing", "attack", "COOLDOWN_TICKS"};
		Map<String, Tag> saved = new HashMap<>();
		for (String key : keys)
			if (data.m_128441_(key))
				saved.put(key, data.m_128423_(key).m_6426_());
		DOMAIN_OWNER.set(owner.m_20148_());
		DOMAIN_TARGET.set(target.m_20148_());
		try {
			data.m_128347_("skill", SKILL);
			data.m_128347_("Damage", 15D);
			data.m_128347_("Range", 0.1D);
			data.m_128379_("DomainAttack", true);
			data.m_128347_("target_type", 0D);
			data.m_128379_("onlyLiving", true);
			data.m_128347_("effect", 1D);
			data.m_128347_("knockback", 0D);
			data.m_128379_("swing", false);
			data.m_128379_("attack", false);
			data.m_128347_("COOLDOWN_TICKS", 20D);
			// Run the mod's ranged attack at the target with the temporary values above.
			Jjc.procedure("RangeAttackProcedure", new Class<?>[] {LevelAccessor.class, double.class,
					double.class, double.class, Entity.class},
					owner.m_284548_(), target.m_20185_(), target.m_20186_(), target.m_20189_(), owner);
		} finally {
			for (String key : keys) {
				if (saved.containsKey(key))
					data.m_128365_(key, saved.get(key));
				else
					data.m_128473_(key);
			}
			DOMAIN_OWNER.remove();
			DOMAIN_TARGET.remove();
		}
	}

	/**
	 * Builds the viewer's HUD data from players in its level within 64 blocks. Frozen players are
	 * listed for any viewer, up to 64. Meters exist only for an eligible viewer and exclude itself
	 * and teammates, up to 64. A meter shows 6 stacks when the viewer owns the freeze. Challenge
	 * countdown is clamped to 1..60 ticks and freeze time to 1..80. The viewer's own challenge
	 * route, next index and remaining ticks (never negative) are included.
	 */
	private static void snapshot(ServerPlayer viewer, long now) {
		List<NaoyaProjectionNetwork.Meter> meters = new ArrayList<>();
		List<UUID> frozen = new ArrayList<>();
		for (ServerPlayer target : viewer.m_284548_().m_6907_()) {
			if (viewer.m_20280_(target) > 64.0 * 64.0)
				continue;
			NaoyaProjectionRules.Freeze freeze = RULES.freeze(target.m_20148_());
			if (freeze != null && frozen.size() < 64)
				frozen.add(target.m_20148_());
			int stacks = RULES.stacks(viewer.m_20148_(), target.m_20148_());
			int immune = RULES.immuneTicks(target.m_20148_(), now);
			if (!naoya(viewer) || target == viewer || BindingVowContext.sameTeam(viewer, target)
					|| meters.size() >= 64)
				continue;
			Challenge challenge = CHALLENGES.get(target.m_20148_());
			int countdown = challenge == null ? 0
					: (int) Math.max(1L, Math.min(60L, challenge.deadline - now));
			int frozenFor = freeze == null ? 0
					: (int) Math.max(1L, Math.min(80L, freeze.endsAt() - now));
			meters.add(new NaoyaProjectionNetwork.Meter(target.m_20148_(),
					freeze != null && freeze.owner().equals(viewer.m_20148_()) ? 6 : stacks,
					immune, countdown, RULES.challengeCooldownTicks(target.m_20148_(), now), frozenFor));
		}
		Challenge active = CHALLENGES.get(viewer.m_20148_());
		NaoyaProjectionNetwork.send(viewer, new NaoyaProjectionNetwork.Snapshot(
				viewer.m_9236_().m_46472_().m_135782_().toString(), meters, frozen,
				active == null ? List.of() : active.route, active == null ? 0 : active.index,
				active == null ? 0 : (int) Math.max(0L, active.deadline - now)));
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}
	@SubscribeEvent public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}

	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void teleport(EntityTeleportEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void travel(EntityTravelToDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}

	/**
	 * Finishes this player's own session and drops rule state, visual (no burst), inputs and
	 * contacts. It also removes challenges where the player is target or owner, and pulse pairs on
	 * either side; other casters' sessions are left running.
	 */
	private static void cleanup(ServerPlayer player) {
		Session session = SESSIONS.get(player.m_20148_());
		if (session != null) finish(session);
		UUID id = player.m_20148_();
		RULES.remove(id);
		FREEZE_ANCHORS.remove(id);
		HITS.remove(id);
		DASH_CONTACTS.remove(id);
		removeFreezeVisual(id, player, false);
		INPUT_MOVEMENT.remove(id);
		INPUT_ATTACK.remove(id);
		CHALLENGES.entrySet().removeIf(entry -> entry.getKey().equals(id)
				|| entry.getValue().owner.equals(id));
		LAST_PULSE.keySet().removeIf(pair -> pair.owner().equals(id) || pair.target().equals(id));
	}

	/**
	 * Finishing sessions first restores gravity and discards frames before the maps are cleared;
	 * the ThreadLocal removals affect only the calling thread.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) {
		for (Session session : new ArrayList<>(SESSIONS.values())) finish(session);
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		for (UUID id : new ArrayList<>(FREEZE_VISUALS.keySet()))
			removeFreezeVisual(id, server == null ? null : server.m_6846_().m_11259_(id), false);
		SESSIONS.clear();
		CHALLENGES.clear();
		DASH_CONTACTS.clear();
		FREEZE_ANCHORS.clear();
		HITS.clear();
		INPUT_MOVEMENT.clear();
		INPUT_ATTACK.clear();
		LAST_PULSE.clear();
		RULES.clear();
		DOMAIN_OWNER.remove();
		DOMAIN_TARGET.remove();
		PENDING_FRAMES.clear();
	}

	/**
	 * Per-cast state created when cursed_technique is applied, and alive until finish removes it
	 * from SESSIONS.
	 */
	private static final class Session {
		final ServerPlayer player;
		final ServerLevel level;
		final Map<UUID, NativeFrame> frames = new HashMap<>();
		/**
		 * Players already contacted this cast, so sweeps and nativeContact challenge each at most
		 * once.
		 */
		final Set<UUID> touched = new HashSet<>();
		/**
		 * Start point of the next movement sweep, advanced by sampleMovement.
		 */
		Vec3 lastPosition;
		Vec3 previewOrigin;
		Vec3 previewLook;

		/**
		 * True until the first rebuild after release; while true, the surface follows the caster's
		 * position and look.
		 */
		boolean charging = true;
		boolean dirty = true;
		long lastBuild = -1;
		List<NaoyaSurfacePath.V> surface = List.of();
		double surfaceBudget;
		/**
		 * NameRanged value fixed by the first bound frame; 0 until then, and activeNative fails if
		 * the owner's value later differs.
		 */
		double identity;
		/**
		 * Tick the completed-release state was first seen; -1 until then, and activeNative allows
		 * only that tick and the next.
		 */
		long completedAt = -1;
		boolean draining;
		boolean gravitySaved;
		boolean originalNoGravity;
		boolean aborting;

		Session(ServerPlayer player) {
			this.player = player;
			this.level = player.m_284548_();
			this.lastPosition = this.previewOrigin = player.m_20182_();
			this.previewLook = player.m_20154_();
		}
	}

	/**
	 * ownsScale records whether this class applied scale_change, so removal takes off only its own
	 * effect.
	 */
	private record FreezeVisual(Entity entity, boolean ownsScale) {}

	/**
	 * order comes from the frame's cnt5 at bind time (1 to 20), distance from the owner's cnt2
	 * along the path; a null destination leaves the frame hidden.
	 */
	private static final class NativeFrame {
		final Entity entity;
		final int order;
		final double distance;
		Vec3 destination;

		NativeFrame(Entity entity, int order, double distance) {
			this.entity = entity;
			this.order = order;
			this.distance = distance;
		}
	}

	/**
	 * previous is the target's position at the last update, used to sweep gates; index is the next
	 * gate to pass.
	 */
	private static final class Challenge {
		final UUID owner; final ServerLevel level; final List<NaoyaSurfacePath.V> route;
		final long deadline; final Vec3 start; Vec3 previous; int index;

		Challenge(UUID owner, ServerLevel level, List<NaoyaSurfacePath.V> route,
				long deadline, Vec3 start) {
			this.owner = owner; this.level = level; this.route = route; this.deadline = deadline;
			this.start = start; this.previous = start;
		}
	}

	/**
	 * tick lets hurt and damaged reuse the record only within the tick attackDamage stored it.
	 */
	private record Hit(DamageSource source, int skill, boolean pulse, UUID owner, long tick) {}

	/**
	 * Collision probe for surface paths, shaped as the player's width by the larger of current and
	 * STANDING pose height. Ground-only probes, used for challenges, attach only upward, use 0.01
	 * clearance against 0.15, and use exact block bounds. Other probes round blocks out to whole
	 * cells. Block shapes are cached per probe, and each use builds a new one.
	 */
	private static final class WorldProbe implements NaoyaSurfacePath.Probe {
		private final ServerPlayer player; private final ServerLevel level;
		private final AABB shape; private final boolean groundOnly;
		private final boolean waterSupport;
		private final Map<BlockPos, AABB> fullShapes = new HashMap<>();
		private double clearance() { return groundOnly ? 0.01 : 0.15; }

		WorldProbe(ServerPlayer player, boolean groundOnly) {
			this.player = player; this.level = player.m_284548_(); this.groundOnly = groundOnly;
			CompoundTag data = player.getPersistentData();
			// Non-ground probes always allow water support. Ground probes treat water as floor
			// unless disabled, and then only when the surface flag is active, or when the player
			// is neither under the submerged lock nor in water.
			waterSupport = !groundOnly
					|| !data.m_128469_("PlayerPersisted").m_128471_("CullingWaterWalkingDisabled")
					&& (data.m_128471_("CullingWaterWalkingSurfaceActive")
					|| !data.m_128471_("CullingWaterWalkingSubmergedLock")
					&& !player.m_204029_(FluidTags.f_13131_));
			double height = Math.max(player.m_20206_(), player.m_6972_(Pose.STANDING).f_20378_);
			this.shape = new AABB(-player.m_20205_() / 2, 0, -player.m_20205_() / 2,
					player.m_20205_() / 2, height, player.m_20205_() / 2);
		}

		/**
		 * Shrinks the box by 1e-5 so touching faces do not count; the point must be loaded, free
		 * of level collisions and not inside any full block shape.
		 */
		private boolean empty(Vec3 point) {
			AABB box = shape.m_82383_(point).m_82406_(1.0E-5);
			return loaded(box) && !level.m_186434_(player, box).iterator().hasNext()
					&& !blocked(box, null);
		}

		/**
		 * Requires the box's block range loaded, inside the world border and within the level's
		 * build height.
		 */
		private boolean loaded(AABB box) {
			return level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
					BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))
					&& level.m_6857_().m_61935_(box)
					&& box.f_82289_ >= level.m_141937_() && box.f_82292_ <= level.m_151558_();
		}

		/**
		 * Sweeps the body 1.1 times the planned vector and finds the nearest block that overlaps
		 * the body's height, ignoring the floor at the feet and anything at head height. The
		 * normal is along the axis whose face of the grown block lies nearer the contact, pointing
		 * back toward the start. With no contact it returns the planned vector reversed.
		 */
		@Override public NaoyaSurfacePath.V wallNormal(NaoyaSurfacePath.V feet,
				NaoyaSurfacePath.V planned) {
			Vec3 start = vec(feet);
			Vec3 end = start.m_82549_(vec(planned).m_82490_(1.1));
			AABB playerRange = shape.m_82383_(start).m_82367_(shape.m_82383_(end)).m_82406_(1.0E-5);
			BlockPos min = BlockPos.m_274561_(playerRange.f_82288_, playerRange.f_82289_ - 1.0,
					playerRange.f_82290_);
			BlockPos max = BlockPos.m_274561_(playerRange.f_82291_, playerRange.f_82292_,
					playerRange.f_82293_);
			double best = Double.MAX_VALUE;
			NaoyaSurfacePath.V result = planned.mul(-1.0);
			for (BlockPos pos : BlockPos.m_121940_(min, max)) {
				AABB obstacle = fullShape(pos);
				if (obstacle == null || obstacle.f_82292_ <= start.f_82480_ + 0.01
						|| obstacle.f_82289_ >= start.f_82480_ + shape.m_82376_() - 0.01)
					continue;
				AABB expanded = new AABB(obstacle.f_82288_ - shape.m_82362_() / 2,
						obstacle.f_82289_ - shape.m_82376_() + 0.01,
						obstacle.f_82290_ - shape.m_82385_() / 2, obstacle.f_82291_ + shape.m_82362_() / 2,
						obstacle.f_82292_ - 0.01, obstacle.f_82293_ + shape.m_82385_() / 2);
				Vec3 contact = expanded.m_82371_(start, end).orElse(null);
				if (contact == null) {
					continue;
				}
				double distance = start.m_82557_(contact);
				if (distance >= best) {
					continue;
				}
				double dx = Math.min(Math.abs(contact.f_82479_ - expanded.f_82288_),
						Math.abs(contact.f_82479_ - expanded.f_82291_));
				double dz = Math.min(Math.abs(contact.f_82481_ - expanded.f_82290_),
						Math.abs(contact.f_82481_ - expanded.f_82293_));
				result = dx <= dz ? new NaoyaSurfacePath.V(start.f_82479_ < (obstacle.f_82288_
						+ obstacle.f_82291_) / 2 ? -1 : 1, 0, 0)
						: new NaoyaSurfacePath.V(0, 0, start.f_82481_ < (obstacle.f_82290_
						+ obstacle.f_82293_) / 2 ? -1 : 1);
				best = distance;
			}
			return result;
		}

		/**
		 * Ground-only probes reject any normal not pointing mostly up.
		 */
		@Override public NaoyaSurfacePath.V attach(NaoyaSurfacePath.V point, NaoyaSurfacePath.V normal) {
			if (groundOnly && normal.y() < 0.5)
				return null;
			Vec3 base = vec(point);
			// For a vertical normal, scans from 0.6 beyond to 0.75 behind the feet (or the head
			// for ceilings), choosing the nearest surface whose resting spot is empty. Feet at
			// 64.3 facing up scan from 64.9 to 63.55; a block top at 64 gives t = 0.9 / 1.35,
			// about 0.67, and a non-ground candidate at 64.15.
			if (Math.abs(normal.y()) > 0.5) {
				double y = normal.y() > 0 ? base.f_82480_ : base.f_82480_ + shape.m_82376_();
				double above = y + normal.y() * 0.6;
				double below = y - normal.y() * 0.75;
				AABB range = new AABB(base.f_82479_ - 0.001, Math.min(above, below),
						base.f_82481_ - 0.001, base.f_82479_ + 0.001, Math.max(above, below),
						base.f_82481_ + 0.001);
				if (!loaded(range)) {
					return null;
				}
				Vec3 best = null;
				double bestT = Double.MAX_VALUE;
				BlockPos min = BlockPos.m_274561_(range.f_82288_, range.f_82289_ - 1.0, range.f_82290_);
				BlockPos max = BlockPos.m_274561_(range.f_82291_, range.f_82292_, range.f_82293_);
				for (BlockPos pos : BlockPos.m_121940_(min, max)) {
					AABB box = fullShape(pos);
					if (box == null || base.f_82479_ < box.f_82288_ || base.f_82479_ > box.f_82291_
							|| base.f_82481_ < box.f_82290_ || base.f_82481_ > box.f_82293_)
						continue;
					double surface = normal.y() > 0 ? box.f_82292_ : box.f_82289_;
					double t = (surface - above) / (below - above);
					if (t < 0 || t > 1 || t >= bestT)
						continue;
					double candidateY = normal.y() > 0 ? surface + clearance()
							: surface - shape.m_82376_() - clearance();
					Vec3 candidate = new Vec3(base.f_82479_, candidateY, base.f_82481_);
					if (empty(candidate)) { bestT = t; best = candidate; }
				}
				// Only the top water block of a column (no water above it) offers a surface, at
				// its fluid height plus clearance.
				if (waterSupport && normal.y() > 0.5) {
					for (BlockPos pos : BlockPos.m_121940_(min, max)) {
						FluidState fluid = level.m_6425_(pos);
						if (!fluid.m_205070_(FluidTags.f_13131_)
								|| level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_))
							continue;
						double surface = pos.m_123342_() + fluid.m_76155_(level, pos);
						double t = (surface - above) / (below - above);
						Vec3 candidate = new Vec3(base.f_82479_, surface + clearance(), base.f_82481_);
						if (t >= 0 && t <= 1 && t < bestT && empty(candidate)) {
							bestT = t;
							best = candidate;
						}
					}
				}
				if (best != null)
					return point(best);
				// With no surface found, a free point already under water is kept for non-ground probes.
				if (!groundOnly && normal.y() > 0.5 && inWater(base) && empty(base))
					return point;
				return null;
			}
			if (!empty(base)) {
				return null;
			}
			// Step toward the wall until the body touches it.
			Vec3 intoWall = new Vec3(-normal.x(), 0, -normal.z()).m_82541_();
			for (int index = 0; index <= 12; index++) {
				Vec3 candidate = base.m_82549_(intoWall.m_82490_(index * 0.05));
				if (!empty(candidate) || !clear(point, point(candidate))) {
					break;
				}
				AABB box = shape.m_82383_(candidate);
				AABB contact = new AABB(box.f_82288_, box.f_82289_ + 0.05, box.f_82290_,
						box.f_82291_, box.f_82292_ - 0.05, box.f_82293_)
						.m_82383_(intoWall.m_82490_(0.22));
				if (loaded(contact) && blocked(contact, null))
					return point(candidate);
			}
			return null;
		}

		private boolean inWater(Vec3 point) {
			BlockPos pos = BlockPos.m_274446_(point);
			FluidState fluid = level.m_6425_(pos);
			return fluid.m_205070_(FluidTags.f_13131_)
					&& point.f_82480_ < pos.m_123342_() + fluid.m_76155_(level, pos) + 0.001;
		}

		/**
		 * Rejects non-finite or longer-than-512 moves. A zero-length move just tests that the box
		 * fits. Otherwise the box is swept in equal steps of at most 0.15, so a 1.0 block move
		 * uses 7 steps. Each swept pair of boxes must be loaded, free of level collisions and not
		 * blocked.
		 */
		@Override public boolean clear(NaoyaSurfacePath.V source, NaoyaSurfacePath.V target) {
			Vec3 from = vec(source);
			Vec3 to = vec(target);
			Vec3 vector = to.m_82546_(from);
			if (!Double.isFinite(vector.m_82556_()) || vector.m_82553_() > 512.0)
				return false;
			if (vector.m_82556_() < 1.0E-12) {
				AABB box = shape.m_82383_(from).m_82406_(1.0E-5);
				return loaded(box) && !level.m_186434_(player, box).iterator().hasNext()
						&& !blocked(box, box);
			}
			int steps = Math.max(1, (int) Math.ceil(vector.m_82553_() / 0.15));
			AABB previous = shape.m_82383_(from);
			AABB riseControl = null;
			// The rising box spans from the feet to 0.6 above them, or 0.005 under the
			// destination, whichever is lower; a purely vertical move uses the whole start box.
			if (vector.f_82480_ > 0.0 && vector.f_82480_ <= 2.01
					&& !level.m_186434_(player, previous.m_82406_(1.0E-5)).iterator().hasNext())
				// A jump occupies its rising limb before it can move horizontally.
				riseControl = Math.abs(vector.f_82479_) < 1.0E-8
						&& Math.abs(vector.f_82481_) < 1.0E-8 ? previous
						: new AABB(previous.f_82288_, previous.f_82289_, previous.f_82290_,
						previous.f_82291_, Math.min(from.f_82480_ + 0.6, to.f_82480_ - 5.0E-3),
						previous.f_82293_);
			for (int index = 1; index <= steps; index++) {
				AABB current = shape.m_82383_(from.m_82549_(vector.m_82490_((double) index / steps)));
				AABB swept = previous.m_82367_(current).m_82406_(1.0E-5);
				if (!loaded(swept) || level.m_186434_(player, swept).iterator().hasNext()
						|| blocked(swept, riseControl)) return false;
				previous = current;
			}
			return true;
		}

		/**
		 * Scans cells from one below the area, so shapes taller than a block are caught, with the
		 * top bounds shaved 1e-7 so an area ending on a boundary skips the next cell. A full shape
		 * blocks unless it touches the rising box, reaches no higher than its top and is not a
		 * domain hole.
		 */
		private boolean blocked(AABB area, AABB riseControl) {
			BlockPos min = BlockPos.m_274561_(area.f_82288_, area.f_82289_ - 1.0, area.f_82290_);
			BlockPos max = BlockPos.m_274561_(area.f_82291_ - 1.0E-7, area.f_82292_ - 1.0E-7,
					area.f_82293_ - 1.0E-7);
			for (BlockPos pos : BlockPos.m_121940_(min, max)) {
				AABB block = fullShape(pos);
				if (block != null && block.m_82381_(area)
						&& (riseControl == null || !block.m_82381_(riseControl)
						|| !(block.f_82292_ <= riseControl.f_82292_) || domainHole(pos)))
					return true;
			}
			return false;
		}

		private boolean domainHole(BlockPos pos) {
			return new ResourceLocation("jujutsucraft", "domain_hole")
					.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
		}

		/**
		 * A domain hole with no block entity is solid. Otherwise its stored old_barrier id, cut at
		 * '[', must name a registered block in the host namespace whose default state has no
		 * collision, or the hole counts as solid. Other blocks use their collision bounds.
		 * Non-ground probes round them out to at least the whole cell: a slab's 0.5 top becomes 1
		 * and a fence's 1.5 top becomes 2.
		 */
		private AABB fullShape(BlockPos pos) {
			if (fullShapes.containsKey(pos))
				return fullShapes.get(pos);
			BlockState state = level.m_8055_(pos);
			VoxelShape collision = state.m_60742_(level, pos, CollisionContext.m_82750_(player));
			AABB result = null;
			if (domainHole(pos)) {
				BlockEntity entity = level.m_7702_(pos);
				if (entity == null) {
					result = new AABB(pos);
					fullShapes.put(pos.m_7949_(), result);
					return result;
				}
				String raw = entity.getPersistentData().m_128461_("old_barrier");
				int bracket = raw.indexOf('[');
				ResourceLocation id = ResourceLocation.m_135820_(bracket < 0 ? raw : raw.substring(0, bracket));
				Block old = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
				if (old == null || !"jujutsucraft".equals(id.m_135827_())
						|| !id.equals(ForgeRegistries.BLOCKS.getKey(old)))
					result = new AABB(pos);
				else if (!old.m_49966_().m_60812_(level, pos).m_83281_())
					// A known original block counts as solid only if it had a collision shape.
					result = new AABB(pos);
			} else if (!collision.m_83281_()) {
				AABB local = collision.m_83215_();
				if (groundOnly)
					// Ground checks use the exact collision bounds.
					result = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
				else
					result = new AABB(pos.m_123341_() + Math.min(0, Math.floor(local.f_82288_ + 1.0E-7)),
							pos.m_123342_() + Math.min(0, Math.floor(local.f_82289_ + 1.0E-7)),
							pos.m_123343_() + Math.min(0, Math.floor(local.f_82290_ + 1.0E-7)),
							pos.m_123341_() + Math.max(1, Math.ceil(local.f_82291_ - 1.0E-7)),
							pos.m_123342_() + Math.max(1, Math.ceil(local.f_82292_ - 1.0E-7)),
							pos.m_123343_() + Math.max(1, Math.ceil(local.f_82293_ - 1.0E-7)));
			}
			fullShapes.put(pos.m_7949_(), result);
			return result;
		}
	}

	/**
	 * Reflection bridge to the host mod and an optional resolver.
	 */
	private static final class Jjc {
		private static final Map<String, Method> METHODS = new HashMap<>();
		private static final Set<String> WARNED = new HashSet<>();

		/**
		 * Caches each Method by class, name and parameter list. Any reflective failure, including
		 * an exception thrown by the invoked method, prints one warning per key and returns null.
		 */
		static Object call(String className, String methodName, Class<?>[] parameters,
				Object... arguments) {
			String key = className + '#' + methodName + Arrays.toString(parameters);
			try {
				Method method = METHODS.get(key);
				if (method == null) {
					method = Class.forName(className).getMethod(methodName, parameters);
					METHODS.put(key, method);
				}
				return method.invoke(null, arguments);
			} catch (ReflectiveOperationException lookupFailure) {
				if (WARNED.add(key))
					System.err.println("[Culling Naoya] Lookup failed: " + key + ": " + lookupFailure);
				return null;
			}
		}

		/**
		 * Calls the static execute method of the named class in the host mod's procedures package.
		 */
		static Object procedure(String name, Class<?>[] parameters, Object... arguments) {
			return call("net.mcreator.jujutsucraft.procedures." + name, "execute", parameters, arguments);
		}

		static MobEffect effect(String path) {
			return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
		}

		static boolean is(MobEffect effect, String path) {
			return new ResourceLocation("jujutsucraft", path).equals(ForgeRegistries.MOB_EFFECTS.getKey(effect));
		}

		static MobEffectInstance instance(LivingEntity entity, String path) {
			MobEffect effect = effect(path);
			return effect == null ? null : entity.m_21124_(effect);
		}

		static boolean has(LivingEntity entity, String path) {
			return instance(entity, path) != null;
		}

		static void remove(LivingEntity entity, String path) {
			MobEffect effect = effect(path);
			if (effect != null)
				entity.m_21195_(effect);
		}

		/**
		 * Only a Boolean.TRUE result counts, so a failed lookup reads as false.
		 */
		static boolean passive(Entity entity) {
			return Boolean.TRUE.equals(procedure("LogicStartPassiveProcedure", new Class<?>[] {Entity.class},
					entity));
		}

		static boolean domainTarget(ServerPlayer owner, ServerPlayer target) {
			return Boolean.TRUE.equals(procedure("LogicAttackDomainProcedure",
					new Class<?>[] {LevelAccessor.class, Entity.class, Entity.class},
					owner.m_284548_(), owner, target));
		}

		static Object ability(Entity entity, int skill) {
			return call("com.jujutsurebalanced.data.CTResolver",
					"getAbilityBySkillIdForPlayer", new Class<?>[] {Entity.class, int.class},
					entity, skill);
		}

		/**
		 * Invokes a no-argument method and reads it as a double, returning the fallback for a null
		 * object or a reflective failure.
		 */
		static double number(Object object, String method, double fallback) {
			if (object == null) return fallback;
			try {
				return ((Number) object.getClass().getMethod(method).invoke(object)).doubleValue();
			} catch (ReflectiveOperationException ignored) {
				return fallback;
			}
		}

		/**
		 * Last two digits of the skill: 0 to 2 are physical outright. Otherwise the resolved
		 * ability's isPhysical decides, and without it digits up to 6 count. So 1901 is physical,
		 * 1905 is physical unless the ability says no, and 1910 is not without ability data.
		 */
		static boolean physical(Entity attacker, int skill) {
			if (skill <= 0)
				return false;
			if (skill % 100 <= 2)
				return true;
			Object ability = attacker == null ? null : ability(attacker, skill);
			if (ability != null)
				try {
					return Boolean.TRUE.equals(ability.getClass().getMethod("isPhysical")
							.invoke(ability));
				} catch (ReflectiveOperationException ignored) {}
			// Without ability data, skill slots up to 6 count as physical.
			return skill % 100 <= 6;
		}

		static void changeEnergy(Entity entity, double amount) {
			procedure("ChangeCurseEnergyProcedure", new Class<?>[] {Entity.class, double.class},
					entity, amount);
		}

		/**
		 * Adds the capability's two power fields; a missing capability or reflective failure gives
		 * 0, which fails the 40-energy check.
		 */
		static double energy(ServerPlayer player) {
			try {
				Field field = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables")
						.getField("PLAYER_VARIABLES_CAPABILITY");
				@SuppressWarnings("unchecked")
				Capability<Object> capability = (Capability<Object>) field.get(null);
				Object variables = player.getCapability(capability).orElse(null);
				if (variables == null)
					return 0;
				return variables.getClass().getField("PlayerCursePower").getDouble(variables)
						+ variables.getClass().getField("PlayerCursePowerChange").getDouble(variables);
			} catch (ReflectiveOperationException ignored) {
				return 0;
			}
		}

		/**
		 * Reads DomainExpansionRadius from the level's map variables; any reflective failure gives
		 * 0, and domain() then does nothing.
		 */
		static double radius(LevelAccessor level) {
			try {
				Class<?> map = Class.forName(
						"net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
				Object variables = map.getMethod("get", LevelAccessor.class).invoke(null, level);
				return map.getField("DomainExpansionRadius").getDouble(variables);
			} catch (ReflectiveOperationException ignored) {
				return 0;
			}
		}
	}
}
