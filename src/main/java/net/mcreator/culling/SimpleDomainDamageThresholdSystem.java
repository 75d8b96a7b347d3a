/*
 * Keeps a player's simple_domain effect from being lost to hit stun after a light hit. On a damage
 * event below the break threshold, recordDamage stores the effect's end tick, amplifier and flags
 * in PRESERVED_DOMAINS and opens a 65-tick protection window. A heavier hit discards that
 * snapshot. preserveThroughHitStun then checks at each tick END. While the effect is present it
 * refreshes the snapshot; if the effect has vanished while stun is active and the persistent skill
 * value is at or below -999, it re-adds the effect for the remaining duration.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SimpleDomainDamageThresholdSystem {

    /**
     * A hit of at least this fraction of m_21233_, floored at 1, breaks the domain instead of
     * preserving it.
     */
    private static final double BREAK_THRESHOLD =
            0.35D;

    /**
     * Length of the window that each light hit opens or extends, in units of the level's m_46467_
     * counter.
     */
    private static final int MAXIMUM_PRESERVATION_TICKS =
            65;

    private static final ResourceLocation SIMPLE_DOMAIN_ID =
            new ResourceLocation("jujutsucraft", "simple_domain");

    private static final ResourceLocation STUN_ID =
            new ResourceLocation("jujutsucraft", "stun");

    /**
     * One snapshot per player UUID, removed on heavy hits, expiry, logout, death and server stop.
     */
    private static final Map<UUID, PreservationState> PRESERVED_DOMAINS =
            new ConcurrentHashMap<>();

    private SimpleDomainDamageThresholdSystem() {
    }

    /**
     * Runs at LOWEST priority so it sees the amount left after other handlers, and ignores
     * cancelled or non-positive damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recordDamage(
            LivingDamageEvent event
    ) {

        if (
                event.isCanceled()
                        || event.getAmount() <= 0.0F
        ) {
            return;
        }

        if (
                !(event.getEntity()
                        instanceof ServerPlayer player)
        ) {
            return;
        }

        UUID playerId =
                player.m_20148_();

        // Example: m_21233_ 20 gives breakDamage 7, so a 7-point hit removes the snapshot while
        // 6.5 keeps it. An m_21233_ of 0.5 is floored to 1, giving 0.35.
        double breakDamage =
                Math.max(
                        1.0D,
                        player.m_21233_()
                ) * BREAK_THRESHOLD;

        if (
                event.getAmount() + 0.0001F
                        >= breakDamage
        ) {

            PRESERVED_DOMAINS.remove(
                    playerId
            );

            return;
        }

        MobEffect simpleDomain =
                getEffect(SIMPLE_DOMAIN_ID);

        if (simpleDomain == null) {
            return;
        }

        MobEffectInstance current =
                player.m_21124_(simpleDomain);

        PreservationState previous =
                PRESERVED_DOMAINS.get(
                        playerId
                );

        // With no effect and no earlier snapshot, there is nothing to preserve.
        if (
                current == null
                        && previous == null
        ) {
            return;
        }

        long now =
                player.m_284548_()
                        .m_46467_();

        // An active effect replaces the snapshot. Example: at tick 1000 with m_19557_ 200,
        // effectEndsAt is 1200 and protectionEndsAt is 1065.
        if (current != null) {

            PRESERVED_DOMAINS.put(
                    playerId,
                    new PreservationState(
                            now
                                    + Math.max(
                                    1,
                                    current.m_19557_()
                            ),
                            now
                                    + MAXIMUM_PRESERVATION_TICKS,
                            current.m_19564_(),
                            current.m_19571_(),
                            current.m_19572_(),
                            current.m_19575_()
                    )
            );

        } else {

            // The effect is already gone but a snapshot exists, so only the window moves forward
            // and the stored end tick is kept.
            previous.protectionEndsAt =
                    now
                            + MAXIMUM_PRESERVATION_TICKS;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preserveThroughHitStun(
            TickEvent.PlayerTickEvent event
    ) {

        if (
                event.phase
                        != TickEvent.Phase.END
        ) {
            return;
        }

        if (
                !(event.player
                        instanceof ServerPlayer player)
        ) {
            return;
        }

        UUID playerId =
                player.m_20148_();

        PreservationState state =
                PRESERVED_DOMAINS.get(
                        playerId
                );

        if (state == null) {
            return;
        }

        long now =
                player.m_284548_()
                        .m_46467_();

        // Drops the snapshot when m_6084_ is false, m_213877_ is true, the window has passed, or
        // the stored end is reached. The window still holds on its last tick (>), but the effect
        // end does not (>=).
        if (
                !player.m_6084_()
                        || player.m_213877_()
                        || now
                        > state.protectionEndsAt
                        || now
                        >= state.effectEndsAt
        ) {

            PRESERVED_DOMAINS.remove(
                    playerId
            );

            return;
        }

        MobEffect simpleDomain =
                getEffect(SIMPLE_DOMAIN_ID);

        if (simpleDomain == null) {

            PRESERVED_DOMAINS.remove(
                    playerId
            );

            return;
        }

        MobEffectInstance current =
                player.m_21124_(
                        simpleDomain
                );

        // While the effect is present the snapshot follows it, so a restore uses its latest
        // duration and flags. Only hits extend the window.
        if (current != null) {

            state.effectEndsAt =
                    now
                            + Math.max(
                            1,
                            current.m_19557_()
                    );

            state.amplifier =
                    current.m_19564_();

            state.ambient =
                    current.m_19571_();

            state.visible =
                    current.m_19572_();

            state.showIcon =
                    current.m_19575_();

            return;
        }

        MobEffect stun =
                getEffect(STUN_ID);

        // Restoring needs both the stun effect and a persistent skill value at or below -999. Any
        // other disappearance ends preservation.
        boolean removedByHitStun =
                stun != null
                        && player.m_21023_(stun)
                        && player.getPersistentData()
                        .m_128459_("skill")
                        <= -999.0D;

        if (!removedByHitStun) {

            PRESERVED_DOMAINS.remove(
                    playerId
            );

            return;
        }

        // now is below effectEndsAt here, so this is the number of ticks left. Example: an end of
        // 1200 at tick 1100 restores 100.
        int remaining =
                (int) Math.max(
                        1L,
                        state.effectEndsAt - now
                );

        // The snapshot is kept after the re-add, and the next tick refreshes it from the restored
        // effect.
        player.m_7292_(
                new MobEffectInstance(
                        simpleDomain,
                        remaining,
                        state.amplifier,
                        state.ambient,
                        state.visible,
                        state.showIcon
                )
        );
    }

    private static MobEffect getEffect(
            ResourceLocation id
    ) {

        return ForgeRegistries.MOB_EFFECTS
                .getValue(id);
    }

    @SubscribeEvent
    public static void clearOnLogout(
            PlayerEvent.PlayerLoggedOutEvent event
    ) {

        PRESERVED_DOMAINS.remove(
                event.getEntity()
                        .m_20148_()
        );
    }

    /**
     * Fires for every living entity; a non-player UUID simply has no entry.
     */
    @SubscribeEvent
    public static void clearOnDeath(
            LivingDeathEvent event
    ) {

        PRESERVED_DOMAINS.remove(
                event.getEntity()
                        .m_20148_()
        );
    }

    @SubscribeEvent
    public static void clearOnServerStop(
            ServerStoppedEvent event
    ) {

        PRESERVED_DOMAINS.clear();
    }

    /**
     * Mutable snapshot. effectEndsAt and protectionEndsAt are absolute m_46467_ values; the other
     * fields are copied into the restored MobEffectInstance.
     */
    private static final class PreservationState {

        private long effectEndsAt;
        private long protectionEndsAt;

        private int amplifier;

        private boolean ambient;
        private boolean visible;
        private boolean showIcon;

        private PreservationState(
                long effectEndsAt,
                long protectionEndsAt,
                int amplifier,
                boolean ambient,
                boolean visible,
                boolean showIcon
        ) {

            this.effectEndsAt =
                    effectEndsAt;

            this.protectionEndsAt =
                    protectionEndsAt;

            this.amplifier =
                    amplifier;

            this.ambient =
                    ambient;

            this.visible =
                    visible;

            this.showIcon =
                    showIcon;
        }
    }
}
