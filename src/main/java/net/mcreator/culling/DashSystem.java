/*
 * Runs a server-side, charge-based horizontal dash for players: a client sends an empty
 * DashRequestMessage, and the server checks eligibility, spends a charge and records an ActiveDash
 * keyed by the player's UUID. Each player tick START advances that dash a slice at a time: it
 * sweeps the player's box forward in small steps, breaks any breakable wall that has open space
 * behind it, and sets the player's velocity to the distance cleared. Charges are kept in the
 * player's persistent NBT as a queue of cooldowns where only the front entry counts down at tick
 * END, and every change is pushed to the owning client with DashSyncMessage. Flags and effects
 * changed while dashing are saved in static UUID maps and put back at a later tick start, on
 * logout or on clone. Enhanced dashes add invisibility and a flash-step particle trail that
 * clients draw from FlashStepParticleMessage.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each SubscribeEvent method here is a static listener on the Forge bus for the "culling" mod, so
 * tick, login, respawn, clone and logout handling needs no manual registration.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DashSystem {
    /**
     * Capacity is BASE_CHARGES plus whatever PhysicalGiftPerkSystem.extraDashCharges adds, while
     * stored queues and client values are capped at MAX_CHARGES.
     */
    private static final int BASE_CHARGES = 3;
    private static final int MAX_CHARGES = 4;
    /**
     * Default length of one queue entry; because only the front entry counts down, refilling three
     * spent charges at this default takes 3 × 180 = 540 ticks, unless
     * OvertimeWorkerPerkSystem.cooldownTicks returns something else.
     */
    private static final int CHARGE_COOLDOWN_TICKS = 180;

    /**
     * Dash length in ticks is max(MINIMUM_DASH_TICKS, ceil(distance / MAXIMUM_DISTANCE_PER_TICK)),
     * so short dashes are still spread over at least three ticks.
     */
    private static final int MINIMUM_DASH_TICKS = 3;
    private static final double BASE_DISTANCE = 6.0;
    private static final double MAX_DISTANCE = 22.0;
    private static final double MAXIMUM_DISTANCE_PER_TICK = 3.75;
    private static final double DASH_HOVER_VELOCITY = 0.03;
    private static final double BASE_MOVEMENT_SPEED = 0.1;
    /**
     * Used both as the sweep increment in prepareDashMovement and as the probe increment past a
     * wall in breakDashObstacles.
     */
    private static final double COLLISION_STEP = 0.2;
    /**
     * The probe loop goes 0.2, 0.4 … 2.6 past the blocked box (13 probes), because 2.8 exceeds
     * 2.75 + 0.001.
     */
    private static final double MAXIMUM_BREAKTHROUGH_DEPTH = 2.75;
    private static final int FAST_DASH_INVISIBILITY_TICKS = 40;
    /**
     * Blocks whose hardness is above the dash's threshold stop the dash; enhanced dashes use the
     * higher value.
     */
    private static final float NORMAL_BREAK_HARDNESS = 3.0F;
    private static final float ENHANCED_BREAK_HARDNESS = 6.0F;

    /**
     * Compared with the technique number read by reflection; a match makes the dash enhanced.
     */
    private static final int NAOYA_TECHNIQUE = 19;
    /**
     * Value of the "skill" persistent double that suppressJjcSpeedIsPower clears while dashing.
     */
    private static final double SPEED_IS_POWER_SKILL = 1907.0;

    /**
     * Dash data lives at persistentData → PlayerPersisted → CullingDash, holding the Initialized
     * flag, DataVersion and the Cooldowns int array.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA_ROOT = "CullingDash";
    private static final String INITIALIZED = "Initialized";
    private static final String DATA_VERSION = "DataVersion";
    private static final String COOLDOWNS = "Cooldowns";

    // Data version in which "Cooldowns" is a sequential recharge queue
    private static final int SEQUENTIAL_RECHARGE_VERSION = 2;

    private static final ResourceLocation PHYSICAL_GIFTED_EFFECT_ID = new ResourceLocation("jujutsucraft", "physical_gifted_effect");
    private static final ResourceLocation HIGH_SPEED_EFFECT_ID = new ResourceLocation("jujutsucraft", "high_speed");
    private static final ResourceLocation STUN_EFFECT_ID = new ResourceLocation("jujutsucraft", "stun");
    private static final ResourceLocation GUARD_BROKEN_EFFECT_ID = new ResourceLocation("culling", "guard_broken");

    private static final ResourceLocation DASH_SOUND_ONE = new ResourceLocation("culling", "dash1");
    private static final ResourceLocation DASH_SOUND_TWO = new ResourceLocation("culling", "dash2");
    private static final ResourceLocation FAST_DASH_SOUND_ONE = new ResourceLocation("culling", "fastdash1");
    private static final ResourceLocation FAST_DASH_SOUND_TWO = new ResourceLocation("culling", "fastdash2");

    private static final ResourceLocation DASH_LINES_PARTICLE_ID = new ResourceLocation("culling", "dashlines");
    private static final ResourceLocation FLASH_STEP_PARTICLE_ID = new ResourceLocation("culling", "flashstep");

    /**
     * Blocks carrying this tag are never broken by a dash, whatever their hardness.
     */
    private static final TagKey<Block> DOMAIN_BLOCK_TAG = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("jujutsucraft", "barrier"));

    /**
     * Client and server each accept only the exact string "2", so a side with a different channel
     * version is rejected.
     */
    private static final String NETWORK_VERSION = "2";
    private static final SimpleChannel DASH_NETWORK = createNetwork();

    /**
     * Server-only, in-memory dash state keyed by player UUID; none of it is written to NBT, and
     * the clone and logout handlers clear each player's entries.
     */
    private static final Map<UUID, ActiveDash> ACTIVE_DASHES = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> DASH_SILENCE_RESTORES = new ConcurrentHashMap<>();
    private static final Map<UUID, MobEffectInstance> DASH_HIGH_SPEED_RESTORES = new ConcurrentHashMap<>();
    private static final Map<UUID, FastDashTrail> FAST_DASH_TRAILS = new ConcurrentHashMap<>();

    /**
     * Client-side copies, written only by DashSyncMessage.handle and read by getClientCharges and
     * getClientCapacity.
     */
    private static volatile int clientCharges = BASE_CHARGES;
    private static volatile int clientCapacity = BASE_CHARGES;

    /**
     * Each flag makes its warning print once per run rather than every tick.
     */
    private static boolean jjrbWarningPrinted;
    private static boolean missingDashLinesWarningPrinted;
    private static boolean missingFlashStepWarningPrinted;

    /**
     * Registers three messages with fixed ids: 0 is the client-to-server request, 1 the charge
     * sync and 2 the flash-step particle; each runs its handler on the main thread.
     */
    private static SimpleChannel createNetwork() {
        SimpleChannel channel = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("culling", "dash"))
                .networkProtocolVersion(() -> NETWORK_VERSION)
                .clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
                .serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
                .simpleChannel();

        channel.messageBuilder(DashRequestMessage.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DashRequestMessage::encode)
                .decoder(DashRequestMessage::decode)
                .consumerMainThread(DashRequestMessage::handle)
                .add();

        channel.messageBuilder(DashSyncMessage.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DashSyncMessage::encode)
                .decoder(DashSyncMessage::decode)
                .consumerMainThread(DashSyncMessage::handle)
                .add();

        channel.messageBuilder(FlashStepParticleMessage.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FlashStepParticleMessage::encode)
                .decoder(FlashStepParticleMessage::decode)
                .consumerMainThread(FlashStepParticleMessage::handle)
                .add();

        return channel;
    }

    /**
     * Highest priority puts the dash step ahead of lower-priority START listeners on the same
     * player tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTickStart(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // A dash that ended last tick left its saved flag here; putting it back at the start of
        // the next tick, rather than when the dash ended, leaves the flag set through the rest of
        // the final dash tick.
        Boolean restoreSilent = DASH_SILENCE_RESTORES.remove(player.m_20148_());
        if (restoreSilent != null) {
            player.m_20225_(restoreSilent);
            restoreHighSpeedEffect(player);
        }

        ActiveDash dash = ACTIVE_DASHES.get(player.m_20148_());
        if (dash == null) {
            return;
        }

        // If any of these player states holds, the dash is dropped at once and the saved flag and
        // effect are restored now instead of being deferred.
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_()
                || player.m_21255_() || player.m_150110_().f_35935_) {
            ACTIVE_DASHES.remove(player.m_20148_());
            player.m_20225_(dash.wasSilentBeforeDash);
            restoreHighSpeedEffect(player);
            return;
        }

        // Keep the player silent and off the ground while dashing
        player.m_20225_(true);
        player.m_6853_(false);
        // Both are repeated every dash tick so anything set again during the dash is cleared
        // again.
        suppressJjcSpeedIsPower(player);
        suspendHighSpeedEffect(player);
        // Refreshing the effect and trail each tick keeps the fast dash hidden until 40 ticks
        // after the last dash tick, not the first.
        if (dash.invisible) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, FAST_DASH_INVISIBILITY_TICKS, 0, false, false, false));
            FAST_DASH_TRAILS.put(player.m_20148_(), new FastDashTrail(
                    dash.directionX, dash.directionZ, player.m_284548_().m_46467_() + FAST_DASH_INVISIBILITY_TICKS));
        }

        // The last slice is capped by what remains; moved can be smaller still when a wall stops
        // the sweep.
        double movementThisTick = Math.min(dash.distancePerTick, dash.remainingDistance);
        double moved = prepareDashMovement(player, dash.directionX, dash.directionZ, movementThisTick, dash.breakHardness);
        dash.remainingDistance -= moved;
        dash.ticksRemaining--;

        // Integer halving picks the midpoint: with 3 total ticks, ticksRemaining goes 3→2 (2 > 1)
        // then 2→1 (1 ≤ 1), so the lines appear on the second tick; fast dashes skip them.
        if (!dash.invisible && !dash.midEffectPlayed && dash.ticksRemaining <= dash.totalTicks / 2) {
            dash.midEffectPlayed = true;
            spawnNormalDashLines(player, dash.directionX, dash.directionZ, moved);
        }

        // Horizontal velocity equals exactly the distance cleared this tick, while the vertical
        // part is kept at least DASH_HOVER_VELOCITY so an upward motion is not cut down.
        Vec3 velocity = player.m_20184_();
        player.m_20334_(dash.directionX * moved, Math.max(velocity.f_82480_, DASH_HOVER_VELOCITY), dash.directionZ * moved);
        // The motion packet goes to the dashing player so their client follows the server-set
        // velocity.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        player.f_19864_ = true;

        // A shortfall of more than 0.001 means prepareDashMovement stopped early at an obstacle,
        // which ends the dash even with ticks left.
        boolean blocked = moved + 0.001 < movementThisTick;
        if (blocked || dash.ticksRemaining <= 0 || dash.remainingDistance <= 0.001) {
            if (!dash.invisible) {
                spawnNormalDashLines(player, dash.directionX, dash.directionZ, moved);
            }

            ACTIVE_DASHES.remove(player.m_20148_());
            // Queuing the restore also blocks tryStartDash until the next tick start has consumed
            // it, so dashes cannot chain within the same tick.
            DASH_SILENCE_RESTORES.put(player.m_20148_(), dash.wasSilentBeforeDash);
        }
    }

    @SubscribeEvent
    public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Runs every tick, so old data is migrated before the queue is read below.
        ensureInitialized(player);
        updateFastDashTrail(player);

        // With a queue of [1, 180], this tick turns it into [0, 180], drops the front and stores
        // [180], which frees one charge and syncs it; otherwise the decremented array is written
        // back.
        int[] cooldowns = getCooldowns(player);
        if (cooldowns.length > 0) {
            cooldowns[0]--;
            if (cooldowns[0] <= 0) {
                // Only the current front cooldown ticks down
                int[] remaining = Arrays.copyOfRange(cooldowns, 1, cooldowns.length);
                setCooldowns(player, remaining);
                synchronizeCharges(player);
            } else {
                setCooldowns(player, cooldowns);
            }
        }
    }

    /**
     * Sends the current counts on login so the client's defaults are replaced by stored values.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ensureInitialized(player);
        synchronizeCharges(player);
    }

    /**
     * Respawn resyncs charges; the queue itself was already copied by onPlayerClone.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            synchronizeCharges(player);
        }
    }

    /**
     * The CullingDash compound is carried from the old player object to the new one, so cooldowns
     * survive death and dimension copies.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag oldPersisted = getPersistedData(event.getOriginal());
        if (oldPersisted.m_128425_(DATA_ROOT, Tag.TAG_COMPOUND)) {
            getPersistedData(event.getEntity())
                    .m_128365_(DATA_ROOT, oldPersisted.m_128469_(DATA_ROOT).m_6426_());
        }

        // In-memory state is keyed by the old object's UUID and is discarded rather than moved,
        // ending any dash in progress.
        UUID oldPlayerId = event.getOriginal().m_20148_();
        ACTIVE_DASHES.remove(oldPlayerId);
        DASH_SILENCE_RESTORES.remove(oldPlayerId);
        FAST_DASH_TRAILS.remove(oldPlayerId);

        // A high-speed effect suspended by a dash is the one piece of in-memory state given to the
        // new player.
        MobEffectInstance savedHighSpeed = DASH_HIGH_SPEED_RESTORES.remove(oldPlayerId);
        if (savedHighSpeed != null && event.getEntity() instanceof ServerPlayer newPlayer) {
            newPlayer.m_7292_(savedHighSpeed);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // An active dash and a pending restore both hold a saved flag; each found is applied
        // before the player leaves, so the next login does not start with the dash value.
        ActiveDash active = ACTIVE_DASHES.remove(player.m_20148_());
        if (active != null) {
            player.m_20225_(active.wasSilentBeforeDash);
        }

        Boolean restoreSilent = DASH_SILENCE_RESTORES.remove(player.m_20148_());
        if (restoreSilent != null) {
            player.m_20225_(restoreSilent);
        }
        FAST_DASH_TRAILS.remove(player.m_20148_());
        restoreHighSpeedEffect(player);
    }

    /**
     * Entry point for a client request; every failed check returns without spending a charge or
     * changing the player.
     */
    private static void tryStartDash(ServerPlayer player) {
        ensureInitialized(player);

        // Pending restores count as busy, and getCharges reads the sequential queue after
        // ensureInitialized has migrated it.
        if (!isSorcerer(player) || !player.m_6084_() || player.m_5833_() || player.m_20159_()
                || player.m_21255_() || player.m_150110_().f_35935_
                || ACTIVE_DASHES.containsKey(player.m_20148_())
                || DASH_SILENCE_RESTORES.containsKey(player.m_20148_())
                || isActionBlocked(player) || !isOnDashGround(player)
                || getCharges(player) <= 0) {
            return;
        }

        // Only the horizontal part of the look vector is used; a look of (0.6, -0.64, 0.48) has
        // horizontal length 0.768 and gives direction (0.78125, 0.625).
        Vec3 look = player.m_20154_();
        double horizontalLength = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // Looking almost straight up or down leaves no usable horizontal direction, so no dash
        // starts.
        if (horizontalLength < 0.001) {
            return;
        }

        double directionX = look.f_82479_ / horizontalLength;
        double directionZ = look.f_82481_ / horizontalLength;

        // Dash distance scales with the movement speed attribute
        double movementSpeed = Math.max(BASE_MOVEMENT_SPEED, player.m_21133_(Attributes.f_22279_));
        // A movement speed of 0.2 gives 6 × 0.2 / 0.1 = 12 before the call with BASE_DISTANCE and
        // MAX_DISTANCE, and values below 0.1 are treated as 0.1, giving 6.
        double distance = Mth.m_14008_(BASE_DISTANCE * movementSpeed / BASE_MOVEMENT_SPEED, BASE_DISTANCE, MAX_DISTANCE);
        boolean enhanced = hasEnhancedDash(player);
        float breakHardness = enhanced ? ENHANCED_BREAK_HARDNESS : NORMAL_BREAK_HARDNESS;
        // A distance of 12 gives max(3, ceil(3.2)) = 4 ticks of 3.0 each; a distance of 6 gives
        // max(3, 2) = 3 ticks of 2.0 each.
        int dashTicks = Math.max(MINIMUM_DASH_TICKS, (int) Math.ceil(distance / MAXIMUM_DISTANCE_PER_TICK));
        // Saved before the flag is forced below, so restores return the player's own earlier
        // value.
        boolean wasSilentBeforeDash = player.m_20067_();

        playDashStartSound(player, enhanced);
        player.m_20225_(true);
        suppressJjcSpeedIsPower(player);
        suspendHighSpeedEffect(player);

        // The full distance becomes remainingDistance and the tick count fills both ticksRemaining
        // and totalTicks.
        ActiveDash dash = new ActiveDash(
                directionX, directionZ, distance, distance / dashTicks, dashTicks,
                breakHardness, enhanced, wasSilentBeforeDash);
        ACTIVE_DASHES.put(player.m_20148_(), dash);

        // Enhanced dashes are made invisible with a flash-step trail; normal dashes spawn dash
        // lines at the player's feet position with no forward offset.
        if (enhanced) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, FAST_DASH_INVISIBILITY_TICKS, 0, false, false, false));
            FAST_DASH_TRAILS.put(player.m_20148_(), new FastDashTrail(
                    directionX, directionZ, player.m_284548_().m_46467_() + FAST_DASH_INVISIBILITY_TICKS));
        } else {
            spawnNormalDashLines(player, directionX, directionZ, 0.0);
        }

        // The charge is taken only after all checks passed and the dash was recorded.
        spendCharge(player);
    }

    /**
     * Picks one of two sound variants by a random boolean, from the fast or normal pair.
     */
    private static void playDashStartSound(ServerPlayer player, boolean fastDash) {
        boolean useFirst = player.m_217043_().m_188499_();
        ResourceLocation soundId;
        if (fastDash) {
            soundId = useFirst ? FAST_DASH_SOUND_ONE : FAST_DASH_SOUND_TWO;
        } else {
            soundId = useFirst ? DASH_SOUND_ONE : DASH_SOUND_TWO;
        }

        // A sound missing from the registry skips playback without stopping the dash.
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        if (sound == null) {
            return;
        }

        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                sound, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /**
     * Spawns one particle at half the player's height, shifted forwardOffset along the dash
     * direction so the mid and end lines sit at the slice just covered.
     */
    private static void spawnNormalDashLines(ServerPlayer player, double directionX, double directionZ, double forwardOffset) {
        SimpleParticleType dashLines = getSimpleParticle(DASH_LINES_PARTICLE_ID, false);
        if (dashLines == null) {
            return;
        }

        player.m_284548_().m_8767_(dashLines,
                player.m_20185_() + directionX * forwardOffset,
                player.m_20186_() + player.m_20206_() * 0.5,
                player.m_20189_() + directionZ * forwardOffset,
                1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * The trail stops once the stored game time is passed, or once player.m_6084_() fails or the
     * invisibility effect is gone, whichever comes first.
     */
    private static void updateFastDashTrail(ServerPlayer player) {
        FastDashTrail trail = FAST_DASH_TRAILS.get(player.m_20148_());
        if (trail == null) {
            return;
        }

        long currentTime = player.m_284548_().m_46467_();
        if (currentTime > trail.expiresAt || !player.m_6084_() || !player.m_21023_(MobEffects.f_19609_)) {
            FAST_DASH_TRAILS.remove(player.m_20148_());
            return;
        }

        // Particles go out when player.f_19797_ is a multiple of 4, so one burst every four ticks.
        if (player.f_19797_ % 4 == 0) {
            spawnFastDashLines(player);
        }
    }

    /**
     * Looks up the particle on the server only to log a missing type; the position goes to the
     * player and everyone tracking them, whose clients spawn it.
     */
    private static void spawnFastDashLines(ServerPlayer player) {
        SimpleParticleType flashStep = getSimpleParticle(FLASH_STEP_PARTICLE_ID, true);
        if (flashStep == null) {
            return;
        }

        DASH_NETWORK.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new FlashStepParticleMessage(player.m_20148_(), player.m_20185_(),
                        player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_()));
    }

    /**
     * Returns null when the id is missing or not a SimpleParticleType, and logs a warning once per
     * particle kind.
     */
    private static SimpleParticleType getSimpleParticle(ResourceLocation id, boolean flashStep) {
        ParticleType<?> particle = ForgeRegistries.PARTICLE_TYPES.getValue(id);
        if (particle instanceof SimpleParticleType simpleParticle) {
            return simpleParticle;
        }

        if (flashStep) {
            if (!missingFlashStepWarningPrinted) {
                missingFlashStepWarningPrinted = true;
                LogUtils.getLogger().warn("Dash could not find the particle culling:flashstep.");
            }
        } else if (!missingDashLinesWarningPrinted) {
            missingDashLinesWarningPrinted = true;
            LogUtils.getLogger().warn("Dash could not find the particle culling:dashlines.");
        }

        return null;
    }

    /**
     * Removes the high-speed effect for the dash, keeping a copy to put back later.
     */
    private static void suspendHighSpeedEffect(ServerPlayer player) {
        MobEffect highSpeed = getEffect(HIGH_SPEED_EFFECT_ID);
        if (highSpeed == null) {
            return;
        }

        MobEffectInstance current = player.m_21124_(highSpeed);
        if (current == null) {
            return;
        }

        // putIfAbsent keeps the first copy saved during a dash, so if the effect is added again
        // mid-dash the original copy still wins.
        DASH_HIGH_SPEED_RESTORES.putIfAbsent(player.m_20148_(), new MobEffectInstance(current));
        player.m_21195_(highSpeed);
    }

    /**
     * The saved copy is removed either way, but re-applied only while player.m_6084_() holds.
     */
    private static void restoreHighSpeedEffect(ServerPlayer player) {
        MobEffectInstance saved = DASH_HIGH_SPEED_RESTORES.remove(player.m_20148_());
        if (saved != null && player.m_6084_()) {
            player.m_7292_(saved);
        }
    }

    /**
     * Clears the other mod's active skill state only when "skill" is within 0.001 of 1907; any
     * other skill is left alone.
     */
    private static void suppressJjcSpeedIsPower(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (Math.abs(data.m_128459_("skill") - SPEED_IS_POWER_SKILL) > 0.001) {
            return;
        }

        data.m_128347_("skill", 0.0);
        data.m_128379_("PRESS_Z", false);
        data.m_128347_("cnt10", 0.0);
    }

    /**
     * Blocked by the slowness instance when its m_19564_() value is 4 or more, or by either named
     * effect; missing effect registrations count as absent.
     */
    private static boolean isActionBlocked(ServerPlayer player) {
        MobEffectInstance slowness = player.m_21124_(MobEffects.f_19597_);
        return (slowness != null && slowness.m_19564_() >= 4)
                || hasEffect(player, STUN_EFFECT_ID)
                || hasEffect(player, GUARD_BROKEN_EFFECT_ID);
    }

    /**
     * A dash starts from solid ground, or from the water surface unless water walking is turned
     * off.
     */
    private static boolean isOnDashGround(ServerPlayer player) {
        return player.m_20096_() || isStandingOnEnabledWaterWalking(player);
    }

    private static boolean isStandingOnEnabledWaterWalking(ServerPlayer player) {
        // The disable flag is read from the same PlayerPersisted compound that holds dash data.
        if (getPersistedData(player).m_128471_("CullingWaterWalkingDisabled")) {
            return false;
        }

        Level level = player.m_9236_();
        // Samples the block 0.1 below the feet; that block must hold tagged fluid and the one
        // above it must not, so only the top layer of water counts.
        BlockPos waterPosition = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.1, player.m_20189_());
        FluidState fluid = level.m_6425_(waterPosition);
        if (!fluid.m_205070_(FluidTags.f_13131_)
                || level.m_6425_(waterPosition.m_7494_()).m_205070_(FluidTags.f_13131_)) {
            return false;
        }

        // If that fluid reports a height of 0.9 in block 62, the surface is 62.9 and feet from
        // 62.78 up to 63.1 count as standing on it.
        double surface = waterPosition.m_123342_() + fluid.m_76155_(level, waterPosition);
        return player.m_20186_() >= surface - 0.12 && player.m_20186_() <= surface + 0.2;
    }

    /**
     * Any one of the four sources is enough; an unreadable technique number yields
     * Integer.MIN_VALUE, which never equals 19.
     */
    private static boolean hasEnhancedDash(ServerPlayer player) {
        return PhysicalGiftPerkSystem.hasFlashstep(player)
                || AwakenedSystem.isAwakened(player)
                || getCurrentTechniqueNumber(player) == NAOYA_TECHNIQUE
                || hasEffect(player, PHYSICAL_GIFTED_EFFECT_ID);
    }

    /**
     * Tests the path only and breaks walls along it; it moves nothing, and the caller turns the
     * returned distance into velocity.
     */
    private static double prepareDashMovement(ServerPlayer player, double directionX, double directionZ,
            double requestedDistance, float breakHardness) {
        double moved = 0.0;
        AABB startingBox = player.m_20191_();

        // A request of 3.0 is tested in 0.2 steps, each box offset from the starting box by the
        // full distance tested so far, so rounding errors do not build up.
        while (moved + 0.001 < requestedDistance) {
            double step = Math.min(COLLISION_STEP, requestedDistance - moved);
            double testedDistance = moved + step;
            double moveX = directionX * testedDistance;
            double moveZ = directionZ * testedDistance;
            AABB candidateBox = startingBox.m_82386_(moveX, 0.0, moveZ);

            // Walls are broken before the free-space test, so a cleared box can pass; the first
            // step that fails leaves moved at the last good distance.
            if (!breakDashObstacles(player, candidateBox, directionX, directionZ, breakHardness)
                    || !player.m_9236_().m_45756_(player, candidateBox)) {
                break;
            }

            moved = testedDistance;
        }

        return moved;
    }

    /**
     * Returns true when the box hits nothing or every block in the way could be broken, and false
     * when the wall is too thick or any block in it is protected.
     */
    private static boolean breakDashObstacles(ServerPlayer player, AABB candidateBox, double directionX, double directionZ,
            float breakHardness) {
        ServerLevel level = player.m_284548_();
        LinkedHashSet<BlockPos> obstacles = collectDashObstacles(level, candidateBox);
        if (obstacles.isEmpty()) {
            return true;
        }

        boolean foundOpenExit = false;
        // Each probe that still hits blocks adds them to the set, so the final set covers the
        // whole wall up to the first open box.
        for (double depth = COLLISION_STEP; depth <= MAXIMUM_BREAKTHROUGH_DEPTH + 0.001; depth += COLLISION_STEP) {
            AABB probeBox = candidateBox.m_82386_(directionX * depth, 0.0, directionZ * depth);
            LinkedHashSet<BlockPos> probeObstacles = collectDashObstacles(level, probeBox);
            if (probeObstacles.isEmpty()) {
                foundOpenExit = true;
                break;
            }

            obstacles.addAll(probeObstacles);
        }

        // With no open box within the probe range, nothing is broken and the sweep stops at this
        // step.
        if (!foundOpenExit) {
            return false;
        }

        // Remove walls only after the full path has been validated
        for (BlockPos position : obstacles) {
            // All blocks are checked before any is removed, so a single protected block leaves the
            // whole wall standing.
            BlockState state = level.m_8055_(position);
            if (!canDashBreakBlock(player, position, state, breakHardness)) {
                return false;
            }
        }

        // LinkedHashSet keeps the order in which blocks were found and holds each position once
        // even when several probes hit it.
        for (BlockPos position : obstacles) {
            removeBlockSilently(player, position);
        }

        playWallBreakImpact(player, candidateBox);

        return true;
    }

    /**
     * Gathers non-air blocks whose collision shape actually overlaps the box, not just every block
     * the box touches.
     */
    private static LinkedHashSet<BlockPos> collectDashObstacles(ServerLevel level, AABB box) {
        LinkedHashSet<BlockPos> obstacles = new LinkedHashSet<>();
        // The 0.001 nudges keep boundary blocks out: a box ending exactly at x = 11.0 maps to
        // block 10, not 11, and a floor just below the feet is not picked up through rounding.
        BlockPos minimum = BlockPos.m_274561_(box.f_82288_, box.f_82289_ + 0.001, box.f_82290_);
        BlockPos maximum = BlockPos.m_274561_(box.f_82291_ - 0.001, box.f_82292_ - 0.001, box.f_82293_ - 0.001);

        for (BlockPos mutablePosition : BlockPos.m_121940_(minimum, maximum)) {
            BlockPos position = mutablePosition.m_7949_();
            BlockState state = level.m_8055_(position);
            if (state.m_60795_()) {
                continue;
            }

            VoxelShape collision = state.m_60812_(level, position);
            if (collision.m_83281_() || !shapeIntersectsBox(collision, position, box)) {
                continue;
            }

            obstacles.add(position);
        }

        return obstacles;
    }

    /**
     * Plays one sound and one particle at the centre of the box where the wall was met.
     */
    private static void playWallBreakImpact(ServerPlayer player, AABB impactBox) {
        ServerLevel level = player.m_284548_();
        double x = (impactBox.f_82288_ + impactBox.f_82291_) * 0.5;
        double y = (impactBox.f_82289_ + impactBox.f_82292_) * 0.5;
        double z = (impactBox.f_82290_ + impactBox.f_82293_) * 0.5;
        level.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8F, 1.0F);
        level.m_8767_(ParticleTypes.f_123813_, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Shape boxes are stored relative to the block, so each is moved to the block's position
     * before the overlap test.
     */
    private static boolean shapeIntersectsBox(VoxelShape shape, BlockPos position, AABB box) {
        for (AABB localBox : shape.m_83299_()) {
            if (localBox.m_82338_(position).m_82381_(box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides the barrier tag, two specific blocks are refused outright.
     */
    private static boolean canDashBreakBlock(ServerPlayer player, BlockPos position, BlockState state, float breakHardness) {
        ServerLevel level = player.m_284548_();
        if (state.m_204336_(DOMAIN_BLOCK_TAG)
                || state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(Blocks.f_50375_)) {
            return false;
        }

        // Negative hardness, or any hardness above the dash's threshold, makes the block
        // unbreakable here.
        float hardness = state.m_60800_(level, position);
        if (hardness < 0.0F || hardness > breakHardness) {
            return false;
        }

        // Blocks holding a block entity are refused unless they are chests, whose contents
        // removeBlockSilently drops first.
        BlockEntity blockEntity = level.m_7702_(position);
        if (blockEntity != null && !(state.m_60734_() instanceof ChestBlock)) {
            return false;
        }

        // Other listeners can cancel the Forge break event, and a cancelled event keeps the block.
        BlockEvent.BreakEvent breakEvent = new BlockEvent.BreakEvent(level, position, state, player);
        return !MinecraftForge.EVENT_BUS.post(breakEvent);
    }

    /**
     * The state is read again because earlier removals in the same loop may already have cleared
     * this position.
     */
    private static void removeBlockSilently(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(position);
        if (state.m_60795_()) {
            return;
        }

        BlockEntity blockEntity = level.m_7702_(position);
        // Chest contents are dropped into the world and the container is emptied before the block
        // is replaced with air.
        if (state.m_60734_() instanceof ChestBlock && blockEntity instanceof Container container) {
            Containers.m_19002_(level, position, container);
            container.m_6211_();
        }

        level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Appends one cooldown to the back of the queue, unless the queue already holds a full
     * capacity of entries.
     */
    private static void spendCharge(ServerPlayer player) {
        int[] oldCooldowns = getCooldowns(player);
        if (oldCooldowns.length >= getCapacity(player)) {
            return;
        }

        // One charge can be consumed even when several are already recharging
        int[] newCooldowns = Arrays.copyOf(oldCooldowns, oldCooldowns.length + 1);
        newCooldowns[newCooldowns.length - 1] = OvertimeWorkerPerkSystem.cooldownTicks(player, CHARGE_COOLDOWN_TICKS);
        setCooldowns(player, newCooldowns);
        synchronizeCharges(player);
    }

    /**
     * Charges are capacity minus queued cooldowns: capacity 3 with two entries gives 1, and the
     * result is bounded between 0 and capacity.
     */
    private static int getCharges(Player player) {
        return Mth.m_14045_(getCapacity(player) - getCooldowns(player).length, 0, getCapacity(player));
    }

    /**
     * Read on the client from the last synced values.
     */
    public static int getClientCharges() {
        return Mth.m_14045_(clientCharges, 0, clientCapacity);
    }

    /**
     * Only a ServerPlayer gets perk charges; any other Player gets BASE_CHARGES.
     */
    private static int getCapacity(Player player) {
        return BASE_CHARGES + (player instanceof ServerPlayer serverPlayer
                ? PhysicalGiftPerkSystem.extraDashCharges(serverPlayer) : 0);
    }

    public static int getClientCapacity() {
        return clientCapacity;
    }

    /**
     * Lets perk code push a new capacity to the client at once after a perk change.
     */
    public static void refreshPerkCapacity(ServerPlayer player) {
        ensureInitialized(player);
        synchronizeCharges(player);
    }

    /**
     * Stored arrays longer than MAX_CHARGES are truncated on read, so a stray long array never
     * counts as more than four spent charges.
     */
    private static int[] getCooldowns(Player player) {
        int[] stored = getDashData(player).m_128465_(COOLDOWNS);
        if (stored.length <= MAX_CHARGES) {
            return stored;
        }

        return Arrays.copyOf(stored, MAX_CHARGES);
    }

    private static void setCooldowns(Player player, int[] cooldowns) {
        getDashData(player).m_128385_(COOLDOWNS, cooldowns);
    }

    /**
     * New players start with an empty queue at the current version, and older data is rewritten
     * only once.
     */
    private static void ensureInitialized(Player player) {
        CompoundTag data = getDashData(player);
        if (!data.m_128471_(INITIALIZED)) {
            data.m_128379_(INITIALIZED, true);
            data.m_128405_(DATA_VERSION, SEQUENTIAL_RECHARGE_VERSION);
            data.m_128385_(COOLDOWNS, new int[0]);
            return;
        }

        // Old data kept one independent timer per spent charge; it becomes a queue of the same
        // length capped at four, each entry reset to 180, so [37, 120] becomes [180, 180].
        if (data.m_128451_(DATA_VERSION) < SEQUENTIAL_RECHARGE_VERSION) {
            int missingCharges = Math.min(data.m_128465_(COOLDOWNS).length, MAX_CHARGES);
            int[] sequentialQueue = new int[missingCharges];
            Arrays.fill(sequentialQueue, CHARGE_COOLDOWN_TICKS);
            data.m_128385_(COOLDOWNS, sequentialQueue);
            data.m_128405_(DATA_VERSION, SEQUENTIAL_RECHARGE_VERSION);
        }
    }

    /**
     * Sends charges and capacity only to the owning player.
     */
    private static void synchronizeCharges(ServerPlayer player) {
        DASH_NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
                new DashSyncMessage(getCharges(player), getCapacity(player)));
    }

    private static boolean hasEffect(LivingEntity entity, ResourceLocation effectId) {
        MobEffect effect = getEffect(effectId);
        return effect != null && entity.m_21023_(effect);
    }

    private static MobEffect getEffect(ResourceLocation effectId) {
        return ForgeRegistries.MOB_EFFECTS.getValue(effectId);
    }

    private static boolean isSorcerer(ServerPlayer player) {
        // Read the JJC player variables reflectively so the mod is not a hard dependency
        try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capabilityObject instanceof Capability<?> capability)) {
                return false;
            }

            Object variables = player.getCapability(capability).resolve().orElse(null);
            if (variables == null) {
                return false;
            }

            // Eligible only when PlayerProfession is within 0.001 of zero and PlayerCurseTechnique
            // is above zero.
            double profession = variables.getClass().getField("PlayerProfession").getDouble(variables);
            double technique = variables.getClass().getField("PlayerCurseTechnique").getDouble(variables);
            return Math.abs(profession) < 0.001 && technique > 0.0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Calls the resolver by reflection; a missing class or a failing call logs once and returns
     * Integer.MIN_VALUE.
     */
    private static int getCurrentTechniqueNumber(Entity entity) {
        try {
            Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
            Object result = resolver.getMethod("getCurrentTechniqueNumber", Entity.class).invoke(null, entity);
            return ((Number) result).intValue();
        } catch (Throwable exception) {
            if (!jjrbWarningPrinted) {
                jjrbWarningPrinted = true;
                LogUtils.getLogger().warn("Could not read the current JJRB technique for Dash.", exception);
            }
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Creates the PlayerPersisted compound on first use so callers always get a tag to write into.
     */
    private static CompoundTag getPersistedData(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) {
            root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
        }
        return root.m_128469_(PLAYER_PERSISTED);
    }

    /**
     * Creates the CullingDash compound under PlayerPersisted on first use.
     */
    private static CompoundTag getDashData(Player player) {
        CompoundTag persisted = getPersistedData(player);
        if (!persisted.m_128425_(DATA_ROOT, Tag.TAG_COMPOUND)) {
            persisted.m_128365_(DATA_ROOT, new CompoundTag());
        }
        return persisted.m_128469_(DATA_ROOT);
    }

    /**
     * Per-dash progress owned by ACTIVE_DASHES; remainingDistance and ticksRemaining shrink each
     * START tick until either runs out or the path is blocked.
     */
    private static class ActiveDash {
        private final double directionX;
        private final double directionZ;
        private final double distancePerTick;
        private final float breakHardness;
        private final boolean invisible;
        private final boolean wasSilentBeforeDash;
        private final int totalTicks;
        private double remainingDistance;
        private int ticksRemaining;
        private boolean midEffectPlayed;

        private ActiveDash(double directionX, double directionZ, double remainingDistance, double distancePerTick,
                int ticksRemaining, float breakHardness, boolean invisible, boolean wasSilentBeforeDash) {
            this.directionX = directionX;
            this.directionZ = directionZ;
            this.remainingDistance = remainingDistance;
            this.distancePerTick = distancePerTick;
            this.ticksRemaining = ticksRemaining;
            this.totalTicks = ticksRemaining;
            this.breakHardness = breakHardness;
            this.invisible = invisible;
            this.wasSilentBeforeDash = wasSilentBeforeDash;
        }
    }

    /**
     * Holds the game time after which updateFastDashTrail stops sending flash-step particles.
     */
    private static class FastDashTrail {
        private final double directionX;
        private final double directionZ;
        private final long expiresAt;

        private FastDashTrail(double directionX, double directionZ, long expiresAt) {
            this.directionX = directionX;
            this.directionZ = directionZ;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Carries no fields; the server decides everything from its own state, so encode writes
     * nothing and decode just builds a new instance.
     */
    public static class DashRequestMessage {
        public static void encode(DashRequestMessage message, FriendlyByteBuf buffer) {
        }

        public static DashRequestMessage decode(FriendlyByteBuf buffer) {
            return new DashRequestMessage();
        }

        /**
         * The sender is resolved inside the queued task, and a null sender is ignored.
         */
        public static void handle(DashRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    tryStartDash(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client snapshot of current charges and capacity.
     */
    public static class DashSyncMessage {
        private final int charges;
        private final int capacity;

        public DashSyncMessage(int charges, int capacity) {
            this.charges = charges;
            this.capacity = capacity;
        }

        /**
         * Charges are written before capacity, and decode must read them back in that same order.
         */
        public static void encode(DashSyncMessage message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.charges);
            buffer.m_130130_(message.capacity);
        }

        public static DashSyncMessage decode(FriendlyByteBuf buffer) {
            return new DashSyncMessage(buffer.m_130242_(), buffer.m_130242_());
        }

        /**
         * Capacity is bounded to 3..4 first so the charges bound can use the new capacity.
         */
        public static void handle(DashSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                clientCapacity = Mth.m_14045_(message.capacity, BASE_CHARGES, MAX_CHARGES);
                clientCharges = Mth.m_14045_(message.charges, 0, clientCapacity);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * World position for one flash-step particle, plus the UUID of the dashing player so their own
     * client can skip it.
     */
    public static class FlashStepParticleMessage {
        private final UUID ownerId;
        private final double x;
        private final double y;
        private final double z;

        public FlashStepParticleMessage(UUID ownerId, double x, double y, double z) {
            this.ownerId = ownerId;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Field order UUID, x, y, z must match decode.
         */
        public static void encode(FlashStepParticleMessage message, FriendlyByteBuf buffer) {
            buffer.m_130077_(message.ownerId);
            buffer.writeDouble(message.x);
            buffer.writeDouble(message.y);
            buffer.writeDouble(message.z);
        }

        public static FlashStepParticleMessage decode(FriendlyByteBuf buffer) {
            return new FlashStepParticleMessage(buffer.m_130259_(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        }

        /**
         * DistExecutor keeps the client-only spawn code from being run on a dedicated server.
         */
        public static void handle(FlashStepParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientFlashStepParticles.spawn(message)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-only holder so the client classes referenced inside load only on the client.
     */
    @OnlyIn(Dist.CLIENT)
    private static class ClientFlashStepParticles {
        private static void spawn(FlashStepParticleMessage message) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
                return;
            }

            // The owner's own client skips the particle when the m_90612_() check on the
            // m_92176_() option holds; everyone else draws it.
            if (minecraft.f_91074_.m_20148_().equals(message.ownerId)
                    && minecraft.f_91066_.m_92176_().m_90612_()) {
                return;
            }

            SimpleParticleType flashStep = getSimpleParticle(FLASH_STEP_PARTICLE_ID, true);
            if (flashStep == null) {
                return;
            }

            minecraft.f_91073_.m_7106_(flashStep, message.x, message.y, message.z, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Client-side trigger; the message carries no data, so charges and eligibility are decided
     * only by the server.
     */
    public static void sendDashRequestFromClient() {
        DASH_NETWORK.sendToServer(new DashRequestMessage());
    }
}
