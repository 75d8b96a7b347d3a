/*
 * Plays two sound cues for jujutsucraft domain barriers on the server and holds the client half
 * that plays one of them. Each server tick, players inside a barrier whose caster has the Failed
 * flag get a start packet on the domain_sounds channel, and players who have left every such
 * barrier get a stop packet. CLASH_LISTENERS remembers who was told to start, so each change is
 * sent only once. Barrier entities are recorded when they join a level and polled until they set
 * Break; the shatter sound then plays once to nearby players, with repeats at the same rounded
 * center suppressed for FORGET_SHATTER_AFTER_TICKS. On the client, ClientEvents tracks at most one
 * looping ClashLoopSound.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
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
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainSoundSystem {
    private static final String NETWORK_VERSION = "1";
    private static final ResourceLocation ACTIVE_DOMAIN_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
    private static final ResourceLocation DOMAIN_ENTITY_ID = new ResourceLocation("jujutsucraft", "domain_expansion_entity");
    private static final ResourceLocation CLASH_SOUND_ID = new ResourceLocation("culling", "domain_clash");
    private static final ResourceLocation SHATTER_SOUND_ID = new ResourceLocation("culling", "domain_shatter");
    /**
     * Used when reflection fails or yields zero or less; with it the clash zone reaches 21.5
     * blocks from the center and the shatter hearing range 38.
     */
    private static final double DEFAULT_DOMAIN_RADIUS = 22.0D;
    /**
     * A shatter whose rounded center repeats within this many ticks of the last one is not
     * replayed; older history entries are purged every tick.
     */
    private static final int FORGET_SHATTER_AFTER_TICKS = 100;
    /**
     * Set on the barrier entity's persistent data once its shatter has been handled, so later
     * ticks skip that entity.
     */
    private static final String SHATTER_PLAYED_TAG = "CullingDomainShatterSoundPlayed";

    /**
     * Players who have been sent a start packet and not yet a stop packet.
     */
    private static final Set<UUID> CLASH_LISTENERS = ConcurrentHashMap.newKeySet();
    /**
     * Rounded barrier center mapped to the tick of its last shatter sound.
     */
    private static final Map<BarrierKey, Long> RECENT_SHATTERS = new ConcurrentHashMap<>();
    /**
     * Barrier entity UUID mapped to its dimension, so the entity can be looked up in the right
     * level each tick; entries leave once the entity can't be found or is flagged by the removal
     * check.
     */
    private static final Map<UUID, ResourceKey<Level>> DOMAIN_ENTITIES = new ConcurrentHashMap<>();

    /**
     * Both sides must report exactly NETWORK_VERSION, or the channel rejects the connection.
     */
    private static final SimpleChannel NETWORK = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("culling", "domain_sounds"))
            .networkProtocolVersion(() -> NETWORK_VERSION)
            .clientAcceptedVersions(NETWORK_VERSION::equals)
            .serverAcceptedVersions(NETWORK_VERSION::equals)
            .simpleChannel();

    static {
        // Message id 0 travels server to client only, and its handler is run on the receiving
        // side's main thread.
        NETWORK.messageBuilder(ClashSoundMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClashSoundMessage::encode)
                .decoder(ClashSoundMessage::decode)
                .consumerMainThread(ClashSoundMessage::handle)
                .add();
    }

    private DomainSoundSystem() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only entities whose registered type id equals DOMAIN_ENTITY_ID are recorded, and only
        // when the level check fails.
        if (!event.getLevel().m_5776_() && isDomainEntity(event.getEntity()))
            DOMAIN_ENTITIES.put(event.getEntity().m_20148_(), event.getLevel().m_46472_());
    }

    /**
     * LOWEST priority makes this run after the other subscribers to the end-of-tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            return;

        // One level's clock is the time base for the shatter history in every dimension.
        long now = server.m_129783_().m_46467_();
        updateDomainClashes(server);
        updateBarrierShatters(server, now);
        // Cleanup runs after the updates, so an entry written this tick is at most zero ticks old
        // and survives.
        cleanupShatterHistory(now);
    }

    private static void updateDomainClashes(MinecraftServer server) {
        MobEffect activeDomain = ForgeRegistries.MOB_EFFECTS.getValue(ACTIVE_DOMAIN_ID);
        // If the effect id isn't registered, clash handling is skipped and CLASH_LISTENERS keeps
        // its current members, with no stop packets sent.
        if (activeDomain == null)
            return;

        Map<BarrierKey, BarrierSnapshot> clashingBarriers = new HashMap<>();
        for (ServerPlayer caster : server.m_6846_().m_11314_()) {
            if (!caster.m_6084_() || !caster.m_21023_(activeDomain))
                continue;

            CompoundTag data = caster.getPersistentData();
            double centerX = data.m_128459_("x_pos_doma");
            double centerY = data.m_128459_("y_pos_doma");
            double centerZ = data.m_128459_("z_pos_doma");
            double radius = getDomainRadius(caster.m_284548_());
            // Casters whose centers round to the same block share one key, and putIfAbsent keeps
            // the first caster's exact center and radius.
            BarrierKey key = BarrierKey.of(caster.m_284548_(), centerX, centerY, centerZ);

            if (data.m_128471_("Failed"))
                clashingBarriers.putIfAbsent(key, new BarrierSnapshot(caster.m_284548_(), centerX, centerY, centerZ, radius));
        }

        Set<UUID> insideActiveClash = new HashSet<>();
        for (BarrierSnapshot barrier : clashingBarriers.values()) {
            // With radius 22 the zone is 21.5 blocks (squared 462.25), compared against squared
            // distance to avoid a square root; a radius of 1.5 or less still gives a zone of 1.
            double insideRadius = Math.max(1.0D, barrier.radius - 0.5D);
            double insideRadiusSqr = insideRadius * insideRadius;
            for (ServerPlayer listener : barrier.level.m_6907_()) {
                double dx = listener.m_20185_() - barrier.centerX;
                double dy = listener.m_20186_() - barrier.centerY;
                double dz = listener.m_20189_() - barrier.centerZ;
                if (dx * dx + dy * dy + dz * dz <= insideRadiusSqr)
                    insideActiveClash.add(listener.m_20148_());
            }
        }

        // add returns false for players already told, so a start packet goes out once each time a
        // player enters.
        for (UUID listenerId : insideActiveClash) {
            ServerPlayer listener = server.m_6846_().m_11259_(listenerId);
            if (listener != null && CLASH_LISTENERS.add(listenerId))
                sendClashState(listener, true);
        }

        // Anyone no longer inside gets a stop packet if still online; players who went offline are
        // dropped without one.
        Iterator<UUID> iterator = CLASH_LISTENERS.iterator();
        while (iterator.hasNext()) {
            UUID listenerId = iterator.next();
            if (insideActiveClash.contains(listenerId))
                continue;

            ServerPlayer listener = server.m_6846_().m_11259_(listenerId);
            if (listener != null)
                sendClashState(listener, false);
            iterator.remove();
        }
    }

    private static void sendClashState(ServerPlayer listener, boolean playing) {
        NETWORK.send(PacketDistributor.PLAYER.with(() -> listener), new ClashSoundMessage(playing));
    }

    private static void updateBarrierShatters(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, ResourceKey<Level>>> iterator = DOMAIN_ENTITIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ResourceKey<Level>> entry = iterator.next();
            ServerLevel level = server.m_129880_(entry.getValue());
            Entity barrier = level == null ? null : level.m_8791_(entry.getKey());
            // Entries for entities that can't be found or are flagged by the removal check are
            // pruned.
            if (barrier == null || barrier.m_213877_()) {
                iterator.remove();
                continue;
            }

            CompoundTag data = barrier.getPersistentData();
            if (!data.m_128471_("Break") || data.m_128471_(SHATTER_PLAYED_TAG))
                continue;

            // The flag is set before the duplicate check, so a barrier skipped as a repeat is
            // never reconsidered.
            data.m_128379_(SHATTER_PLAYED_TAG, true);

            // The stored x_pos/y_pos/z_pos center wins; the entity's own position is used only
            // where a tag is absent.
            double centerX = data.m_128441_("x_pos") ? data.m_128459_("x_pos") : barrier.m_20185_();
            double centerY = data.m_128441_("y_pos") ? data.m_128459_("y_pos") : barrier.m_20186_();
            double centerZ = data.m_128441_("z_pos") ? data.m_128459_("z_pos") : barrier.m_20189_();
            BarrierKey key = BarrierKey.of(level, centerX, centerY, centerZ);
            Long previous = RECENT_SHATTERS.get(key);
            // Example: a shatter at tick 1000 blocks the same key until tick 1100; one at 1080 is
            // skipped (80 <= 100), one at 1101 plays.
            if (previous != null && now - previous <= FORGET_SHATTER_AFTER_TICKS)
                continue;

            RECENT_SHATTERS.put(key, now);
            playShatterNearby(level, centerX, centerY, centerZ, getDomainRadius(level));
        }
    }

    private static void playShatterNearby(ServerLevel level, double centerX, double centerY, double centerZ, double radius) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(SHATTER_SOUND_ID);
        if (sound == null)
            return;

        // Example: radius 22 gives a hearing range of 38 blocks, squared 1444.
        double hearingRadius = radius + 16.0D;
        double hearingRadiusSqr = hearingRadius * hearingRadius;
        for (ServerPlayer listener : level.m_6907_()) {
            double dx = listener.m_20185_() - centerX;
            double dy = listener.m_20186_() - centerY;
            double dz = listener.m_20189_() - centerZ;
            if (dx * dx + dy * dy + dz * dz <= hearingRadiusSqr)
                listener.m_6330_(sound, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private static void cleanupShatterHistory(long now) {
        RECENT_SHATTERS.entrySet().removeIf(entry -> now - entry.getValue() > FORGET_SHATTER_AFTER_TICKS);
    }

    private static boolean isDomainEntity(Entity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // A type with no registered id gives null here, which never equals DOMAIN_ENTITY_ID.
        return DOMAIN_ENTITY_ID.equals(id);
    }

    // Reads the configured radius from jujutsucraft's map variables via reflection
    private static double getDomainRadius(ServerLevel level) {
        try {
            // The class, method and field are looked up again on every call, once per caster per
            // tick and once per shatter.
            Class<?> mapVariablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            Object variables = mapVariablesClass.getMethod("get", LevelAccessor.class).invoke(null, level);
            double radius = mapVariablesClass.getField("DomainExpansionRadius").getDouble(variables);
            return radius > 0.0D ? radius : DEFAULT_DOMAIN_RADIUS;
        } catch (Throwable ignored) {
            return DEFAULT_DOMAIN_RADIUS;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static and would otherwise carry players and entities over into the next
        // server started in the same process.
        CLASH_LISTENERS.clear();
        RECENT_SHATTERS.clear();
        DOMAIN_ENTITIES.clear();
    }

    private record BarrierKey(ResourceKey<Level> dimension, int x, int y, int z) {
        /**
         * Example: a center of (10.5, 64.4, -10.5) rounds to (11, 64, -10), because Math.round
         * rounds halves upward.
         */
        private static BarrierKey of(ServerLevel level, double x, double y, double z) {
            return new BarrierKey(level.m_46472_(), (int) Math.round(x), (int) Math.round(y), (int) Math.round(z));
        }
    }

    /**
     * Captures the level and exact center so listeners can be scanned without going back to the
     * caster.
     */
    private static final class BarrierSnapshot {
        private final ServerLevel level;
        private final double centerX;
        private final double centerY;
        private final double centerZ;
        private final double radius;

        private BarrierSnapshot(ServerLevel level, double centerX, double centerY, double centerZ, double radius) {
            this.level = level;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.radius = radius;
        }
    }

    public record ClashSoundMessage(boolean playing) {
        /**
         * encode and decode must handle the same single boolean, in the same order.
         */
        public static void encode(ClashSoundMessage message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.playing);
        }

        public static ClashSoundMessage decode(FriendlyByteBuf buffer) {
            return new ClashSoundMessage(buffer.readBoolean());
        }

        public static void handle(ClashSoundMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The work is queued onto the main thread, and DistExecutor makes it do nothing on a
            // dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientEvents.handle(message.playing)));
            context.setPacketHandled(true);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static final class ClientEvents {
        /**
         * Null when no loop is being tracked.
         */
        private static ClashLoopSound clashSound;

        static {
            // Runs on first use of the class, so onLogout is subscribed only after the first clash
            // packet is handled.
            MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        }

        private ClientEvents() {
        }

        private static void handle(boolean playing) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!playing) {
                stop();
                return;
            }

            // A start packet while the tracked loop still passes the sound manager check does
            // nothing, so the loop is not restarted.
            if (clashSound != null && minecraft.m_91106_().m_120403_(clashSound))
                return;

            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(CLASH_SOUND_ID);
            if (sound == null)
                return;

            // Any earlier loop is stopped before the new one is created, so clashSound never
            // refers to more than one.
            stop();
            clashSound = new ClashLoopSound(sound);
            minecraft.m_91106_().m_120367_(clashSound);
        }

        private static void stop() {
            if (clashSound != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(clashSound);
                clashSound = null;
            }
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Stops the loop on leaving the server, since no stop packet can arrive after that.
            stop();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static final class ClashLoopSound extends AbstractTickableSoundInstance {
        private ClashLoopSound(SoundEvent sound) {
            super(sound, SoundSource.PLAYERS, RandomSource.m_216327_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        /**
         * The tick override does nothing, so the loop ends only through stop().
         */
        @Override
        public void m_7788_() {
        }
    }
}
