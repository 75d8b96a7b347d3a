/*
 * Runs around JJC's own end-of-tick CE update for each server player whose Culling bonus tag is
 * active. A HIGH-priority handler parks the CE above the stored base maximum in a per-player
 * Frame, then writes the normal balance and maximum into JJC's variables. A LOW-priority handler
 * on the same END phase takes the Frame back out and adds the parked amount on top of whatever the
 * update left. On every tenth tick, before parking, upkeep in the pending change is paid from the
 * parked amount through reservePayment. JJC's variables are reached by reflection through a lazily
 * built JjcAccess, and FRAMES is the only state carried between the two handlers.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps a Black Flash bonus from being treated as ordinary overflow by JJC's CE update.
 *
 * While a bonus is active, the visible balance and maximum are swapped for the
 * normal values before the JJC native update and the bonus is restored afterwards.
 * Upkeep costs are paid from the bonus reserve first.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CursedEnergyOverflowCompatibilitySystem {
    /**
     * Compound key in the player's persistent data that holds both the bonus tag under BONUS_ROOT
     * and the Kashimo binding-vow tag.
     */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String BONUS_ROOT = "CullingBlackFlashZone";
    private static final String ACTIVE = "TemporaryCeActive";
    private static final String BASE = "BaseCeMaximum";
    private static final String REMAINING = "TemporaryCeRemaining";
    /**
     * Holds one Frame per player UUID between the HIGH and LOW handlers of a tick; a leftover
     * entry makes beforeNormalCeUpdates skip that player until it is removed.
     */
    private static final Map<UUID, Frame> FRAMES = new HashMap<>();

    /**
     * Built on first use by getVariables; stays null if construction throws, so the lookup is
     * tried again on later ticks.
     */
    private static JjcAccess jjcAccess;
    /**
     * Set after the first logged failure and never reset, so at most one error is logged while the
     * class is loaded.
     */
    private static boolean warningPrinted;

    private CursedEnergyOverflowCompatibilitySystem() {
        /* static only */
    }

    /**
     * HIGH priority places this ahead of default-priority END handlers on the same event, and
     * afterNormalCeUpdates at LOW priority closes the pair behind them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void beforeNormalCeUpdates(TickEvent.PlayerTickEvent event) {
        // Only server players for which m_6084_ is true and m_5833_ is false get a Frame; the LOW
        // handler does not repeat these checks and relies on the absent Frame instead.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || !player.m_6084_() || player.m_5833_()) {
            return;
        }

        // Reflection and linkage failures are logged once through warnOnce instead of propagating
        // out of the tick event.
        try {
            beforeNormalCeUpdates(player);
        } catch (ReflectiveOperationException | LinkageError exception) {
            warnOnce(exception);
        }
    }

    private static void beforeNormalCeUpdates(ServerPlayer player) throws ReflectiveOperationException {
        // A Frame already stored for this UUID means the last swap was not undone, and swapping
        // again would park the same reserve a second time.
        if (FRAMES.containsKey(player.m_20148_())) {
            return;
        }

        CompoundTag bonus = bonusData(player);
        if (bonus == null || !bonus.m_128471_(ACTIVE)) {
            return;
        }

        CeVariables vars = getVariables(player);
        if (vars == null) {
            return;
        }

        double base = bonus.m_128459_(BASE);
        double current = vars.current();
        double stored = bonus.m_128459_(REMAINING);
        // Parking needs a balance above the base; for example base 100 with current 100 leaves
        // nothing to park and returns here.
        if (!Double.isFinite(base)
                || !Double.isFinite(current)
                || !Double.isFinite(stored)
                || base <= 0.0D
                || stored <= 0.0D
                || current <= base
                || !Double.isFinite(vars.pending())) {
            return;
        }

        // The parked amount is capped by both the stored bonus and the actual excess: stored 80,
        // current 150 and base 100 give min(80, 50) = 50, and since current exceeds base,
        // normalBalance is always the base, here 100.
        double reserve = Math.min(stored, current - base);
        double normalBalance = Math.min(current, base);
        double pending = vars.pending();

        // Upkeep is settled only when f_19797_ is a multiple of 10, m_7500_ is false and a
        // technique is set; on other ticks pending is written back unchanged.
        if (player.f_19797_ % 10 == 0 && !player.m_7500_() && vars.technique() != 0.0D) {
            double factor = nativeCostFactor(player);
            double regeneration = nativeRegeneration(player, vars.level());
            Payment payment = reservePayment(reserve, pending, factor, regeneration);
            reserve = payment.reserve();
            pending = payment.pending();
        }

        // The Frame is stored before JJC's values are rewritten and keeps the tag and variables
        // objects, so the LOW handler can check they were not replaced in between.
        FRAMES.put(player.m_20148_(), new Frame(player, bonus, vars, reserve, vars.technique()));
        vars.setCurrent(normalBalance);
        vars.setMaximum(base);
        vars.setPending(pending);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void afterNormalCeUpdates(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // The Frame is removed before any check, and the identity comparison means a new
        // ServerPlayer object with the same UUID does not receive the old reserve.
        Frame frame = FRAMES.remove(player.m_20148_());
        if (frame == null || frame.player() != player) {
            return;
        }

        try {
            restoreBonus(player, frame);
        } catch (ReflectiveOperationException | LinkageError exception) {
            warnOnce(exception);
        }
    }

    private static void restoreBonus(ServerPlayer player, Frame frame) throws ReflectiveOperationException {
        CeVariables vars = frame.vars();
        CompoundTag bonus = bonusData(player);
        // Restoration is skipped if the player state changed, the bonus tag was replaced or
        // deactivated, or the technique differs from the one recorded in the Frame.
        if (!player.m_6084_()
                || player.m_213877_()
                || bonus != frame.bonus()
                || !bonus.m_128471_(ACTIVE)
                || vars.technique() != frame.technique()) {
            return;
        }

        // Whatever maximum the native update left becomes the new base, so a change JJC made to
        // the normal maximum carries into BASE.
        double normalMaximum = vars.maximum();
        if (!Double.isFinite(normalMaximum) || normalMaximum <= 0.0D || !Double.isFinite(vars.current())) {
            return;
        }

        // Example: the update leaves current 97 and maximum 100 with a reserve of 50, so current
        // becomes 147, BASE 100 and REMAINING 47.
        vars.setCurrent(Math.max(0.0D, vars.current()) + frame.reserve());
        bonus.m_128347_(BASE, normalMaximum);
        bonus.m_128347_(REMAINING, Math.max(0.0D, vars.current() - normalMaximum));

        CompoundTag persisted = player.getPersistentData().m_128469_(PERSISTED);
        // Tag type 10 is an NBT compound; when the binding vow marks its maximum as protected, its
        // recorded base follows the same normal maximum.
        if (persisted.m_128425_("CullingKashimoBindingVow", 10)) {
            CompoundTag kashimo = persisted.m_128469_("CullingKashimoBindingVow");
            if (kashimo.m_128471_("MaximumWasProtected")) {
                kashimo.m_128347_("ProtectedBaseMaximum", normalMaximum);
            }
        }
        // Pushes the restored values through JJC's own syncPlayerVariables method.
        vars.sync(player);
    }

    /**
     * Partial cover example: reserve 10, pending -30, factor 1 and regeneration 4 give a net
     * change of -26 and paid 10, so pending becomes -20, the native change -16 and the reserve 0.
     */
    private static Payment reservePayment(double reserve, double pending, double factor, double regeneration) {
        // Only a negative pending (a cost) is scaled by the factor; a positive pending passes
        // through unchanged.
        double effective = pending < 0.0D ? pending * factor : pending;
        double nativeNetChange = effective + regeneration;
        // paid is zero when the net change is already non-negative, which sends control to the
        // first branch and sets pending to cancel regeneration.
        double paid = Math.min(reserve, Math.max(0.0D, -nativeNetChange));
        double adjusted;
        // Full cover example: reserve 50, pending -30, factor 1 and regeneration 4 give net -26
        // and paid 26, a sum of 0, so adjusted is -4 and the reserve drops to 24.
        if (nativeNetChange + paid >= 0.0D) {
            // The reserve covers the whole shortfall: cancel the native net change.
            adjusted = -regeneration / factor;
        } else {
            adjusted = pending + paid / factor;
        }

        // Keep the native net change from landing exactly on zero by nudging the
        // pending value down one ulp at a time.
        while (adjusted * factor + regeneration == 0.0D) {
            // With adjusted -4, factor 1 and regeneration 4 the sum is exactly 0, so one step
            // gives about -4.0000000000000009 and a net change near -9e-16.
            adjusted = Math.nextDown(adjusted);
        }

        // The paid amount leaves the reserve, and adjusted is the pending value later written into
        // JJC.
        return new Payment(reserve - paid, adjusted);
    }

    /**
     * Example: with sukuna_effect and six_eyes at amplifier 1 the factor is 0.5 * 0.1 / 2 = 0.025;
     * a negative amplifier counts as 0.
     */
    private static double nativeCostFactor(ServerPlayer player) {
        double factor = hasEffect(player, "sukuna_effect") ? 0.5D : 1.0D;
        MobEffectInstance sixEyes = effect(player, "six_eyes");
        if (sixEyes != null) {
            factor *= 0.1D / (Math.max(sixEyes.m_19564_(), 0) + 1.0D);
        }
        return factor;
    }

    /**
     * Example: level 9 gives 1 + 11 / 1.1 * 0.2, about 3, doubled to 6 when m_21223_() is at least
     * m_21233_(), then 7.2 under zone, rounded to 7.
     */
    private static double nativeRegeneration(ServerPlayer player, double level) {
        double regeneration = 1.0D + (2.0D + level) / 1.1D * 0.2D;
        if (player.m_21223_() >= player.m_21233_()) {
            regeneration *= 2.0D;
        }
        if (hasEffect(player, "zone")) {
            regeneration *= 1.2D;
        }
        return Math.round(regeneration);
    }

    private static boolean hasEffect(ServerPlayer player, String path) {
        return effect(player, path) != null;
    }

    /**
     * Returns null both when the jujutsucraft effect is not registered and when m_21124_ returns
     * null.
     */
    private static MobEffectInstance effect(ServerPlayer player, String path) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
        return effect == null ? null : player.m_21124_(effect);
    }

    /**
     * Returns null unless both PlayerPersisted and its CullingBlackFlashZone entry are compound
     * tags.
     */
    private static CompoundTag bonusData(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_(PERSISTED, 10)) {
            return null;
        }
        CompoundTag persisted = data.m_128469_(PERSISTED);
        return persisted.m_128425_(BONUS_ROOT, 10) ? persisted.m_128469_(BONUS_ROOT) : null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops any Frame left for a leaving player so the static map holds no entry for them.
        FRAMES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Both the old and the new entity's UUIDs are cleared, so a respawned player starts with
        // no parked reserve.
        FRAMES.remove(event.getOriginal().m_20148_());
        FRAMES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        FRAMES.clear();
    }

    /**
     * Each call wraps the capability object in a new CeVariables and returns null when the player
     * has no such capability.
     */
    private static CeVariables getVariables(ServerPlayer player) throws ReflectiveOperationException {
        if (jjcAccess == null) {
            jjcAccess = new JjcAccess();
        }

        Object value = player.getCapability(jjcAccess.capability).resolve().orElse(null);
        return value == null ? null : new CeVariables(value, jjcAccess);
    }

    private static void warnOnce(Throwable exception) {
        if (!warningPrinted) {
            warningPrinted = true;
            LogUtils.getLogger().error("Could not access JJC variables for Culling bonus CE compatibility.", exception);
        }
    }

    private static final class JjcAccess {
        /**
         * Resolved once and shared by every CeVariables wrapper.
         */
        private final Capability<?> capability;
        private final Field current;
        private final Field maximum;
        private final Field pending;
        private final Field technique;
        private final Field level;
        private final Method sync;

        private JjcAccess() throws ReflectiveOperationException {
            // A missing class, field or method throws here, which the tick handlers pass to
            // warnOnce.
            Class<?> owner = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object cap = owner.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(cap instanceof Capability<?> resolved)) {
                throw new ReflectiveOperationException("JJC player capability is unavailable.");
            }
            this.capability = resolved;

            Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");
            this.current = doubleField(type, "PlayerCursePower");
            this.maximum = doubleField(type, "PlayerCursePowerMAX");
            this.pending = doubleField(type, "PlayerCursePowerChange");
            this.technique = doubleField(type, "PlayerCurseTechnique");
            this.level = doubleField(type, "PlayerLevel");
            this.sync = type.getMethod("syncPlayerVariables", Entity.class);
        }

        /**
         * Requires a primitive double, so the getDouble and setDouble calls in CeVariables match
         * the declared type.
         */
        private static Field doubleField(Class<?> type, String name) throws ReflectiveOperationException {
            Field field = type.getField(name);
            if (field.getType() != double.class) {
                throw new ReflectiveOperationException("Unexpected JJC field type: " + name);
            }
            return field;
        }
    }

    /**
     * Binds one player's capability object to the shared field handles; each accessor reads or
     * writes JJC's field directly.
     */
    private record CeVariables(Object value, JjcAccess access) {
        private double current() throws IllegalAccessException {
            return access.current.getDouble(value);
        }

        private double maximum() throws IllegalAccessException {
            return access.maximum.getDouble(value);
        }

        private double pending() throws IllegalAccessException {
            return access.pending.getDouble(value);
        }

        private double technique() throws IllegalAccessException {
            return access.technique.getDouble(value);
        }

        private double level() throws IllegalAccessException {
            return access.level.getDouble(value);
        }

        private void setCurrent(double amount) throws IllegalAccessException {
            access.current.setDouble(value, amount);
        }

        private void setMaximum(double amount) throws IllegalAccessException {
            access.maximum.setDouble(value, amount);
        }

        private void setPending(double amount) throws IllegalAccessException {
            access.pending.setDouble(value, amount);
        }

        private void sync(ServerPlayer player) throws ReflectiveOperationException {
            access.sync.invoke(value, player);
        }
    }

    private record Payment(double reserve, double pending) {
    }

    /**
     * Carries the parked reserve between the handlers, along with the objects and technique used
     * to detect a changed player state.
     */
    private record Frame(ServerPlayer player,
                         CompoundTag bonus,
                         CeVariables vars,
                         double reserve,
                         double technique) {
    }
}
