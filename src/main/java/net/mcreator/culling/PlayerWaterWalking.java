/*
 * Holds players up on the top of water columns, with a per-player on/off toggle driven by a client
 * key that is mirrored to the server. On each player tick, walkOnWater either snaps the player
 * onto a found surface or clears the surface state. suppressGravity and restoreGravity keep the
 * flag written by m_20242_ set only while the player is held, saving and returning its earlier
 * value. State shared across ticks lives in the player's persistent data tag, with the disabled
 * flag inside a nested compound. Login, clone and logout handlers reset that state so no held flag
 * or lock leaks into a new session or body.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerWaterWalking {

    /**
     * The disabled flag is stored inside this nested compound, while the gravity, surface and lock
     * keys below sit directly in the persistent data tag.
     */
    private static final String PERSISTED_DATA = "PlayerPersisted";
    private static final String WATER_WALKING_DISABLED = "CullingWaterWalkingDisabled";
    private static final String GRAVITY_OWNED = "CullingWaterWalkingGravityOwned";
    private static final String PREVIOUS_NO_GRAVITY = "CullingWaterWalkingPreviousNoGravity";
    private static final String SURFACE_ACTIVE = "CullingWaterWalkingSurfaceActive";
    private static final String SUBMERGED_LOCK = "CullingWaterWalkingSubmergedLock";
    /**
     * Both sides accept only this exact string, so a peer with any other value is refused on this
     * channel.
     */
    private static final String WATER_NETWORK_VERSION = "1";

    private static final SimpleChannel WATER_NETWORK = createWaterNetwork();

    private static SimpleChannel createWaterNetwork() {
        SimpleChannel channel = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("culling", "water_walking"))
                .networkProtocolVersion(() -> WATER_NETWORK_VERSION)
                .clientAcceptedVersions(version -> WATER_NETWORK_VERSION.equals(version))
                .serverAcceptedVersions(version -> WATER_NETWORK_VERSION.equals(version))
                .simpleChannel();

        // Registered as discriminator 0 and only for the client-to-server direction, so the server
        // never sends this message back.
        channel.messageBuilder(ToggleWaterWalkingMessage.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ToggleWaterWalkingMessage::encode)
                .decoder(ToggleWaterWalkingMessage::decode)
                .consumerMainThread(ToggleWaterWalkingMessage::handle)
                .add();

        return channel;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The event fires in two phases, and acting in only one keeps the surface logic to a
        // single pass per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;

        // Turning the feature off also clears SUBMERGED_LOCK, so re-enabling starts with no
        // leftover lock.
        if (isWaterWalkingDisabled(player)) {
            clearSurfaceState(player, true);
            restoreGravity(player);
            return;
        }

        // These four checks clear SURFACE_ACTIVE but keep SUBMERGED_LOCK, so a player who was
        // under water still cannot be caught while merely standing at the surface afterwards.
        if (player.m_5833_() || player.m_20159_() || player.m_21255_() || player.m_150110_().f_35935_) {
            clearSurfaceState(player, false);
            restoreGravity(player);
            return;
        }

        // Any tick that does not snap restores the flag, so it stays suppressed only on
        // consecutive snapped ticks.
        if (walkOnWater(player)) {
            suppressGravity(player);
        } else {
            restoreGravity(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Every login turns water walking back on and drops any flag ownership left in saved data.
        restoreGravity(event.getEntity());
        clearSurfaceState(event.getEntity(), true);
        setWaterWalkingDisabled(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both bodies are reset, and only the disabled choice moves from the original to the new
        // entity.
        restoreGravity(event.getOriginal());
        restoreGravity(event.getEntity());
        clearSurfaceState(event.getOriginal(), true);
        clearSurfaceState(event.getEntity(), true);
        setWaterWalkingDisabled(event.getEntity(), isWaterWalkingDisabled(event.getOriginal()));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        restoreGravity(event.getEntity());
        clearSurfaceState(event.getEntity(), true);
    }

    private static void suppressGravity(Player player) {
        // On a level whose f_46443_ is set this returns at once, so only the other side changes
        // the flag, although walkOnWater itself runs on both.
        if (player.m_9236_().f_46443_) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // The earlier value is recorded only when ownership starts; otherwise the second tick
        // would save true over it. Example: prior false, tick 1 saves false and sets true, tick 2
        // skips, and restore sets false.
        if (!data.m_128471_(GRAVITY_OWNED)) {
            data.m_128379_(PREVIOUS_NO_GRAVITY, player.m_20068_());
            data.m_128379_(GRAVITY_OWNED, true);
        }

        if (!player.m_20068_()) {
            player.m_20242_(true);
        }
    }

    private static void restoreGravity(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // Without recorded ownership nothing is touched, so a flag value that suppressGravity
        // never recorded is left alone.
        if (!data.m_128471_(GRAVITY_OWNED)) {
            return;
        }

        boolean previousState = data.m_128471_(PREVIOUS_NO_GRAVITY);
        data.m_128473_(GRAVITY_OWNED);
        data.m_128473_(PREVIOUS_NO_GRAVITY);
        player.m_20242_(previousState);
    }

    /**
     * Returns true only after moving the entity onto the surface; every other path clears
     * SURFACE_ACTIVE so that the standing-at-surface test needs a fresh catch.
     */
    private static boolean walkOnWater(LivingEntity entity) {
        Vec3 movement = entity.m_20184_();
        CompoundTag state = entity.getPersistentData();

        // Being in water sets the lock, which blocks a player swimming up from being grabbed by
        // the standing test; only crossing the surface from above or reaching dry ground clears
        // it.
        if (entity.m_204029_(FluidTags.f_13131_)) {
            state.m_128379_(SUBMERGED_LOCK, true);
            state.m_128473_(SURFACE_ACTIVE);
            entity.m_6853_(false);
            return false;
        }

        clearSubmergedLockOnLand(entity, state);

        // A rising speed above 0.15, such as the 0.42 set by tryShoreAutoJump, lets the entity
        // leave the surface on the next tick.
        if (movement.f_82480_ > 0.15) {
            state.m_128473_(SURFACE_ACTIVE);
            return false;
        }

        Double crossedSurface = findCrossedWaterSurface(entity, movement);

        if (crossedSurface == null) {
            state.m_128473_(SURFACE_ACTIVE);
            return false;
        }

        double waterSurface = crossedSurface.doubleValue();

        // The shore jump is tried only once a surface has been found, so it applies just while at
        // water.
        if (tryShoreAutoJump(entity)) {
            state.m_128473_(SURFACE_ACTIVE);
            return false;
        }

        // When solid collision lies near the surface level, the entity is left to normal ground
        // handling instead of being snapped.
        if (isStraddlingWaterAndLand(entity, waterSurface)) {
            entity.m_6853_(false);
            state.m_128473_(SURFACE_ACTIVE);
            return false;
        }

        // Snap the entity just above the water surface and treat it as standing on ground
        entity.m_6034_(entity.m_20185_(), waterSurface + 0.02, entity.m_20189_());
        // Downward speed is clamped to zero while horizontal speed is kept, and f_19789_ is
        // zeroed, so the snap does not fight the existing motion.
        entity.m_20334_(movement.f_82479_, Math.max(0.0, movement.f_82480_), movement.f_82481_);
        entity.f_19789_ = 0.0F;
        entity.m_6853_(true);
        state.m_128379_(SURFACE_ACTIVE, true);
        return true;
    }

    /**
     * Scans downward one block at a time over the vertical span moved this tick, returning the
     * first water top whose block above is not water and whose own collision shape is empty, or
     * null if none qualifies.
     */
    private static Double findCrossedWaterSurface(LivingEntity entity, Vec3 movement) {
        Level level = entity.m_9236_();
        double currentY = entity.m_20186_();
        double previousY = entity.f_19855_;
        CompoundTag state = entity.getPersistentData();
        boolean surfaceActive = state.m_128471_(SURFACE_ACTIVE);
        boolean submergedLock = state.m_128471_(SUBMERGED_LOCK);
        double sweptDistance = previousY - currentY;

        // A fall of more than 8 blocks in one tick is not caught.
        if (sweptDistance > 8.0) {
            return null;
        }

        // Example: previousY 64.9 and currentY 64.3 give highestY floor(65.15) = 65 and lowestY
        // floor(64.2) = 64, so blocks 65 and 64 are checked.
        int highestY = Mth.m_14107_(Math.max(previousY, currentY) + 0.25);
        int lowestY = Mth.m_14107_(Math.min(previousY, currentY) - 0.1);

        for (int blockY = highestY; blockY >= lowestY; blockY--) {
            BlockPos waterPosition = BlockPos.m_274561_(entity.m_20185_(), blockY, entity.m_20189_());
            FluidState fluid = level.m_6425_(waterPosition);

            if (!fluid.m_205070_(FluidTags.f_13131_)) {
                continue;
            }

            if (level.m_6425_(waterPosition.m_7494_()).m_205070_(FluidTags.f_13131_)) {
                continue;
            }

            if (!level.m_8055_(waterPosition).m_60812_(level, waterPosition).m_83281_()) {
                continue;
            }

            // Example: a block at y 63 with fluid height 0.9 gives surface 63.9; standing then
            // means currentY in 63.55..64.1, and crossing means previousY above 64.1 with currentY
            // at or below it.
            double waterSurface = waterPosition.m_123342_() + fluid.m_76155_(level, waterPosition);
            boolean standingAtSurface = currentY >= waterSurface - 0.35 && currentY <= waterSurface + 0.20;
            boolean crossedFromAbove = movement.f_82480_ <= 0.15
                    && previousY > waterSurface + 0.20
                    && currentY <= waterSurface + 0.20;

            // Falling through from above clears the lock, so a jump and landing works even right
            // after being submerged.
            if (crossedFromAbove) {
                state.m_128473_(SUBMERGED_LOCK);
                return waterSurface;
            }

            // Being near the surface counts only while already held or when no lock is set.
            if (standingAtSurface && (surfaceActive || !submergedLock)) {
                return waterSurface;
            }
        }

        return null;
    }

    private static void clearSubmergedLockOnLand(LivingEntity entity, CompoundTag state) {
        // The lock is cleared only when m_20096_ is true and the block 0.1 below the feet holds no
        // water.
        if (!state.m_128471_(SUBMERGED_LOCK) || !entity.m_20096_()) {
            return;
        }

        BlockPos below = BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_() - 0.1, entity.m_20189_());
        if (!entity.m_9236_().m_6425_(below).m_205070_(FluidTags.f_13131_)) {
            state.m_128473_(SUBMERGED_LOCK);
        }
    }

    private static void clearSurfaceState(LivingEntity entity, boolean clearSubmergedLock) {
        CompoundTag state = entity.getPersistentData();
        state.m_128473_(SURFACE_ACTIVE);
        if (clearSubmergedLock) {
            state.m_128473_(SUBMERGED_LOCK);
        }
    }

    /**
     * Drops the entity from the surface at once: all surface state and the lock are cleared,
     * downward speed is clamped to zero, f_19789_ is zeroed and m_6853_ gets false.
     */
    private static void releaseWaterWalkingMotion(Player player) {
        clearSurfaceState(player, true);
        Vec3 movement = player.m_20184_();
        player.m_20334_(movement.f_82479_, Math.max(0.0, movement.f_82480_), movement.f_82481_);
        player.f_19789_ = 0.0F;
        player.m_6853_(false);
    }

    private static boolean isStraddlingWaterAndLand(LivingEntity entity, double waterSurface) {
        AABB entityBox = entity.m_20191_();
        // The probe covers the entity's horizontal extent widened by 0.05 on each side, from 0.05
        // below the surface to 0.55 above; any non-empty collision shape inside it counts.
        AABB feetProbe = new AABB(
                entityBox.f_82288_ - 0.05,
                waterSurface - 0.05,
                entityBox.f_82290_ - 0.05,
                entityBox.f_82291_ + 0.05,
                waterSurface + 0.55,
                entityBox.f_82293_ + 0.05
        );

        for (VoxelShape collision : entity.m_9236_().m_186434_(entity, feetProbe)) {
            if (!collision.m_83281_()) {
                return true;
            }
        }

        return false;
    }

    private static boolean tryShoreAutoJump(LivingEntity entity) {
        if (!entity.f_19862_) {
            return false;
        }

        Vec3 movement = entity.m_20184_();
        double directionX = movement.f_82479_;
        double directionZ = movement.f_82481_;
        double horizontalSpeed = Math.sqrt(directionX * directionX + directionZ * directionZ);

        // With horizontal motion under 0.01 the look vector gives the direction instead, and under
        // 0.001 there is no usable direction.
        if (horizontalSpeed < 0.01) {
            Vec3 look = entity.m_20154_();
            directionX = look.f_82479_;
            directionZ = look.f_82481_;
            horizontalSpeed = Math.sqrt(directionX * directionX + directionZ * directionZ);
        }

        if (horizontalSpeed < 0.001) {
            return false;
        }

        directionX /= horizontalSpeed;
        directionZ /= horizontalSpeed;

        Level level = entity.m_9236_();
        // Samples the block 0.65 ahead along the unit direction and 0.1 above the feet.
        BlockPos shorePosition = BlockPos.m_274561_(
                entity.m_20185_() + directionX * 0.65,
                entity.m_20186_() + 0.1,
                entity.m_20189_() + directionZ * 0.65
        );
        VoxelShape shoreShape = level.m_8055_(shorePosition).m_60812_(level, shorePosition);

        if (shoreShape.m_83281_()) {
            return false;
        }

        double shoreTop = shorePosition.m_123342_() + shoreShape.m_83297_(Direction.Axis.Y);
        double requiredHeight = shoreTop - entity.m_20186_();

        // Only steps higher than 0.05 and at most 1.1 qualify. Example: feet at 63.92 and a full
        // block at y 64 give shoreTop 65 and requiredHeight 1.08, so the jump proceeds.
        if (requiredHeight <= 0.05 || requiredHeight > 1.1) {
            return false;
        }

        double forwardCheck = 0.35;
        // The entity box is moved 0.35 forward and lifted just past the step, and the jump goes
        // ahead only if m_45756_ returns true for that box.
        AABB landingBox = entity.m_20191_().m_82386_(directionX * forwardCheck, requiredHeight + 0.01, directionZ * forwardCheck);
        if (!level.m_45756_(entity, landingBox)) {
            return false;
        }

        // Horizontal speed is kept but raised to at least 0.12, and the upward 0.42 exceeds
        // walkOnWater's 0.15 limit on the next tick.
        double preservedSpeed = Math.max(Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_), 0.12);
        entity.m_20334_(directionX * preservedSpeed, 0.42, directionZ * preservedSpeed);
        entity.m_6853_(false);
        entity.f_19789_ = 0.0F;

        if (entity instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_19864_ = true;
        }

        return true;
    }

    private static boolean isWaterWalkingDisabled(Player player) {
        return getPersistedData(player).m_128471_(WATER_WALKING_DISABLED);
    }

    private static void setWaterWalkingDisabled(Player player, boolean disabled) {
        getPersistedData(player).m_128379_(WATER_WALKING_DISABLED, disabled);
    }

    private static CompoundTag getPersistedData(Player player) {
        CompoundTag root = player.getPersistentData();
        // Tag type 10 is the NBT compound id, so a missing key or one of another type is replaced
        // by an empty compound.
        if (!root.m_128425_(PERSISTED_DATA, 10)) {
            root.m_128365_(PERSISTED_DATA, new CompoundTag());
        }
        return root.m_128469_(PERSISTED_DATA);
    }

    /**
     * Carries the desired state rather than a toggle, so the server simply copies the client's
     * value and a repeated message changes nothing.
     */
    public static class ToggleWaterWalkingMessage {
        private final boolean disabled;

        public ToggleWaterWalkingMessage(boolean disabled) {
            this.disabled = disabled;
        }

        public static void encode(ToggleWaterWalkingMessage message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.disabled);
        }

        public static ToggleWaterWalkingMessage decode(FriendlyByteBuf buffer) {
            return new ToggleWaterWalkingMessage(buffer.readBoolean());
        }

        public static void handle(ToggleWaterWalkingMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // A message with no sending player is ignored.
                if (player == null) {
                    return;
                }

                setWaterWalkingDisabled(player, message.disabled);

                // Disabling restores the flag and drops the player right away instead of waiting
                // for the next player tick.
                if (message.disabled) {
                    restoreGravity(player);
                    releaseWaterWalkingMotion(player);
                    player.f_19864_ = true;
                }

                // The status text is built from the new value, so it always matches what was just
                // stored.
                String status = message.disabled ? "Water Walking: OFF" : "Water Walking: ON";
                ChatFormatting color = message.disabled ? ChatFormatting.RED : ChatFormatting.AQUA;
                player.m_5661_(Component.m_237113_(status).m_130940_(color), true);
            });
            context.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ClientModEvents {
        /**
         * Registered under the misc category with key code 46 as its default.
         */
        public static final KeyMapping TOGGLE_WATER_WALKING = new KeyMapping(
                "key.culling.toggle_water_walking",
                InputConstants.Type.KEYSYM,
                46,
                "key.categories.misc"
        );

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_WATER_WALKING);
        }
    }

    @Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ClientForgeEvents {
        @SubscribeEvent
        public static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
            // The client keeps its own copy of the flag, so it is carried to the new local player
            // here.
            setWaterWalkingDisabled(event.getNewPlayer(), isWaterWalkingDisabled(event.getOldPlayer()));
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }

            Minecraft minecraft = Minecraft.m_91087_();
            // Presses are ignored while there is no local player or f_91080_ is non-null.
            if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
                return;
            }

            // Each queued press flips the flag and sends one message, so two presses in one tick
            // send two messages and end at the starting value.
            while (ClientModEvents.TOGGLE_WATER_WALKING.m_90859_()) {
                boolean nowDisabled = !isWaterWalkingDisabled(minecraft.f_91074_);
                setWaterWalkingDisabled(minecraft.f_91074_, nowDisabled);
                if (nowDisabled) {
                    releaseWaterWalkingMotion(minecraft.f_91074_);
                }
                WATER_NETWORK.sendToServer(new ToggleWaterWalkingMessage(nowDisabled));
            }
        }
    }
}
