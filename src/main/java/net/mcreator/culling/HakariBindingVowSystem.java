/*
 * Enforces a Binding Vow for players whose technique number is 29, the technique the code treats
 * as Hakari. Effect events and a start-of-tick handler drive a three-stage round mode stored
 * through BindingVowState. The domain effect's deadline and emptiness are tracked in the player's
 * persistent NBT. Jackpot abilities are locked after Jackpot through reflective edits to an
 * optional JJRB per-player override. The applicable hook denies Jackpot or the domain cooldown,
 * the added hook starts tracking and records earned Jackpots, and the tick handler enforces the
 * deadline, the empty-domain grace and the lock. Round commands and logout restore the override,
 * and HUD state goes to the client over a SimpleChannel on change or every 20th tick.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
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
 * Hakari Binding Vow handling.
 *
 * Round modes: pre-Jackpot, Jackpot round, Post-Jackpot.
 * 1. While the vow is active, a Jackpot is only accepted if an enemy player is inside Hakari's domain.
 * 2. The domain is capped at 100 seconds and ends once it has been empty for 3 seconds.
 * 3. A Jackpot earned during the domain suppresses the domain expansion cooldown until shortly
 *    after the domain ends.
 *
 * POST-JACKPOT lock:
 * Pressing RCT in the Jackpot round after Jackpot has ended enters Post-Jackpot. Further Jackpots,
 * the Jackpot abilities and the pachinko ball are locked until the round is reset.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HakariBindingVowSystem {

    /**
     * Compared against BindingVowContext.getTechnique to decide who is Hakari. It is also the
     * technique key used when reading, configuring and indexing the JJRB override data.
     */
    private static final int HAKARI_TECHNIQUE = 29;

    /**
     * Mode values are scoped to the round through BindingVowState. getMode and setMode clamp to
     * 0..2, so an out-of-range stored value reads as the nearest end.
     */
    private static final int MODE_PRE_JACKPOT = 0;
    private static final int MODE_JACKPOT_ROUND = 1;
    private static final int MODE_POST_JACKPOT = 2;

    /**
     * Active-skill ids that maintainPostJackpot cancels every tick in Post-Jackpot;
     * RESERVE_BALL_SKILL gets its own message.
     */
    private static final int RESERVE_BALL_SKILL = 2905;
    private static final int DOORS_SKILL = 2906;
    private static final int CONSECUTIVE_EFFECTS_SKILL = 2907;

    /**
     * 2000 ticks is the 100-second cap. Each tick the domain effect's duration is rewritten to the
     * ticks left until DOMAIN_END, so re-applying the effect cannot extend it.
     */
    private static final int DOMAIN_DURATION_TICKS = 2000;
    /**
     * 60 ticks, or 3 seconds, after the domain ends during which an earned Jackpot still keeps the
     * domain cooldown suppressed.
     */
    private static final int DOMAIN_COOLDOWN_GRACE_TICKS = 60;
    /**
     * 60 ticks, or 3 seconds, that a tracked domain may stay without an enemy before it is ended.
     * Failed-Jackpot messages appear only after this point.
     */
    private static final int EMPTY_DOMAIN_GRACE_TICKS = 60;
    /**
     * Round-scoped key read through BindingVowState; every other key below lives directly in the
     * player's persistent NBT.
     */
    private static final String MODE_KEY = "HakariBindingVowMode";
    /**
     * Game time of the last message sent by showMessage, used to rate-limit it.
     */
    private static final String MESSAGE_TIME = "CullingHakariBindingVowMessageTime";
    /**
     * The five domain keys hold the tracking flag, the end game time, the time the domain was
     * first seen empty, whether a Jackpot landed during it, and the cooldown grace end.
     * clearDomainTracking removes all five, while finishTrackedDomain keeps the earned flag.
     */
    private static final String DOMAIN_TRACKING = "CullingHakariDomainTracking";
    private static final String DOMAIN_END = "CullingHakariDomainEnd";
    private static final String DOMAIN_EMPTY_SINCE = "CullingHakariDomainEmptySince";
    private static final String DOMAIN_EARNED_JACKPOT = "CullingHakariDomainEarnedJackpot";
    private static final String DOMAIN_COOLDOWN_GRACE_END = "CullingHakariDomainCooldownGraceEnd";

    /** NBT keys backing up the JJRB override while the Post-Jackpot lock is applied. */
    private static final String JJRB_LOCK_ACTIVE = "CullingHakariPostJackpotLockActive";
    /**
     * Records whether a per-player override existed before the lock. Restore uses it to choose
     * between putting the backup back and removing the override.
     */
    private static final String JJRB_HAD_OVERRIDE = "CullingHakariPostJackpotHadOverride";
    /**
     * Pre-lock CTData as JSON text. It is also parsed to rebuild the lock if the override
     * disappears while the lock is active.
     */
    private static final String JJRB_ORIGINAL_JSON = "CullingHakariPostJackpotOriginalJson";

    /**
     * Both sides accept only this exact version string, so a peer with any other value is refused.
     */
    private static final String NETWORK_VERSION = "1";

    private static final ResourceLocation JACKPOT_ID = id("jujutsucraft", "jackpot");
    private static final ResourceLocation RCT_ID = id("jujutsucraft", "reverse_cursed_technique");
    private static final ResourceLocation DOMAIN_ID = id("jujutsucraft", "domain_expansion");
    private static final ResourceLocation DOMAIN_COOLDOWN_ID = id("culling", "domain_expansion_cooldown");
    private static final ResourceLocation BALL_ID = id("jujutsucraft", "bullet_ball");

    /**
     * Membership test used by maintainPostJackpot against BindingVowContext.getActiveSkillId.
     */
    private static final Set<Integer> POST_JACKPOT_SKILLS = Set.of(
            RESERVE_BALL_SKILL,
            DOORS_SKILL,
            CONSECUTIVE_EFFECTS_SKILL
    );

    /** Ability select indices disabled in the JJRB override while in Post-Jackpot. */
    private static final Set<Integer> POST_JACKPOT_SELECT_INDICES = Set.of(5, 6, 7);

    /**
     * Last HUD state sent to each player, keyed by UUID. syncHud compares against it, and onLogout
     * removes the entry.
     */
    private static final Map<UUID, HudState> LAST_HUD = new ConcurrentHashMap<>();

    /**
     * Built during class initialization, so the channel and its message are registered as soon as
     * the class loads.
     */
    private static final SimpleChannel NETWORK = createNetwork();
    /**
     * Each flag makes its failure category print at most once while the class is loaded, so a
     * per-tick reflection failure cannot flood the log.
     */
    private static boolean warnedAboutJjrb;
    private static boolean warnedAboutDomainTracker;

    private HakariBindingVowSystem() {}

    /**
     * Registers one play-to-client message under discriminator 0, with its handler run on the main
     * thread.
     */
    private static SimpleChannel createNetwork() {
        SimpleChannel channel = NetworkRegistry.ChannelBuilder.named(
                        id("culling", "hakari_mode")
                )
                .networkProtocolVersion(() -> NETWORK_VERSION)
                .clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
                .serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
                .simpleChannel();

        channel.messageBuilder(HakariModeSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HakariModeSyncMessage::encode)
                .decoder(HakariModeSyncMessage::decode)
                .consumerMainThread(HakariModeSyncMessage::handle)
                .add();
        return channel;
    }

    /** Calling this loads the class, which registers the channel. */
    public static void initializeNetwork() {
    }

    /**
     * Highest priority so the DENY result is set before lower-priority listeners see the event.
     * Non-Hakari players and non-server entities return at once.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void validateEffectsBeforeApplication(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHakari(player)) return;
        MobEffectInstance instance = event.getEffectInstance();

        // The domain cooldown is blocked after an earned Jackpot or while the empty-domain grace runs.
        if (isEffect(instance, DOMAIN_COOLDOWN_ID) && !DomainExpansionCooldownSystem.hasGradeOneDomainLock(player)
                && (hasJackpotCooldownExemption(player) || hasEmptyDomainGraceProtection(player))) {
            event.setResult(Event.Result.DENY);
            return;
        }

        // Before the vow is active, do nothing: normal Hakari behavior must continue.
        if (!BindingVowContext.isActive(player)) return;

        int mode = getMode(player);

        // Pressing RCT in the Jackpot round once Jackpot has ended enters Post-Jackpot.
        if (isEffect(instance, RCT_ID) && mode == MODE_JACKPOT_ROUND
                && player.getPersistentData().m_128471_("PRESS_M") && !hasEffect(player, JACKPOT_ID)) {
            enterPostJackpot(player);
            return;
        }

        if (!isEffect(instance, JACKPOT_ID)) return;

        // In mode 2 every Jackpot is denied. The message is rate-limited by showMessage.
        if (mode == MODE_POST_JACKPOT) {
            // Blocks a second Jackpot in the same round.
            event.setResult(Event.Result.DENY);
            showMessage(player, "Jackpot is locked for the rest of this round.");
            return;
        }

        // With no enemy inside, Jackpot is always denied, but the message waits for the grace
        // period. For example, domain empty since tick 1000: an attempt at 1030 gives 30 ticks and
        // is refused silently, while one at 1060 gives 60 and shows the message. The first call
        // starts the empty clock and returns 0.
        if (!hasEnemyInsideHakariDomain(player)) {
            event.setResult(Event.Result.DENY);
            long emptyTicks = getEmptyDomainTicks(player);
            if (emptyTicks >= EMPTY_DOMAIN_GRACE_TICKS) {
                showMessage(player, "Jackpot failed: no enemy is inside your domain.");
            }
        }
    }

    /**
     * Starts domain tracking, records an earned Jackpot and handles the Post-Jackpot transition
     * once an effect has been applied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectAdded(MobEffectEvent.Added event) {
        // Runs at lowest priority, after the effect has actually been added; requires Hakari with
        // an active vow.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHakari(player)) return;
        if (!BindingVowContext.isActive(player)) return;

        MobEffectInstance effect = event.getEffectInstance();

        // Domain tracking starts on accepted domain application; a fresh domain resets it.
        if (isEffect(effect, DOMAIN_ID)) {
            // A null old instance means the domain was newly applied rather than refreshed.
            // Clearing first stops beginDomainTracking from returning early on the old flag, so a
            // fresh 2000-tick deadline starts and any previous earned Jackpot is dropped.
            if (event.getOldEffectInstance() == null) {
                clearDomainTracking(player);
            }
            beginDomainTracking(player);
            return;
        }

        // A landed Jackpot moves pre-Jackpot to the Jackpot round; it leaves later modes
        // unchanged.
        if (isEffect(effect, JACKPOT_ID)) {
            if (getMode(player) == MODE_PRE_JACKPOT) {
                setMode(player, MODE_JACKPOT_ROUND);
            }

            CompoundTag data = player.getPersistentData();
            // The Jackpot counts as earned in the domain if tracking is on or the domain effect is
            // present. The grace end set here is a fallback that finishTrackedDomain moves forward
            // again when the domain ends.
            if (data.m_128471_(DOMAIN_TRACKING) || hasEffect(player, DOMAIN_ID)) {
                data.m_128379_(DOMAIN_EARNED_JACKPOT, true);
                data.m_128356_(DOMAIN_COOLDOWN_GRACE_END,
                        player.m_284548_().m_46467_() + DOMAIN_COOLDOWN_GRACE_TICKS);
            }
            // The cooldown is suppressed for any landed Jackpot, not only one earned inside the
            // domain.
            suppressJackpotDomainCooldown(player);
            syncHud(player, true, getMode(player));
            return;
        }

        // Same transition as in the applicable handler. enterPostJackpot returns early when
        // already in mode 2, so triggering from both handlers is harmless.
        if (isEffect(effect, RCT_ID) && getMode(player) == MODE_JACKPOT_ROUND
                && player.getPersistentData().m_128471_("PRESS_M") && !hasEffect(player, JACKPOT_ID)) {
            enterPostJackpot(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void controlHakari(TickEvent.PlayerTickEvent event) {
        // Only the START phase on the server side is handled, once per player tick.
        if (event.phase != TickEvent.Phase.START) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Losing the technique or no longer passing the m_6084_ check tears everything down: the
        // JJRB lock is restored, domain tracking is cleared and the HUD is hidden.
        if (!isHakari(player) || !player.m_6084_()) {
            restorePostJackpotAbilityLock(player);
            clearDomainTracking(player);
            syncHud(player, false, MODE_PRE_JACKPOT);
            return;
        }

        // Runs before the vow check so an earned exemption keeps being honored and eventually
        // expires even when the vow is not active.
        maintainJackpotCooldownExemption(player);

        // Hakari remains in the pre-vow baseline until the Binding Vow is active.
        if (!BindingVowContext.isActive(player)) {
            restorePostJackpotAbilityLock(player);
            syncHud(player, false, getMode(player));
            return;
        }

        // Runs before the mode logic because it may remove the domain effect and finish tracking
        // this tick.
        maintainHundredSecondDomain(player);

        int mode = getMode(player);

        // Fallback for effect paths that bypass the effect events.
        if (mode == MODE_JACKPOT_ROUND && player.getPersistentData().m_128471_("PRESS_M")
                && hasEffect(player, RCT_ID) && !hasEffect(player, JACKPOT_ID)) {
            enterPostJackpot(player);
            mode = MODE_POST_JACKPOT;
        }

        if (mode == MODE_POST_JACKPOT) {
            maintainPostJackpot(player);
        } else {
            // In modes 0 and 1 this undoes any leftover lock. It returns at once when the lock
            // flag is absent, so calling it every tick costs little.
            restorePostJackpotAbilityLock(player);
        }
        syncHud(player, true, mode);
    }

    private static boolean isHakari(Entity entity) {
        return BindingVowContext.getTechnique(entity) == HAKARI_TECHNIQUE;
    }

    /**
     * Returns early if already tracking, so each domain gets exactly one deadline. It resets the
     * earned flag and grace end from any earlier domain, and starts the empty clock now unless an
     * enemy is already inside.
     */
    private static void beginDomainTracking(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(DOMAIN_TRACKING)) return;

        long now = player.m_284548_().m_46467_();
        data.m_128379_(DOMAIN_TRACKING, true);
        data.m_128356_(DOMAIN_END, now + DOMAIN_DURATION_TICKS);
        data.m_128473_(DOMAIN_EARNED_JACKPOT);
        data.m_128473_(DOMAIN_COOLDOWN_GRACE_END);
        if (hasEnemyInsideHakariDomain(player)) {
            data.m_128473_(DOMAIN_EMPTY_SINCE);
        } else {
            data.m_128356_(DOMAIN_EMPTY_SINCE, now);
        }
    }

    /**
     * Starts the empty clock lazily: the first call stores now and returns 0, and later calls
     * return the elapsed ticks, floored at 0 if the stored time is in the future. Example: empty
     * since 500, now 545, result 45.
     */
    private static long getEmptyDomainTicks(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        if (!data.m_128425_(DOMAIN_EMPTY_SINCE, 4)) {
            data.m_128356_(DOMAIN_EMPTY_SINCE, now);
            return 0L;
        }
        return Math.max(0L, now - data.m_128454_(DOMAIN_EMPTY_SINCE));
    }

    /**
     * True while an enemy is inside the domain or the domain has been empty for less than the
     * grace period.
     */
    private static boolean isEmptyDomainGraceActive(ServerPlayer player) {
        if (hasEnemyInsideHakariDomain(player)) {
            player.getPersistentData().m_128473_(DOMAIN_EMPTY_SINCE);
            return true;
        }
        return getEmptyDomainTicks(player) < EMPTY_DOMAIN_GRACE_TICKS;
    }

    /**
     * Because the key check comes first, this never starts the empty clock; it is true only while
     * a clock already running is under 60 ticks.
     */
    private static boolean hasEmptyDomainGraceProtection(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        return data.m_128471_(DOMAIN_TRACKING)
                && data.m_128425_(DOMAIN_EMPTY_SINCE, 4)
                && getEmptyDomainTicks(player) < EMPTY_DOMAIN_GRACE_TICKS;
    }

    /**
     * Enforces the 2000-tick (100 second) domain deadline and ends the domain once it has been
     * empty for the grace period.
     */
    private static void maintainHundredSecondDomain(ServerPlayer player) {
        // If the effect is not registered, no deadline or emptiness rule is enforced.
        MobEffect domain = getEffect(DOMAIN_ID);
        if (domain == null) return;

        CompoundTag data = player.getPersistentData();
        MobEffectInstance current = player.m_21124_(domain);
        long now = player.m_284548_().m_46467_();

        // The domain ended some other way while tracked, so tracking is finished and any earned
        // Jackpot moves into its grace window.
        if (current == null) {
            if (data.m_128471_(DOMAIN_TRACKING)) {
                finishTrackedDomain(player);
            }
            return;
        }

        // Covers a domain applied by a path that skipped the added event.
        if (!data.m_128471_(DOMAIN_TRACKING)) {
            beginDomainTracking(player);
        }

        long end = data.m_128454_(DOMAIN_END);
        // A stored end of zero or less gets a fresh 2000-tick deadline from now.
        if (end <= 0L) {
            end = now + DOMAIN_DURATION_TICKS;
            data.m_128356_(DOMAIN_END, end);
        }

        // Clamped to non-negative before the int cast; the value is at most 2000 under normal
        // tracking.
        int remaining = (int) Math.max(0L, end - now);
        if (remaining <= 0) {
            player.m_21195_(domain);
            finishTrackedDomain(player);
            return;
        }

        // An enemy inside resets the empty clock. Otherwise the first empty tick starts it, and at
        // 60 ticks the domain is removed. Example: empty since 4000, at 4060 the domain ends with
        // the failure message.
        if (hasEnemyInsideHakariDomain(player)) {
            data.m_128473_(DOMAIN_EMPTY_SINCE);
        } else if (getEmptyDomainTicks(player) >= EMPTY_DOMAIN_GRACE_TICKS) {
            player.m_21195_(domain);
            finishTrackedDomain(player);
            showMessage(player, "Jackpot failed: no enemy entered your domain.");
            return;
        }

        // Rebuilds the instance with the remaining duration, keeping the current amplifier and the
        // flag from m_19571_. Example: end 12000 at now 11500 gives 500 ticks.
        MobEffectInstance refreshed = new MobEffectInstance(
                domain,
                remaining,
                current.m_19564_(),
                current.m_19571_(),
                true,
                true
        );

        // The rebuilt instance is passed to the current one's update call. Only when that call
        // returns true is the client sent the current instance's state.
        if (current.m_19558_(refreshed)) {
            player.m_284548_().m_7726_().m_8394_(player,
                    new ClientboundUpdateMobEffectPacket(player.m_19879_(), current));
        }
        // Called every tick so the other system's timer never drifts from the tracked end.
        synchronizeSharedDomainEnd(player, end);
    }

    /**
     * Unlike clearDomainTracking, this keeps DOMAIN_EARNED_JACKPOT so the cooldown exemption
     * survives the domain's end for the 60-tick grace. Without an earned Jackpot the grace end is
     * removed.
     */
    private static void finishTrackedDomain(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(DOMAIN_TRACKING);
        data.m_128473_(DOMAIN_END);
        data.m_128473_(DOMAIN_EMPTY_SINCE);
        if (data.m_128471_(DOMAIN_EARNED_JACKPOT)) {
            data.m_128356_(DOMAIN_COOLDOWN_GRACE_END,
                    player.m_284548_().m_46467_() + DOMAIN_COOLDOWN_GRACE_TICKS);
            suppressJackpotDomainCooldown(player);
        } else {
            data.m_128473_(DOMAIN_COOLDOWN_GRACE_END);
        }
    }

    /**
     * After an earned Jackpot, keeps the domain expansion cooldown suppressed while the domain is
     * active and for a short grace afterwards, then clears the exemption.
     */
    private static void maintainJackpotCooldownExemption(ServerPlayer player) {
        // Does nothing unless a Jackpot was earned; while the domain is still active, suppression
        // simply continues.
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(DOMAIN_EARNED_JACKPOT)) return;

        if (hasEffect(player, DOMAIN_ID)) {
            suppressJackpotDomainCooldown(player);
            return;
        }

        long now = player.m_284548_().m_46467_();
        long graceEnd = data.m_128454_(DOMAIN_COOLDOWN_GRACE_END);
        // A missing or non-positive grace end gets a fallback window of 60 ticks from now.
        if (graceEnd <= 0L) {
            graceEnd = now + DOMAIN_COOLDOWN_GRACE_TICKS;
            data.m_128356_(DOMAIN_COOLDOWN_GRACE_END, graceEnd);
        }

        // Inclusive bound. Example: with a grace end of 3060, tick 3060 still suppresses the
        // cooldown and tick 3061 clears both keys.
        if (now <= graceEnd) {
            suppressJackpotDomainCooldown(player);
            return;
        }

        data.m_128473_(DOMAIN_EARNED_JACKPOT);
        data.m_128473_(DOMAIN_COOLDOWN_GRACE_END);
    }

    /**
     * Read-only counterpart used by the applicable hook. It never clears keys, so expiry is left
     * to maintainJackpotCooldownExemption.
     */
    private static boolean hasJackpotCooldownExemption(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(DOMAIN_EARNED_JACKPOT)) return false;
        if (hasEffect(player, DOMAIN_ID)) return true;
        return data.m_128454_(DOMAIN_COOLDOWN_GRACE_END) >= player.m_284548_().m_46467_();
    }

    /**
     * Skipped entirely under the grade-one lock. Otherwise it removes an existing cooldown effect,
     * then reflectively calls the restore hook on DomainExpansionCooldownSystem. A missing class
     * or method is ignored silently, while any other failure warns once.
     */
    private static void suppressJackpotDomainCooldown(ServerPlayer player) {
        if (DomainExpansionCooldownSystem.hasGradeOneDomainLock(player)) return;

        MobEffect cooldown = getEffect(DOMAIN_COOLDOWN_ID);
        if (cooldown != null && player.m_21023_(cooldown)) {
            player.m_21195_(cooldown);
        }

        try {
            Class<?> system = Class.forName("net.mcreator.culling.DomainExpansionCooldownSystem");
            Method restore = system.getDeclaredMethod("restoreJjrbDomainOverride", ServerPlayer.class);
            restore.setAccessible(true);
            restore.invoke(null, player);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Restore hook not available.
        } catch (Throwable throwable) {
            warnDomainTrackerOnce("Could not restore Hakari's domain selection.", throwable);
        }
    }

    /** Keeps DomainExpansionCooldownSystem's domain timer in step with the tracked domain end. */
    private static void synchronizeSharedDomainEnd(ServerPlayer player, long endGameTime) {
        // Floored at 1 so the timer is never set to zero or below while the domain is still live.
        // getMethod finds only public methods.
        int remaining = (int) Math.max(1L, endGameTime - player.m_284548_().m_46467_());
        try {
            Class<?> system = Class.forName("net.mcreator.culling.DomainExpansionCooldownSystem");
            system.getMethod("setDomainTimer", ServerPlayer.class, int.class).invoke(null, player, remaining);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Timer hook not available; the domain effect itself is still correct.
        } catch (ReflectiveOperationException throwable) {
            warnDomainTrackerOnce("Could not synchronize Hakari's domain duration.", throwable);
        }
    }

    /**
     * Called every tick while in mode 2, so any Jackpot that slipped through is removed on the
     * next tick.
     */
    private static void maintainPostJackpot(ServerPlayer player) {
        // No Jackpot may stay active in Post-Jackpot.
        MobEffect jackpot = getEffect(JACKPOT_ID);
        if (jackpot != null && player.m_21023_(jackpot)) {
            player.m_21195_(jackpot);
        }

        applyPostJackpotAbilityLock(player);

        // An active locked skill is cancelled every tick it is seen. The messages go through
        // showMessage, so at most one appears per 20 ticks.
        int activeSkill = BindingVowContext.getActiveSkillId(player);
        if (POST_JACKPOT_SKILLS.contains(activeSkill)) {
            cancelJackpotAbility(player);
            if (activeSkill == RESERVE_BALL_SKILL) {
                showMessage(player, "Pachinko Ball is locked in Post-Jackpot.");
            } else {
                showMessage(player, "Jackpot abilities are locked in Post-Jackpot.");
            }
        }

        Item ball = ForgeRegistries.ITEMS.getValue(BALL_ID);
        if (ball != null) {
            // Rewritten with 20 every tick in mode 2, so the value on the ball item is renewed for
            // as long as Post-Jackpot lasts.
            player.m_36335_().m_41524_(ball, 20);
        }
    }

    private static void enterPostJackpot(ServerPlayer player) {
        // Guard that makes repeated triggers from several paths idempotent. The red message below
        // is sent directly, bypassing showMessage's rate limit.
        if (getMode(player) == MODE_POST_JACKPOT) return;

        setMode(player, MODE_POST_JACKPOT);
        applyPostJackpotAbilityLock(player);
        Item ball = ForgeRegistries.ITEMS.getValue(BALL_ID);
        if (ball != null) {
            player.m_36335_().m_41524_(ball, 20);
        }
        player.m_5661_(Component.m_237113_("POST-JACKPOT: further Jackpots are locked.")
                .m_130940_(ChatFormatting.RED), true);
        syncHud(player, true, MODE_POST_JACKPOT);
    }

    /**
     * Disables the Post-Jackpot abilities through JJRB's per-player override, backing up the
     * original override (or configured technique) so it can be restored later.
     */
    private static void applyPostJackpotAbilityLock(ServerPlayer player) {
        // Called on entry and then every tick in mode 2. The backup is taken only while the lock
        // flag is unset, so later calls never overwrite the original with the already-locked copy.
        CompoundTag data = player.getPersistentData();

        try {
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");

            UUID uuid = player.m_20148_();
            Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
                    .invoke(null, uuid, HAKARI_TECHNIQUE);

            if (!data.m_128471_(JJRB_LOCK_ACTIVE)) {
                // With no per-player override, the configured technique data is backed up with
                // HAD_OVERRIDE false, so restore later removes the override instead of setting
                // one. If neither exists there is nothing to lock.
                if (current == null) {
                    Object configured = configClass.getMethod("getCtByTechniqueNumber", int.class)
                            .invoke(null, HAKARI_TECHNIQUE);
                    if (configured == null) return;
                    data.m_128379_(JJRB_HAD_OVERRIDE, false);
                    data.m_128359_(JJRB_ORIGINAL_JSON, serializeCtData(ctDataClass, configured));
                    current = configured;
                } else {
                    data.m_128379_(JJRB_HAD_OVERRIDE, true);
                    data.m_128359_(JJRB_ORIGINAL_JSON, serializeCtData(ctDataClass, current));
                }
            } else if (current == null) {
                // Fall back to the stored original JSON.
                String original = data.m_128461_(JJRB_ORIGINAL_JSON);
                if (original.isEmpty()) return;
                current = parseCtData(ctDataClass, original);
            }

            // Edits a copy made by a JSON round trip, so the fetched override or configured object
            // is not changed in place.
            Object locked = cloneCtData(ctDataClass, current);
            @SuppressWarnings("unchecked")
            List<Object> abilities = (List<Object>) ctDataClass.getMethod("getAbilities").invoke(locked);
            Method getSelectIndex = abilityClass.getMethod("getSelectIndex", int.class);
            Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);

            boolean found = false;
            for (Object ability : abilities) {
                int selectIndex = ((Number) getSelectIndex.invoke(ability, HAKARI_TECHNIQUE)).intValue();
                if (POST_JACKPOT_SELECT_INDICES.contains(selectIndex)) {
                    setEnabled.invoke(ability, false);
                    found = true;
                }
            }
            // If no ability maps to select index 5, 6 or 7 for technique 29, nothing is set and
            // the lock flag stays unset. The backup keys written above remain, and the next call
            // takes the backup again.
            if (!found) return;

            // The lock flag is set only after setOverride succeeds, and then the change is pushed
            // to the player's client.
            configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, locked);
            managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, locked);
            data.m_128379_(JJRB_LOCK_ACTIVE, true);
            syncJjrbOverride(uuid);
        } catch (ClassNotFoundException ignored) {
            // JJRB not installed.
        } catch (Throwable throwable) {
            warnJjrbOnce("Could not disable Hakari's Post-Jackpot abilities.", throwable);
        }
    }

    /**
     * Returns unless a lock was applied. It sets the backed-up override when one existed before,
     * otherwise it removes the override. The finally block clears the lock keys even on failure,
     * so a failed restore is not retried every tick.
     */
    private static void restorePostJackpotAbilityLock(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(JJRB_LOCK_ACTIVE)) return;

        try {
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            UUID uuid = player.m_20148_();
            boolean hadOverride = data.m_128471_(JJRB_HAD_OVERRIDE);
            String originalJson = data.m_128461_(JJRB_ORIGINAL_JSON);

            if (hadOverride && !originalJson.isEmpty()) {
                Object restored = parseCtData(ctDataClass, originalJson);
                managerClass.getMethod("setOverride", UUID.class, ctDataClass)
                        .invoke(null, uuid, restored);
            } else {
                managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
            }
            syncJjrbOverride(uuid);
        } catch (ClassNotFoundException ignored) {
            // Nothing was applied without JJRB present.
        } catch (Throwable throwable) {
            warnJjrbOnce("Could not restore Hakari's Jackpot abilities.", throwable);
        } finally {
            clearJjrbLockData(data);
        }
    }

    /**
     * Writes fixed values to the skill and counter keys and clears the PRESS_Z and attack flags,
     * ending whatever skill was in progress.
     */
    private static void cancelJackpotAbility(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128347_("skill", -49);
        data.m_128347_("cnt1", 0);
        data.m_128347_("cnt2", 0);
        data.m_128347_("cnt6", 0);
        data.m_128379_("PRESS_Z", false);
        data.m_128379_("attack", false);
        data.m_128379_("flag_attack", false);
    }

    /**
     * Checks for a living, non-spectator enemy player in the same dimension within the domain
     * radius of the stored domain center.
     */
    private static boolean hasEnemyInsideHakariDomain(ServerPlayer hakari) {
        MobEffect domain = getEffect(DOMAIN_ID);
        if (domain == null) return false;
        // Nothing counts as inside unless the domain effect is present or tracking is still on.
        if (!hakari.m_21023_(domain) && !hakari.getPersistentData().m_128471_(DOMAIN_TRACKING)) return false;

        CompoundTag data = hakari.getPersistentData();
        // The centre comes from the x_pos_doma, y_pos_doma and z_pos_doma keys, which are written
        // outside this class.
        double centerX = data.m_128459_("x_pos_doma");
        double centerY = data.m_128459_("y_pos_doma");
        double centerZ = data.m_128459_("z_pos_doma");
        double radius = getDomainRadius(hakari.m_284548_());
        double radiusSquared = radius * radius;

        // Every online player is checked; Hakari, players failing the m_6084_ check, spectators,
        // other dimensions and non-enemies are skipped. Squared distances avoid a square root.
        // Example with radius 22, so a limit of 484: an offset of (10, 5, 20) gives 525 and is
        // outside.
        for (ServerPlayer candidate : hakari.f_8924_.m_6846_().m_11314_()) {
            if (candidate == hakari || !candidate.m_6084_() || candidate.m_5833_()) continue;
            if (candidate.m_9236_().m_46472_() != hakari.m_9236_().m_46472_()) continue;
            if (!BindingVowContext.enemyTeams(hakari, candidate)) continue;
            double dx = candidate.m_20185_() - centerX;
            double dy = candidate.m_20186_() - centerY;
            double dz = candidate.m_20189_() - centerZ;
            if (dx * dx + dy * dy + dz * dz <= radiusSquared) return true;
        }
        return false;
    }

    /**
     * Reads the radius reflectively from the other mod's map variables. Any failure, or a value of
     * zero or below, falls back to 22.
     */
    private static double getDomainRadius(ServerLevel level) {
        try {
            Class<?> mapVariablesClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            Object variables = mapVariablesClass.getMethod("get", LevelAccessor.class)
                    .invoke(null, level);
            double radius = mapVariablesClass.getField("DomainExpansionRadius").getDouble(variables);
            return radius > 0.0D ? radius : 22.0D;
        } catch (Throwable ignored) {
            return 22.0D;
        }
    }

    /**
     * Clamped read: a stored 5 reads as mode 2 and a stored -1 as mode 0.
     */
    private static int getMode(ServerPlayer player) {
        return Mth.m_14045_(
                BindingVowState.getRoundInt(player, MODE_KEY),
                MODE_PRE_JACKPOT,
                MODE_POST_JACKPOT
        );
    }

    private static void setMode(ServerPlayer player, int mode) {
        BindingVowState.setRoundInt(player, MODE_KEY, Mth.m_14045_(
                mode,
                MODE_PRE_JACKPOT,
                MODE_POST_JACKPOT
        ));
    }

    /**
     * Removes all five domain keys, including the earned flag. It is used on a fresh domain, when
     * Hakari is lost or dead, and on round reset.
     */
    private static void clearDomainTracking(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(DOMAIN_TRACKING);
        data.m_128473_(DOMAIN_END);
        data.m_128473_(DOMAIN_EMPTY_SINCE);
        data.m_128473_(DOMAIN_EARNED_JACKPOT);
        data.m_128473_(DOMAIN_COOLDOWN_GRACE_END);
    }

    /**
     * Deep copy made by converting to JSON and parsing it back with the class's own fromJson.
     */
    private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
        Object json = ctDataClass.getMethod("toJson").invoke(source);
        Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
        return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
    }

    private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
        return ctDataClass.getMethod("toJson").invoke(ctData).toString();
    }

    /**
     * Returns null for null or empty text; restorePostJackpotAbilityLock checks emptiness before
     * calling.
     */
    private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
        if (jsonText == null || jsonText.isEmpty()) return null;
        Class<?> parserClass = Class.forName("com.google.gson.JsonParser");
        Object jsonElement = parserClass.getMethod("parseString", String.class).invoke(null, jsonText);
        Object jsonObject = jsonElement.getClass().getMethod("getAsJsonObject").invoke(jsonElement);
        Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
        return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, jsonObject);
    }

    /**
     * Pushes the current override for this UUID to that player's client; the method name suggests
     * offline players are skipped.
     */
    private static void syncJjrbOverride(UUID uuid) throws Exception {
        Class<?> packetClass = Class.forName(
                "com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
        packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
    }

    private static void clearJjrbLockData(CompoundTag data) {
        data.m_128473_(JJRB_LOCK_ACTIVE);
        data.m_128473_(JJRB_HAD_OVERRIDE);
        data.m_128473_(JJRB_ORIGINAL_JSON);
    }

    private static boolean hasEffect(LivingEntity entity, ResourceLocation effectId) {
        MobEffect effect = getEffect(effectId);
        return effect != null && entity.m_21023_(effect);
    }

    private static MobEffect getEffect(ResourceLocation effectId) {
        return ForgeRegistries.MOB_EFFECTS.getValue(effectId);
    }

    /**
     * Null-safe. It compares registry keys, so an unregistered effect never matches.
     */
    private static boolean isEffect(MobEffectInstance instance, ResourceLocation expectedId) {
        if (instance == null) return false;
        ResourceLocation actualId = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
        return expectedId.equals(actualId);
    }

    private static ResourceLocation id(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /**
     * Rate limit of 20 ticks. Example: a message at tick 100 blocks one at 110, and one at 120 is
     * shown.
     */
    private static void showMessage(ServerPlayer player, String message) {
        long now = player.m_284548_().m_46467_();
        long previous = player.getPersistentData().m_128454_(MESSAGE_TIME);
        if (now - previous < 20L) return;
        player.getPersistentData().m_128356_(MESSAGE_TIME, now);
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * The flag is set before printing, so each category logs its first message and stack trace
     * once.
     */
    private static void warnJjrbOnce(String message, Throwable throwable) {
        if (warnedAboutJjrb) return;
        warnedAboutJjrb = true;
        System.err.println("[Culling] " + message);
        throwable.printStackTrace();
    }

    private static void warnDomainTrackerOnce(String message, Throwable throwable) {
        if (warnedAboutDomainTracker) return;
        warnedAboutDomainTracker = true;
        System.err.println("[Culling] " + message);
        throwable.printStackTrace();
    }

    /**
     * Sends when visibility or mode changes, and also resends when f_19797_ is a multiple of 20. A
     * client that missed a packet is corrected within 20 ticks.
     */
    private static void syncHud(ServerPlayer player, boolean visible, int mode) {
        HudState next = new HudState(visible, mode);
        HudState previous = LAST_HUD.put(player.m_20148_(), next);
        if (next.equals(previous) && player.f_19797_ % 20 != 0) return;
        NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
                new HakariModeSyncMessage(visible, mode));
    }

    /**
     * Public reset for a new round. It restores the JJRB override before clearing domain tracking,
     * removes any active Jackpot and hides the HUD.
     */
    public static void resetForNewRound(ServerPlayer player) {
        setMode(player, MODE_PRE_JACKPOT);
        restorePostJackpotAbilityLock(player);
        clearDomainTracking(player);
        MobEffect jackpot = getEffect(JACKPOT_ID);
        if (jackpot != null && player.m_21023_(jackpot)) {
            player.m_21195_(jackpot);
        }
        syncHud(player, false, MODE_PRE_JACKPOT);
    }

    /**
     * Resets every Hakari to the pre-vow state when a game start, continue or end command runs.
     */
    @SubscribeEvent
    public static void resetModeOnRoundCommand(CommandEvent event) {
        // Normalizes the raw command text. Example: "/CCStartGame arena" becomes "ccstartgame".
        String input = event.getParseResults().getReader().getString().trim().toLowerCase(Locale.ROOT);
        if (input.startsWith("/")) input = input.substring(1);
        int space = input.indexOf(' ');
        String root = space < 0 ? input : input.substring(0, space);
        if (!root.equals("ccstartgame") && !root.equals("ccgamestart")
                && !root.equals("cccontinuegame") && !root.equals("ccgamecontinue")
                && !root.equals("ccendgame") && !root.equals("ccgameend")) return;
        // Commands that failed to parse, or have no command to run, leave state untouched.
        if (!event.getParseResults().getExceptions().isEmpty()
                || event.getParseResults().getContext().getCommand() == null) return;

        MinecraftServer server = event.getParseResults()
                .getContext().getSource().m_81377_();
        // Only online players with technique 29 are reset.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isHakari(player)) resetForNewRound(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        // The HUD entry is dropped first so a later login always gets a fresh send. Restoring the
        // lock keeps the locked override from staying in place while the player is away.
        LAST_HUD.remove(uuid);
        if (event.getEntity() instanceof ServerPlayer player) {
            restorePostJackpotAbilityLock(player);
        }
    }

    /**
     * Value type compared by syncHud; equals and hashCode both cover the two fields.
     */
    private static final class HudState {

        private final boolean visible;
        private final int mode;

        private HudState(boolean visible, int mode) {
            this.visible = visible;
            this.mode = mode;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof HudState other)) return false;
            return visible == other.visible && mode == other.mode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(visible, mode);
        }
    }

    // ------------------------------------------------------------------------------------
    // HUD synchronization
    // ------------------------------------------------------------------------------------

    public static final class HakariModeSyncMessage {

        private final boolean visible;
        private final int mode;

        public HakariModeSyncMessage(boolean visible, int mode) {
            this.visible = visible;
            this.mode = mode;
        }

        /**
         * The boolean is written first and the mode second through m_130130_; decode must read
         * them in the same order.
         */
        public static void encode(HakariModeSyncMessage message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.visible);
            buffer.m_130130_(message.mode);
        }

        public static HakariModeSyncMessage decode(FriendlyByteBuf buffer) {
            return new HakariModeSyncMessage(buffer.readBoolean(), buffer.m_130242_());
        }

        /**
         * The work is queued on the main thread, and DistExecutor limits the HakariModeHud call to
         * the client. The packet is marked handled immediately.
         */
        public static void handle(HakariModeSyncMessage message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> HakariModeHud.update(message.visible, message.mode)
            ));
            context.setPacketHandled(true);
        }
    }
}
