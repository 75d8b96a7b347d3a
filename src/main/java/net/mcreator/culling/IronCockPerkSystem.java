/*
 * Gives each holder of the iron_cock perk a 1.5x damage boost on a qualifying direct hit, followed
 * by a 300-tick recharge. The recharge deadline lives in the player's persistent data and is reset
 * whenever the perk roll or round serial changes. Each boosted hit is parked in PENDING, and at
 * the end of the server tick finish refunds the recharge if the damage was cancelled or brought to
 * zero. publish pushes readiness and remaining ticks to CullingPerkSystem, throttled through
 * DISPLAYS, and both maps are pruned on clone, logout and server stop.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCockPerkSystem {
    private static final String PERK = "iron_cock";
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ROOT = "CullingIronCock";
    /**
     * 15 seconds at 20 ticks per second, so 300 ticks.
     */
    private static final int RECHARGE_TICKS = 20 * 15;
    private static final ResourceKey<DamageType> JJC_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));
    private static final ResourceKey<DamageType> JJC_COMBAT = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_combat"));
    private static final StackWalker CALLERS = StackWalker.getInstance();
    private static final String NATIVE_ATTACK = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure";
    /**
     * Last state pushed to the perk display per player UUID, used by publish to skip redundant
     * updates.
     */
    private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
    /**
     * Boosted hits waiting for end-of-tick settlement, keyed by attacker UUID; at most one per
     * attacker, since a hit starts the recharge and blocks the next.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private IronCockPerkSystem() {
    }

    /**
     * The time is read through the player's server rather than the player's own level, so ReadyAt
     * values compare on one clock wherever the player is.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Builds the nested tags on first use, then re-arms the recharge when the stored roll or round
     * no longer matches the current one, so a fresh roll starts charging instead of being ready.
     * Example: a new round seen at tick 1000 stores ReadyAt 1300. With no perk state the tag is
     * returned unchanged, and an absent ReadyAt reads as 0, meaning ready.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(PERSISTED, 10)) persistent.m_128365_(PERSISTED, new CompoundTag());
        CompoundTag kept = persistent.m_128469_(PERSISTED);
        if (!kept.m_128425_(ROOT, 10)) kept.m_128365_(ROOT, new CompoundTag());
        CompoundTag data = kept.m_128469_(ROOT);
        CullingPerkRules.State state = CullingPerkSystem.state(player);
        int round = BindingVowState.getRoundSerial(player.f_8924_);
        if (state != null && (!data.m_128403_("Roll") || !state.roll().equals(data.m_128342_("Roll")) || !data.m_128425_("Round", 3) || data.m_128451_("Round") != round)) {
            data.m_128362_("Roll", state.roll());
            data.m_128405_("Round", round);
            data.m_128356_("ReadyAt", now(player) + RECHARGE_TICKS);
        }
        return data;
    }

    private static boolean active(ServerPlayer player) {
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_() && CullingPerkSystem.hasPerk(player, PERK);
    }

    /**
     * Non-holders get 0 without touching their data. Otherwise the result is ReadyAt minus now,
     * clamped to 0..300. Example: ReadyAt 1300 at tick 1100 gives 200; at tick 1400 it gives 0.
     */
    public static int remainingTicks(ServerPlayer player) {
        if (!CullingPerkSystem.hasPerk(player, PERK)) return 0;
        return (int) Math.max(0L, Math.min(RECHARGE_TICKS, data(player).m_128454_("ReadyAt") - now(player)));
    }

    // Only direct hits by the player count; mod damage types also need the player's own attack code on the call stack.
    private static boolean physical(LivingDamageEvent event, ServerPlayer attacker) {
        DamageSource source = event.getSource();
        if (source.m_7640_() != attacker) return false;
        // Plain player attacks qualify immediately.
        if (source.m_276093_(DamageTypes.f_268464_)) return true;
        // Only the two mod damage types reach the stack check; any other type is rejected.
        if (!source.m_276093_(JJC_DAMAGE) && !source.m_276093_(JJC_COMBAT)) return false;
        // && binds tighter than ||, so either alternative passes. One is a frame of the native
        // attack class while the attacker's "attack" flag is set. The other is, for the combat
        // type only, a Player frame in attack or m_5706_.
        return CALLERS.walk(frames -> frames.anyMatch(frame ->
                attacker.getPersistentData().m_128471_("attack") && NATIVE_ATTACK.equals(frame.getClassName())
                        || source.m_276093_(JJC_COMBAT) && "net.minecraft.world.entity.player.Player".equals(frame.getClassName())
                        && ("attack".equals(frame.getMethodName()) || "m_5706_".equals(frame.getMethodName()))));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        // Cancelled hits and non-finite or non-positive amounts never consume the recharge.
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
        // The stack walk in physical is tested last, so it only runs for hits that passed every
        // cheaper check.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || event.getEntity() == attacker
                || !active(attacker) || remainingTicks(attacker) > 0 || !physical(event, attacker)) return;
        CompoundTag data = data(attacker);
        // The old deadline is kept so finish can restore it if the boosted hit comes to nothing.
        long previous = data.m_128454_("ReadyAt");
        long next = now(attacker) + RECHARGE_TICKS;
        data.m_128356_("ReadyAt", next);
        PENDING.put(attacker.m_20148_(), new Pending(attacker, event, data.m_128342_("Roll"), data.m_128451_("Round"), previous, next));
        // Example: 8 damage becomes 12; the cap stops a huge amount from overflowing to infinity.
        event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * 1.5D));
        publish(attacker, true);
    }

    /**
     * Refunds only when the stored event ended cancelled or with an amount that is not above zero.
     * The check also covers NaN, because NaN > 0 is false.
     */
    private static void finish(UUID id) {
        Pending pending = PENDING.remove(id);
        if (pending == null || !pending.event.isCanceled() && pending.event.getAmount() > 0.0F)
            return;
        // Looks the player up by UUID because a respawn replaces the entity, falling back to the
        // entity stored with the hit.
        ServerPlayer current = pending.player.f_8924_.m_6846_().m_11259_(id);
        if (current == null) current = pending.player;
        CompoundTag data = data(current);
        // The refund applies only if roll, round and ReadyAt are still what the hit left. That way
        // a reset or newer deadline is never overwritten.
        if (!data.m_128403_("Roll") || !pending.roll.equals(data.m_128342_("Roll"))
                || pending.round != data.m_128451_("Round") || pending.next != data.m_128454_("ReadyAt"))
            return;
        data.m_128356_("ReadyAt", pending.previous);
        publish(current, true);
    }

    /**
     * A holder who lost the perk has the display cleared, but only if something was published for
     * them before.
     */
    private static void publish(ServerPlayer player, boolean force) {
        if (!CullingPerkSystem.hasPerk(player, PERK)) {
            if (DISPLAYS.remove(player.m_20148_()) != null) CullingPerkSystem.clearDisplay(player, PERK);
            return;
        }
        int remaining = remainingTicks(player);
        boolean ready = active(player) && remaining == 0;
        long tick = now(player);
        Display old = DISPLAYS.get(player.m_20148_());
        // Republishes when forced, on a first publish or a new entity, on a change in readiness,
        // or when the clock went backwards. Otherwise it waits at least 20 ticks. Example:
        // published at tick 100, skipped at 115, sent at 120.
        if (force || old == null || old.player != player || old.ready != ready || tick < old.tick
                || tick - old.tick >= 20L) {
            CullingPerkSystem.updateDisplay(player, PERK, ready, 0, remaining, 0);
            DISPLAYS.put(player.m_20148_(), new Display(player, ready, tick));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs on the server side only, once per player tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) publish(player, false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finishHits(TickEvent.ServerTickEvent event) {
        // Runs at lowest priority at the end of the server tick, after the tick's damage has
        // resolved. The keys are copied because finish removes entries while the loop runs.
        if (event.phase == TickEvent.Phase.END)
            for (UUID id : List.copyOf(PENDING.keySet())) finish(id);
    }

    @SubscribeEvent
    public static void changed(CullingPerkSystem.Changed event) {
        // A perk change always refreshes the display.
        publish(event.player(), true);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Settling the old entity's pending hit first ensures any refund is written into the data
        // carried over.
        finish(event.getOriginal().m_20148_());
        CompoundTag original = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
        if (original.m_128425_(ROOT, 10)) {
            CompoundTag replacement = event.getEntity().getPersistentData();
            if (!replacement.m_128425_(PERSISTED, 10)) replacement.m_128365_(PERSISTED, new CompoundTag());
            replacement.m_128469_(PERSISTED).m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
        }
        // Drops the cache for the new entity so its next tick publishes.
        DISPLAYS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A pending hit is settled before the player leaves.
        finish(event.getEntity().m_20148_());
        DISPLAYS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        DISPLAYS.clear();
        PENDING.clear();
    }

    /**
     * Snapshot of the last publish: the entity, its readiness and the game tick.
     */
    private record Display(ServerPlayer player, boolean ready, long tick) {
    }

    /**
     * roll, round and next identify the state the hit produced; previous is the deadline restored
     * on refund.
     */
    private record Pending(ServerPlayer player, LivingDamageEvent event, UUID roll, int round, long previous,
                           long next) {
    }
}
