/*
 * Keeps two kinds of server-side hold between living entities: a movement grab, where a player
 * sweeps into a target and then drives its motion or places it at a fixed distance ahead, and a
 * carry, where any entity keeps a rider in a named slot. Callers must renew a grab through
 * execute/executeForward and a carry through refreshCarry on every tick. The end-of-tick handler
 * drops any hold that was not renewed that tick and applies motion to the rest. Three static maps
 * are shared: ACTIVE holds each caster's grab, CARRIES holds each carrier's slots, and HOLDERS
 * maps every held entity to its one holder, so no entity is held twice. Event handlers clear these
 * entries on teleport, dimension change, death, logout, respawn clone and server stop.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingGrabProcedure {
    /**
     * Extra reach added around both boxes when finding contacts, so an entity slightly short of
     * touching still counts.
     */
    private static final double CONTACT_MARGIN = 0.15;
    /**
     * Square of 3.5 blocks, compared against squared distances so no square root is needed.
     */
    private static final double MAX_SEPARATION_SQUARED = 12.25;
    /**
     * Cosine of 65 degrees, about 0.423; a dot product of two look vectors below this means the
     * view turned more than about 65 degrees between calls.
     */
    private static final double MIN_LOOK_DOT = Math.cos(Math.toRadians(65.0));
    /**
     * Entity types in this tag are never grabbed or carried.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
    /**
     * Blocks in this tag are walls that forward placement and clearance carries never pass
     * through, even when phasing is allowed.
     */
    private static final TagKey<Block> DOMAIN_BARRIERS = BlockTags.create(new ResourceLocation("jujutsucraft", "barrier"));
    /**
     * A block with this id stands in for a barrier block and is resolved through savedWallState.
     */
    private static final ResourceLocation DOMAIN_HOLE_ID = new ResourceLocation("jujutsucraft", "domain_hole");
    /**
     * Caster UUID to that caster's single grab state; a new move key, distance, level or a skipped
     * tick replaces it.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /**
     * Held entity UUID to holder UUID, shared by grabs and carries, so an entity held by anyone is
     * skipped by findContact and refused by beginCarry.
     */
    private static final Map<UUID, UUID> HOLDERS = new HashMap<>();
    /**
     * Carrier UUID to its slots by name; a carrier's entry is removed once its last slot is
     * released.
     */
    private static final Map<UUID, Map<String, CarryState>> CARRIES = new HashMap<>();

    private CullingGrabProcedure() {
    }

    /**
     * Uses the caster's own current motion as the velocity to hand on to whatever it grabs.
     */
    public static LivingEntity execute(ServerPlayer caster) {
        return caster == null ? null : execute(caster, caster.m_20184_());
    }

    public static LivingEntity execute(ServerPlayer caster, Vec3 velocity) {
        return execute(caster, velocity, "generic");
    }

    /**
     * A forward distance of zero selects a plain contact grab whose target copies the caster's
     * velocity rather than being placed ahead of it.
     */
    public static LivingEntity execute(ServerPlayer caster, Vec3 velocity, String moveKey) {
        return executeMovementGrab(caster, velocity, moveKey, 0.0D);
    }

    /**
     * The range check runs before any state change, so a bad distance throws without releasing an
     * existing grab.
     */
    public static LivingEntity executeForward(ServerPlayer caster, Vec3 velocity, String moveKey, double distance) {
        if(!Double.isFinite(distance) || distance < 0.5D || distance > 6.0D)
            throw new IllegalArgumentException("Forward grab distance must be between 0.5 and 6.0 blocks");
        return executeMovementGrab(caster, velocity, moveKey, distance);
    }

    /**
     * The predicate is attached after the grab step but before the end-of-tick handler, which is
     * the only caller of maintainForwardPosition, so it is in place for the first placement; a
     * null predicate means any blocked sample stops the path.
     */
    public static LivingEntity executeForward(ServerPlayer caster, Vec3 velocity, String moveKey, double distance, BiPredicate<BlockPos, BlockState> phasePermission) {
        LivingEntity target = executeForward(caster, velocity, moveKey, distance);
        State state = caster == null ? null : ACTIVE.get(caster.m_20148_());
        if(state != null)
            state.phasePermission = phasePermission;
        return target;
    }

    /**
     * Runs once per tick per caster: it resets or creates the state, drops the target on any jump
     * or sharp turn, and otherwise searches for a new contact along the caster's swept box. It
     * returns the held target or null.
     */
    private static LivingEntity executeMovementGrab(ServerPlayer caster, Vec3 velocity, String moveKey, double forwardDistance) {
        if(caster == null)
            return null;
        // An invalid caster or non-finite velocity ends any current grab instead of leaving stale
        // state behind.
        if(!validCaster(caster) || !finite(velocity)) {
            release(caster);
            return null;
        }
        if(moveKey == null)
            moveKey = "generic";

        ServerLevel level = caster.m_284548_();
        int tick = level.m_7654_().m_129921_();
        State state = ACTIVE.get(caster.m_20148_());
        if(state != null) {
            // A different move or distance, a level change or a skipped tick starts a fresh grab;
            // for example lastTick 100 at tick 102 fails 100 < 101 and releases.
            if(!state.moveKey.equals(moveKey) || state.forwardDistance != forwardDistance || state.level != level || state.lastTick < tick - 1) {
                release(caster);
                state = null;
            }
        }
        // A second call in the same tick returns the result already computed, so the look,
        // position and contact data are not advanced twice.
        if(state != null && state.lastTick == tick)
            return state.target;
        if(state == null) {
            state = new State(caster, moveKey, tick, forwardDistance);
            ACTIVE.put(caster.m_20148_(), state);
        }

        // Gathered before any change, and saved at the end as touchingLastTick, so next tick's
        // search ignores entities already touching now and only new contact grabs.
        Set<UUID> touchingNow = touching(caster);
        boolean sharpTurn = state.previousLook.m_82526_(caster.m_20154_()) < MIN_LOOK_DOT;
        // A caster moving further than discontinuity allows is treated as teleported, so it drops
        // its target and skips searching this call.
        boolean restored = discontinuity(state.previousPosition, caster.m_20182_(), state.velocity);
        if(restored)
            detach(state);

        // The target is also dropped when it has jumped on its own, for example through a teleport
        // made by other code.
        if(state.target != null && (!validTarget(caster, state.target) || tooFar(state) || sharpTurn
                || discontinuity(state.previousTargetPosition, state.target.m_20182_(), state.velocity))) {
            detach(state);
            restored = true;
        }
        // Searching needs real motion: a squared speed of 1.0E-8 or less, for example standing
        // still, never picks up a new target.
        if(state.target == null && !restored && !sharpTurn && velocity.m_82556_() > 1.0E-8D) {
            state.target = findContact(caster, state);
            if(state.target != null) {
                UUID targetId = state.target.m_20148_();
                HOLDERS.put(targetId, caster.m_20148_());
                // For a forward grab, velocity copying is held back until the end-of-tick handler
                // has first placed the target ahead.
                state.pendingForwardPlacement = forwardDistance > 0.0D;
            }
        }
        // Stored for the tick handler to copy onto the target, and as the expected step in the
        // next discontinuity checks.
        state.velocity = velocity;
        if(state.target != null) {
            copyVelocity(state);
            state.previousTargetPosition = state.target.m_20182_();
        }
        state.previousPosition = caster.m_20182_();
        state.previousLook = caster.m_20154_();
        state.touchingLastTick = touchingNow;
        state.lastTick = tick;
        return state.target;
    }

    public static LivingEntity getGrabbedTarget(ServerPlayer caster) {
        State state = caster == null ? null : ACTIVE.get(caster.m_20148_());
        return state == null ? null : state.target;
    }

    public static boolean isHoldingSomeone(ServerPlayer caster) {
        return getGrabbedTarget(caster) != null;
    }

    /// Begins a server-owned carry at the requested depth; refused when that spot is not free.
    public static boolean beginCarry(Entity carrier, LivingEntity rider, String slot, double requestedDepth) {
        return beginCarry(carrier, rider, slot, requestedDepth, 0.0D);
    }

    /// Begins a carry, lifting the rider up to 1.25 blocks to find a spot reachable along a clear path.
    public static boolean beginCarryWithClearance(Entity carrier, LivingEntity rider, String slot, double requestedDepth) {
        return beginCarry(carrier, rider, slot, requestedDepth, 1.25D);
    }

    /**
     * Returns true when the carry starts or this rider already holds the slot. It returns false
     * for bad input, a rider held elsewhere or no free destination. The rider is moved at once and
     * registered in CARRIES and HOLDERS.
     */
    private static boolean beginCarry(Entity carrier, LivingEntity rider, String slot, double requestedDepth, double clearanceRange) {
        if(carrier == null || rider == null || slot == null || !Double.isFinite(requestedDepth)
                || !(carrier.m_9236_() instanceof ServerLevel level) || !validRider(carrier, rider))
            return false;

        Map<String, CarryState> slots = CARRIES.get(carrier.m_20148_());
        CarryState existing = slots == null ? null : slots.get(slot);
        // Repeating a call for the same rider succeeds without moving it again; a different rider
        // cannot take an occupied slot.
        if(existing != null)
            return existing.rider == rider;
        // One holder per entity: a rider already grabbed or carried anywhere is refused.
        if(HOLDERS.containsKey(rider.m_20148_()))
            return false;

        Vec3 position = carryDestination(carrier, rider, requestedDepth, clearanceRange);
        if(position == null)
            return false;

        // Players are moved through their network connection with their own rotation values passed
        // back, while other entities are moved directly.
        if(rider instanceof ServerPlayer player)
            player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), player.m_146909_());
        else
            rider.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);

        slots = CARRIES.computeIfAbsent(carrier.m_20148_(), ignored -> new HashMap<>());
        CarryState state = new CarryState(carrier, rider, slot, level.m_7654_().m_129921_());
        slots.put(slot, state);
        HOLDERS.put(rider.m_20148_(), carrier.m_20148_());
        // The carry begins with the carrier's current velocity, captured by the CarryState
        // constructor.
        applyCarryVelocity(state);
        return true;
    }

    /**
     * Finds where the rider's feet must go so its body centre sits requestedDepth ahead of the
     * carrier's centre along its look. With a clearance range it tries raising that spot in 0.1
     * steps and needs a clear swept path to it. It returns null when no height works.
     */
    private static Vec3 carryDestination(Entity carrier, LivingEntity rider, double requestedDepth, double clearanceRange) {
        ServerLevel level = (ServerLevel)carrier.m_9236_();
        Vec3 origin = carrier.m_20191_().m_82399_().m_82549_(carrier.m_20154_().m_82541_().m_82490_(requestedDepth))
                .m_82520_(0.0D, -rider.m_20206_() * 0.5D, 0.0D);
        AABB occupied = rider.m_20191_();
        // A player in a shorter pose is tested with at least its standing height, so it is not
        // placed where it could not stand up.
        if(clearanceRange > 0.0D && rider instanceof ServerPlayer) {
            double heroHeight = Math.max(occupied.m_82376_(), rider.m_6972_(Pose.STANDING).f_20378_);
            occupied = new AABB(occupied.f_82288_, occupied.f_82289_, occupied.f_82290_,
                    occupied.f_82291_, occupied.f_82289_ + heroHeight, occupied.f_82293_);
        }
        // A clearance range of 1.25 gives ceil(12.5) = 13, so 14 heights are tried: 0, 0.1 and so
        // on up to 1.2, then step 13 is capped at 1.25. Without clearance only the unraised spot
        // is tried.
        int steps = clearanceRange > 0.0D ? (int)Math.ceil(clearanceRange / 0.1D) : 0;
        for(int step = 0; step <= steps; ++step) {
            Vec3 position = origin.m_82520_(0.0D, Math.min(clearanceRange, step * 0.1D), 0.0D);
            Vec3 displacement = position.m_82546_(rider.m_20182_());
            // A destination more than 6 blocks from the rider (squared 36) is never used.
            if(!finite(position) || displacement.m_82556_() > 36.0D)
                continue;
            // The box is shrunk by 1.0E-5 so surfaces that only touch the rider's box do not count
            // as collisions.
            AABB candidate = occupied.m_82383_(displacement).m_82406_(1.0E-5D);
            // The spot must be loaded, inside the world border and free of block collisions for
            // the rider.
            if(!level.m_46805_(BlockPos.m_274446_(position)) || !level.m_6857_().m_61935_(candidate)
                    || level.m_186434_(rider, candidate).iterator().hasNext())
                continue;
            // The path checks run only for clearance carries; a plain carry only needs a free end
            // spot.
            if(clearanceRange > 0.0D) {
                AABB path = occupied.m_82369_(displacement).m_82406_(1.0E-5D);
                if(!level.m_46832_(BlockPos.m_274561_(path.f_82288_, path.f_82289_, path.f_82290_),
                        BlockPos.m_274561_(path.f_82291_, path.f_82292_, path.f_82293_))
                        || !level.m_6857_().m_61935_(path))
                    continue;
                boolean blocked = false;
                // The move is split into pieces of at most 0.2 blocks and each piece's swept box
                // is tested; a 1.0 block move gives 5 pieces.
                int samples = Math.max(1, (int)Math.ceil(displacement.m_82553_() / 0.2D));
                AABB earlier = occupied;
                for(int sample = 1; sample <= samples; ++sample) {
                    AABB later = occupied.m_82383_(displacement.m_82490_((double)sample / (double)samples));
                    AABB sweptBody = earlier.m_82367_(later).m_82406_(1.0E-5D);
                    if(level.m_186434_(rider, sweptBody).iterator().hasNext()
                            || intersectsDomainWall(level, sweptBody)) {
                        blocked = true;
                        break;
                    }
                    earlier = later;
                }
                if(blocked)
                    continue;
            }
            return position;
        }
        return null;
    }

    /**
     * Renews a carry for this tick. It releases the slot and returns false if the rider is
     * invalid, the carrier left the level, the two drifted too far, either one jumped or the
     * carrier turned sharply. Otherwise it stores the new baseline and pushes the carrier's
     * velocity onto the rider.
     */
    public static boolean refreshCarry(Entity carrier, String slot) {
        Map<String, CarryState> slots = carrier == null ? null : CARRIES.get(carrier.m_20148_());
        CarryState state = slots == null ? null : slots.get(slot);
        if(state == null)
            return false;
        Vec3 velocity = carrier.m_20184_();
        // Limit is the larger of 3.5 and the carrier's m_20205_ plus 1.5; a value of 4 gives 5.5
        // blocks, compared squared as 30.25.
        double maximumDistance = Math.max(3.5D, carrier.m_20205_() + 1.5D);
        if(!validRider(carrier, state.rider) || !finite(velocity) || carrier.m_9236_() != state.level
                || carrier.m_20280_(state.rider) > maximumDistance * maximumDistance
                || discontinuity(state.previousCarrierPosition, carrier.m_20182_(), state.velocity)
                || discontinuity(state.previousRiderPosition, state.rider.m_20182_(), state.velocity)
                || state.previousLook.m_82526_(carrier.m_20154_()) < MIN_LOOK_DOT) {
            releaseCarry(carrier, slot);
            return false;
        }
        state.velocity = velocity;
        state.previousCarrierPosition = carrier.m_20182_();
        state.previousRiderPosition = state.rider.m_20182_();
        state.previousLook = carrier.m_20154_();
        // Must match the server tick by the end-of-tick handler, or that handler releases the
        // carry.
        state.lastTick = state.level.m_7654_().m_129921_();
        applyCarryVelocity(state);
        return true;
    }

    /**
     * Removes the HOLDERS entry only if it still names this carrier, so an entry owned by another
     * holder is left alone.
     */
    public static void releaseCarry(Entity carrier, String slot) {
        if(carrier == null)
            return;
        Map<String, CarryState> slots = CARRIES.get(carrier.m_20148_());
        if(slots == null)
            return;
        CarryState state = slots.remove(slot);
        if(state != null)
            HOLDERS.remove(state.rider.m_20148_(), carrier.m_20148_());
        if(slots.isEmpty())
            CARRIES.remove(carrier.m_20148_());
    }

    /**
     * Only reads state: a carry past its limit or with an invalid rider yields null without being
     * released.
     */
    public static LivingEntity getCarriedTarget(Entity carrier, String slot) {
        if(carrier == null || slot == null)
            return null;
        Map<String, CarryState> slots = CARRIES.get(carrier.m_20148_());
        CarryState state = slots == null ? null : slots.get(slot);
        double maximumDistance = Math.max(3.5D, carrier.m_20205_() + 1.5D);
        return state != null && validRider(carrier, state.rider) && carrier.m_20280_(state.rider) <= maximumDistance * maximumDistance
                ? state.rider : null;
    }

    /**
     * Removes every slot of this carrier at once, freeing each rider in HOLDERS under the same
     * only-if-mine rule.
     */
    public static void releaseCarries(Entity carrier) {
        if(carrier == null)
            return;
        Map<String, CarryState> slots = CARRIES.remove(carrier.m_20148_());
        if(slots != null)
            for(CarryState state : slots.values())
                HOLDERS.remove(state.rider.m_20148_(), carrier.m_20148_());
    }

    private static boolean validRider(Entity carrier, LivingEntity rider) {
        return carrier != rider && carrier.m_6084_() && !carrier.m_213877_() && rider.m_6084_()
                && !rider.m_213877_() && !rider.m_5833_() && rider.m_9236_() == carrier.m_9236_()
                && !(rider instanceof ArmorStand) && !rider.m_6095_().m_204039_(RANGED_AMMO);
    }

    /**
     * Gives the rider the stored velocity and sets the two entity flags that go with a motion
     * change made on the server.
     */
    private static void applyCarryVelocity(CarryState state) {
        state.rider.m_20256_(state.velocity);
        state.rider.f_19812_ = true;
        state.rider.f_19864_ = true;
    }

    public static void release(ServerPlayer caster) {
        if(caster != null)
            releaseCaster(caster.m_20148_());
    }

    /**
     * Releases only when the active grab belongs to the given move key, so ending one move cannot
     * cancel another.
     */
    public static void release(ServerPlayer caster, String moveKey) {
        State state = caster == null ? null : ACTIVE.get(caster.m_20148_());
        if(state != null && state.moveKey.equals(moveKey))
            release(caster);
    }

    /**
     * Clears the entity in every role it may hold: caster, carrier, and held target or rider.
     */
    public static void releaseFor(Entity entity) {
        if(entity == null)
            return;
        UUID entityId = entity.m_20148_();
        releaseCaster(entityId);
        releaseCarries(entity);
        UUID holder = HOLDERS.get(entityId);
        if(holder != null) {
            State state = ACTIVE.get(holder);
            // A grab that holds this entity is detached but kept, so the caster can grab again on
            // later ticks.
            if(state != null && state.target != null && state.target.m_20148_().equals(entityId))
                detach(state);
            else {
                Map<String, CarryState> carries = CARRIES.get(holder);
                if(carries != null)
                    for(CarryState state_ : new ArrayList<>(carries.values()))
                        if(state_.rider == entity)
                            releaseCarry(state_.carrier, state_.slot);
                // Removed without the holder check because this entity is leaving, whatever holds
                // it.
                HOLDERS.remove(entityId);
            }
        }
    }

    /**
     * Returns the entity met first along the caster's swept box from its last position to its
     * current one. Entities touching last tick, already held or out of range are skipped.
     */
    private static LivingEntity findContact(ServerPlayer caster, State state) {
        Vec3 delta = caster.m_20182_().m_82546_(state.previousPosition);
        AABB current = caster.m_20191_();
        AABB previous = current.m_82383_(delta.m_82490_(-1.0D));
        // The search box covers both ends of the sweep plus the margin; a still caster only
        // searches its own inflated box.
        AABB searchBox = previous.m_82367_(current).m_82400_(CONTACT_MARGIN);
        Vec3 start = previous.m_82399_();
        Vec3 destination = current.m_82399_();
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        for(LivingEntity candidate : state.level.m_6443_(LivingEntity.class, searchBox, candidate -> validTarget(caster, candidate))) {
            UUID candidateId = candidate.m_20148_();
            // Forward grabs use the longer forward-distance limit, and contact grabs use the fixed
            // 3.5-block limit.
            if(state.touchingLastTick.contains(candidateId) || HOLDERS.containsKey(candidateId)
                    || (state.forwardDistance > 0.0D ? tooFar(state, candidate) : tooFar(caster, candidate)))
                continue;

            // Widening the candidate by half the caster's size plus the margin on each axis
            // reduces the box-against-box sweep to a ray from the start centre to the end centre.
            AABB expanded = candidate.m_20191_().m_82377_(current.m_82362_() * 0.5D + CONTACT_MARGIN,
                    current.m_82376_() * 0.5D + CONTACT_MARGIN, current.m_82385_() * 0.5D + CONTACT_MARGIN);
            // A start already inside the widened box counts as contact at distance zero; otherwise
            // the ray's first hit is used, or the candidate is skipped.
            Vec3 point = expanded.m_82390_(start) ? start : expanded.m_82371_(start, destination).orElse(null);
            if(point == null)
                continue;
            // Squared distance from the start picks the earliest contact; ties keep the first one
            // listed.
            double distance = start.m_82557_(point);
            if(distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * UUIDs of valid targets whose boxes meet the caster's box widened by CONTACT_MARGIN.
     */
    private static Set<UUID> touching(ServerPlayer caster) {
        Set<UUID> result = new HashSet<>();
        for(LivingEntity target : caster.m_284548_().m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(CONTACT_MARGIN),
                candidate -> validTarget(caster, candidate)))
            result.add(target.m_20148_());
        return result;
    }

    private static boolean validCaster(ServerPlayer caster) {
        return caster.m_6084_() && !caster.m_213877_() && !caster.m_5833_();
    }

    /**
     * The same eligibility rules as validRider, measured against a caster.
     */
    private static boolean validTarget(ServerPlayer caster, LivingEntity target) {
        return target != null && target != caster && target.m_6084_() && !target.m_213877_()
                && !target.m_5833_() && target.m_9236_() == caster.m_9236_()
                && !(target instanceof ArmorStand) && !target.m_6095_().m_204039_(RANGED_AMMO);
    }

    private static boolean tooFar(ServerPlayer caster, LivingEntity target) {
        return caster.m_20280_(target) > MAX_SEPARATION_SQUARED;
    }

    private static boolean tooFar(State state) {
        return tooFar(state, state.target);
    }

    /**
     * Limit is the larger of 3.5 and forwardDistance plus 1.5; a contact grab stays at 3.5 blocks,
     * a 4-block forward grab allows 5.5 (30.25 squared).
     */
    private static boolean tooFar(State state, LivingEntity target) {
        double maximum = Math.max(3.5D, state.forwardDistance + 1.5D);
        return state.caster.m_20280_(target) > maximum * maximum;
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    /**
     * With no previous point nothing can be compared, so there is no jump. Otherwise a move counts
     * as a jump when it exceeds the larger of 6 and twice the expected step plus 2. A step of 0.5
     * allows 6 blocks; a step of 3 allows 8 (squared 64).
     */
    private static boolean discontinuity(Vec3 previous, Vec3 current, Vec3 expectedDelta) {
        if(previous == null)
            return false;
        double allowed = Math.max(6.0D, expectedDelta.m_82553_() * 2.0D + 2.0D);
        return previous.m_82557_(current) > allowed * allowed;
    }

    /**
     * Skipped until a forward target has been placed, so it is not pushed before it reaches its
     * spot.
     */
    private static void copyVelocity(State state) {
        if(state.pendingForwardPlacement)
            return;
        state.target.m_20256_(state.velocity);
        state.target.f_19812_ = true;
        state.target.f_19864_ = true;
    }

    /**
     * Assumes the target's anchor sits forwardDistance along the caster's normalised look from the
     * caster's position, with no height offset.
     */
    private static Vec3 forwardPosition(State state) {
        Vec3 look = state.caster.m_20154_().m_82541_();
        return state.caster.m_20182_().m_82549_(look.m_82490_(state.forwardDistance));
    }

    /**
     * Tries the ideal forward point and then raised copies of it. It moves the target to the first
     * one reachable by forwardPathClear and returns false if none are.
     */
    private static boolean maintainForwardPosition(State state) {
        LivingEntity target = state.target;
        Vec3 ideal = forwardPosition(state);
        Vec3 chosen = null;
        // Shared across all lifts, so the phase predicate is asked at most once per block in each
        // call.
        Map<BlockPos, Boolean> phaseDecisions = new HashMap<>();

        // Lifts are 0, 0.2 and so on up to 1.2; lift 7 would be 1.4 and is capped at 1.25, giving
        // eight tries.
        for(int lift = 0; lift <= 7; ++lift) {
            Vec3 candidate = ideal.m_82549_(new Vec3(0.0D, Math.min(1.25D, lift * 0.2D), 0.0D));
            if(forwardPathClear(state, candidate, phaseDecisions)) {
                chosen = candidate;
                break;
            }
        }
        if(chosen == null)
            return false;

        // Moves under 1.0E-3 blocks (squared 1.0E-6) are skipped to avoid resending a teleport for
        // the same spot.
        Vec3 delta = chosen.m_82546_(target.m_20182_());
        if(delta.m_82556_() > 1.0E-6D) {
            if(target instanceof ServerPlayer player)
                player.f_8906_.m_9774_(chosen.f_82479_, chosen.f_82480_, chosen.f_82481_, player.m_146908_(), player.m_146909_());
            else
                target.m_6021_(chosen.f_82479_, chosen.f_82480_, chosen.f_82481_);
        }
        // Cleared here so the end-of-tick handler's copyVelocity applies motion after this first
        // placement.
        state.pendingForwardPlacement = false;
        state.previousTargetPosition = target.m_20182_();
        return true;
    }

    /**
     * Tests whether the target's box can travel to the destination. The whole sweep must be loaded
     * and inside the border, the end box must be free with no domain wall, and each 0.2-block
     * piece is tested. Blocked pieces pass only through a short phasable run.
     */
    private static boolean forwardPathClear(State state, Vec3 destination, Map<BlockPos, Boolean> phaseDecisions) {
        LivingEntity target = state.target;
        ServerLevel level = state.level;
        Vec3 delta = destination.m_82546_(target.m_20182_());
        // Largest allowed move is the larger of 6 and forwardDistance plus 3.5; a 4-block grab
        // allows 7.5 blocks.
        double maximum = Math.max(6.0D, state.forwardDistance + 3.5D);
        if(!finite(destination) || delta.m_82556_() > maximum * maximum)
            return false;

        AABB start = target.m_20191_();
        AABB sweep = start.m_82369_(delta).m_82406_(1.0E-5D);
        if(!level.m_46832_(BlockPos.m_274561_(sweep.f_82288_, sweep.f_82289_, sweep.f_82290_),
                BlockPos.m_274561_(sweep.f_82291_, sweep.f_82292_, sweep.f_82293_))
                || !level.m_6857_().m_61935_(sweep))
            return false;
        // The end spot must be fully free even when phasing is allowed, so the target never stops
        // inside a block.
        AABB finalBox = start.m_82383_(delta).m_82406_(1.0E-5D);
        if(level.m_186434_(target, finalBox).iterator().hasNext() || intersectsDomainWall(level, finalBox))
            return false;

        double distance = delta.m_82553_();
        int samples = Math.max(1, (int)Math.ceil(distance / 0.2D));
        double sampleDistance = distance / (double)samples;
        Vec3 forward = distance > 1.0E-8D ? delta.m_82490_(1.0D / distance) : Vec3.f_82478_;
        // Thickness of the body along the move direction; moving straight along x with a width of
        // 0.6 gives 0.6.
        double bodyThickness = Math.abs(forward.f_82479_) * start.m_82362_()
                + Math.abs(forward.f_82480_) * start.m_82376_()
                + Math.abs(forward.f_82481_) * start.m_82385_();
        double penetratedDistance = 0.0D;
        AABB earlier = start;
        for(int sample = 1; sample <= samples; ++sample) {
            AABB later = start.m_82383_(delta.m_82490_((double)sample / (double)samples));
            AABB intermediate = earlier.m_82367_(later).m_82406_(1.0E-5D);
            if(intersectsDomainWall(level, intermediate))
                return false;
            boolean blocked = level.m_186434_(target, intermediate).iterator().hasNext();
            if(blocked) {
                penetratedDistance += sampleDistance;
                // A run of blocked pieces may reach 2 plus body thickness plus 0.2; at a 0.6
                // thickness that is 2.8 blocks. A clear piece resets the run.
                boolean limitedPhase = state.phasePermission != null && penetratedDistance <= 2.0D + bodyThickness + 0.2D;
                if(!limitedPhase || !phaseBlocksAllowed(state, intermediate, phaseDecisions))
                    return false;
            } else
                penetratedDistance = 0.0D;
            earlier = later;
        }
        return true;
    }

    /**
     * Fails on any barrier or hole block whose collision shape meets the piece, or on any block
     * the predicate refuses. Blocks whose shapes miss the piece are ignored.
     */
    private static boolean phaseBlocksAllowed(State state, AABB intermediate, Map<BlockPos, Boolean> phaseDecisions) {
        // The 1.0E-7 pulled off the upper corner keeps an edge lying exactly on a block boundary,
        // such as 3.0, out of the next block, giving block 2 instead of 3.
        for(BlockPos blockPos : BlockPos.m_121940_(BlockPos.m_274561_(intermediate.f_82288_, intermediate.f_82289_, intermediate.f_82290_),
                BlockPos.m_274561_(intermediate.f_82291_ - 1.0E-7D, intermediate.f_82292_ - 1.0E-7D, intermediate.f_82293_ - 1.0E-7D))) {
            BlockState blockState = state.level.m_8055_(blockPos);
            boolean occupiesAllowedClearance = false;
            for(AABB box : blockState.m_60812_(state.level, blockPos).m_83299_())
                if(box.m_82338_(blockPos).m_82381_(intermediate)) {
                    occupiesAllowedClearance = true;
                    break;
                }
            if(!occupiesAllowedClearance)
                continue;
            if(blockState.m_204336_(DOMAIN_BARRIERS) || DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(blockState.m_60734_())))
                return false;

            // An immutable copy is used as the key because the positions from the block iterator
            // may be reused between steps.
            BlockPos cacheKey = blockPos.m_7949_();
            Boolean allowed = phaseDecisions.get(cacheKey);
            if(allowed == null) {
                allowed = state.phasePermission.test(cacheKey, blockState);
                phaseDecisions.put(cacheKey, allowed);
            }
            if(!allowed)
                return false;
        }
        return true;
    }

    /**
     * True when the box meets the collision shape of a barrier block. A hole block counts as wall
     * when its saved state is missing or not a barrier, and otherwise the saved barrier's shape is
     * tested.
     */
    private static boolean intersectsDomainWall(ServerLevel level, AABB intermediate) {
        for(BlockPos blockPos : BlockPos.m_121940_(BlockPos.m_274561_(intermediate.f_82288_, intermediate.f_82289_, intermediate.f_82290_),
                BlockPos.m_274561_(intermediate.f_82291_ - 1.0E-7D, intermediate.f_82292_ - 1.0E-7D, intermediate.f_82293_ - 1.0E-7D))) {
            BlockState blockState = level.m_8055_(blockPos);
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(blockState.m_60734_());
            if(DOMAIN_HOLE_ID.equals(blockId)) {
                blockState = savedWallState(level, blockPos);
                if(blockState == null || !blockState.m_204336_(DOMAIN_BARRIERS))
                    return true;
            }
            if(!blockState.m_204336_(DOMAIN_BARRIERS))
                continue;
            for(AABB box : blockState.m_60812_(level, blockPos).m_83299_())
                if(box.m_82338_(blockPos).m_82381_(intermediate))
                    return true;
        }
        return false;
    }

    /**
     * Rebuilds the block state stored in the hole's persistent data from a block id in the
     * jujutsucraft namespace with an optional bracketed list of property assignments. Any
     * unparsable, unknown or foreign part returns null, which intersectsDomainWall treats as a
     * wall.
     */
    private static BlockState savedWallState(ServerLevel level, BlockPos holePosition) {
        BlockEntity hole = level.m_7702_(holePosition);
        if(hole == null)
            return null;
        String saved = hole.getPersistentData().m_128461_("old_barrier").trim();
        int properties = saved.indexOf('[');
        ResourceLocation blockId = ResourceLocation.m_135820_(properties < 0 ? saved : saved.substring(0, properties));
        if(blockId == null || !"jujutsucraft".equals(blockId.m_135827_()))
            return null;
        Block block = ForgeRegistries.BLOCKS.getValue(blockId);
        if(block == null)
            return null;

        BlockState state = block.m_49966_();
        // Properties not listed keep the block's default values.
        if(properties >= 0) {
            if(!saved.endsWith("]"))
                return null;
            String encoded = saved.substring(properties + 1, saved.length() - 1);
            if(!encoded.isBlank()) {
                for(String entry : encoded.split(",")) {
                    String[] assignment = entry.split("=", 2);
                    // Each entry needs exactly one name and value; a bare name without an
                    // assignment rejects the whole state.
                    if(assignment.length != 2)
                        return null;
                    Property<?> property = block.m_49965_().m_61081_(assignment[0].trim());
                    if(property == null)
                        return null;
                    state = withWallProperty(state, property, assignment[1].trim());
                    if(state == null)
                        return null;
                }
            }
        }
        return state;
    }

    /**
     * Type parameter ties the parsed value to its property so the state can be set; an unparsable
     * value yields null.
     */
    private static <T extends Comparable<T>> BlockState withWallProperty(BlockState state, Property<T> property, String encoded) {
        Optional<T> value = property.m_6215_(encoded);
        return value.isPresent() ? state.m_61124_(property, value.get()) : null;
    }

    /**
     * Leaves the state in place with no target. The former target is added to touchingLastTick, so
     * the next search skips it instead of grabbing it again at once.
     */
    private static void detach(State state) {
        if(state.target != null) {
            UUID targetId = state.target.m_20148_();
            HOLDERS.remove(targetId, state.caster.m_20148_());
            state.touchingLastTick.add(targetId);
        }
        state.target = null;
        state.previousTargetPosition = null;
        state.pendingForwardPlacement = false;
    }

    /**
     * Removing the map entry before detaching means later calls for this caster start fresh.
     */
    private static void releaseCaster(UUID casterId) {
        State state = ACTIVE.remove(casterId);
        if(state != null)
            detach(state);
    }

    /**
     * Runs at the end of the tick at lowest priority, after the casters' per-tick calls, and acts
     * on grabs and carries that were renewed in this tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if(event.phase != TickEvent.Phase.END)
            return;
        // Iterates over copies because release and releaseCarry remove entries from the maps being
        // walked.
        for(State state : new ArrayList<>(ACTIVE.values())) {
            ServerPlayer caster = state.caster;
            // A grab not renewed in this same tick, whose caster is invalid or whose caster
            // changed level is released entirely.
            if(!validCaster(caster) || caster.m_284548_() != state.level || state.lastTick != state.level.m_7654_().m_129921_()) {
                release(caster);
                continue;
            }
            if(state.target != null) {
                if(!validTarget(caster, state.target) || tooFar(state)
                        || discontinuity(state.previousTargetPosition, state.target.m_20182_(), state.velocity)) {
                    detach(state);
                    continue;
                }
                // A forward target that cannot be placed this tick is dropped instead of left
                // behind.
                if(state.forwardDistance > 0.0D && !maintainForwardPosition(state)) {
                    detach(state);
                    continue;
                }
                copyVelocity(state);
                // Player targets get an explicit motion packet so their client sees the server-set
                // velocity.
                if(state.target instanceof ServerPlayer target)
                    target.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
            }
        }
        // Carries get the same treatment as grabs: a carry not refreshed this tick, an invalid
        // rider or one past the distance limit is released.
        for(Map<String, CarryState> carries : new ArrayList<>(CARRIES.values()))
            for(CarryState state : new ArrayList<>(carries.values())) {
                double maximum = Math.max(3.5D, state.carrier.m_20205_() + 1.5D);
                if(!validRider(state.carrier, state.rider)
                        || state.lastTick != state.level.m_7654_().m_129921_()
                        || state.carrier.m_20280_(state.rider) > maximum * maximum) {
                    releaseCarry(state.carrier, state.slot);
                    continue;
                }
                applyCarryVelocity(state);
                if(state.rider instanceof ServerPlayer player)
                    player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(EntityTeleportEvent event) {
        releaseFor(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDimensionTravel(EntityTravelToDimensionEvent event) {
        releaseFor(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        releaseFor(event.getEntity());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        releaseFor(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        releaseFor(event.getEntity());
    }

    /**
     * Both the old and the new player entity are cleared, since each has its own UUID-based
     * entries to drop.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        releaseFor(event.getOriginal());
        releaseFor(event.getEntity());
    }

    /**
     * Drops all state at shutdown so no entity references carry over to a later server start in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.clear();
        HOLDERS.clear();
        CARRIES.clear();
    }

    /**
     * Per-slot carry data; the baselines are updated by refreshCarry and compared by its jump and
     * turn checks.
     */
    private static final class CarryState {
        private final Entity carrier;
        private final LivingEntity rider;
        private final ServerLevel level;
        private final String slot;
        private Vec3 velocity;
        private Vec3 previousCarrierPosition;
        private Vec3 previousRiderPosition;
        private Vec3 previousLook;
        /**
         * The tick this carry was last created or refreshed.
         */
        private int lastTick;

        private CarryState(Entity carrier, LivingEntity rider, String slot, int tick) {
            this.carrier = carrier;
            this.rider = rider;
            this.level = (ServerLevel)carrier.m_9236_();
            this.slot = slot;
            this.velocity = carrier.m_20184_();
            this.previousCarrierPosition = carrier.m_20182_();
            this.previousRiderPosition = rider.m_20182_();
            this.previousLook = carrier.m_20154_();
            this.lastTick = tick;
        }
    }

    /**
     * Per-caster grab data for one move key and forward distance; mutable fields are rewritten on
     * each executeMovementGrab call.
     */
    private static final class State {
        private final ServerPlayer caster;
        private final ServerLevel level;
        private final String moveKey;
        private final double forwardDistance;
        /**
         * True between choosing a forward target and its first successful placement.
         */
        private boolean pendingForwardPlacement;
        private BiPredicate<BlockPos, BlockState> phasePermission;
        private LivingEntity target;
        private Vec3 previousPosition;
        private Vec3 previousTargetPosition;
        private Vec3 previousLook;
        private Vec3 velocity = Vec3.f_82478_;
        /**
         * Replaced on each call with the current touching set, and extended by detach with the
         * released target.
         */
        private Set<UUID> touchingLastTick = new HashSet<>();
        private int lastTick;

        private State(ServerPlayer caster, String moveKey, int tick, double forwardDistance) {
            this.caster = caster;
            this.level = caster.m_284548_();
            this.moveKey = moveKey;
            this.forwardDistance = forwardDistance;
            // For a forward grab, the starting point comes from the caster's three stored
            // coordinate fields rather than its current position, so the first sweep in
            // findContact can have length.
            this.previousPosition = forwardDistance > 0.0D
                    ? new Vec3(caster.f_19854_, caster.f_19855_, caster.f_19856_)
                    : caster.m_20182_();
            this.previousLook = caster.m_20154_();
            // One tick behind, so the first call is not mistaken for a repeat and is not treated
            // as a skipped tick.
            this.lastTick = tick - 1;
        }
    }
}
