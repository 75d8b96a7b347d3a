/*
 * Handles knockback for player physical attacks from jujutsucraft on the server: melee-click
 * knockback is halved, and each qualifying hit gets a launch velocity that is queued and then
 * applied when the server tick ends. For a Curse hit, the guard state is recorded at
 * LivingAttackEvent and used up by the matching LivingDamageEvent. A guarded hit cancels any
 * launch already queued for that target. Launch strength comes from the attacker's persistent
 * data, times a weapon multiplier read by reflection from JjcWeaponReworkSystem's recent-hit
 * records, divided by a factor from a target attribute. The two static per-target maps are cleared
 * at every tick end and when the server stops.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyAttackKnockbackSystem {
    private static final ResourceKey<DamageType> JJC_CURSE_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_curse"));
    /**
     * Damage of this type counts as a rewritten physical hit. In wasGuarding it matches a snapshot
     * by its pair of source entities, not by being the same source object.
     */
    private static final ResourceKey<DamageType> JJC_COMBAT_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_combat"));
    /**
     * Joined with a simple class name in calledFrom to form the full procedure class name that
     * stack frames are compared with.
     */
    private static final String JJC_PROCEDURES = "net.mcreator.jujutsucraft.procedures.";
    private static final ResourceLocation GUARD_ID = new ResourceLocation("jujutsucraft", "guard");
    /**
     * If the target has this effect, it is never treated as guarding, even with the guard effect
     * or the "guard" tag.
     */
    private static final ResourceLocation GUARD_BROKEN_ID = new ResourceLocation("culling", "guard_broken");
    /**
     * Holds at most one launch per target UUID, so a later hit in the same tick replaces an
     * earlier one.
     */
    private static final Map<UUID, PendingLaunch> PENDING_LAUNCHES = new HashMap<>();
    /**
     * Snapshots are appended in arrival order; wasGuarding searches them newest first.
     */
    private static final Map<UUID, List<GuardSnapshot>> GUARD_SNAPSHOTS = new HashMap<>();
    /**
     * Also serves in restoreWeakKnockback as the base for a weak punch that is not a finisher.
     */
    private static final double M1_KNOCKBACK_MULTIPLIER = 0.5D;
    private static final double ATTACK_LAUNCH_SCALE = 0.25D;
    private static final double FINISHER_LAUNCH_SCALE = 0.2D;
    private static final double HITEN_OPENER_MAX_XZ = 0.12D;
    /**
     * Created without options. The checks here only read frame class and method names, which that
     * is enough for.
     */
    private static final StackWalker CALLS = StackWalker.getInstance();

    private LegacyAttackKnockbackSystem() {
    }

    /** Records whether the target was guarding when a player's Curse hit lands. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureGuardAtImpact(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // Only positive Curse-type hits whose m_7639_ is a Player are recorded. The m_5776_ check
        // on the level also exits early.
        if (target.m_9236_().m_5776_()
                || event.getAmount() <= 0.0F
                || !event.getSource().m_276093_(JJC_CURSE_DAMAGE)
                || !(event.getSource().m_7639_() instanceof Player)) {
            return;
        }
        // The source object, level and m_46467_ tick are kept so that wasGuarding can pair this
        // snapshot with the damage event of the same hit.
        GUARD_SNAPSHOTS.computeIfAbsent(target.m_20148_(), ignored -> new ArrayList<>())
                .add(new GuardSnapshot(event.getSource(), target.m_9236_(), target.m_9236_().m_46467_(), isGuarding(target)));
    }

    /** Halves knockback from player melee clicks against targets that are not guarding. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void reduceM1Knockback(LivingKnockBackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_() || event.getStrength() <= 0.0F) {
            return;
        }

        // The frames are collected into a list because they are streamed twice. A Player frame
        // named "attack" or "m_5706_" counts as a melee click, unless RangeAttackProcedure is
        // anywhere on the stack.
        boolean meleeClick = CALLS.walk(frames -> {
            List<StackWalker.StackFrame> path = frames.toList();
            return path.stream().anyMatch(frame ->
                    frame.getClassName().equals(Player.class.getName())
                            && (frame.getMethodName().equals("attack") || frame.getMethodName().equals("m_5706_")))
                    && path.stream().noneMatch(frame ->
                    frame.getClassName().equals("net.mcreator.jujutsucraft.procedures.RangeAttackProcedure"));
        });
        // Guarding targets keep full strength. Example: a strength of 0.8 becomes 0.4.
        if (meleeClick && !isGuarding(target)) {
            event.setStrength((float) (event.getStrength() * M1_KNOCKBACK_MULTIPLIER));
        }
    }

    /** Computes the launch for a physical attack hit and queues it for the end of the tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capturePhysicalAttackHit(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }
        Player attacker = getPhysicalAttackMoveAttacker(event);
        // Self-hits and hits where attacker and target are in different levels get no launch.
        if (attacker == null || attacker == target || attacker.m_9236_() != target.m_9236_()) {
            return;
        }
        // A guarded hit also drops any launch queued earlier in this tick for the target.
        if (wasGuarding(target, event.getSource())) {
            PENDING_LAUNCHES.remove(target.m_20148_());
            return;
        }

        CompoundTag data = attacker.getPersistentData();
        double combo = data.m_128459_("cnt5");
        boolean weakPunch = calledFrom("AttackWeakPunchProcedure");
        boolean weakSword = calledFrom("AttackWeakSwordProcedure");
        boolean multiHit = calledFrom("AttackContinueProcedure") || calledFrom("AttackContinueHigurumaProcedure")
                || calledFrom("Attack4ConsecutiveAttacksProcedure");
        // Mid-combo stages of the weak and multi-hit attacks get no launch from this system.
        if (combo > 0.0D && combo < 100.0D && (weakPunch || weakSword || multiHit)) {
            // Removing the entry also stops a launch queued by an earlier stage of the same combo
            // in this tick from being applied.
            PENDING_LAUNCHES.remove(target.m_20148_());
            return;
        }
        double raw = data.m_128459_("knockback");
        // A missing, NaN, infinite, zero or negative value returns without touching the queue, so
        // a launch queued earlier this tick stays.
        if (!Double.isFinite(raw) || raw <= 0.0D) {
            return;
        }
        double restored = restoreWeakKnockback(raw, combo, data.m_128459_("cnt6"), weakPunch);
        // Finishers use the 0.2 scale instead of 0.25. A multi-hit only counts as a finisher once
        // cnt5 reaches 100.
        boolean finisher = calledFrom("AttackStrongProcedure") || calledFrom("AttackStrongPunchProcedure")
                || calledFrom("AttackStrongSwordProcedure")
                || (multiHit && combo >= 100.0D);

        WeaponHit weapon = WeaponAccess.hit(attacker, target);
        // Null only once the weapon records are unreadable, and from then on no launch is ever
        // queued.
        if (weapon == null) {
            return;
        }
        // A target without this attribute instance is treated as having 0, which gives a divisor
        // of 1.
        double resistance = target.m_21051_(Attributes.f_22278_) == null
                ? 0.0D
                : target.m_21133_(Attributes.f_22278_);
        // Example: separation (3,0,4) whose m_82553_ is 5, strength 1, no additions, grounded,
        // weapon 1 and resistance 0 gives (1.8,0.5,2.4). The 0.25 scale turns that into
        // (0.45,0.125,0.6).
        Vec3 velocity = calculateLaunch(target.m_20182_().m_82546_(attacker.m_20182_()), attacker.m_20154_(),
                restored, new Vec3(data.m_128459_("x_knockback"), data.m_128459_("y_knockback"), data.m_128459_("z_knockback")),
                target.m_20096_(), weapon.multiplier(), resistance)
                .m_82490_(finisher ? FINISHER_LAUNCH_SCALE : ATTACK_LAUNCH_SCALE);
        // Hiten hits outside its release point are flattened and capped horizontally.
        if ("hiten".equals(weapon.path()) && !isHitenPoint()) {
            Vec3 flat = new Vec3(velocity.f_82479_, 0.0D, velocity.f_82481_);
            // 0.0144 is HITEN_OPENER_MAX_XZ squared. Vectors at or below it are kept flat, and
            // larger ones are rescaled to 0.12 after m_82541_.
            velocity = flat.m_82556_() > 0.0144D
                    ? flat.m_82541_().m_82490_(HITEN_OPENER_MAX_XZ)
                    : flat;
        }
        // Non-finite values from extreme additions or multipliers are dropped instead of being
        // queued.
        if (!finite(velocity)) {
            return;
        }
        PENDING_LAUNCHES.put(target.m_20148_(), new PendingLaunch(target, target.m_9236_(), velocity));
    }

    /**
     * Rescales a weak punch's stored knockback from the current base to the older one. Mid-combo
     * weak punches never get here, so combo is either at most 0 or at least 100. Example: with
     * charge 0 and combo 0 the bases are 0.25 and 0.5, which doubles live. With charge 2 and combo
     * 100 they are 0.5 and 1.2, which gives live×2.4.
     */
    private static double restoreWeakKnockback(double live, double combo, double charge, boolean weakPunch) {
        if (!weakPunch) {
            return live;
        }
        // A negative cnt6 is treated as zero charge.
        double charged = Math.max(charge, 0.0D);
        double currentBase = ATTACK_LAUNCH_SCALE * (1.0D + charged * 0.5D);
        double oldBase = combo >= 100.0D
                ? 1.0D + charged * 0.1D
                : M1_KNOCKBACK_MULTIPLIER * (1.0D + charged * 0.4D);
        return live * oldBase / currentBase;
    }

    /**
     * Direction is separation divided by its m_82553_ value, times 3×strength. The upward part of
     * that product is capped at 1.5 before the additions are added. The result is then scaled by
     * weapon/√(1+resistance).
     */
    private static Vec3 calculateLaunch(Vec3 separation, Vec3 look, double strength, Vec3 additions, boolean grounded,
                                        double weapon, double resistance) {
        Vec3 direction = separation;
        // When attacker and target effectively overlap, the flattened look vector is used, and +z
        // if that is near zero too.
        if (direction.m_82556_() < 1.0E-8D) {
            direction = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (direction.m_82556_() < 1.0E-8D) {
                direction = new Vec3(0.0D, 0.0D, 1.0D);
            }
        }
        // The 0.1 floor keeps a short but nonzero separation from inflating the components.
        double distance = Math.max(direction.m_82553_(), 0.1D);
        double x = (direction.f_82479_ / distance) * 3.0D * strength + additions.f_82479_;
        double y = Math.min((direction.f_82480_ / distance) * 3.0D * strength, 1.5D) + additions.f_82480_;
        double z = (direction.f_82481_ / distance) * 3.0D * strength + additions.f_82481_;
        if (grounded) {
            // A grounded target gets at least min(0.5×strength, 1.5) upward. Example: strength 4
            // gives at least 1.5.
            y = Math.max(y, Math.min(0.5D * strength, 1.5D));
        }

        // Resistance 3 halves the launch, and negative resistance counts as 0.
        double factor = weapon / Math.sqrt(1.0D + Math.max(resistance, 0.0D));
        return new Vec3(x * factor, y * factor, z * factor);
    }

    private static boolean finite(Vec3 velocity) {
        return Double.isFinite(velocity.f_82479_) && Double.isFinite(velocity.f_82480_)
                && Double.isFinite(velocity.f_82481_);
    }

    private static boolean isGuarding(LivingEntity target) {
        MobEffect guard = ForgeRegistries.MOB_EFFECTS.getValue(GUARD_ID);
        MobEffect broken = ForgeRegistries.MOB_EFFECTS.getValue(GUARD_BROKEN_ID);
        // Guarding needs the guard effect or the persistent "guard" boolean. The guard-broken
        // effect overrides both, and an effect missing from the registry is ignored.
        return (broken == null || !target.m_21023_(broken))
                && ((guard != null && target.m_21023_(guard)) || target.getPersistentData().m_128471_("guard"));
    }

    private static boolean wasGuarding(LivingEntity target, DamageSource source) {
        List<GuardSnapshot> entries = GUARD_SNAPSHOTS.get(target.m_20148_());
        if (entries != null) {
            // Searches newest first, so the most recent snapshot for the hit wins.
            for (int i = entries.size() - 1; i >= 0; i--) {
                GuardSnapshot entry = entries.get(i);
                // Combat-type damage may reach this event as a new source object, so the same
                // causing and direct entities also count as the same hit.
                boolean sameHit = entry.source == source
                        || (source.m_276093_(JJC_COMBAT_DAMAGE)
                        && entry.source.m_7639_() == source.m_7639_()
                        && entry.source.m_7640_() == source.m_7640_());
                if (sameHit && entry.level == target.m_9236_()
                        && entry.tick == target.m_9236_().m_46467_()) {
                    // Each snapshot matches only one damage event.
                    entries.remove(i);
                    return entry.guarding;
                }
            }
        }
        // With no matching snapshot from this tick, the live guard state decides.
        return isGuarding(target);
    }

    private static Player getPhysicalAttackMoveAttacker(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        boolean rewritten = source.m_276093_(JJC_COMBAT_DAMAGE);
        // The causing entity must be a Player and must also be the direct entity.
        if (!(source.m_276093_(JJC_CURSE_DAMAGE) || rewritten)
                || !(source.m_7639_() instanceof Player attacker)
                || source.m_7640_() != attacker) {
            return null;
        }
        // Rewritten combat damage only counts when both attack procedures are on the call stack.
        if (rewritten && (!calledFrom("RangeAttackProcedure") || !calledFrom("WhenEntityAttacked2Procedure"))) {
            return null;
        }
        CompoundTag data = attacker.getPersistentData();
        // All four must hold: the "attack" flag, "effect" within 0.001 of 5, "projectile_type"
        // within 0.001 of 1, and the reflected PhysicalAttack equal to true. A null result there
        // yields no attacker.
        return data.m_128471_("attack")
                && !(Math.abs(data.m_128459_("effect") - 5.0D) > 0.001D)
                && !(Math.abs(data.m_128459_("projectile_type") - 1.0D) > 0.001D)
                && Boolean.TRUE.equals(getJjcPhysicalAttackMode(attacker))
                ? attacker : null;
    }

    /**
     * Matches any method of the named class at any depth of the current stack.
     */
    private static boolean calledFrom(String procedure) {
        String name = JJC_PROCEDURES + procedure;
        return CALLS.walk(frames -> frames.anyMatch(frame -> name.equals(frame.getClassName())));
    }

    private static boolean isHitenPoint() {
        return CALLS.walk(frames -> frames.anyMatch(frame ->
                frame.getClassName().equals("net.mcreator.culling.JjcWeaponReworkSystem")
                        && frame.getMethodName().equals("executeHitenPoint")));
    }

    /**
     * Returns null when the variables class, field or capability is missing, or when reflection
     * fails.
     */
    private static Boolean getJjcPhysicalAttackMode(Player player) {
        try {
            Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Capability capability = (Capability) type.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            Object vars = player.getCapability(capability).resolve().orElse(null);
            return vars == null ? null : vars.getClass().getField("PhysicalAttack").getBoolean(vars);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /** Applies the queued launches at the end of each server tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applyCapturedLaunches(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, after every hit of the tick has been handled.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // The queue is copied and both maps are cleared before any launch is applied. Snapshots
        // left over from unmatched attacks do not carry into the next tick.
        List<PendingLaunch> launches = new ArrayList<>(PENDING_LAUNCHES.values());
        PENDING_LAUNCHES.clear();
        GUARD_SNAPSHOTS.clear();
        for (PendingLaunch pending : launches) {
            LivingEntity target = pending.target;
            // Targets failing the m_6084_ or m_213877_ checks, or found in a different level than
            // when the hit was queued, are skipped.
            if (!target.m_6084_() || target.m_213877_() || target.m_9236_().m_5776_()
                    || target.m_9236_() != pending.level) {
                continue;
            }
            target.m_20256_(pending.velocity);
            // Only an upward launch calls m_6853_(false).
            if (pending.velocity.f_82480_ > 0.0D) {
                target.m_6853_(false);
            }
            target.f_19789_ = 0.0F;
            target.f_19812_ = true;
            target.f_19864_ = true;
            // For players, a motion packet built from the player is sent through f_8906_.
            if (target instanceof ServerPlayer player) {
                player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            }
        }
    }

    /**
     * Clears both static maps, so entries do not carry over into a later server start in the same
     * process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_LAUNCHES.clear();
        GUARD_SNAPSHOTS.clear();
    }

    /**
     * Reads JjcWeaponReworkSystem's RECENT_HITS map by reflection. The fields are looked up only
     * once, on the first call.
     */
    private static final class WeaponAccess {
        private static Field hitsField;
        private static Field attackerField;
        private static Field pathField;
        private static Field stepsField;
        private static Field timeField;
        /**
         * attempted stops the lookup from being repeated. unavailable, once set, is never cleared.
         */
        private static boolean attempted;
        private static boolean unavailable;

        private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
            Field result = owner.getDeclaredField(name);
            // setAccessible is needed because these fields are read from outside their own class.
            result.setAccessible(true);
            return result;
        }

        private static WeaponHit hit(Player attacker, LivingEntity target) {
            if (!attempted) {
                attempted = true;
                try {
                    Class<?> owner = Class.forName("net.mcreator.culling.JjcWeaponReworkSystem");
                    Class<?> hit = Class.forName("net.mcreator.culling.JjcWeaponReworkSystem$RecentPhysicalHit");
                    hitsField = field(owner, "RECENT_HITS");
                    attackerField = field(hit, "attacker");
                    pathField = field(hit, "weaponPath");
                    stepsField = field(hit, "knockbackSteps");
                    timeField = field(hit, "gameTime");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    fail(exception);
                }
            }
            if (unavailable) {
                return null;
            }
            try {
                Map<?, ?> hits = (Map<?, ?>) hitsField.get(null);
                Object hit = hits.get(target.m_20148_());
                // If there is no record, or it is from another attacker or another tick, a neutral
                // hit is returned: an empty path and multiplier 1.0.
                if (hit == null || !attacker.m_20148_().equals(attackerField.get(hit))
                        || timeField.getLong(hit) != target.m_9236_().m_46467_()) {
                    return new WeaponHit("", 1.0D);
                }
                int steps = stepsField.getInt(hit);
                // Steps map as follows: at most -2 gives 0.6, -1 gives 0.8, 0 gives 1.0, 1 gives
                // 1.25, and 2 or more gives 1.5.
                double multiplier = steps <= -2 ? 0.6D : steps == -1 ? 0.8D
                        : steps == 1 ? 1.25D : steps >= 2 ? 1.5D : 1.0D;
                return new WeaponHit((String) pathField.get(hit), multiplier);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                fail(exception);
                return null;
            }
        }

        /**
         * The message is printed only on the first failure, and every later call returns null.
         */
        private static void fail(Throwable exception) {
            if (!unavailable) {
                System.err.println("[Culling] Legacy Attack knockback disabled: cannot read the weapon rework hit records. "
                        + exception);
            }
            unavailable = true;
        }
    }

    private record WeaponHit(String path, double multiplier) {
    }

    /**
     * One guard reading taken at impact, keyed by the hit's source object, level and m_46467_
     * tick.
     */
    private record GuardSnapshot(DamageSource source, Level level, long tick, boolean guarding) {
    }

    /**
     * Keeps the level the hit happened in, so that applyCapturedLaunches can skip a target that
     * has changed level since.
     */
    private record PendingLaunch(LivingEntity target, Level level, Vec3 velocity) {
    }
}
