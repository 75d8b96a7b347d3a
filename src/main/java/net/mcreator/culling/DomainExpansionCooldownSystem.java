/*
 * Tracks each server player's domain expansion through Forge events. When the domain effect
 * starts, a separate timer effect is armed and the domain is held to it. When the domain ends, the
 * player gets either a timed cooldown effect or, at grade one, a permanent hidden cooldown that
 * acts as a one-use lock. While the player is cooling down or locked, reflective calls into the
 * JJRB classes disable every domain-select ability, and JSON of the earlier ability state is saved
 * in persistent NBT so it can be put back. Tick-start handlers maintain the lock and cooldown,
 * while tick-end handlers drive the timer. Death, clone and respawn handlers clear the state, and
 * a short guard window blocks self-caused lethal damage just after a timer-forced end.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

// Enforces domain cutoffs, Grade 1 one-use rules, and temporary JJRB lock handling.
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainExpansionCooldownSystem {

    /**
     * 3200 ticks is 160 seconds at 20 ticks per second. This is only the base value passed to
     * PotentialManPerkSystem.domainCooldownTicks, which returns the length actually applied.
     */
    private static final int DOMAIN_COOLDOWN_TICKS = 3200;

    /**
     * 900 ticks, or 45 seconds. It is both the default grade-one domain length and the window
     * between the first grade-one timer check and the deadline stored under GRADE_ONE_DEADLINE.
     */
    private static final int GRADE_ONE_DOMAIN_TICKS = 45 * 20;

    /**
     * Boolean inside the "PlayerPersisted" compound (see gradeState) marking a grade-one player's
     * single domain use as spent. Only the special-grade or exempt-technique path in
     * maintainGradeOneCooldown and the CZGrade2 command remove it.
     */
    private static final String GRADE_ONE_LOCK = "CullingGradeOneDomainUsed";

    /**
     * Long game-time tick stored at the top level of persistent data, not inside PlayerPersisted.
     * Once game time passes it, gradeOneTimerBudget returns zero.
     */
    private static final String GRADE_ONE_DEADLINE = "CullingGradeOneDomainDeadline";

    /**
     * 800 ticks (40 seconds) subtracted from the cooldown and burnout effects on each confirmed
     * black flash.
     */
    private static final int BLACK_FLASH_REDUCTION_TICKS = 40 * 20;

    /**
     * An ability whose select index for the current technique equals this value is treated as a
     * domain ability when enabling, disabling or copying enabled flags.
     */
    private static final int DOMAIN_SELECT_INDEX = 20;

    /**
     * Technique numbers are compared against getTechniqueNumber results in defaultDomainTicks.
     * Numbers 27 and 29 are also checked through BindingVowContext.getTechnique to exempt a player
     * from every grade-one rule.
     */
    private static final int SUKUNA_TECHNIQUE = 1;

    private static final int GOJO_TECHNIQUE = 2;

    private static final int HIGURUMA_TECHNIQUE = 27;

    private static final int HAKARI_TECHNIQUE = 29;

    /**
     * Default timer lengths used by defaultDomainTicks: 800 is 40 s, 2000 is 100 s, 60 is 3 s, 240
     * is 12 s, and the fallback 75 * 20 is 1500 ticks, or 75 s.
     */
    private static final int SUKUNA_DOMAIN_TICKS = 800;

    private static final int HAKARI_DOMAIN_TICKS = 2000;

    private static final int GOJO_ACTIVE_DOMAIN_TICKS = 60;

    private static final int HIGURUMA_ACTIVE_DOMAIN_TICKS = 240;

    private static final int DEFAULT_DOMAIN_TICKS = 75 * 20;

    /**
     * Effects are looked up by id on each use. When an id is not registered, the lookup gives null
     * and each handler returns early or skips that effect.
     */
    private static final ResourceLocation ACTIVE_DOMAIN_ID = new ResourceLocation("jujutsucraft",
            "domain_expansion");

    private static final ResourceLocation TECHNIQUE_BURNOUT_ID = new ResourceLocation("jujutsucraft",
            "brain_damage");

    /**
     * This effect is given a finite duration for a normal cooldown and a duration of -1 (infinite)
     * for the grade-one lock.
     */
    private static final ResourceLocation DOMAIN_COOLDOWN_ID = new ResourceLocation("culling",
            "domain_expansion_cooldown");

    /**
     * The remaining duration of this timer effect decides when trackPlayerDomain ends the domain.
     */
    private static final ResourceLocation DOMAIN_TIMER_ID = new ResourceLocation("culling", "domain");

    /**
     * Set once a timer has been seen on an active domain. If the timer or the domain then
     * disappears while this is set, the domain has run its course and finishDomain must run.
     */
    private static final String DOMAIN_TIMER_ARMED = "CullingDomainTimerArmed";
    private static final String DOMAIN_END_DEATH_GUARD_UNTIL = "CullingDomainEndDeathGuardUntil";
    private static final String DOMAIN_END_HEALTH_BEFORE_CLEANUP = "CullingDomainEndHealthBeforeCleanup";
    /**
     * If any of these three flags is set, isGuardedDomainCleanupDamage never guards, so deliberate
     * or forced deaths go through.
     */
    private static final String INTENTIONAL_SELF_DEATH = "CullingIntentionalSelfDeath";
    private static final String YUKI_FORCED_DEATH_CONTEXT = "CullingYukiForcedDeathContext";
    private static final String MBA_FORCED_DEATH_CONTEXT = "CullingMbaForcedDeathContext";
    /**
     * 40 ticks, or 2 seconds of protection after a timer-forced domain end.
     */
    private static final int DOMAIN_END_DEATH_GUARD_TICKS = 40;

    /**
     * Marks that a JJRB domain lock is in place. It is removed together with the four keys below
     * by clearJjrbLockTags.
     */
    private static final String JJRB_LOCK_ACTIVE = "CullingDomainJjrbLockActive";

    private static final String JJRB_LOCK_TECHNIQUE = "CullingDomainJjrbLockTechnique";

    /**
     * Whether the player had their own override before locking. When false, restoring removes the
     * override instead of writing the baseline back.
     */
    private static final String JJRB_HAD_OVERRIDE = "CullingDomainJjrbHadOverride";

    /**
     * Baseline JSON to restore. JJRB_APPLIED_JSON holds the disabled override this class wrote, so
     * later code can tell whether anything else has changed it.
     */
    private static final String JJRB_ORIGINAL_JSON = "CullingDomainJjrbOriginalJson";

    private static final String JJRB_APPLIED_JSON = "CullingDomainJjrbAppliedJson";

    /**
     * Static and shared by all players, and never reset, so only the first reflective JJRB failure
     * in the server's lifetime is printed.
     */
    private static boolean warnedAboutJjrb;

    private DomainExpansionCooldownSystem() {
    }

    /**
     * True only if the advancement exists on the server and the player has completed it. An
     * unregistered id counts as not having the grade.
     */
    private static boolean hasGrade(ServerPlayer player, String path) {
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft", path));

        return advancement != null
                && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Grade one means grade_1 done, special not done, and a technique other than 27 or 29.
     */
    private static boolean isGradeOne(ServerPlayer player) {
        return !isGradeOneDomainException(player)
                && hasGrade(player, "sorcerer_grade_1")
                && !hasGrade(player, "sorcerer_grade_special");
    }

    private static boolean isGradeOneDomainException(ServerPlayer player) {
        int technique = BindingVowContext.getTechnique(player);

        return technique == HAKARI_TECHNIQUE || technique == HIGURUMA_TECHNIQUE;
    }

    /**
     * Creates the "PlayerPersisted" compound (NBT type 10) if it is missing or has another type,
     * so reads and writes of GRADE_ONE_LOCK always reach the same nested tag.
     */
    private static CompoundTag gradeState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        if (!data.m_128425_("PlayerPersisted", 10)) {
            data.m_128365_("PlayerPersisted", new CompoundTag());
        }

        return data.m_128469_("PlayerPersisted");
    }

    /**
     * The stored flag only counts while the player is neither exempt nor special grade. The flag
     * itself is left in place here.
     */
    public static boolean hasGradeOneDomainLock(ServerPlayer player) {
        return gradeState(player).m_128471_(GRADE_ONE_LOCK)
                && !isGradeOneDomainException(player)
                && !hasGrade(player, "sorcerer_grade_special");
    }

    /**
     * Keeps the grade-one lock flag and the cooldown effect consistent. It runs at every tick
     * start, in finishDomain, on the special-grade advancement and after respawn.
     */
    private static void maintainGradeOneCooldown(ServerPlayer player) {
        CompoundTag state = gradeState(player);

        MobEffect cooldown =
                getEffect(DOMAIN_COOLDOWN_ID);

        MobEffectInstance current =
                cooldown == null
                        ? null
                        : player.m_21124_(cooldown);

        // Special-grade and exempt players lose the flag, the cooldown effect and the JJRB lock,
        // but only if the flag was set. Otherwise nothing changes.
        if (hasGrade(player, "sorcerer_grade_special")
                || isGradeOneDomainException(player)) {
            if (state.m_128471_(GRADE_ONE_LOCK)) {
                state.m_128473_(GRADE_ONE_LOCK);

                if (current != null) {
                    player.m_21195_(cooldown);
                }

                restoreJjrbDomainOverride(player);
            }

            return;
        }

        // A grade-one player holding any cooldown instance, even one from another source, is
        // marked as having spent the single use.
        if (isGradeOne(player)
                && current != null) {
            state.m_128379_(GRADE_ONE_LOCK, true);
        }

        // Past this point the flag is set, the effect is registered and the player is alive.
        if (!state.m_128471_(GRADE_ONE_LOCK)
                || cooldown == null
                || !player.m_6084_()) {
            return;
        }

        // The cooldown is replaced when it is missing, finite or shown. For example, a visible
        // 200-tick cooldown becomes a duration -1 instance with no particles or icon. The old
        // instance is removed first so the new duration and flags replace it.
        if (current == null
                || current.m_19557_() != -1
                || current.m_19572_()
                || current.m_19575_()) {
            if (current != null) {
                player.m_21195_(cooldown);
            }

            player.m_7292_(new MobEffectInstance(
                    cooldown,
                    -1,
                    0,
                    false,
                    false,
                    false));
        }
    }

    /**
     * Returns the ticks a timer may run. Exempt players keep the requested value and lose any
     * deadline. A grade-one player without a deadline gets now + 900. Example: deadline 10900 at
     * time 10300 leaves 600. A request of 1500 or 100 returns 600, while a request of 1 returns 1.
     */
    private static int gradeOneTimerBudget(
            ServerPlayer player,
            int requested) {
        CompoundTag data = player.getPersistentData();

        if (isGradeOneDomainException(player)) {
            data.m_128473_(GRADE_ONE_DEADLINE);

            return requested;
        }

        long now =
                player.m_284548_().m_46467_();

        // NBT type 4 is a long. Once a deadline exists it applies even if the player is no longer
        // grade one.
        if (!data.m_128425_(GRADE_ONE_DEADLINE, 4)
                && isGradeOne(player)) {
            data.m_128356_(
                    GRADE_ONE_DEADLINE,
                    now + GRADE_ONE_DOMAIN_TICKS);
        }

        if (!data.m_128425_(GRADE_ONE_DEADLINE, 4)) {
            return requested;
        }

        // Clamped at 0, so a deadline already passed gives a budget of zero rather than a negative
        // one.
        int remaining = (int) Math.max(
                0L,
                data.m_128454_(GRADE_ONE_DEADLINE)
                        - now);

        return requested <= 1
                ? Math.min(requested, remaining)
                : remaining;
    }

    /**
     * Runs every tick while a domain is active. The budget call also creates the grade-one
     * deadline on its first run. An infinite timer, or one longer than the budget, is cut down to
     * the budget. At zero budget the timer is only removed, and trackPlayerDomain ends the domain
     * in the same pass.
     */
    private static void enforceGradeOneTimer(
            ServerPlayer player) {
        MobEffect effect =
                getEffect(DOMAIN_TIMER_ID);

        MobEffectInstance current =
                effect == null
                        ? null
                        : player.m_21124_(effect);

        int remaining = gradeOneTimerBudget(
                player,
                GRADE_ONE_DOMAIN_TICKS);

        // Players who are not grade one and have no deadline return here, and their timer is left
        // untouched.
        if (!player.getPersistentData()
                .m_128425_(GRADE_ONE_DEADLINE, 4)
                || effect == null) {
            return;
        }

        if (current != null
                && (current.m_19557_() == -1
                || current.m_19557_() > remaining)) {
            player.m_21195_(effect);

            if (remaining > 0) {
                player.m_7292_(
                        new MobEffectInstance(
                                effect,
                                remaining,
                                0,
                                false,
                                false,
                                true));
            }
        }
    }

    /**
     * Reaching special grade lifts the lock at once, without waiting for the next tick-start
     * maintenance.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST)
    public static void onSpecialGrade(
            AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity()
                instanceof ServerPlayer player
                && event.getAdvancement().m_138327_().toString()
                .equals("jujutsucraft:sorcerer_grade_special")) {
            maintainGradeOneCooldown(player);
        }
    }

    /**
     * Operators at permission level 2 or higher who run exactly "CZGrade2" (case-sensitive,
     * leading slash and outer spaces ignored) reset the spent use for every online player. The
     * event is not canceled here, and offline players keep their flag.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST)
    public static void resetGradeOneUse(
            CommandEvent event) {
        CommandSourceStack source =
                        event.getParseResults()
                                .getContext()
                                .getSource();

        String command =
                event.getParseResults()
                        .getReader()
                        .getString()
                        .trim();

        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        if (!source.m_6761_(2)
                || !command.equals("CZGrade2")) {
            return;
        }

        for (ServerPlayer player
                : source.m_81377_()
                .m_6846_()
                .m_11314_()) {
            // Players without the flag are skipped, so their ordinary cooldowns and JJRB locks
            // stay as they are.
            if (!gradeState(player)
                    .m_128471_(GRADE_ONE_LOCK)) {
                continue;
            }

            gradeState(player)
                    .m_128473_(GRADE_ONE_LOCK);

            MobEffect cooldown =
                    getEffect(DOMAIN_COOLDOWN_ID);

            if (cooldown != null) {
                player.m_21195_(cooldown);
            }

            restoreJjrbDomainOverride(player);
        }
    }

    /**
     * Tick-start pass. maintainGradeOneCooldown runs first so that an infinite cooldown it creates
     * is already counted in coolingDown on the same tick.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST)
    public static void updateDomainSelectionAvailability(
            TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        MobEffect cooldown =
                getEffect(DOMAIN_COOLDOWN_ID);

        maintainGradeOneCooldown(player);

        boolean coolingDown =
                cooldown != null
                        && player.m_21023_(cooldown);

        if (coolingDown) {
            hideCooldownEffect(player, cooldown);

            // The lock is reapplied every fifth tick, or at once when no lock is recorded.
            // applyJjrbDomainLock returns early when the override still matches the applied JSON,
            // so repeat calls mostly compare strings.
            if (player.f_19797_ % 5 == 0
                    || !player.getPersistentData().m_128471_(JJRB_LOCK_ACTIVE)) {
                applyJjrbDomainLock(player);
            }
        } else if (player.getPersistentData().m_128471_(JJRB_LOCK_ACTIVE)) {
            restoreJjrbDomainOverride(player);
        }
    }

    /**
     * A fresh domain is the domain effect being applied to a player who does not already have it.
     * Its previous timer bookkeeping is wiped so it gets a new deadline and timer, and this
     * happens even when the application is then denied.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST)
    public static void preventDomainDuringCooldown(
            MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MobEffect activeDomain =
                getEffect(ACTIVE_DOMAIN_ID);

        MobEffect cooldown =
                getEffect(DOMAIN_COOLDOWN_ID);

        boolean freshDomain =
                event.getEffectInstance() != null
                        && activeDomain != null
                        && event.getEffectInstance()
                        .m_19544_() == activeDomain
                        && !player.m_21023_(activeDomain);

        if (freshDomain) {
            player.getPersistentData()
                    .m_128473_(DOMAIN_TIMER_ARMED);
            player.getPersistentData()
                    .m_128473_(GRADE_ONE_DEADLINE);
            player.getPersistentData()
                    .m_128473_(DOMAIN_END_DEATH_GUARD_UNTIL);
            player.getPersistentData()
                    .m_128473_(DOMAIN_END_HEALTH_BEFORE_CLEANUP);

            MobEffect oldTimer =
                    getEffect(DOMAIN_TIMER_ID);

            if (oldTimer != null
                    && player.m_21023_(oldTimer)) {
                player.m_21195_(oldTimer);
            }
        }

        // Denies the domain effect while the grade-one lock counts or a cooldown is present, so
        // the effect is not applied.
        if (event.getEffectInstance() != null
                && activeDomain != null
                && event.getEffectInstance()
                .m_19544_() == activeDomain
                && (hasGradeOneDomainLock(player)
                || (cooldown != null
                && player.m_21023_(cooldown)))) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Tick-end pass at lowest priority, so it sees effects as other handlers left them this tick.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST)
    public static void trackPlayerDomain(
            TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        MobEffect activeDomain =
                getEffect(ACTIVE_DOMAIN_ID);

        MobEffect domainTimer =
                getEffect(DOMAIN_TIMER_ID);

        if (activeDomain == null) {
            return;
        }

        MobEffectInstance current =
                player.m_21124_(activeDomain);

        CompoundTag data =
                player.getPersistentData();

        boolean armed =
                data.m_128471_(DOMAIN_TIMER_ARMED);

        // With no domain, the leftover timer is removed. If the timer was armed, the domain ended
        // by other means and finishDomain applies the cooldown or lock. The grade-one deadline is
        // always cleared.
        if (current == null) {
            if (domainTimer != null
                    && player.m_21023_(domainTimer)) {
                player.m_21195_(domainTimer);
            }

            if (armed) {
                data.m_128473_(DOMAIN_TIMER_ARMED);
                finishDomain(player);
            }

            data.m_128473_(GRADE_ONE_DEADLINE);

            return;
        }

        if (domainTimer == null) {
            return;
        }

        // Grade-one trimming may shorten or remove the timer before it is read below.
        enforceGradeOneTimer(player);

        MobEffectInstance timer =
                player.m_21124_(domainTimer);

        if (timer == null) {
            // An armed timer that is now gone has expired. The death guard is armed before the
            // domain effect is removed, so lethal cleanup damage from this removal falls inside
            // the 40-tick window.
            if (armed) {
                data.m_128473_(DOMAIN_TIMER_ARMED);
                armDomainEndDeathGuard(player);
                player.m_21195_(activeDomain);
                finishDomain(player);
                data.m_128473_(GRADE_ONE_DEADLINE);

                return;
            }

            // No timer and not armed means this is the first tracked tick of the domain, so a
            // timer of the default length is started.
            Integer duration =
                    defaultDomainTicks(player);

            if (duration == null) {
                duration = DEFAULT_DOMAIN_TICKS;
            }

            player.m_7292_(
                    new MobEffectInstance(
                            domainTimer,
                            duration,
                            0,
                            false,
                            false,
                            true));

            timer =
                    player.m_21124_(domainTimer);

            // The timer is armed only if the add actually produced an instance, so a rejected
            // timer is retried on the next tick.
            if (timer != null) {
                data.m_128379_(
                        DOMAIN_TIMER_ARMED,
                        true);
            }
        } else if (!armed) {
            data.m_128379_(
                    DOMAIN_TIMER_ARMED,
                    true);
        }

        // Stretches the domain effect to the timer so the domain cannot run out first. For
        // example, 100 domain ticks against 600 timer ticks become 600, keeping amplifier and
        // flags. When the update changes the instance, a packet brings the client up to date.
        if (timer != null
                && current.m_19557_()
                < timer.m_19557_()) {
            MobEffectInstance refreshed =
                    new MobEffectInstance(
                            activeDomain,
                            timer.m_19557_(),
                            current.m_19564_(),
                            current.m_19571_(),
                            current.m_19572_(),
                            current.m_19575_());

            if (current.m_19558_(refreshed)) {
                player.m_284548_()
                        .m_7726_()
                        .m_8394_(
                                player,
                                new ClientboundUpdateMobEffectPacket(
                                        player.m_19879_(),
                                        current));
            }
        }
    }

    /**
     * The grade-one check comes first, so any grade-one player gets 900 ticks whatever the
     * technique. Players using technique 27 or 29 fail isGradeOne and use the technique table. An
     * unknown or failed lookup (Integer.MIN_VALUE) gets 1500 ticks.
     */
    private static Integer defaultDomainTicks(ServerPlayer player) {
        if (isGradeOne(player)) {
            return GRADE_ONE_DOMAIN_TICKS;
        }

        int technique = getTechniqueNumber(player);

        if (technique == SUKUNA_TECHNIQUE) {
            return SUKUNA_DOMAIN_TICKS;
        }

        if (technique == HAKARI_TECHNIQUE) {
            return HAKARI_DOMAIN_TICKS;
        }

        if (technique == GOJO_TECHNIQUE) {
            return GOJO_ACTIVE_DOMAIN_TICKS;
        }

        if (technique == HIGURUMA_TECHNIQUE) {
            return HIGURUMA_ACTIVE_DOMAIN_TICKS;
        }

        return DEFAULT_DOMAIN_TICKS;
    }

    /**
     * Any Throwable, such as a missing class or method, a null result or a non-number result,
     * gives Integer.MIN_VALUE, which matches no technique constant.
     */
    private static int getTechniqueNumber(Entity entity) {
        try {
            Class<?> resolver =
                    Class.forName("com.jujutsurebalanced.data.CTResolver");

            Object result =
                    resolver.getMethod(
                            "getCurrentTechniqueNumber",
                            Entity.class)
                            .invoke(null, entity);

            return ((Number) result).intValue();
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Public entry for setting the domain timer. It does nothing when the timer effect is
     * unregistered, when ticks <= 0, or when no domain is active. The timer is only ever
     * lengthened: with 300 ticks left, a request of 200 changes nothing and a request of 500 sets
     * 500.
     */
    public static void setDomainTimer(
            ServerPlayer player,
            int ticks) {
        MobEffect domainTimer =
                getEffect(DOMAIN_TIMER_ID);

        if (domainTimer == null || ticks <= 0) {
            return;
        }

        MobEffect activeDomain =
                getEffect(ACTIVE_DOMAIN_ID);

        if (activeDomain == null
                || !player.m_21023_(activeDomain)) {
            return;
        }

        // For a grade-one player this becomes the whole remaining budget rather than the request,
        // unless the request is 1.
        ticks = gradeOneTimerBudget(
                player,
                ticks);

        // With no budget left, the timer is removed and armed so that the next tick-end pass ends
        // the domain and applies the lock.
        if (ticks <= 0) {
            player.m_21195_(domainTimer);
            player.getPersistentData()
                    .m_128379_(DOMAIN_TIMER_ARMED, true);

            return;
        }

        MobEffectInstance current =
                player.m_21124_(domainTimer);

        if (current == null
                || current.m_19557_() < ticks) {
            player.m_7292_(
                    new MobEffectInstance(
                            domainTimer,
                            ticks,
                            0,
                            false,
                            false,
                            true));
        }

        player.getPersistentData()
                .m_128379_(DOMAIN_TIMER_ARMED, true);
    }

    /**
     * Returns null when the timer effect is unregistered or absent, and otherwise the remaining
     * ticks, where -1 means infinite.
     */
    public static Integer getDomainTimerRemaining(
            ServerPlayer player) {
        MobEffect domainTimer =
                getEffect(DOMAIN_TIMER_ID);

        if (domainTimer == null) {
            return null;
        }

        MobEffectInstance current =
                player.m_21124_(domainTimer);

        return current == null
                ? null
                : current.m_19557_();
    }

    /**
     * Dead players are skipped, so a death before this point applies no cooldown here.
     * clearDomainTimerOnDeath handles the grade-one case instead.
     */
    private static void finishDomain(ServerPlayer player) {
        if (!player.m_6084_()) {
            return;
        }

        MobEffect cooldown =
                getEffect(DOMAIN_COOLDOWN_ID);

        // A grade-one player spends the single use. maintainGradeOneCooldown then adds the
        // infinite hidden cooldown, and the JJRB lock follows.
        if (isGradeOne(player)) {
            gradeState(player)
                    .m_128379_(GRADE_ONE_LOCK, true);
            maintainGradeOneCooldown(player);
            applyJjrbDomainLock(player);

            return;
        }

        // Players without an active binding vow end their domain with no cooldown and no JJRB
        // lock.
        if (cooldown == null
                || !player.m_6084_()
                || !BindingVowContext.isActive(player)) {
            return;
        }

        // Any existing cooldown is removed first so the perk-adjusted length replaces it.
        player.m_21195_(cooldown);
        player.m_7292_(new MobEffectInstance(
                cooldown,
                PotentialManPerkSystem.domainCooldownTicks(
                        player,
                        DOMAIN_COOLDOWN_TICKS),
                0,
                false,
                false,
                false));
        applyJjrbDomainLock(player);
    }

    /**
     * Records the end of the guard window (now + 40) and a health snapshot of at least 1.0, which
     * is used later to revive a guarded death.
     */
    private static void armDomainEndDeathGuard(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        data.m_128356_(
                DOMAIN_END_DEATH_GUARD_UNTIL,
                player.m_284548_().m_46467_() + DOMAIN_END_DEATH_GUARD_TICKS);
        data.m_128350_(
                DOMAIN_END_HEALTH_BEFORE_CLEANUP,
                Math.max(1.0F, player.m_21223_()));
    }

    /**
     * Guards damage only inside the window, only when no forced-death flag is set, and only when
     * no other player is responsible. It then applies to either of the two listed damage types, or
     * to any amount at or above current health. Example: at 6 health, 6 damage of another type is
     * guarded but 5.9 is not.
     */
    private static boolean isGuardedDomainCleanupDamage(
            ServerPlayer player,
            DamageSource source,
            float amount) {
        CompoundTag data = player.getPersistentData();

        if (data.m_128471_(INTENTIONAL_SELF_DEATH)
                || data.m_128471_(YUKI_FORCED_DEATH_CONTEXT)
                || data.m_128471_(MBA_FORCED_DEATH_CONTEXT)) {
            return false;
        }

        // A missing key reads as 0, so without an armed guard the window is always past. The tick
        // equal to the stored value is still guarded.
        if (data.m_128454_(DOMAIN_END_DEATH_GUARD_UNTIL)
                < player.m_284548_().m_46467_()) {
            return false;
        }

        if (isOtherPlayerResponsible(player, source)) {
            return false;
        }

        return source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)
                || amount >= player.m_21223_();
    }

    /**
     * Looks at the responsible entity, then at the owner of a direct projectile, then at the
     * direct entity. Damage traced back to the victim alone never counts as another player's.
     */
    private static boolean isOtherPlayerResponsible(
            ServerPlayer victim,
            DamageSource source) {
        Entity responsible = source.m_7639_();

        if (responsible instanceof ServerPlayer attacker) {
            return attacker != victim;
        }

        Entity direct = source.m_7640_();

        if (direct instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer projectileOwner) {
            return projectileOwner != victim;
        }

        return direct instanceof ServerPlayer directPlayer && directPlayer != victim;
    }

    /**
     * Cancels at the attack stage, at highest priority, before other listeners handle the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockDomainCleanupLethalAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && isGuardedDomainCleanupDamage(player, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }

    /**
     * The same test is repeated at the damage stage, which covers damage that reaches this event
     * without passing through the attack event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockDomainCleanupLethalDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && isGuardedDomainCleanupDamage(player, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }

    /**
     * Public hook that takes 800 ticks off both the domain cooldown and technique burnout.
     */
    public static void onConfirmedBlackFlash(
            ServerPlayer player) {
        reduceEffect(
                player,
                getEffect(DOMAIN_COOLDOWN_ID));

        reduceEffect(
                player,
                getEffect(TECHNIQUE_BURNOUT_ID));
    }

    /**
     * Subtracts 800 ticks and re-adds the remainder with the same amplifier and ambient flag,
     * hiding cooldowns. Example: 1000 becomes 200, and 700 is removed. An infinite (-1) instance
     * gives a negative remainder and is removed. Grade-one cooldowns are skipped so the lock
     * cannot be worn down.
     */
    private static void reduceEffect(
            ServerPlayer player,
            MobEffect effect) {
        if (effect == null) {
            return;
        }

        if (effect == getEffect(DOMAIN_COOLDOWN_ID)
                && (hasGradeOneDomainLock(player)
                || isGradeOne(player))) {
            return;
        }

        MobEffectInstance current =
                player.m_21124_(effect);

        if (current == null) {
            return;
        }

        int remaining =
                current.m_19557_()
                        - BLACK_FLASH_REDUCTION_TICKS;

        boolean domainCooldown =
                effect == getEffect(DOMAIN_COOLDOWN_ID);

        player.m_21195_(effect);

        if (remaining > 0) {
            player.m_7292_(
                    new MobEffectInstance(
                            effect,
                            remaining,
                            current.m_19564_(),
                            current.m_19571_(),
                            domainCooldown ? false : current.m_19572_(),
                            domainCooldown ? false : current.m_19575_()));
        } else if (domainCooldown) {
            // The cooldown ended here rather than by expiry, so the JJRB abilities are restored
            // now instead of on the next tick-start pass.
            restoreJjrbDomainOverride(player);
        }
    }

    /**
     * When the cooldown is visible or shows an icon, it is swapped for a copy with the same
     * duration, amplifier and ambient flag but without particles or icon.
     */
    private static void hideCooldownEffect(
            ServerPlayer player,
            MobEffect cooldown) {
        MobEffectInstance current = player.m_21124_(cooldown);
        if (current == null || (!current.m_19572_() && !current.m_19575_())) {
            return;
        }

        player.m_21195_(cooldown);
        player.m_7292_(new MobEffectInstance(
                cooldown,
                current.m_19557_(),
                current.m_19564_(),
                current.m_19571_(),
                false,
                false));
    }

    /**
     * Disables domain-select abilities for the player's current technique by writing a cloned JJRB
     * override. The state before locking is kept as a JSON baseline in the tags. If JJRB is
     * absent, nothing happens, and other failures are reported once.
     */
    private static void applyJjrbDomainLock(
            ServerPlayer player) {
        try {
            Class<?> resolverClass =
                    Class.forName("com.jujutsurebalanced.data.CTResolver");
            Class<?> managerClass =
                    Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> configClass =
                    Class.forName("com.jujutsurebalanced.data.CTConfigManager");
            Class<?> ctDataClass =
                    Class.forName("com.jujutsurebalanced.data.CTData");

            int technique =
                    ((Number) resolverClass
                            .getMethod("getCurrentTechniqueNumber", Entity.class)
                            .invoke(null, player))
                            .intValue();

            if (technique <= 0) {
                return;
            }

            CompoundTag data = player.getPersistentData();
            // A lock tracked for a different technique is undone first, which also clears the
            // tags, so the baseline belongs to the current technique.
            if (data.m_128471_(JJRB_LOCK_ACTIVE)
                    && data.m_128451_(JJRB_LOCK_TECHNIQUE) != technique) {
                restoreJjrbDomainOverride(player);
            }

            UUID uuid = player.m_20148_();
            Object currentOverride =
                    managerClass
                            .getMethod(
                                    "getOverrideForTechnique",
                                    UUID.class,
                                    int.class)
                            .invoke(null, uuid, technique);
            boolean tracking = data.m_128471_(JJRB_LOCK_ACTIVE)
                    && data.m_128451_(JJRB_LOCK_TECHNIQUE) == technique;

            // The override differs from what was written, so something else replaced it during the
            // lock. It becomes the new baseline, with domain enabled flags copied from the old
            // baseline so a later restore keeps the new settings and the original domain flags.
            if (tracking && currentOverride != null) {
                String currentJson = serializeCtData(ctDataClass, currentOverride);
                String appliedJson = data.m_128461_(JJRB_APPLIED_JSON);
                if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
                    return;
                }

                Object previousBaseline = parseCtData(ctDataClass, data.m_128461_(JJRB_ORIGINAL_JSON));
                Object updatedBaseline = cloneCtData(ctDataClass, currentOverride);
                restoreDomainEnabledStates(updatedBaseline, previousBaseline, technique);
                data.m_128379_(JJRB_HAD_OVERRIDE, true);
                data.m_128359_(JJRB_ORIGINAL_JSON, serializeCtData(ctDataClass, updatedBaseline));
                currentOverride = updatedBaseline;
            }

            // With no personal override, the configured technique data is the starting point, and
            // HAD_OVERRIDE is false so restoring removes the override. If the lock is already
            // tracked, the existing baseline is kept. If there is no configured data, nothing is
            // locked.
            if (currentOverride == null) {
                Object configured =
                        configClass
                                .getMethod("getCtByTechniqueNumber", int.class)
                                .invoke(null, technique);

                if (configured == null) {
                    return;
                }

                if (!tracking) {
                    data.m_128379_(JJRB_HAD_OVERRIDE, false);
                    data.m_128359_(
                            JJRB_ORIGINAL_JSON,
                            serializeCtData(ctDataClass, configured));
                }

                currentOverride = configured;
            } else if (!tracking) {
                data.m_128379_(JJRB_HAD_OVERRIDE, true);
                data.m_128359_(
                        JJRB_ORIGINAL_JSON,
                        serializeCtData(
                                ctDataClass,
                                currentOverride));
            }

            // Works on a clone so neither the baseline object nor the manager's stored instance is
            // changed by the disable step.
            Object lockedOverride =
                    cloneCtData(ctDataClass, currentOverride);

            // A technique with no domain ability has nothing to lock, so the tags are cleared and
            // no override is written.
            if (!setDomainAbilitiesEnabled(lockedOverride, technique, false)) {
                clearJjrbLockTags(data);
                return;
            }
            configClass
                    .getMethod("normalizeOverrideAbilityIds", ctDataClass)
                    .invoke(null, lockedOverride);

            managerClass
                    .getMethod(
                            "setOverride",
                            UUID.class,
                            ctDataClass)
                    .invoke(null, uuid, lockedOverride);

            // The tags are written only after setOverride succeeds. The applied JSON is what later
            // calls compare against to detect outside changes.
            data.m_128379_(JJRB_LOCK_ACTIVE, true);
            data.m_128405_(JJRB_LOCK_TECHNIQUE, technique);
            data.m_128359_(
                    JJRB_APPLIED_JSON,
                    serializeCtData(
                            ctDataClass,
                            lockedOverride));
            syncJjrbOverride(uuid);
        } catch (ClassNotFoundException ignored) {
            // JJRB is optional at runtime.
        } catch (Throwable exception) {
            warnJjrbOnce(
                    "Could not temporarily disable Domain Expansion in JJRB.",
                    exception);
        }
    }

    /**
     * Does nothing unless a lock is recorded. The finally block clears the tags even on failure or
     * when JJRB is absent, so a failed restore is not retried.
     */
    private static void restoreJjrbDomainOverride(
            ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(JJRB_LOCK_ACTIVE)) {
            return;
        }

        try {
            Class<?> managerClass =
                    Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> ctDataClass =
                    Class.forName("com.jujutsurebalanced.data.CTData");

            UUID uuid = player.m_20148_();
            int technique = data.m_128451_(JJRB_LOCK_TECHNIQUE);
            Object currentOverride =
                    managerClass
                            .getMethod("getOverrideForTechnique", UUID.class, int.class)
                            .invoke(null, uuid, technique);
            String originalJson = data.m_128461_(JJRB_ORIGINAL_JSON);
            String appliedJson = data.m_128461_(JJRB_APPLIED_JSON);
            boolean hadOverride = data.m_128471_(JJRB_HAD_OVERRIDE);

            if (currentOverride != null) {
                String currentJson = serializeCtData(ctDataClass, currentOverride);
                // The override is unchanged since locking, so the player's old override is written
                // back or, if the player had none, removed.
                if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
                    if (hadOverride && !originalJson.isEmpty()) {
                        Object restored = parseCtData(ctDataClass, originalJson);
                        managerClass
                                .getMethod("setOverride", UUID.class, ctDataClass)
                                .invoke(null, uuid, restored);
                    } else {
                        managerClass
                                .getMethod("removeOverride", UUID.class)
                                .invoke(null, uuid);
                    }
                } else {
                    // The override was changed during the lock, so those changes are kept and only
                    // the baseline's domain flags are copied back. An empty baseline parses to
                    // null, and the clone is then written unchanged.
                    Object baseline = parseCtData(ctDataClass, originalJson);
                    Object restored = cloneCtData(ctDataClass, currentOverride);
                    restoreDomainEnabledStates(restored, baseline, technique);
                    managerClass
                            .getMethod("setOverride", UUID.class, ctDataClass)
                            .invoke(null, uuid, restored);
                }

                syncJjrbOverride(uuid);
            }
        } catch (ClassNotFoundException ignored) {
            // JJRB is optional at runtime.
        } catch (Throwable exception) {
            warnJjrbOnce(
                    "Could not restore the player's JJRB domain ability.",
                    exception);
        } finally {
            clearJjrbLockTags(data);
        }
    }

    /**
     * Sets the enabled flag on every ability whose select index for this technique is 20, and
     * reports whether any matched.
     */
    private static boolean setDomainAbilitiesEnabled(
            Object ctData,
            int technique,
            boolean enabled) throws Exception {
        Class<?> ctDataClass =
                Class.forName("com.jujutsurebalanced.data.CTData");
        Class<?> abilityClass =
                Class.forName("com.jujutsurebalanced.data.AbilityData");
        List<?> abilities =
                (List<?>) ctDataClass
                        .getMethod("getAbilities")
                        .invoke(ctData);
        Method getSelectIndex =
                abilityClass.getMethod("getSelectIndex", int.class);
        Method setEnabled =
                abilityClass.getMethod("setEnabled", boolean.class);

        boolean found = false;
        for (Object ability : abilities) {
            int selectIndex =
                    ((Number) getSelectIndex.invoke(ability, technique))
                            .intValue();

            if (selectIndex == DOMAIN_SELECT_INDEX) {
                setEnabled.invoke(ability, enabled);
                found = true;
            }
        }

        return found;
    }

    /**
     * Builds a map from ability id to enabled flag over the baseline's domain abilities, then
     * applies it to the target's domain abilities with the same id. Ids missing from the baseline
     * stay as they are, and for duplicate baseline ids the last one wins.
     */
    private static void restoreDomainEnabledStates(
            Object target,
            Object baseline,
            int technique) throws Exception {
        if (target == null || baseline == null) {
            return;
        }

        Class<?> ctDataClass =
                Class.forName("com.jujutsurebalanced.data.CTData");
        Class<?> abilityClass =
                Class.forName("com.jujutsurebalanced.data.AbilityData");
        Method getAbilityId =
                abilityClass.getMethod("getAbilityId");
        Method getSelectIndex =
                abilityClass.getMethod("getSelectIndex", int.class);
        Method isEnabled =
                abilityClass.getMethod("isEnabled");
        Method setEnabled =
                abilityClass.getMethod("setEnabled", boolean.class);
        List<?> baselineAbilities =
                (List<?>) ctDataClass
                        .getMethod("getAbilities")
                        .invoke(baseline);
        List<?> targetAbilities =
                (List<?>) ctDataClass
                        .getMethod("getAbilities")
                        .invoke(target);
        Map<Integer, Boolean> enabledByAbilityId = new HashMap<>();

        for (Object ability : baselineAbilities) {
            int selectIndex =
                    ((Number) getSelectIndex.invoke(ability, technique))
                            .intValue();
            if (selectIndex == DOMAIN_SELECT_INDEX) {
                int abilityId =
                        ((Number) getAbilityId.invoke(ability))
                                .intValue();
                enabledByAbilityId.put(
                        abilityId,
                        (Boolean) isEnabled.invoke(ability));
            }
        }

        for (Object ability : targetAbilities) {
            int selectIndex =
                    ((Number) getSelectIndex.invoke(ability, technique))
                            .intValue();
            if (selectIndex != DOMAIN_SELECT_INDEX) {
                continue;
            }
            int abilityId =
                    ((Number) getAbilityId.invoke(ability))
                            .intValue();
            Boolean enabled = enabledByAbilityId.get(abilityId);
            if (enabled != null) {
                setEnabled.invoke(ability, enabled);
            }
        }
    }

    /**
     * A toJson/fromJson round trip yields a separate object, so edits to the clone leave the
     * source alone.
     */
    private static Object cloneCtData(
            Class<?> ctDataClass,
            Object source) throws Exception {
        Object json =
                ctDataClass
                        .getMethod("toJson")
                        .invoke(source);
        Class<?> jsonObjectClass =
                Class.forName("com.google.gson.JsonObject");
        return ctDataClass
                .getMethod(
                        "fromJson",
                        jsonObjectClass)
                .invoke(null, json);
    }

    /**
     * The string form of toJson is used both for the stored tags and for equality checks between
     * overrides.
     */
    private static String serializeCtData(
            Class<?> ctDataClass,
            Object ctData) throws Exception {
        return ctDataClass
                .getMethod("toJson")
                .invoke(ctData)
                .toString();
    }

    /**
     * Null or empty text yields null. Otherwise Gson, loaded by name, parses the text into a
     * JsonObject that is handed to fromJson.
     */
    private static Object parseCtData(
            Class<?> ctDataClass,
            String jsonText) throws Exception {
        if (jsonText == null || jsonText.isEmpty()) {
            return null;
        }

        Class<?> parserClass =
                Class.forName("com.google.gson.JsonParser");
        Object jsonElement =
                parserClass
                        .getMethod("parseString", String.class)
                        .invoke(null, jsonText);
        Object jsonObject =
                jsonElement.getClass()
                        .getMethod("getAsJsonObject")
                        .invoke(jsonElement);
        Class<?> jsonObjectClass =
                Class.forName("com.google.gson.JsonObject");
        return ctDataClass
                .getMethod("fromJson", jsonObjectClass)
                .invoke(null, jsonObject);
    }

    /**
     * Sends the player's override to their client, which reaches only players who are online.
     */
    private static void syncJjrbOverride(UUID uuid) throws Exception {
        Class<?> packetClass =
                Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
        packetClass
                .getMethod("pushToUuidIfOnline", UUID.class)
                .invoke(null, uuid);
    }

    private static void clearJjrbLockTags(
            CompoundTag data) {
        data.m_128473_(JJRB_LOCK_ACTIVE);
        data.m_128473_(JJRB_LOCK_TECHNIQUE);
        data.m_128473_(JJRB_HAD_OVERRIDE);
        data.m_128473_(JJRB_ORIGINAL_JSON);
        data.m_128473_(JJRB_APPLIED_JSON);
    }

    /**
     * Prints the first failure and its stack trace to standard error, and stays silent after that.
     */
    private static void warnJjrbOnce(
            String message,
            Throwable exception) {
        if (warnedAboutJjrb) {
            return;
        }

        warnedAboutJjrb = true;
        System.err.println(
                "[Culling] " + message);
        exception.printStackTrace();
    }

    /**
     * Callers treat a null result as the effect being unavailable.
     */
    private static MobEffect getEffect(
            ResourceLocation id) {
        return ForgeRegistries.MOB_EFFECTS
                .getValue(id);
    }

    @SubscribeEvent(
            priority = EventPriority.HIGHEST)
    public static void clearDomainTimerOnDeath(
            LivingDeathEvent event) {
        if (event.getEntity()
                instanceof ServerPlayer player) {
            // Float.MAX_VALUE always meets the lethal-amount test, so any death inside the guard
            // window is canceled. Health is reset to the snapshot clamped between 1 and max
            // health. For example, a snapshot of 14 with max 20 gives 14, and a missing snapshot
            // reads as 0 and gives 1.
            if (isGuardedDomainCleanupDamage(player, event.getSource(), Float.MAX_VALUE)) {
                event.setCanceled(true);
                float previousHealth =
                        player.getPersistentData()
                                .m_128457_(DOMAIN_END_HEALTH_BEFORE_CLEANUP);
                player.m_21153_(
                        Math.min(
                                player.m_21233_(),
                                Math.max(1.0F, previousHealth)));
                return;
            }

            // A grade-one player who dies during an armed domain still spends the use, because
            // finishDomain skips players who are no longer alive.
            if (isGradeOne(player)
                    && player.getPersistentData()
                    .m_128471_(DOMAIN_TIMER_ARMED)) {
                gradeState(player)
                        .m_128379_(GRADE_ONE_LOCK, true);
            }

            clearDeadDomainState(player, false);
        }
    }

    /**
     * The spent-use flag is copied from the old player object to the new one, for death and
     * non-death clones alike.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST)
    public static void clearDomainTimerOnClone(
            PlayerEvent.Clone event) {
        if (event.getOriginal()
                instanceof ServerPlayer oldPlayer
                && event.getEntity()
                instanceof ServerPlayer newPlayer
                && gradeState(oldPlayer)
                .m_128471_(GRADE_ONE_LOCK)) {
            gradeState(newPlayer)
                    .m_128379_(GRADE_ONE_LOCK, true);
        }

        if (!event.isWasDeath()) {
            // Without a death the JJRB lock tags move with the player, so the lock stays tracked.
            if (event.getOriginal() instanceof ServerPlayer previous
                    && event.getEntity() instanceof ServerPlayer moved) {
                CompoundTag from = previous.getPersistentData();
                // Copies each lock tag that is present, using a tag copy so the new entity's data
                // is independent of the old entity's.
                for (String key : new String[] {JJRB_LOCK_ACTIVE, JJRB_LOCK_TECHNIQUE,
                        JJRB_HAD_OVERRIDE, JJRB_ORIGINAL_JSON, JJRB_APPLIED_JSON}) {
                    if (from.m_128441_(key)) {
                        moved.getPersistentData().m_128365_(key, from.m_128423_(key).m_6426_());
                    }
                }
            }

            return;
        }

        // On a death clone, both the old and the new player objects lose all domain, timer,
        // cooldown and lock state. Only the new one uses silent removal.
        if (event.getOriginal()
                instanceof ServerPlayer original) {
            clearDeadDomainState(original, false);
        }

        if (event.getEntity() instanceof ServerPlayer replacement) {
            clearDeadDomainState(replacement, true);
        }
    }

    /**
     * Clears state on the respawned player and puts the grade-one lock cooldown back. It does this
     * again one tick later, looking the player up by UUID so the call reaches whichever entity is
     * online then.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clearDomainTimerOnRespawn(
            PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearDeadDomainState(player, true);
            maintainGradeOneCooldown(player);
            UUID playerId = player.m_20148_();
            CullingMod.queueServerWork(1, () -> clearRespawnedDomainState(playerId));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    }

    /**
     * Does nothing when no server is running or the player has gone offline.
     */
    private static void clearRespawnedDomainState(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            clearDeadDomainState(player, true);
            maintainGradeOneCooldown(player);
        }
    }

    /**
     * Restores the JJRB abilities, wipes every timing key, and removes the cooldown, timer and
     * domain effects. GRADE_ONE_LOCK is left in place, so callers that run
     * maintainGradeOneCooldown afterward reinstate the lock cooldown.
     */
    private static void clearDeadDomainState(
            ServerPlayer player,
            boolean silentDomainRemoval) {
        restoreJjrbDomainOverride(player);
        // Cleared again explicitly because restoreJjrbDomainOverride returns before its finally
        // block when the active flag is missing, which would otherwise leave stray tags.
        clearJjrbLockTags(
                player.getPersistentData());

        player.getPersistentData()
                .m_128473_(DOMAIN_TIMER_ARMED);
        player.getPersistentData()
                .m_128473_(GRADE_ONE_DEADLINE);
        player.getPersistentData()
                .m_128473_(DOMAIN_END_DEATH_GUARD_UNTIL);
        player.getPersistentData()
                .m_128473_(DOMAIN_END_HEALTH_BEFORE_CLEANUP);

        MobEffect cooldown =
                getEffect(DOMAIN_COOLDOWN_ID);

        if (cooldown != null
                && player.m_21023_(cooldown)) {
            player.m_21195_(cooldown);
        }

        MobEffect domainTimer =
                getEffect(DOMAIN_TIMER_ID);

        if (domainTimer != null
                && player.m_21023_(domainTimer)) {
            player.m_21195_(domainTimer);
        }

        MobEffect activeDomain =
                getEffect(ACTIVE_DOMAIN_ID);

        if (activeDomain != null
                && player.m_21023_(activeDomain)) {
            // Freshly cloned or respawned players take the alternative removal call, while the
            // dying or original player takes the regular one.
            if (silentDomainRemoval) {
                player.m_6234_(activeDomain);
            } else {
                player.m_21195_(activeDomain);
            }
        }
    }
}
