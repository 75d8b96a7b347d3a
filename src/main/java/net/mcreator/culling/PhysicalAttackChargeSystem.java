/*
 * Tracks a server player's physical-attack charge each tick from persistent data tags and sends a
 * charge percentage to that player's HUD over a dedicated network channel. Qualifying hits, enough
 * other damage during a low combat cooldown, or sneaking in a physical-attack state cancel the
 * charge through performPhysicalAttackCancel, which suspends the attack driver effect, clears the
 * tags and zeroes the HUD. Tick-start handling restores a suspended driver once its suspension
 * time has passed, and tick-end handling does blocking, charge-time correction, release
 * notification, full-charge detection and HUD sync, in that order. All per-player state lives in
 * static concurrent maps and sets keyed by UUID, and logout handlers remove it.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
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

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhysicalAttackChargeSystem {
    /**
     * Upper end of the charge scale; the HUD percentage is charge / 5.0 * 100, so a charge of 2.5
     * shows as 50.
     */
    public static final double FULL_CHARGE = 5.0D;
    /**
     * 4.75 is 95% of FULL_CHARGE; any charge at or above it counts as full and the HUD shows 100
     * instead of the rounded 95 to 99.
     */
    public static final double FULL_CHARGE_THRESHOLD = 4.75D;
    /**
     * isFullyCharged keeps returning true while the tick difference from the last full-charge tick
     * is 0 to 3, so the tick of release plus three more.
     */
    private static final long FULL_CHARGE_GRACE_TICKS = 3L;

    /**
     * Keys into the player's persistent data; clearPhysicalAttackCharge zeroes all of them, plus
     * "cnt3", on a cancel.
     */
    private static final String CHARGE_TAG = "cnt6";
    private static final String ATTACK_STAGE_TAG = "cnt1";
    private static final String SPEED_ATTACK_STAGE_TAG = "cnt2";
    private static final String ATTACKING_TAG = "attack";
    /**
     * Without the capability variable, a positive charge plus either this flag or ATTACKING_TAG
     * counts as charging.
     */
    private static final String ATTACK_INPUT_TAG = "PRESS_Z";
    /**
     * Duration of the sneak-applied combat cooldown and the upper duration bound
     * isOwnedShiftCooldown uses to recognise it.
     */
    private static final int SHIFT_COOLDOWN_DURATION_TICKS = 10;

    /**
     * These ids are looked up in the effect registry at each use; an id that is not registered
     * yields null, and every caller then skips that effect.
     */
    private static final ResourceLocation COMBAT_COOLDOWN_EFFECT_ID =
        new ResourceLocation("jujutsucraft", "cooldown_time_combat");
    private static final ResourceLocation ATTACKING_EFFECT_ID =
        new ResourceLocation("jujutsucraft", "attacking");
    private static final ResourceLocation JACKPOT_EFFECT_ID =
        new ResourceLocation("jujutsucraft", "jackpot");
    /**
     * The effect removed by a cancel and later restored by maintainOrRestoreAttackDriver.
     */
    private static final ResourceLocation ATTACK_DRIVER_EFFECT_ID =
        new ResourceLocation("jujutsucraft", "cursed_technique");
    /**
     * Number of ticks the attack driver effect stays suspended after a cancel, measured from the
     * cancel tick.
     */
    private static final int HARD_PHYSICAL_CANCEL_TICKS = 4;

    /**
     * Compared with a hit's damage source; curse damage can interrupt a charge, combat damage
     * never does.
     */
    private static final ResourceKey<DamageType> JJC_CURSE_DAMAGE =
        ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_curse"));
    private static final ResourceKey<DamageType> JJC_COMBAT_DAMAGE =
        ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_combat"));

    /**
     * Entity type paths in the jujutsucraft namespace whose curse damage counts as a
     * physical-attack hit even when no player is credited.
     */
    private static final Set<String> PHYSICAL_ATTACK_HITBOX_ENTITY_IDS = Set.of(
        "entity_attack_strike",
        "entity_attack_slash",
        "entity_attack_sweep"
    );

    private static final String NETWORK_VERSION = "1";
    /**
     * Built in the static initializer, so the channel exists as soon as the class is loaded.
     */
    private static final SimpleChannel CHARGE_NETWORK = createNetwork();

    /**
     * Last HUD state per player; syncHud compares against it to skip resending unchanged values.
     */
    private static final Map<UUID, ChargeSyncState> LAST_SENT_STATE = new ConcurrentHashMap<>();

    /*
     * Charge-gain correction for Geto (technique 18): when JjR Balanced's applied
     * charge multiplier differs from the configured one, the physical-charge gain
     * of each tick is rescaled to the configured multiplier.
     */

    /* JjC technique number for Geto. */
    private static final int GETO_TECHNIQUE = 18;

    /* Last observed cnt6 value per player while technique 18 is active. */
    private static final Map<UUID, Double> LAST_GETO_CHARGE = new ConcurrentHashMap<>();

    /* Last tick at which each player was fully charged. */
    private static final Map<UUID, Long> LAST_FULL_CHARGE_TICK = new ConcurrentHashMap<>();

    /*
     * Makes the full-charge sound play once per charge; cleared when charging stops.
     */
    private static final Set<UUID> FULL_CHARGE_SOUND_LATCH = ConcurrentHashMap.newKeySet();

    /*
     * Players currently sneaking while in a physical-attack state.
     */
    private static final Set<UUID> BLOCKING_PLAYERS = ConcurrentHashMap.newKeySet();
    /*
     * Players this system saw charging a physical attack on the last tick.
     */
    private static final Set<UUID> PHYSICAL_CHARGING_PLAYERS = ConcurrentHashMap.newKeySet();
    /* Players whose combat cooldown was applied by sneaking and is still owned by this system. */
    private static final Set<UUID> SHIFT_APPLIED_COOLDOWN = ConcurrentHashMap.newKeySet();
    /**
     * One suspension record per player; a second cancel while suspended extends the existing
     * record instead of replacing it.
     */
    private static final Map<UUID, SuspendedAttackDriver> SUSPENDED_ATTACK_DRIVERS =
        new ConcurrentHashMap<>();
    /**
     * Amplifier of the sneak cooldown; isOwnedShiftCooldown also uses it to tell that cooldown
     * apart from others.
     */
    private static final int HARD_CANCEL_COOLDOWN_AMPLIFIER = 1;
    /**
     * Damage total that cancels a charge during a level-0 combat cooldown; hits of 6, 6 and 5
     * reach 17 on the third hit and cancel.
     */
    private static final float OTHER_PHYSICAL_CANCEL_DAMAGE = 16.0F;
    private static final Map<UUID, Float> OTHER_PHYSICAL_ACCUMULATED_DAMAGE =
        new ConcurrentHashMap<>();

    /**
     * Both sides accept only the exact version string "1", so a client with a different version is
     * refused on this channel.
     */
    private static SimpleChannel createNetwork() {
        SimpleChannel channel = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("culling", "physical_attack_charge"))
            .networkProtocolVersion(() -> NETWORK_VERSION)
            .clientAcceptedVersions(NETWORK_VERSION::equals)
            .serverAcceptedVersions(NETWORK_VERSION::equals)
            .simpleChannel();

        // The only message type, id 0, sent server to client; consumerMainThread runs handle on
        // the main thread rather than the network thread.
        channel.messageBuilder(ChargeSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ChargeSyncMessage::encode)
            .decoder(ChargeSyncMessage::decode)
            .consumerMainThread(ChargeSyncMessage::handle)
            .add();

        return channel;
    }

    public static void initializeNetwork() {
        // Calling this loads the class, which creates the network channel.
    }


    /**
     * Restores or keeps suppressing a suspended attack driver effect at tick start.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void enforcePhysicalCancelAtTickStart(TickEvent.PlayerTickEvent event) {
        // Client-side players and the END phase are ignored; only the server tick start restores
        // or suppresses the driver.
        if (event.phase != TickEvent.Phase.START
            || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Highest priority so a suspended driver is removed or restored before other tick handlers
        // read it this tick.
        maintainOrRestoreAttackDriver(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs last at tick end so the tags written by other handlers this tick are already in
        // place.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        UUID playerId = player.m_20148_();
        // Game time of the player's level, stored as the full-charge tick and compared in
        // isFullyCharged.
        long currentTick = player.m_284548_().m_46467_();

        /*
         * Sneaking in a physical-attack state blocks and cancels the attack.
         */
        if (player.m_6144_()) {
            // Once a player is in BLOCKING_PLAYERS they stay blocking while sneaking, even after
            // the cancel has cleared the tags that confirmed the state.
            boolean blockingPhysicalAttack = BLOCKING_PLAYERS.contains(playerId)
                || isConfirmedPhysicalAttackState(player, data);
            if (blockingPhysicalAttack) {
                // add returns true only on the first blocking tick, so the attack is cancelled
                // once, not every sneaking tick.
                boolean justStartedBlocking = BLOCKING_PLAYERS.add(playerId);
                applyShiftCombatCooldownIfAbsent(player);
                suppressAttackWhileBlocking(player, justStartedBlocking);
                // Skips the charge and HUD work below; suppressAttackWhileBlocking has already
                // sent a zero HUD or cancelled.
                return;
            }
        }
        // remove returns true only on the first tick after blocking ends, so the sneak cooldown is
        // cleared once.
        boolean justReleasedBlocking = BLOCKING_PLAYERS.remove(playerId);
        if (justReleasedBlocking) clearShiftCombatCooldown(player);

        // Must run before the charge is read so this tick's percentage uses the corrected value.
        applyGetoChargeTimeCorrection(player, data);

        double charge = Mth.m_14008_(
            data.m_128459_(CHARGE_TAG),
            0.0D,
            FULL_CHARGE
        );
        // Read before the set is updated so a transition from charging to not charging can be
        // detected.
        boolean wasCharging = PHYSICAL_CHARGING_PLAYERS.contains(playerId);
        boolean charging = isPhysicalAttackCharging(player, data);
        if (charging) {
            PHYSICAL_CHARGING_PLAYERS.add(playerId);
        } else {
            // A cancel already removed the player from the set, so a cancelled charge never
            // triggers the release notification; only a charge that ends on its own does.
            boolean completedPhysicalCharge = PHYSICAL_CHARGING_PLAYERS.remove(playerId);
            if (wasCharging && completedPhysicalCharge) notifyWeaponReworkOfRelease(player);
            // The damage total used for the other-damage cancel restarts whenever the player is
            // not charging.
            OTHER_PHYSICAL_ACCUMULATED_DAMAGE.remove(playerId);
        }

        /*
         * Only a physical-attack charge is shown on the HUD.
         */
        int percentage = charging
            ? (int) Math.round(charge / FULL_CHARGE * 100.0D)
            : 0;
        percentage = Mth.m_14045_(percentage, 0, 100);

        // A charge of 4.8 gives round(96.0) = 96, but being at or above 4.75 it is stamped as full
        // and shown as 100.
        if (charging && charge >= FULL_CHARGE_THRESHOLD) {
            LAST_FULL_CHARGE_TICK.put(playerId, currentTick);
            percentage = 100;

            // The latch makes the sound play once per charge; it is cleared only when charging
            // stops or a cancel occurs, so dipping below the threshold mid-charge does not replay
            // it.
            if (FULL_CHARGE_SOUND_LATCH.add(playerId)) {
                playFullChargeSound(player);
            }
        } else if (!charging) {
            FULL_CHARGE_SOUND_LATCH.remove(playerId);
        }

        // Called every tick; syncHud drops repeats except for the periodic resend.
        syncHud(player, charging, percentage);
    }

    /**
     * Looks up the release hook by name at call time; a missing class or method is ignored, and
     * any other failure, including one thrown inside the hook, is printed and swallowed.
     */
    private static void notifyWeaponReworkOfRelease(ServerPlayer player) {
        try {
            Class<?> system = Class.forName("net.mcreator.culling.JjcWeaponReworkSystem");
            system.getMethod("onConfirmedPhysicalAttackRelease", ServerPlayer.class)
                .invoke(null, player);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            /* Weapon rework system not present. */
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Runs only for technique 18 while charging a physical attack. It compares this tick's charge
     * to the last stored one and rescales the gain by the applied multiplier over the configured
     * one, writing the result back to CHARGE_TAG.
     */
    private static void applyGetoChargeTimeCorrection(
        ServerPlayer player,
        CompoundTag data
    ) {
        UUID playerId = player.m_20148_();
        // Raw tag value, not bounded, so the gain below is measured on what the other code
        // actually wrote.
        double currentCharge = data.m_128459_(CHARGE_TAG);

        /*
         * Only technique 18 is corrected; tracking is reset otherwise.
         */
        if (getCurrentTechniqueNumber(player) != GETO_TECHNIQUE) {
            LAST_GETO_CHARGE.remove(playerId);
            return;
        }

        // The first tick with technique 18 only records a baseline; no correction is possible
        // without a previous value.
        Double previousCharge = LAST_GETO_CHARGE.get(playerId);
        if (previousCharge == null) {
            LAST_GETO_CHARGE.put(playerId, currentCharge);
            return;
        }

        Boolean physicalAttackMode = getJjcPhysicalAttackMode(player);
        boolean chargingPhysicalAttack = Boolean.TRUE.equals(physicalAttackMode)
            && isPhysicalAttackCharging(data);

        /*
         * Only a physical-attack charge is corrected.
         */
        if (!chargingPhysicalAttack) {
            LAST_GETO_CHARGE.put(playerId, currentCharge);
            return;
        }

        /* Only plausible positive gains are corrected. */
        double gainedThisTick = currentCharge - previousCharge;
        // Drops, resets and jumps over 10 are not treated as charge gain; the new value just
        // becomes the baseline.
        if (gainedThisTick <= 0.0D || gainedThisTick > 10.0D) {
            LAST_GETO_CHARGE.put(playerId, currentCharge);
            return;
        }

        /*
         * Falls back to the selected technique when no Geto skill (1800-1802) is active.
         */
        int getoChargeSkill = data.m_128451_("jjr_active_skill");
        // An active skill outside 1800 to 1802 is replaced by one derived from the selected
        // technique, so a selected move of 1 gives 1801.
        if (getoChargeSkill < 1800 || getoChargeSkill > 1802) {
            int selectedMove = getJjcSelectedTechnique(player);
            getoChargeSkill = 1800 + Mth.m_14045_(selectedMove, 0, 2);
        }

        double desiredMultiplier =
            GetoCompatibilitySystem.getPhysicalChargeMultiplier(player, getoChargeSkill);

        // A non-finite or non-positive multiplier would break the division below, so the tick is
        // left uncorrected.
        if (!Double.isFinite(desiredMultiplier) || desiredMultiplier <= 0.0D) {
            LAST_GETO_CHARGE.put(playerId, currentCharge);
            return;
        }

        /* Rescale this tick's gain from the applied multiplier to the configured one. */
        double multiplierAlreadyUsed = getJjrbAppliedChargeMultiplier(player);
        // Multipliers within 0.0001 of each other are treated as equal and the gain is kept as is.
        if (Math.abs(multiplierAlreadyUsed - desiredMultiplier) <= 0.0001D) {
            LAST_GETO_CHARGE.put(playerId, currentCharge);
            return;
        }

        // With previous 2.0, gain 0.6, applied multiplier 1.5 and configured 1.0, the corrected
        // gain is 0.6 * 1.5 / 1.0 = 0.9, and 2.9 is written back.
        double correctedGain = gainedThisTick * multiplierAlreadyUsed / desiredMultiplier;
        double correctedCharge = Mth.m_14008_(
            previousCharge + correctedGain,
            0.0D,
            FULL_CHARGE
        );
        data.m_128347_(CHARGE_TAG, correctedCharge);
        // The corrected value becomes the baseline, so the next tick's gain is measured from what
        // was written, not from the uncorrected value.
        LAST_GETO_CHARGE.put(playerId, correctedCharge);
    }

    /**
     * Reads JjR Balanced's applied charge multiplier through reflection;
     * returns 1.0 when it is unavailable or invalid.
     */
    private static double getJjrbAppliedChargeMultiplier(ServerPlayer player) {
        // Builds a new handler through its no-argument constructor on each call; any reflection or
        // invocation failure, or a non-number result, falls back to 1.0.
        try {
            Class<?> handlerClass =
                Class.forName("com.jujutsurebalanced.ChargeTimeHandler");
            Object handler = handlerClass.getConstructor().newInstance();
            Object value = handlerClass.getMethod("getChargeMultiplier", Player.class)
                .invoke(handler, player);

            if (!(value instanceof Number)) return 1.0D;
            double multiplier = ((Number) value).doubleValue();
            return Double.isFinite(multiplier) && multiplier > 0.0D
                ? multiplier
                : 1.0D;
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }

    /**
     * Integer.MIN_VALUE on any failure can never equal GETO_TECHNIQUE, so the correction is then
     * skipped.
     */
    private static int getCurrentTechniqueNumber(Entity entity) {
        try {
            Class<?> resolverClass = Class.forName("com.jujutsurebalanced.data.CTResolver");
            Object result = resolverClass.getMethod("getCurrentTechniqueNumber", Entity.class)
                .invoke(null, entity);
            return ((Number) result).intValue();
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Reads PlayerSelectCurseTechnique from the capability object by reflection and rounds it;
     * returns 0 when the capability is absent or anything fails.
     */
    private static int getJjcSelectedTechnique(Player player) {
        try {
            Class<?> variablesClass =
                Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject =
                variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);

            @SuppressWarnings("unchecked")
            Capability<Object> capability = (Capability<Object>) capabilityObject;

            Object variables = player.getCapability(capability).resolve().orElse(null);
            if (variables == null) return 0;

            double selected = variables.getClass()
                .getField("PlayerSelectCurseTechnique")
                .getDouble(variables);
            return (int) Math.round(selected);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Clears the charge-correction baseline and the charging mark; onPlayerLoggedOut clears the
     * rest of the per-player state.
     */
    @SubscribeEvent
    public static void clearGetoChargeTracking(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        LAST_GETO_CHARGE.remove(playerId);
        PHYSICAL_CHARGING_PLAYERS.remove(playerId);
    }
    /*
     * Physical hits can interrupt a charge at the attack, hurt and damage stages.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        // At the damage stage a hit both may interrupt the charge and adds to the other-damage
        // total; the second call sees any state the first one cleared.
        tryInterruptPhysicalCharge(event.getEntity(), event.getSource(), event.getAmount());
        tryAccumulateOtherPhysicalAttackDamage(event.getEntity(), event.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttacked(LivingAttackEvent event) {
        // Events already cancelled by an earlier handler are not used to interrupt; the damage
        // stage has no such check.
        if (event.isCanceled()) return;
        tryInterruptPhysicalCharge(event.getEntity(), event.getSource(), event.getAmount());
    }

    /**
     * Lowest priority so this sees the amount and cancel state after other hurt handlers have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        tryInterruptPhysicalCharge(event.getEntity(), event.getSource(), event.getAmount());
    }

    private static void tryInterruptPhysicalCharge(
        LivingEntity target,
        DamageSource source,
        float amount
    ) {
        // Only server players taking positive damage can be interrupted.
        if (!(target instanceof ServerPlayer) || amount <= 0.0F) {
            return;
        }
        if (!isPhysicalAttackMoveHit(source, amount)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) target;
        /*
         * Players with the jackpot effect are not interrupted.
         */
        MobEffect jackpotEffect = ForgeRegistries.MOB_EFFECTS.getValue(JACKPOT_EFFECT_ID);
        // The jackpot check is skipped when that effect is not registered.
        if (jackpotEffect != null && player.m_21023_(jackpotEffect)) {
            return;
        }

        CompoundTag victimData = player.getPersistentData();
        boolean chargingPhysicalAttack = isConfirmedPhysicalAttackState(player, victimData);

        /*
         * Only a confirmed physical-attack state is interrupted.
         */
        if (!chargingPhysicalAttack) {
            return;
        }

        performPhysicalAttackCancel(player);
    }


    /**
     * Adds any positive damage, not only physical-attack hits, to a per-player total while the
     * player is in a confirmed physical-attack state under a level-0 combat cooldown, and cancels
     * once the total reaches 16.
     */
    private static void tryAccumulateOtherPhysicalAttackDamage(
        LivingEntity target,
        float amount
    ) {
        if (!(target instanceof ServerPlayer) || amount <= 0.0F) return;

        ServerPlayer player = (ServerPlayer) target;
        UUID playerId = player.m_20148_();
        CompoundTag data = player.getPersistentData();
        if (!isConfirmedPhysicalAttackState(player, data)) {
            OTHER_PHYSICAL_ACCUMULATED_DAMAGE.remove(playerId);
            return;
        }

        Integer cooldownAmplifier = getCombatCooldownAmplifier(player);
        // No cooldown, or an amplifier of 1 or more such as the sneak cooldown, resets the total.
        if (cooldownAmplifier == null || cooldownAmplifier >= 1) {
            OTHER_PHYSICAL_ACCUMULATED_DAMAGE.remove(playerId);
            return;
        }

        // merge starts the total at this hit's amount and sums later hits.
        float total = OTHER_PHYSICAL_ACCUMULATED_DAMAGE.merge(playerId, amount, Float::sum);
        if (total >= OTHER_PHYSICAL_CANCEL_DAMAGE) {
            OTHER_PHYSICAL_ACCUMULATED_DAMAGE.remove(playerId);
            performPhysicalAttackCancel(player);
        }
    }

    /**
     * Returns null when the effect is not registered or not active, so callers treat both alike.
     */
    private static Integer getCombatCooldownAmplifier(Player player) {
        MobEffect combatCooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_EFFECT_ID);
        if (combatCooldown == null || !player.m_21023_(combatCooldown)) return null;
        MobEffectInstance instance = player.m_21124_(combatCooldown);
        return instance == null ? null : instance.m_19564_();
    }



    /**
     * Checks run in order: no source or attacker, combat damage, the three listed vanilla types,
     * then curse damage, so a source matching both combat and curse is rejected.
     */
    private static boolean isPhysicalAttackMoveHit(DamageSource source, float amount) {
        if (source == null || amount <= 0.0F) {
            return false;
        }

        // Damage with no credited entity is never a physical-attack hit.
        Entity attacker = source.m_7639_();
        if (attacker == null) {
            return false;
        }

        /*
         * JjC combat damage does not count.
         */
        if (source.m_276093_(JJC_COMBAT_DAMAGE)
            || "damage_combat".equals(source.m_19385_())) {
            return false;
        }

        /*
         * The listed vanilla damage types do not count.
         */
        if (source.m_276093_(DamageTypes.f_268464_)
            || source.m_276093_(DamageTypes.f_268566_)
            || source.m_276093_(DamageTypes.f_268511_)) {
            return false;
        }

        /*
         * Only JjC curse damage counts, matched by damage type or message id.
         */
        boolean curseDamage = source.m_276093_(JJC_CURSE_DAMAGE)
            || "damage_curse".equals(source.m_19385_());
        if (!curseDamage) {
            return false;
        }

        /*
         * Curse damage credited to a player counts.
         */
        if (attacker instanceof Player) {
            // Curse damage credited to any player counts without checking the entity type.
            return true;
        }

        /*
         * Otherwise the attacker must be one of JjC's physical-attack hitbox entities.
         */
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        // Both the namespace and the path must match; an unregistered entity type gives a null key
        // and is rejected.
        return entityId != null
            && "jujutsucraft".equals(entityId.m_135827_())
            && PHYSICAL_ATTACK_HITBOX_ENTITY_IDS.contains(entityId.m_135815_());
    }

    /**
     * Returns the attacking player only for a qualifying physical-attack hit credited to a player;
     * hits credited to hitbox entities return null.
     */
    public static Player getPhysicalAttackMoveAttacker(LivingDamageEvent event) {
        if (event == null || event.getAmount() <= 0.0F) return null;
        if (!isPhysicalAttackMoveHit(event.getSource(), event.getAmount())) return null;
        Entity causingEntity = event.getSource().m_7639_();
        if (!(causingEntity instanceof Player)) return null;
        return (Player) causingEntity;
    }

    /**
     * Returns the stored charge within 0 to FULL_CHARGE, read from the tag on each call.
     */
    public static double getPhysicalAttackCharge(Player player) {
        return Mth.m_14008_(
            player.getPersistentData().m_128459_(CHARGE_TAG),
            0.0D,
            FULL_CHARGE
        );
    }

    /**
     * While charging, full means the charge is at or above 4.75; after charging stops, a recent
     * full-charge tick keeps the answer true for the grace period.
     */
    public static boolean isFullyCharged(Player player) {
        CompoundTag data = player.getPersistentData();
        double currentCharge = Mth.m_14008_(
            data.m_128459_(CHARGE_TAG),
            0.0D,
            FULL_CHARGE
        );

        if (isPhysicalAttackCharging(player, data)) {
            return currentCharge >= FULL_CHARGE_THRESHOLD;
        }

        /*
         * After charging stops, the player still counts as fully charged for a
         * few ticks after the last full charge.
         */
        Long completedTick = LAST_FULL_CHARGE_TICK.get(player.m_20148_());
        if (completedTick == null) return false;

        long currentTick = player.m_9236_().m_46467_();
        // With the last full charge at tick 100, ticks 100 to 103 return true; tick 104 or any
        // tick before 100 returns false.
        return currentTick >= completedTick
            && currentTick - completedTick <= FULL_CHARGE_GRACE_TICKS;
    }

    /**
     * Charge check using only the player's persistent data.
     */
    public static boolean isPhysicalAttackCharging(CompoundTag data) {
        // Positive charge plus either attack flag; this overload needs no player, so it cannot
        // consult the capability variable.
        if (data.m_128459_(CHARGE_TAG) <= 0.0D) {
            return false;
        }

        return data.m_128471_(ATTACKING_TAG)
            || data.m_128471_(ATTACK_INPUT_TAG);
    }

    /**
     * A positive charge is still required; only then does the capability variable, when readable,
     * override the tag flags.
     */
    private static boolean isPhysicalAttackCharging(Player player, CompoundTag data) {
        if (data.m_128459_(CHARGE_TAG) <= 0.0D) {
            return false;
        }
        /*
         * Prefer JjC's PhysicalAttack variable when it is available.
         */
        Boolean physicalAttackMode = getJjcPhysicalAttackMode(player);
        if (physicalAttackMode != null) {
            return physicalAttackMode;
        }
        return isPhysicalAttackCharging(data);
    }

    /**
     * Unlike isPhysicalAttackCharging, no positive charge is required, so a confirmed state can
     * hold at zero charge.
     */
    private static boolean isConfirmedPhysicalAttackState(
        Player player,
        CompoundTag data
    ) {
        Boolean physicalAttackMode = getJjcPhysicalAttackMode(player);
        if (physicalAttackMode != null) {
            /*
             * JjC's PhysicalAttack variable decides when it is available.
             */
            return physicalAttackMode;
        }

        /*
         * Otherwise fall back to tracked charging or the persistent data tags.
         */
        return PHYSICAL_CHARGING_PLAYERS.contains(player.m_20148_())
            || isPhysicalAttackCharging(data);
    }

    /**
     * Cancels the player's physical-attack charge, if there is one.
     */
    public static void cancelPhysicalAttackCharge(ServerPlayer player) {
        // A false variable means no physical attack, so nothing is cancelled; a true one cancels
        // even with no charge tags set.
        Boolean physicalAttackMode = getJjcPhysicalAttackMode(player);
        if (Boolean.FALSE.equals(physicalAttackMode)) return;

        /* Without JjC's variable, fall back to tracked charging or the persistent data tags. */
        if (physicalAttackMode == null
            && !PHYSICAL_CHARGING_PLAYERS.contains(player.m_20148_())
            && !isPhysicalAttackCharging(player.getPersistentData())) {
            return;
        }

        performPhysicalAttackCancel(player);
    }

    /**
     * Zeroes the charge and stage tags, clears both flags, drops the full-charge, sound and
     * charging tracking, and sends a zero HUD at once rather than waiting for the next tick.
     */
    private static void clearPhysicalAttackCharge(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128347_(CHARGE_TAG, 0.0D);
        data.m_128347_(ATTACK_STAGE_TAG, 0.0D);
        data.m_128347_(SPEED_ATTACK_STAGE_TAG, 0.0D);
        data.m_128347_("cnt3", 0.0D);
        data.m_128379_(ATTACKING_TAG, false);
        data.m_128379_(ATTACK_INPUT_TAG, false);
        LAST_FULL_CHARGE_TICK.remove(player.m_20148_());
        FULL_CHARGE_SOUND_LATCH.remove(player.m_20148_());
        PHYSICAL_CHARGING_PLAYERS.remove(player.m_20148_());
        syncHud(player, false, 0);
    }

    /**
     * The suspension comes first so the driver's state is captured before the charge tags are
     * cleared.
     */
    private static void performPhysicalAttackCancel(ServerPlayer player) {
        /*
         * Suspends the attack driver effect, removes the attacking effect and
         * clears the charge.
         */
        suspendAttackDriver(player);

        MobEffect attackingEffect = ForgeRegistries.MOB_EFFECTS.getValue(ATTACKING_EFFECT_ID);
        if (attackingEffect != null && player.m_21023_(attackingEffect)) {
            player.m_21195_(attackingEffect);
        }

        clearPhysicalAttackCharge(player);
    }


    /**
     * The first cancel stores a new instance built from the current driver effect and a restore
     * tick four ticks ahead; later cancels keep that stored effect and only push the restore tick
     * later, e.g. a cancel at 200 gives 204, and another at 202 raises it to 206.
     */
    private static void suspendAttackDriver(ServerPlayer player) {
        MobEffect attackDriver = ForgeRegistries.MOB_EFFECTS.getValue(ATTACK_DRIVER_EFFECT_ID);
        if (attackDriver == null) return;

        long restoreTick = player.m_284548_().m_46467_() + HARD_PHYSICAL_CANCEL_TICKS;
        SuspendedAttackDriver suspended = SUSPENDED_ATTACK_DRIVERS.get(player.m_20148_());
        if (suspended == null) {
            // If no driver effect was active, the stored effect is null and nothing is restored
            // later.
            MobEffectInstance current = player.m_21124_(attackDriver);
            suspended = new SuspendedAttackDriver(
                current == null ? null : new MobEffectInstance(current),
                restoreTick
            );
            SUSPENDED_ATTACK_DRIVERS.put(player.m_20148_(), suspended);
        } else {
            suspended.restoreTick = Math.max(suspended.restoreTick, restoreTick);
        }
        player.m_21195_(attackDriver);
    }

    /**
     * Acts only while a suspension record exists, removing the driver effect if something re-added
     * it.
     */
    private static void keepAttackDriverSuppressed(ServerPlayer player) {
        if (!SUSPENDED_ATTACK_DRIVERS.containsKey(player.m_20148_())) return;
        MobEffect attackDriver = ForgeRegistries.MOB_EFFECTS.getValue(ATTACK_DRIVER_EFFECT_ID);
        if (attackDriver != null && player.m_21023_(attackDriver)) {
            player.m_21195_(attackDriver);
        }
    }

    /**
     * Plays the full-charge cue at the player's position.
     */
    private static void playFullChargeSound(ServerPlayer player) {
        player.m_284548_().m_6263_(
            null,
            player.m_20185_(),
            player.m_20186_(),
            player.m_20189_(),
            SoundEvents.f_11913_,
            SoundSource.PLAYERS,
            0.5F,
            1.0F
        );
    }

    /**
     * cancelNow is true only on the first blocking tick; later ticks just keep the driver
     * suppressed and the HUD at zero.
     */
    private static void suppressAttackWhileBlocking(
        ServerPlayer player,
        boolean cancelNow
    ) {
        /*
         * On the first blocking tick a physical attack is cancelled; otherwise the
         * attack driver stays suppressed and the HUD is hidden.
         */
        if (!cancelNow) {
            keepAttackDriverSuppressed(player);
            syncHud(player, false, 0);
            return;
        }
        Boolean physicalAttackMode = getJjcPhysicalAttackMode(player);
        // && binds tighter than ||, so the persistent tags are consulted only when the capability
        // variable is unavailable.
        boolean shouldCancelPhysicalAttack =
            PHYSICAL_CHARGING_PLAYERS.contains(player.m_20148_())
            || Boolean.TRUE.equals(physicalAttackMode)
            || physicalAttackMode == null
                && isPhysicalAttackCharging(player.getPersistentData());
        if (!shouldCancelPhysicalAttack) {
            keepAttackDriverSuppressed(player);
            syncHud(player, false, 0);
            return;
        }

        performPhysicalAttackCancel(player);
    }

    /* Applies a short combat cooldown while sneaking, if none is active. */
    private static void applyShiftCombatCooldownIfAbsent(ServerPlayer player) {
        // Any combat cooldown already active is left alone, so a longer or stronger one is never
        // replaced.
        MobEffect combatCooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_EFFECT_ID);
        if (combatCooldown == null || player.m_21023_(combatCooldown)) return;
        player.m_7292_(new MobEffectInstance(combatCooldown, SHIFT_COOLDOWN_DURATION_TICKS,
            HARD_CANCEL_COOLDOWN_AMPLIFIER, false, false, false));
        // Ownership is recorded only if the cooldown now active matches the sneak cooldown's
        // amplifier, duration and flags.
        if (isOwnedShiftCooldown(player.m_21124_(combatCooldown))) {
            SHIFT_APPLIED_COOLDOWN.add(player.m_20148_());
        }
    }

    /**
     * Does nothing unless this system recorded ownership; remove also clears the record in the
     * same step.
     */
    private static void clearShiftCombatCooldown(ServerPlayer player) {
        if (!SHIFT_APPLIED_COOLDOWN.remove(player.m_20148_())) return;
        MobEffect combatCooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_EFFECT_ID);
        if (combatCooldown == null) return;
        MobEffectInstance current = player.m_21124_(combatCooldown);
        if (current == null) return;
        if (isOwnedShiftCooldown(current)) {
            player.m_21195_(combatCooldown);
            return;
        }
        /* The active cooldown is not ours; re-apply a copy of it. */
        MobEffectInstance unrelated = new MobEffectInstance(combatCooldown,
            current.m_19557_(), current.m_19564_(), current.m_19571_(), current.m_19572_(),
            current.m_19575_());
        // The copy keeps the duration, amplifier and flags of the cooldown found, so that cooldown
        // continues unchanged.
        player.m_21195_(combatCooldown);
        player.m_7292_(unrelated);
    }

    /**
     * Matches amplifier 1, a remaining duration of 1 to 10 ticks and all three flags false, the
     * shape applyShiftCombatCooldownIfAbsent creates.
     */
    private static boolean isOwnedShiftCooldown(MobEffectInstance effect) {
        return effect != null && effect.m_19564_() == HARD_CANCEL_COOLDOWN_AMPLIFIER
            && effect.m_19557_() <= SHIFT_COOLDOWN_DURATION_TICKS
            && effect.m_19557_() > 0
            && !effect.m_19571_() && !effect.m_19572_()
            && !effect.m_19575_();
    }

    private static void maintainOrRestoreAttackDriver(ServerPlayer player) {
        SuspendedAttackDriver suspended = SUSPENDED_ATTACK_DRIVERS.get(player.m_20148_());
        if (suspended == null) return;

        long currentTick = player.m_284548_().m_46467_();
        // Sneaking in a blocking state keeps the driver suppressed past the restore tick.
        boolean physicalBlockStillHeld = BLOCKING_PLAYERS.contains(player.m_20148_())
            && player.m_6144_();

        /* Restore only once blocking has ended and the suspension time has passed. */
        if (physicalBlockStillHeld || currentTick < suspended.restoreTick) {
            keepAttackDriverSuppressed(player);
            return;
        }

        // The record is removed before re-adding, so the stored effect is restored at most once.
        SUSPENDED_ATTACK_DRIVERS.remove(player.m_20148_());

        // The effect is re-added only when one was stored and m_6084_ holds for the player.
        if (suspended.effect != null && player.m_6084_()) {
            player.m_7292_(suspended.effect);
        }
    }

    /**
     * Three results: true or false from the capability's PhysicalAttack field, or null when the
     * class, field or capability is unavailable; callers fall back to the tags on null.
     */
    public static Boolean getJjcPhysicalAttackMode(Player player) {
        try {
            Class<?> variablesClass = Class.forName(
                "net.mcreator.jujutsucraft.network.JujutsucraftModVariables"
            );
            Object capabilityObject = variablesClass
                .getField("PLAYER_VARIABLES_CAPABILITY")
                .get(null);

            @SuppressWarnings("unchecked")
            Capability<Object> capability = (Capability<Object>) capabilityObject;

            Object variables = player
                .getCapability(capability)
                .resolve()
                .orElse(null);
            if (variables == null) return null;

            Field physicalAttack = variables.getClass().getField("PhysicalAttack");
            return physicalAttack.getBoolean(variables);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The stored state is replaced on every call, even when sending is skipped.
     */
    private static void syncHud(ServerPlayer player, boolean charging, int percentage) {
        ChargeSyncState next = new ChargeSyncState(charging, percentage);
        ChargeSyncState previous = LAST_SENT_STATE.put(player.m_20148_(), next);

        /* An unchanged state is resent once every 20 ticks. */
        if (next.equals(previous) && player.f_19797_ % 20 != 0) {
            return;
        }

        CHARGE_NETWORK.send(
            PacketDistributor.PLAYER.with(() -> player),
            new ChargeSyncMessage(charging, percentage)
        );
    }

    /**
     * Removes every remaining per-player entry so sets and maps do not keep players who left.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        LAST_SENT_STATE.remove(playerId);
        LAST_FULL_CHARGE_TICK.remove(playerId);
        FULL_CHARGE_SOUND_LATCH.remove(playerId);
        BLOCKING_PLAYERS.remove(playerId);
        SHIFT_APPLIED_COOLDOWN.remove(playerId);
        SUSPENDED_ATTACK_DRIVERS.remove(playerId);
        OTHER_PHYSICAL_ACCUMULATED_DAMAGE.remove(playerId);
    }

    /**
     * Holds the driver effect instance to restore, which may be null, and a restore tick that
     * later cancels can only increase.
     */
    private static final class SuspendedAttackDriver {
        private final MobEffectInstance effect;

        private long restoreTick;

        private SuspendedAttackDriver(MobEffectInstance effect, long restoreTick) {
            this.effect = effect;
            this.restoreTick = restoreTick;
        }
    }

    /**
     * The last HUD state sent to a player.
     */
    private static final class ChargeSyncState {
        /**
         * Value pair compared by syncHud; equals and hashCode use both fields.
         */
        private final boolean charging;
        private final int percentage;

        private ChargeSyncState(boolean charging, int percentage) {
            this.charging = charging;
            this.percentage = percentage;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof ChargeSyncState other)) return false;
            return charging == other.charging && percentage == other.percentage;
        }

        @Override
        public int hashCode() {
            return Objects.hash(charging, percentage);
        }
    }

    /**
     * Wire form is the charging flag followed by the percentage; encode and decode must read and
     * write the fields in the same order.
     */
    public static class ChargeSyncMessage {
        private final boolean charging;
        private final int percentage;

        public ChargeSyncMessage(boolean charging, int percentage) {
            this.charging = charging;
            this.percentage = percentage;
        }

        public static void encode(ChargeSyncMessage message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.charging);
            buffer.m_130130_(message.percentage);
        }

        public static ChargeSyncMessage decode(FriendlyByteBuf buffer) {
            return new ChargeSyncMessage(
                buffer.readBoolean(),
                buffer.m_130242_()
            );
        }

        public static void handle(
            ChargeSyncMessage message,
            Supplier<NetworkEvent.Context> contextSupplier
        ) {
            // The HUD update is queued on the main thread and runs only on the client
            // distribution, so a dedicated server never touches the HUD class.
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> PhysicalAttackChargeHud.updateCharge(
                        message.charging,
                        message.percentage
                    )
                )
            );
            // Marked handled so the network layer does not treat the packet as unconsumed.
            context.setPacketHandled(true);
        }
    }
}
