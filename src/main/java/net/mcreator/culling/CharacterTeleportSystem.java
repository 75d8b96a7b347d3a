/*
 * Runs a server-checked teleport for two techniques over a custom network channel. The client
 * calls sendRequest, and the server handler queues request on the main thread. request checks the
 * player's state and technique, ignores rapid repeats, and checks the per-technique ready tick
 * stored in persistent data. It then runs the technique-specific move, stores the next ready tick
 * and returns the remaining cooldown in a Cooldown packet. The GOJO path walks forward along the
 * view direction up to 8 blocks, then is cut back by domain barriers. The MEGUMI path picks the
 * aimed owned shadow and tries spots around it, while canOccupy and canArrive hold the placement
 * checks both paths share.
 */
package net.mcreator.culling;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CharacterTeleportSystem {
    /**
     * GOJO and MEGUMI are the technique ids that have a teleport. BLUE and RED are skill values
     * that may still be active when GOJO teleports. COOLDOWN_TICKS is the base cooldown, which
     * OvertimeWorkerPerkSystem.cooldownTicks may adjust.
     */
    private static final int GOJO = 2, MEGUMI = 6, BLUE = 206, RED = 207, COOLDOWN_TICKS = 160;
    private static final double GOJO_DISTANCE = 8.0;
    /**
     * Persistent-data keys: one ready tick per technique, plus the tick of the last accepted
     * request, which is used for debouncing.
     */
    private static final String GOJO_READY = "CullingGojoTeleportReady", MEGUMI_READY = "CullingMegumiTeleportReady", LAST_REQUEST = "CullingTeleportLastRequest";
    /**
     * Both message types are registered once, when the class initialises; client and server must
     * both report protocol "1".
     */
    private static final SimpleChannel NETWORK = createNetwork();

    private CharacterTeleportSystem() {}

    private static SimpleChannel createNetwork() {
        SimpleChannel channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("culling", "character_teleport"),
                () -> "1", "1"::equals, "1"::equals);
        // Request has no payload, so it encodes nothing. Handling is queued onto the server
        // thread, and packets without a sending player are dropped.
        channel.registerMessage(0, Request.class, (message, buffer) -> {}, buffer -> new Request(), (message, context) -> {
            NetworkEvent.Context networkContext = context.get();
            networkContext.enqueueWork(() -> {
                ServerPlayer player = networkContext.getSender();
                if (player != null) request(player);
            });
            networkContext.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The decoder reads the UUID and then the tick count, in the same order encodeCooldown
        // writes them. The client handler runs only on the client dist.
        channel.registerMessage(1, Cooldown.class, CharacterTeleportSystem::encodeCooldown,
                buffer -> new Cooldown(buffer.m_130259_(), buffer.m_130242_()), (message, context) -> {
                    NetworkEvent.Context networkContext = context.get();
                    networkContext.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            CharacterTeleportClient.accept(message.player(), message.ticks())));
                    networkContext.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        return channel;
    }

    private static void encodeCooldown(Cooldown message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.player()); buffer.m_130130_(message.ticks());
    }

    public static void sendRequest() { NETWORK.sendToServer(new Request()); }

    /**
     * Reads game time from a level obtained through the player's server, so ready ticks written in
     * request and read in remaining always use the same clock.
     */
    private static long now(ServerPlayer player) {
        return player.m_284548_().m_7654_().m_129783_().m_46467_();
    }

    /**
     * Any technique other than GOJO maps to the MEGUMI key, so callers must filter techniques
     * first.
     */
    private static String key(int technique) { return technique == GOJO ? GOJO_READY : MEGUMI_READY; }

    /**
     * The result is clamped to 0..COOLDOWN_TICKS. With a ready tick of 1100 and now 1000 it gives
     * 100; a ready tick of 900 gives 0. Techniques without a teleport report 0.
     */
    private static int remaining(ServerPlayer player, int technique) {
        if (technique != GOJO && technique != MEGUMI) return 0;
        return (int) Math.max(0L, Math.min(COOLDOWN_TICKS,
                player.getPersistentData().m_128454_(key(technique)) - now(player)));
    }

    private static void sync(ServerPlayer player, int technique) {
        NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
                new Cooldown(player.m_20148_(), remaining(player, technique)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Every 10 ticks of the player's own counter, at the end phase, resends the remaining
        // time. A technique without a teleport sends 0.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 10 == 0) {
            sync(player, BindingVowContext.getTechnique(player));
        }
    }

    /**
     * The order matters: state checks, technique, debounce, cooldown, then the move. Requests at
     * ticks 100 and 102 leave only the first accepted, because 2 < 4; a request at 104 is accepted
     * again.
     */
    private static void request(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_() || player.m_5803_()) return;
        int technique = BindingVowContext.getTechnique(player);
        if (technique != GOJO && technique != MEGUMI) return;
        CompoundTag tag = player.getPersistentData();
        long current = now(player);
        // Ignore requests arriving within a few ticks of the previous one
        if (tag.m_128441_(LAST_REQUEST) && current - tag.m_128454_(LAST_REQUEST) < 4L) return;
        // The request time is stored before the cooldown check, so presses during cooldown still
        // debounce one another.
        tag.m_128356_(LAST_REQUEST, current);
        // While on cooldown no move runs; resending the remaining ticks keeps the client display
        // correct.
        if (remaining(player, technique) > 0) { sync(player, technique); return; }
        if (technique == GOJO ? teleportGojo(player) : teleportMegumi(player)) {
            // The cooldown starts only when teleport reports success, so a blocked or failed
            // attempt costs nothing beyond the debounce.
            tag.m_128356_(key(technique), current + OvertimeWorkerPerkSystem.cooldownTicks(player, COOLDOWN_TICKS));
            sync(player, technique);
        }
    }

    private static boolean teleportGojo(ServerPlayer player) {
        if (player.m_20159_()) return gojoBlocked(player, "Dismount before teleporting.");
        int skill = (int) player.getPersistentData().m_128459_("skill");
        // Any active skill blocks the move, except BLUE or RED while the PRESS_Z flag is set.
        if (skill != 0 && ((skill != BLUE && skill != RED) || !player.getPersistentData().m_128471_("PRESS_Z")))
            return gojoBlocked(player, "Finish your current move before teleporting.");
        Vec3 start = player.m_20182_(); Vec3 look = player.m_20154_();
        // When standing on the ground and looking downward, the direction is rebuilt with zero
        // pitch, so the dash runs flat instead of into the floor.
        if (player.m_20096_() && look.f_82480_ < 0.0) look = Vec3.m_82498_(0.0F, player.m_146908_());
        double step = 0.125, safe = 0.0; AABB box = player.m_20191_();
        // Advance step by step, checking the box swept from the last clear point to the next one
        for (double distance = step; distance <= GOJO_DISTANCE; distance += step) {
            Vec3 target = start.m_82549_(look.m_82490_(distance));
            AABB next = box.m_82383_(target.m_82546_(start)), swept = box.m_82383_(look.m_82490_(safe)).m_82367_(next);
            if (!canOccupy(player, target, swept)) break; safe = distance;
        }
        // A clear run shorter than 0.5 blocks (under four steps) counts as blocked.
        if (safe < 0.5) return gojoBlocked(player, "Teleport path blocked.");
        Vec3 destination = start.m_82549_(look.m_82490_(safe));
        if (!BindingVowDomainTracker.permitsTeleport(player, destination)) {
            // Binary search for the farthest step still allowed by domain barriers
            int low = 0, high = (int) (safe / step);
            while (high - low > 1) {
                int mid = (low + high) / 2;
                if (BindingVowDomainTracker.permitsTeleport(player, start.m_82549_(look.m_82490_(mid * step)))) low = mid; else high = mid;
            }
            // A result below index 4 (0.5 blocks) fails.
            if (low * step < 0.5) return gojoBlocked(player, "A domain barrier blocks the teleport.");
            destination = start.m_82549_(look.m_82490_(low * step));
        }
        return teleport(player, destination);
    }

    /**
     * Shows the message to the player and returns false, so callers can return the call directly.
     */
    private static boolean gojoBlocked(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true); return false;
    }

    private static boolean teleportMegumi(ServerPlayer player) {
        // A player partway into hiding cannot teleport. A hidden player may be mounted or
        // mid-skill, and moves inside the shadow through MegumiHideInShadowsSystem.
        if (MegumiHideInShadowsSystem.isEntering(player)) return false;
        boolean hidden = MegumiHideInShadowsSystem.isHidden(player);
        if (player.m_20159_() && !hidden) return false;
        if (!hidden && player.getPersistentData().m_128459_("skill") != 0.0) return false;
        Entity shadow = aimedShadow(player); if (shadow == null) return false;
        if (hidden) return MegumiHideInShadowsSystem.teleportInsideShadow(player, shadow);
        // Half of each width plus a 0.35 gap. A 1.0-wide shadow and a 0.6-wide player give 0.5 +
        // 0.3 + 0.35 = 1.15.
        double distance = shadow.m_20205_() * 0.5 + player.m_20205_() * 0.5 + 0.35;
        Vec3 outward = player.m_20182_().m_82546_(shadow.m_20182_());
        // base is the angle, in the XZ plane, from the shadow toward the player.
        double base = Math.atan2(outward.f_82481_, outward.f_82479_);
        // Try positions around the shadow, alternating sides starting from the side facing the player
        for (int i = 0; i < 8; i++) {
            // The offset multipliers for i = 0..7 are 0, -1, 1, -2, 2, -3, 3, -4, each times 45
            // degrees, so all eight directions are tried, nearest to the player's side first.
            double angle = base + (i % 2 == 0 ? i / 2 : -(i + 1) / 2) * Math.PI / 4.0;
            for (double y : new double[] {0.0, 1.0, -1.0}) {
                Vec3 target = shadow.m_20182_().m_82520_(Math.cos(angle) * distance, y, Math.sin(angle) * distance);
                // For each direction, heights 0, +1 and -1 are tried. The target must also be at
                // least 0.5 blocks from the player (squared 0.25).
                if (canArrive(player, target) && target.m_82557_(player.m_20182_()) >= 0.25) return teleport(player, target);
            }
        }
        return false;
    }

    /**
     * Of the owned, usable shadows other than the one the player is hidden in, returns the one
     * whose box, grown by 0.65, is hit nearest to the eye by the view ray. It returns null when
     * none is hit.
     */
    private static Entity aimedShadow(ServerPlayer player) {
        Vec3 eye = player.m_146892_(), look = player.m_20154_();
        UUID hidden = MegumiHideInShadowsSystem.getHiddenShadowUUID(player);
        Entity best = null; double bestDistance = Double.MAX_VALUE;
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity.m_20148_().equals(hidden) || !MegumiHideInShadowsSystem.isUsableOwnedShadow(player, entity)) continue;
            AABB box = entity.m_20191_().m_82400_(0.65);
            // The ray reaches past the box centre by a box-size term plus 1, so it always passes
            // through the far side.
            double max = eye.m_82554_(box.m_82399_()) + box.m_82309_() + 1.0;
            Optional<Vec3> hit = box.m_82371_(eye, eye.m_82549_(look.m_82490_(max)));
            if (hit.isEmpty()) continue;
            double distance = eye.m_82557_(hit.get());
            if (distance < bestDistance) { bestDistance = distance; best = entity; }
        }
        return best;
    }

    /**
     * Moves the player's current box to the target, then requires both free space and domain
     * permission.
     */
    public static boolean canArrive(ServerPlayer player, Vec3 target) {
        AABB box = player.m_20191_().m_82383_(target.m_82546_(player.m_20182_()));
        return canOccupy(player, target, box) && BindingVowDomainTracker.permitsTeleport(player, target);
    }

    private static boolean canOccupy(ServerPlayer player, Vec3 target, AABB box) {
        ServerLevel world = player.m_284548_();
        // Non-finite coordinates, and boxes outside the level's vertical limits or its border
        // test, are rejected before any block work.
        if (!Double.isFinite(target.f_82479_) || !Double.isFinite(target.f_82480_) || !Double.isFinite(target.f_82481_)
                || box.f_82289_ < world.m_141937_() || box.f_82292_ > world.m_151558_() || !world.m_6857_().m_61935_(box))
            return false;
        // Chunk coordinates come from floored positions shifted by 4; x = -0.3 floors to -1, which
        // gives chunk -1. Every chunk column the box touches must pass the level check before the
        // collision test.
        for (int chunkX = Mth.m_14107_(box.f_82288_) >> 4; chunkX <= Mth.m_14107_(box.f_82291_) >> 4; chunkX++)
            for (int chunkZ = Mth.m_14107_(box.f_82290_) >> 4; chunkZ <= Mth.m_14107_(box.f_82293_) >> 4; chunkZ++)
                if (!world.m_7232_(chunkX, chunkZ)) return false;
        return world.m_45756_(player, box);
    }

    /**
     * Success means landing within 0.1 blocks (squared 0.01) of the target, so a moved or
     * cancelled teleport returns false and starts no cooldown.
     */
    private static boolean teleport(ServerPlayer player, Vec3 target) {
        player.m_8999_(player.m_284548_(), target.f_82479_, target.f_82480_, target.f_82481_, player.m_146908_(), player.m_146909_());
        return player.m_20182_().m_82557_(target) < 0.01;
    }

    private record Request() {}
    private record Cooldown(UUID player, int ticks) {}
}
