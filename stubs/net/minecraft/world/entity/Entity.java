// Stand-in for the game/Forge class net.minecraft.world.entity.Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;

        public boolean m_146965_() { return this == KILLED || this == DISCARDED; } // shouldDestroy
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround = true; // host: no physics here, so an entity stands on the ground until set otherwise
    private boolean noGravity, invisible, invulnerable, silent, glowing, sprinting, shiftKeyDown, swimming,
            customNameVisible;
    public boolean inWater, inLava; // host: settable fluid state
    private int ticksFrozen;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    protected final SynchedEntityData f_19804_ = new SynchedEntityData(this); // entityData
    private DamageSources damageSources;
    protected final RandomSource f_19796_ = RandomSource.m_216327_(); // random

    public int f_19797_; // tickCount
    public double f_19854_, f_19855_, f_19856_; // xo, yo, zo
    public float f_19859_, f_19860_; // yRotO, xRotO
    public boolean f_19864_; // hasImpulse
    public boolean f_19812_; // hurtMarked
    public boolean f_19862_; // horizontalCollision
    public float f_19789_; // fallDistance
    public int f_19802_; // invulnerableTime
    public int tickCount; // host: Mojang-name mirror of f_19797_, kept equal each tick

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        m_8097_();
        // Forge's constructor posts an EntityConstructing event before gathering capabilities;
        // none is posted here.
        this.gatherCapabilities();
    }

    protected void m_8097_() { } // defineSynchedData

    // level and server
    public Level m_9236_() { return level; } // level
    public Level level() { return m_9236_(); }
    public void m_284535_(Level level) { this.level = level; } // setLevel
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); } // getServer
    public MinecraftServer getServer() { return m_20194_(); }

    // identity
    public int m_19879_() { return id; } // getId
    public void m_20234_(int id) { this.id = id; } // setId
    public UUID m_20148_() { return uuid; } // getUUID
    public UUID getUUID() { return m_20148_(); }
    public void m_20084_(UUID uuid) { this.uuid = uuid; } // setUUID
    public String m_20149_() { return uuid.toString(); } // getStringUUID
    public EntityType<?> m_6095_() { return type; } // getType
    public EntityType<?> getType() { return m_6095_(); }
    public Component m_7755_() { // getName
        return customName != null ? customName : Component.m_237115_(type == null ? "entity" : type.m_20675_());
    }
    public Component m_5446_() { return m_7755_(); } // getDisplayName
    public Component m_7770_() { return customName; } // getCustomName
    public void m_6593_(Component name) { this.customName = name; } // setCustomName
    public void m_20340_(boolean visible) { this.customNameVisible = visible; } // setCustomNameVisible
    public String m_6302_() { return m_20149_(); } // getScoreboardName

    // position and rotation
    public double m_20185_() { return x; } // getX
    public double m_20186_() { return y; } // getY
    public double m_20189_() { return z; } // getZ
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); } // position
    public Vec3 position() { return m_20182_(); }
    public Vec3 m_20318_(float partialTick) { // getPosition
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick, f_19856_ + (z - f_19856_) * partialTick);
    }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); } // blockPosition
    public ChunkPos m_146902_() { return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); } // chunkPosition
    /**
     * Always 85% of the box height, worked out on each call; the game caches the eye height when
     * dimensions change and lets subclasses such as players override it.
     */
    public float m_20192_() { return m_20206_() * 0.85F; } // getEyeHeight
    public double m_20188_() { return y + m_20192_(); } // getEyeY
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); } // getEyePosition
    public Vec3 getEyePosition() { return m_146892_(); }
    /**
     * The partial tick is ignored here, whereas the game interpolates between the previous and
     * current position.
     */
    public Vec3 m_20299_(float partialTick) { return m_146892_(); } // getEyePosition(float)
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; } // setPos
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // setPos(Vec3)
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        m_6034_(x, y, z);
        this.f_19854_ = x; this.f_19855_ = y; this.f_19856_ = z;
        m_146922_(yRot); m_146926_(xRot);
        this.f_19859_ = yRot; this.f_19860_ = xRot;
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); } // teleportTo
    public float m_146908_() { return yRot; } // getYRot
    public float m_146909_() { return xRot; } // getXRot
    public void m_146922_(float yRot) { this.yRot = yRot; } // setYRot
    public void m_146926_(float xRot) { this.xRot = xRot; } // setXRot
    public Vec2 m_20155_() { return new Vec2(xRot, yRot); } // getRotationVector
    /**
     * The partial tick is ignored and the current rotation used, whereas the game interpolates
     * from the previous rotation.
     */
    public Vec3 m_20252_(float partialTick) { return m_20154_(); } // getViewVector
    public Vec3 m_20154_() { // getLookAngle
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }
    public Vec3 getLookAngle() { return m_20154_(); }
    public float m_6080_() { return 0.0F; } // getYHeadRot
    public void m_5616_(float yHeadRot) { } // setYHeadRot
    public void m_5618_(float yBodyRot) { } // setYBodyRot

    // size
    public float m_20205_() { return type == null ? 0.6F : type.m_20678_(); } // getBbWidth
    public float m_20206_() { return type == null ? 1.8F : type.m_20679_(); } // getBbHeight
    public AABB m_20191_() { // getBoundingBox
        double w = m_20205_() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }
    public AABB getBoundingBox() { return m_20191_(); }
    public void m_6210_() { } // refreshDimensions

    // motion and flags
    public Vec3 m_20184_() { return deltaMovement; } // getDeltaMovement
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; } // setDeltaMovement
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); } // setDeltaMovement
    public boolean m_20096_() { return onGround; } // onGround
    public boolean onGround() { return m_20096_(); }
    public void m_6853_(boolean onGround) { this.onGround = onGround; } // setOnGround
    public boolean m_20068_() { return noGravity; } // isNoGravity
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity
    public boolean m_20145_() { return invisible; } // isInvisible
    public void m_6842_(boolean invisible) { this.invisible = invisible; } // setInvisible
    /**
     * Team rules are left out: the game keeps an invisible entity visible to a teammate whose team
     * can see friendly invisibles.
     */
    public boolean m_20177_(net.minecraft.world.entity.player.Player player) { // isInvisibleTo
        return m_20145_() && !player.m_5833_();
    }
    public boolean m_20147_() { return invulnerable; } // isInvulnerable
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; } // setInvulnerable
    public boolean m_20067_() { return silent; } // isSilent
    public void m_20225_(boolean silent) { this.silent = silent; } // setSilent
    public boolean m_142038_() { return glowing; } // isCurrentlyGlowing
    public void m_146915_(boolean glowing) { this.glowing = glowing; } // setGlowingTag
    public boolean m_20142_() { return sprinting; } // isSprinting
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; } // setSprinting
    public boolean m_6144_() { return shiftKeyDown; } // isShiftKeyDown
    public void m_20260_(boolean down) { this.shiftKeyDown = down; } // setShiftKeyDown
    public void m_20282_(boolean swimming) { this.swimming = swimming; } // setSwimming
    public boolean m_6069_() { return swimming; } // isSwimming
    public boolean m_20069_() { return inWater; } // isInWater
    public boolean m_20072_() { return inWater; } // isInWaterOrRain
    public boolean m_20077_() { return inLava; } // isInLava
    public int m_146888_() { return ticksFrozen; } // getTicksFrozen
    public void m_146917_(int ticks) { this.ticksFrozen = ticks; } // setTicksFrozen
    public boolean m_5833_() { return false; } // isSpectator
    public boolean isSpectator() { return m_5833_(); }
    public RandomSource m_217043_() { return f_19796_; } // getRandom

    // tags and data
    public Set<String> m_19880_() { return tags; } // getTags
    /**
     * No cap on the tag count here; the game refuses a new tag once an entity has 1024.
     */
    public boolean m_20049_(String tag) { return tags.add(tag); } // addTag
    public boolean m_20137_(String tag) { return tags.remove(tag); } // removeTag
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public SynchedEntityData m_20088_() { return f_19804_; } // getEntityData
    public SynchedEntityData getEntityData() { return m_20088_(); }

    // life
    public boolean m_213877_() { return removalReason != null; } // isRemoved
    public boolean isRemoved() { return m_213877_(); }
    public RemovalReason m_146911_() { return removalReason; } // getRemovalReason
    /**
     * Only passengers are detached here; the game also makes a killed or discarded entity stop
     * riding its own vehicle.
     */
    public void m_142687_(RemovalReason reason) { // remove
        if (removalReason == null) removalReason = reason;
        invalidateCaps();
        m_20153_();
        for (Entity passenger : new ArrayList<>(passengers)) passenger.m_8127_();
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); } // discard
    public void discard() { m_146870_(); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); } // kill
    public void m_146912_() { removalReason = null; } // unsetRemoved
    public void revive() { m_146912_(); reviveCaps(); }
    public boolean m_6084_() { return !m_213877_(); } // isAlive
    public boolean isAlive() { return m_6084_(); }

    // riding
    public Entity m_20202_() { return vehicle; } // getVehicle
    public boolean m_20159_() { return vehicle != null; } // isPassenger
    public List<Entity> m_20197_() { return passengers; } // getPassengers
    public boolean m_20160_() { return !passengers.isEmpty(); } // isVehicle
    /**
     * force is ignored and only riding itself or its current vehicle is refused; the game also
     * checks that the vehicle accepts a passenger and blocks riding loops.
     */
    public boolean m_7998_(Entity vehicle, boolean force) { // startRiding
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); } // startRiding
    public void m_8127_() { // stopRiding
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }
    public void m_20153_() { for (Entity passenger : new ArrayList<>(passengers)) passenger.m_8127_(); } // ejectPassengers

    // distances
    public double m_20275_(double x, double y, double z) { // distanceToSqr
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); } // distanceToSqr
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // distanceToSqr
    public double distanceToSqr(Entity other) { return m_20280_(other); }
    public double distanceToSqr(Vec3 pos) { return m_20238_(pos); }
    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); } // distanceTo

    // teams and commands
    public Team m_5647_() { // getTeam
        MinecraftServer server = m_20194_();
        return server == null ? null : server.m_129896_().m_83500_(m_6302_());
    }
    public boolean m_7307_(Entity other) { // isAlliedTo
        Team team = m_5647_();
        return team != null && team == other.m_5647_();
    }
    public int m_8088_() { return 0; } // getPermissionLevel
    public boolean m_20310_(int level) { return m_8088_() >= level; } // hasPermissions
    public CommandSourceStack m_20203_() { // createCommandSourceStack
        return new CommandSourceStack(this, m_20182_(), m_20155_(), level instanceof ServerLevel sl ? sl : null,
                m_8088_(), m_7755_().getString(), m_5446_(), m_20194_(), this);
    }
    public void m_213846_(Component message) { } // sendSystemMessage
    public boolean m_6999_() { return false; } // acceptsSuccess
    public boolean m_7028_() { return false; } // acceptsFailure
    public boolean m_6102_() { return false; } // shouldInformAdmins

    public DamageSources m_269291_() { // damageSources
        if (damageSources == null) damageSources = new DamageSources(level.m_9598_());
        return damageSources;
    }
    public DamageSources damageSources() { return m_269291_(); }

    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { // hurt
        // Only the invulnerable flag is checked, whereas the game asks isInvulnerableTo, so
        // removed entities are refused and sources that bypass invulnerability get through.
        if (m_20147_()) return false;
        f_19812_ = true;
        return false;
    }
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return m_6469_(source, amount); }
    public EntityDimensions m_6972_(Pose pose) { return new EntityDimensions(m_20205_(), m_20206_()); } // getDimensions

    // tick
    public void m_8119_() { m_6075_(); } // tick
    public void m_6075_() { // baseTick
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
        tickCount = f_19797_;
        // Movement lives here, unlike the game's base tick: a rider is set on top of its vehicle's
        // box, otherwise the position advances by the motion, which is then damped, with no
        // gravity or collision. Example: motion (1, 0.5, 0) moves x by 1 and y by 0.5, then
        // becomes (0.91, 0.49, 0).
        if (vehicle != null) {
            if (vehicle.m_213877_()) m_8127_();
            else m_6034_(vehicle.x, vehicle.y + vehicle.m_20206_(), vehicle.z);
        } else if (deltaMovement.f_82479_ != 0 || deltaMovement.f_82480_ != 0 || deltaMovement.f_82481_ != 0) {
            m_6034_(x + deltaMovement.f_82479_, y + deltaMovement.f_82480_, z + deltaMovement.f_82481_);
            deltaMovement = new Vec3(deltaMovement.f_82479_ * 0.91, deltaMovement.f_82480_ * 0.98, deltaMovement.f_82481_ * 0.91);
        }
        if (f_19802_ > 0) f_19802_--;
    }

    // saving
    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        // The layout differs from the game, which writes Pos and Motion as lists of three doubles,
        // the angles as a Rotation list and Tags as a string list; here they are compounds keyed
        // x, y, z, separate Yaw and Pitch floats and a compound of true flags.
        CompoundTag pos = new CompoundTag();
        pos.m_128347_("x", x); pos.m_128347_("y", y); pos.m_128347_("z", z);
        tag.m_128365_("Pos", pos);
        CompoundTag motion = new CompoundTag();
        motion.m_128347_("x", deltaMovement.f_82479_); motion.m_128347_("y", deltaMovement.f_82480_); motion.m_128347_("z", deltaMovement.f_82481_);
        tag.m_128365_("Motion", motion);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128379_("Silent", silent);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invisible", invisible);
        tag.m_128379_("CustomNameVisible", customNameVisible);
        tag.m_128362_("UUID", uuid);
        CompoundTag tagSet = new CompoundTag();
        for (String t : tags) tagSet.m_128379_(t, true);
        tag.m_128365_("Tags", tagSet);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }
    public void m_20258_(CompoundTag tag) { // load
        if (tag.m_128441_("Pos")) {
            CompoundTag pos = tag.m_128469_("Pos");
            m_7678_(pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        }
        if (tag.m_128441_("Motion")) {
            CompoundTag motion = tag.m_128469_("Motion");
            m_20334_(motion.m_128459_("x"), motion.m_128459_("y"), motion.m_128459_("z"));
        }
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        invisible = tag.m_128471_("Invisible");
        customNameVisible = tag.m_128471_("CustomNameVisible");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("Tags")) {
            tags.clear();
            tags.addAll(tag.m_128469_("Tags").m_128431_());
        }
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }
    protected void m_7380_(CompoundTag tag) { } // addAdditionalSaveData
    protected void m_7378_(CompoundTag tag) { } // readAdditionalSaveData
}
