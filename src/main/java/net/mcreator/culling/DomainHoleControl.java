/*
 * Keeps players from passing through holes in barrier walls and restores each hole to its saved
 * barrier only once no player's box overlaps it. A hole is recognised by the saved barrier state
 * in its block entity data; block events queue holes in PENDING_REPAIRS. At the start of each
 * server tick the area around every player is scanned, the restored wall boxes are cached per
 * dimension in WALL_HOLES_THIS_TICK, and delay_time is zeroed on occupied holes. At the end of the
 * tick each player's move since the last recorded position is swept against those boxes and undone
 * by teleporting back, unless a domain effect was added that same tick; then queued holes whose
 * boxes are free are turned back into the barrier. All maps are keyed by dimension or player UUID
 * and emptied on logout, dimension change, player clone and server stop.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainHoleControl {
	private static final ResourceLocation DOMAIN_HOLE_ID = new ResourceLocation("jujutsucraft", "domain_hole");
	private static final ResourceLocation DOMAIN_EFFECT_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
	private static final ResourceLocation PHYSICAL_GIFTED_ID = new ResourceLocation("jujutsucraft", "physical_gifted_effect");
	/**
	 * Saved states must carry this tag before they count as walls or are restored.
	 */
	private static final TagKey<Block> DOMAIN_BARRIER_TAG = BlockTags.create(new ResourceLocation("jujutsucraft", "barrier"));

	/**
	 * Hole positions per dimension to retry at the end of the tick; the end phase removes each set
	 * whole, so a hole that is still occupied must be queued again to stay in it.
	 */
	private static final Map<ResourceKey<Level>, Set<BlockPos>> PENDING_REPAIRS = new HashMap<>();
	/**
	 * Per dimension, hole position to the world-space collision boxes of its saved barrier;
	 * cleared at the start of every tick and filled by wallHoleBoxes, so it only holds holes seen
	 * during the current tick.
	 */
	private static final Map<ResourceKey<Level>, Map<BlockPos, List<AABB>>> WALL_HOLES_THIS_TICK = new HashMap<>();
	/**
	 * Position recorded at the end of each tick, or at the start for a player with no entry, and
	 * used as the start of the next sweep.
	 */
	private static final Map<UUID, PlayerPosition> PREVIOUS_POSITIONS = new HashMap<>();
	/**
	 * Last recorded position where the player was alive, collided with nothing and touched no
	 * hole; the final fallback when other returns fail.
	 */
	private static final Map<UUID, PlayerPosition> SAFE_POSITIONS = new HashMap<>();
	/**
	 * Players known to hold the domain effect; it keeps repeated Added events from moving the
	 * entry tick while the effect lasts.
	 */
	private static final Set<UUID> ACTIVE_DOMAIN_CASTS = new HashSet<>();
	/**
	 * Server tick on which the domain effect was first added; it lets one crossing through on that
	 * tick and is pruned at the end of it.
	 */
	private static final Map<UUID, Integer> DOMAIN_ENTRY_TICKS = new HashMap<>();

	private DomainHoleControl() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		scheduleIfDomainHole(level, event.getPos());
		for (Direction direction : event.getNotifiedSides()) {
			scheduleIfDomainHole(level, event.getPos().m_121945_(direction));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
		if (event.getLevel() instanceof ServerLevel level) {
			scheduleIfDomainHole(level, event.getPos());
		}
	}

	private static void scheduleIfDomainHole(ServerLevel level, BlockPos position) {
		// Unloaded positions are skipped before the state is read; the position is stored
		// immutable because it is kept in a set across the tick.
		if (level.m_46805_(position) && isDomainHole(level.m_8055_(position))) {
			PENDING_REPAIRS.computeIfAbsent(level.m_46472_(), key -> new HashSet<>()).add(position.m_7949_());
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDomainEffectAdded(MobEffectEvent.Added event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& DOMAIN_EFFECT_ID.equals(ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_()))) {
			// add returns false while the player is already in the set, so only the first Added
			// event of a cast records the current server tick.
			if (ACTIVE_DOMAIN_CASTS.add(player.m_20148_())) {
				DOMAIN_ENTRY_TICKS.put(player.m_20148_(), player.m_284548_().m_7654_().m_129921_());
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return;
		}
		// Start phase rebuilds the hole cache around players and handles occupied holes; the end
		// phase does the movement checks and repairs.
		if (event.phase == TickEvent.Phase.START) {
			WALL_HOLES_THIS_TICK.clear();
			for (ServerPlayer player : server.m_6846_().m_11314_()) {
				// Scanning the slightly enlarged box both fills WALL_HOLES_THIS_TICK and queues
				// any hole found, so large-area checks later in the tick can find it.
				scanHoles(player.m_284548_(), player.m_20191_().m_82400_(0.01));
				// A player with no recorded position, as after login, a dimension change or a
				// clone, gets one now so the end-phase sweep has a start point.
				if (!PREVIOUS_POSITIONS.containsKey(player.m_20148_())) {
					rememberPosition(player);
				}
			}
			for (ServerLevel level : server.m_129785_()) {
				Set<BlockPos> pending = PENDING_REPAIRS.get(level.m_46472_());
				if (pending == null) {
					continue;
				}
				// Iterates a copy because wallHoleBoxes can add to this same set through
				// scheduleIfDomainHole.
				for (BlockPos position : new HashSet<>(pending)) {
					List<AABB> walls = wallHoleBoxes(level, position);
					if (walls != null && occupied(level, walls)) {
						holdNativeRepair(level, position);
					}
				}
			}
			return;
		}
		// Movement is checked before the new position is recorded, so the sweep runs from last
		// tick's position to this one.
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			checkMovement(player, server.m_129921_());
			rememberPosition(player);
		}
		for (ServerLevel level : server.m_129785_()) {
			// The set is removed before the loop; repairIfClear queues still-occupied holes into a
			// fresh set for the next tick.
			Set<BlockPos> repairs = PENDING_REPAIRS.remove(level.m_46472_());
			if (repairs == null) {
				continue;
			}
			for (BlockPos position : repairs) {
				repairIfClear(level, position);
			}
		}
		// Entry ticks at or before the current tick are dropped, so a permit never outlives the
		// tick it was granted in.
		DOMAIN_ENTRY_TICKS.values().removeIf(tick -> tick <= server.m_129921_());
	}

	/**
	 * Sweeps the body from the previous recorded position to the current one in small steps and
	 * teleports the player back when a step crosses a hole's wall boxes. A move that starts inside
	 * a hole is allowed unless it also ends in one, so a player can walk out.
	 */
	private static void checkMovement(ServerPlayer player, int tick) {
		UUID id = player.m_20148_();
		// Effect state is re-read every tick; losing the effect also drops any unused entry
		// permit.
		if (hasEffect(player, DOMAIN_EFFECT_ID)) {
			ACTIVE_DOMAIN_CASTS.add(id);
		} else {
			ACTIVE_DOMAIN_CASTS.remove(id);
			DOMAIN_ENTRY_TICKS.remove(id);
		}
		PlayerPosition previous = PREVIOUS_POSITIONS.get(id);
		// No check for a missing start, a dimension change, a dead, removed or spectating player,
		// or one with PHYSICAL_GIFTED_ID.
		if (previous == null || !previous.dimension.equals(player.m_9236_().m_46472_())
				|| !player.m_6084_() || player.m_213877_() || player.m_5833_()
				|| hasEffect(player, PHYSICAL_GIFTED_ID)) {
			return;
		}
		Vec3 current = player.m_20182_();
		Vec3 motion = current.m_82546_(previous.position);
		// Compares the squared length, so moves under 1.0E-4 blocks are ignored.
		if (motion.m_82556_() < 1.0E-8D) {
			return;
		}

		ServerLevel level = player.m_284548_();
		AABB startBody = bodyAt(player, previous.position);
		if (touchesWallHole(level, startBody)) {
			if (touchesWallHole(level, bodyAt(player, current))) {
				// Still inside a wall hole: move back to the last safe position.
				returnToClearPosition(player, SAFE_POSITIONS.get(id), previous.position);
			}
			return;
		}
		// At most 0.2 blocks per step, clamped to 1..2048: a move of 1.0 gives 5 steps, 0.05 gives
		// 1, and 1000 gives 2048 instead of 5000.
		int steps = Mth.m_14045_((int) Math.ceil(motion.m_82553_() / 0.2D), 1, 2048);
		Vec3 lastClear = previous.position;
		AABB lastBody = startBody;
		for (int step = 1; step <= steps; step++) {
			// Each sample lies on the straight line from the previous position, at fraction
			// step/steps of the motion.
			Vec3 next = previous.position.m_82549_(motion.m_82490_((double) step / steps));
			AABB nextBody = bodyAt(player, next);
			if (crossesWallHole(level, lastBody, nextBody)) {
				Integer permit = DOMAIN_ENTRY_TICKS.get(id);
				// A domain cast in this tick lets the player pass once.
				if (permit != null && permit == tick) {
					DOMAIN_ENTRY_TICKS.remove(id);
					return;
				}
				// Tries the last clear sample, then the previous position, then SAFE_POSITIONS,
				// stopping at the first return that succeeds.
				if (!returnToClearPosition(player, new PlayerPosition(level.m_46472_(), lastClear), previous.position)
						&& !returnToClearPosition(player, previous, previous.position)) {
					returnToClearPosition(player, SAFE_POSITIONS.get(id), previous.position);
				}
				return;
			}
			// Only samples that crossed nothing become the return point, so lastClear stays behind
			// the first crossing.
			lastClear = next;
			lastBody = nextBody;
		}
	}

	/**
	 * Teleports the player to destination only if it is in the player's dimension, within 64
	 * blocks of reference (4096 is compared with a squared distance), in a loaded chunk, inside
	 * the world border, collision-free and not touching a hole; returns whether the player was
	 * moved.
	 */
	private static boolean returnToClearPosition(ServerPlayer player, PlayerPosition destination, Vec3 reference) {
		if (destination == null || !destination.dimension.equals(player.m_9236_().m_46472_())
				|| destination.position.m_82557_(reference) > 4096.0D) {
			return false;
		}
		// Shifts the current bounding box by the offset to destination, so the test uses the
		// player's real size.
		AABB body = player.m_20191_().m_82383_(destination.position.m_82546_(player.m_20182_()));
		ServerLevel level = player.m_284548_();
		if (!level.m_46805_(BlockPos.m_274446_(destination.position)) || !level.m_6857_().m_61935_(body)
				|| !level.m_45756_(player, body) || touchesWallHole(level, body)) {
			return false;
		}
		// Riding players are dismounted before the teleport.
		if (player.m_20159_()) {
			player.m_8127_();
		}
		// Yaw and pitch are kept; velocity and fall distance are then zeroed and the last flag
		// marks the motion change for sending.
		player.f_8906_.m_9774_(destination.position.f_82479_, destination.position.f_82480_,
				destination.position.f_82481_, player.m_146908_(), player.m_146909_());
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		player.f_19864_ = true;
		return true;
	}

	/**
	 * Moves the player's box to position and shrinks it by 0.001 on every side, so a body flush
	 * against a wall face does not count as touching it.
	 */
	private static AABB bodyAt(ServerPlayer player, Vec3 position) {
		return player.m_20191_().m_82383_(position.m_82546_(player.m_20182_())).m_82406_(0.001D);
	}

	/**
	 * Always updates PREVIOUS_POSITIONS, but SAFE_POSITIONS only when the player is alive,
	 * collides with nothing and touches no hole.
	 */
	private static void rememberPosition(ServerPlayer player) {
		PlayerPosition position = new PlayerPosition(player.m_9236_().m_46472_(), player.m_20182_());
		PREVIOUS_POSITIONS.put(player.m_20148_(), position);
		AABB body = player.m_20191_();
		if (player.m_6084_() && player.m_284548_().m_45756_(player, body)
				&& !touchesWallHole(player.m_284548_(), body)) {
			SAFE_POSITIONS.put(player.m_20148_(), position);
		}
	}

	/**
	 * Scans the union of both boxes and reports a crossing if the end box overlaps a wall box or
	 * the line between the two box centres hits the wall grown by half the body's size per axis.
	 * Growing the wall this way makes the centre-line test match sweeping the whole box; a
	 * 0.6-wide, 1.8-tall body grows it by about 0.3, 0.9 and 0.3, less 1.0E-7 so exact contact
	 * does not count.
	 */
	private static boolean crossesWallHole(ServerLevel level, AABB from, AABB to) {
		for (List<AABB> shapes : scanHoles(level, from.m_82367_(to))) {
			for (AABB wall : shapes) {
				if (wall.m_82381_(to) || wall.m_82377_(
						Math.max(0.0D, to.m_82362_() * 0.5D - 1.0E-7D),
						Math.max(0.0D, to.m_82376_() * 0.5D - 1.0E-7D),
						Math.max(0.0D, to.m_82385_() * 0.5D - 1.0E-7D)
				).m_82371_(from.m_82399_(), to.m_82399_()).isPresent()) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean touchesWallHole(ServerLevel level, AABB body) {
		for (List<AABB> shapes : scanHoles(level, body)) {
			for (AABB wall : shapes) {
				if (wall.m_82381_(body)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns one wall-box list per hole found in or near area.
	 */
	private static List<List<AABB>> scanHoles(ServerLevel level, AABB area) {
		List<List<AABB>> result = new ArrayList<>();
		if (area.m_82362_() > 32.0D || area.m_82376_() > 32.0D || area.m_82385_() > 32.0D) {
			// Large areas only check holes already found this tick.
			Map<BlockPos, List<AABB>> known = WALL_HOLES_THIS_TICK.get(level.m_46472_());
			if (known != null) {
				// Copies the keys because wallHoleBoxes writes back into this map.
				for (BlockPos position : new HashSet<>(known.keySet())) {
					List<AABB> walls = wallHoleBoxes(level, position);
					if (walls == null) {
						continue;
					}
					for (AABB wall : walls) {
						if (wall.m_82381_(area)) {
							result.add(walls);
							break;
						}
					}
				}
			}
			return result;
		}
		// Subtracting 1.0E-7 from the max corner keeps a box ending exactly on a block face from
		// pulling in the next block: maxX 5.0 gives block 4, not 5.
		for (BlockPos position : BlockPos.m_121976_(Mth.m_14107_(area.f_82288_), Mth.m_14107_(area.f_82289_),
				Mth.m_14107_(area.f_82290_), Mth.m_14107_(area.f_82291_ - 1.0E-7D),
				Mth.m_14107_(area.f_82292_ - 1.0E-7D), Mth.m_14107_(area.f_82293_ - 1.0E-7D))) {
			if (!level.m_46805_(position)) {
				continue;
			}
			List<AABB> walls = wallHoleBoxes(level, position);
			if (walls != null) {
				result.add(walls);
			}
		}
		return result;
	}

	/**
	 * Returns world-space collision boxes of the barrier a hole stands for, or null when the
	 * position is unloaded, holds no hole with a valid tagged saved barrier, or that barrier has
	 * no boxes. Each hole found is cached for the tick and queued for repair.
	 */
	private static List<AABB> wallHoleBoxes(ServerLevel level, BlockPos position) {
		if (!level.m_46805_(position)) {
			return null;
		}
		Map<BlockPos, List<AABB>> seen = WALL_HOLES_THIS_TICK.get(level.m_46472_());
		BlockState current = level.m_8055_(position);
		if (!isDomainHole(current)) {
			// A solid barrier at a hole seen this tick keeps the boxes cached for it.
			return seen != null && current.m_204336_(DOMAIN_BARRIER_TAG)
					&& !current.m_60812_(level, position).m_83281_() ? seen.get(position) : null;
		}
		BlockState saved = getSavedBarrierState(level, position);
		if (saved == null || isDomainHole(saved) || !saved.m_204336_(DOMAIN_BARRIER_TAG)) {
			return null;
		}
		List<AABB> local = saved.m_60812_(level, position).m_83299_();
		if (local.isEmpty()) {
			return null;
		}
		List<AABB> world = new ArrayList<>();
		// Shape boxes are local to the block, so they are offset by the position into world
		// coordinates.
		for (AABB box : local) {
			world.add(box.m_82338_(position));
		}
		WALL_HOLES_THIS_TICK.computeIfAbsent(level.m_46472_(), key -> new HashMap<>())
				.put(position.m_7949_(), world);
		scheduleIfDomainHole(level, position);
		return world;
	}

	/**
	 * True when any live, non-spectating player in the level has a bounding box overlapping one of
	 * the given boxes.
	 */
	private static boolean occupied(ServerLevel level, List<AABB> walls) {
		for (ServerPlayer player : level.m_6907_()) {
			if (!player.m_6084_() || player.m_5833_()) {
				continue;
			}
			for (AABB wall : walls) {
				if (wall.m_82381_(player.m_20191_())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Zeroes a positive delay_time in the hole's block entity data and marks the entity changed;
	 * nothing happens if the block is no longer a hole or has no block entity.
	 */
	private static void holdNativeRepair(ServerLevel level, BlockPos position) {
		if (!isDomainHole(level.m_8055_(position))) {
			return;
		}
		BlockEntity hole = level.m_7702_(position);
		if (hole != null && hole.getPersistentData().m_128459_("delay_time") > 0.0D) {
			hole.getPersistentData().m_128347_("delay_time", 0.0D);
			hole.m_6596_();
		}
	}

	/**
	 * Replaces a hole with its saved barrier state when no player overlaps that barrier's boxes;
	 * otherwise the hole is handled by holdNativeRepair and queued again.
	 */
	private static void repairIfClear(ServerLevel level, BlockPos position) {
		if (!level.m_46805_(position) || !isDomainHole(level.m_8055_(position))) {
			return;
		}
		BlockState restored = getSavedBarrierState(level, position);
		// Barriers with an empty collision shape are never restored here.
		if (restored == null || isDomainHole(restored) || !restored.m_204336_(DOMAIN_BARRIER_TAG)
				|| restored.m_60812_(level, position).m_83281_()) {
			return;
		}
		List<AABB> walls = new ArrayList<>();
		for (AABB box : restored.m_60812_(level, position).m_83299_()) {
			walls.add(box.m_82338_(position));
		}
		if (occupied(level, walls)) {
			holdNativeRepair(level, position);
			scheduleIfDomainHole(level, position);
			return;
		}
		BlockEntity hole = level.m_7702_(position);
		if (hole == null) {
			return;
		}
		// Read before the block is replaced, since setting the new state swaps out the hole's
		// block entity.
		String oldBlock = hole.getPersistentData().m_128461_("old_block");
		// Flag 3 updates neighbours and sends the change to clients; on failure nothing is copied.
		if (!level.m_7731_(position, restored, 3)) {
			return;
		}
		BlockEntity repaired = level.m_7702_(position);
		if (repaired != null) {
			// Carry the original block over to the restored barrier.
			repaired.getPersistentData().m_128359_("old_block", oldBlock);
			repaired.m_6596_();
			level.m_7260_(position, restored, restored, 3);
		}
	}

	/**
	 * An effect missing from the registry counts as absent.
	 */
	private static boolean hasEffect(ServerPlayer player, ResourceLocation id) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
		return effect != null && player.m_21023_(effect);
	}

	/**
	 * Drops every per-player entry; the next start phase records a fresh position before any
	 * sweep.
	 */
	private static void clearPlayer(UUID id) {
		PREVIOUS_POSITIONS.remove(id);
		SAFE_POSITIONS.remove(id);
		ACTIVE_DOMAIN_CASTS.remove(id);
		DOMAIN_ENTRY_TICKS.remove(id);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		clearPlayer(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		clearPlayer(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Both the old and the new entity IDs are cleared, in case they differ.
		clearPlayer(event.getOriginal().m_20148_());
		clearPlayer(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Static maps outlive the server, so they are emptied for the next one started in the same
		// process.
		PENDING_REPAIRS.clear();
		WALL_HOLES_THIS_TICK.clear();
		PREVIOUS_POSITIONS.clear();
		SAFE_POSITIONS.clear();
		ACTIVE_DOMAIN_CASTS.clear();
		DOMAIN_ENTRY_TICKS.clear();
	}

	/**
	 * Position paired with the dimension it was taken in, so returns never cross dimensions.
	 */
	private record PlayerPosition(ResourceKey<Level> dimension, Vec3 position) {
	}

	/**
	 * Parses the hole's old_barrier text, an ID optionally followed by [key=value,...], into a
	 * block state. Returns null with no block entity, an invalid or unregistered ID, a namespace
	 * other than the one the IDs above use, an unclosed bracket, or any pair that is malformed,
	 * names an unknown property or has an invalid value; [] gives the default state.
	 */
	private static BlockState getSavedBarrierState(ServerLevel level, BlockPos position) {
		BlockEntity hole = level.m_7702_(position);
		if (hole == null) {
			return null;
		}

		String saved = hole.getPersistentData().m_128461_("old_barrier").trim();
		int bracket = saved.indexOf('[');
		String name = bracket < 0 ? saved : saved.substring(0, bracket);
		ResourceLocation id = ResourceLocation.m_135820_(name);
		if (id == null || !"jujutsucraft".equals(id.m_135827_())) {
			return null;
		}

		Block block = ForgeRegistries.BLOCKS.getValue(id);
		if (block == null) {
			return null;
		}

		BlockState state = block.m_49966_();
		if (bracket >= 0) {
			if (!saved.endsWith("]")) {
				return null;
			}
			// For x[a=1,b=2] this yields a=1,b=2.
			String properties = saved.substring(bracket + 1, saved.length() - 1);
			if (!properties.isBlank()) {
				for (String entry : properties.split(",")) {
					// Limit 2 keeps a value containing = whole.
					String[] pair = entry.split("=", 2);
					if (pair.length != 2) {
						return null;
					}
					Property<?> property = block.m_49965_().m_61081_(pair[0].trim());
					if (property == null) {
						return null;
					}
					state = withSavedProperty(state, property, pair[1].trim());
					if (state == null) {
						return null;
					}
				}
			}
		}
		return state;
	}

	/**
	 * The type parameter ties the parsed value to its property so the state update type-checks; an
	 * unparsable value gives null.
	 */
	private static <T extends Comparable<T>> BlockState withSavedProperty(BlockState state, Property<T> property,
			String value) {
		Optional<T> parsed = property.m_6215_(value);
		return parsed.isPresent() ? state.m_61124_(property, parsed.get()) : null;
	}

	/**
	 * Compares by registry key, so any state of the hole block matches.
	 */
	private static boolean isDomainHole(BlockState state) {
		ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		return DOMAIN_HOLE_ID.equals(blockId);
	}
}
