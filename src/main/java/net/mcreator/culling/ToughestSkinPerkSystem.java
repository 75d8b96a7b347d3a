/*
 * Applies the toughest_skin perk to server players in three ways: it adds DEFENSE to a reported
 * defense value, keeps an additive attribute modifier in place, and scales down incoming damage.
 * On each END-phase player tick, refresh adds, replaces or removes the modifier and sends or
 * clears the perk display through CullingPerkSystem. HUD records the players whose display has
 * been sent. Perk changes, respawns, logouts and server stop remove entries from it, either to
 * force a resend or to drop them. The hurt handler reads the player's current defense through
 * DefenseAccess, which looks up another mod's classes and methods by name on first use.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ToughestSkinPerkSystem {

    /**
     * Perk id passed to CullingPerkSystem for both the ownership check and the display calls.
     */
    private static final String PERK = "toughest_skin";
    /**
     * Added to the defense divisor in hurt and to the value returned by displayedDefense.
     */
    private static final double DEFENSE = 0.15D;
    private static final double STURDINESS = 0.25D;
    /**
     * Fixed id so refresh and logout can find and remove the same modifier later.
     */
    private static final UUID KNOCKBACK_ID = UUID.fromString("c7be891d-b4e5-4b63-89eb-a0d18e4691c8");
    /**
     * Keyed by UUID. The stored object is compared by identity, so a new player object with the
     * same UUID counts as not yet shown.
     */
    private static final Map<UUID, ServerPlayer> HUD = new HashMap<>();
    /**
     * Set after the first reflective failure so that only one error line is ever printed.
     */
    private static boolean warned;

    private ToughestSkinPerkSystem() {}

    private static boolean active(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && CullingPerkSystem.hasPerk(player, PERK);
    }

    /**
     * Non-finite base values are returned unchanged rather than adding to NaN or infinity.
     */
    public static double displayedDefense(ServerPlayer player, double baseDefense) {
        return active(player) && Double.isFinite(baseDefense)
                ? baseDefense + DEFENSE : baseDefense;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player) refresh(player);
    }

    /**
     * A modifier that is missing, or whose amount or operation differs from STURDINESS and
     * ADDITION, is removed and re-added. A matching one is left alone, so most ticks make no
     * change.
     */
    private static void refresh(ServerPlayer player) {
        boolean enabled = active(player);
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute != null) {
            AttributeModifier existing = attribute.m_22111_(KNOCKBACK_ID);
            if (!enabled) {
                if (existing != null) attribute.m_22120_(KNOCKBACK_ID);
            } else if (existing == null || existing.m_22218_() != STURDINESS
                    || existing.m_22217_() != AttributeModifier.Operation.ADDITION) {
                attribute.m_22120_(KNOCKBACK_ID);
                attribute.m_22118_(new AttributeModifier(KNOCKBACK_ID,
                        "culling.perk.toughest_skin", STURDINESS,
                        AttributeModifier.Operation.ADDITION));
            }
        }
        if (enabled) {
            // put returns the previous mapping, so the display is sent only when the entry is new
            // or holds a different player object.
            if (HUD.put(player.m_20148_(), player) != player)
                CullingPerkSystem.updateDisplay(player, PERK, true, 0, 0, 0);
        } else if (HUD.remove(player.m_20148_()) != null) {
            CullingPerkSystem.clearDisplay(player, PERK);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        // Skips non-players, inactive players, zero, negative or non-finite amounts, and sources
        // carrying the f_268738_ tag.
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        try {
            double defense = DefenseAccess.read(player);
            if (!Double.isFinite(defense)) return;
            // Rescale damage as if the defense divisor already included the perk bonus.
            double nativeDivisor = defense > 0.0D ? defense : 1.0D;
            double boostedDivisor = defense + DEFENSE;
            // Defense below -0.15 gives a non-positive divisor, so the damage is left as it is.
            if (boostedDivisor <= 0.0D) return;
            // With defense 2.0 and amount 10, the result is 10 × 2 / 2.15 ≈ 9.30.
            double corrected = event.getAmount() * nativeDivisor / boostedDivisor;
            // Clamped to the range from 0 to the original amount, so the perk can only lower
            // damage.
            event.setAmount((float) Math.max(0.0D, Math.min(event.getAmount(), corrected)));
        } catch (ReflectiveOperationException | LinkageError failure) {
            // Failures leave the damage unchanged. Because initialize is retried on every hit,
            // this flag keeps the log to a single line.
            if (!warned) {
                warned = true;
                System.err.println("[Culling Toughest Skin] Defense lookup failed: " + failure);
            }
        }
    }

    @SubscribeEvent
    public static void changed(CullingPerkSystem.Changed event) {
        // Dropping the entry first makes the following refresh send the display again if the perk
        // is still active.
        HUD.remove(event.player().m_20148_());
        refresh(event.player());
        // The entry was already removed, so refresh cannot clear the display itself; this line
        // clears it explicitly.
        if (!active(event.player())) CullingPerkSystem.clearDisplay(event.player(), PERK);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The respawned player may be a new object, so the entry is cleared before the
            // modifier and display are re-applied.
            HUD.remove(player.m_20148_());
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        HUD.remove(event.getEntity().m_20148_());
        AttributeInstance attribute = event.getEntity().m_21051_(Attributes.f_22278_);
        // Removes the modifier even if the perk is still owned; the next tick after login re-adds
        // it.
        if (attribute != null) attribute.m_22120_(KNOCKBACK_ID);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { HUD.clear(); }

    // Reflective access to the defense value computed by the jujutsu mods.
    private static final class DefenseAccess {
        private static Capability<?> capability;
        private static Field technique;
        private static Method visible;
        private static Method alm;
        private static Method ct;
        private static Method enabled;
        private static Method rank;
        private static Method defense;
        private static Method levelingActive;
        private static Method levelingDefense;
        private static Method getoDefense;
        /**
         * Set only after every lookup succeeds, so a failed lookup is attempted again on the next
         * call.
         */
        private static boolean ready;

        private static void initialize() throws ReflectiveOperationException {
            if (ready) return;
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            // A static field, so get is called with a null instance.
            capability = (Capability<?>) vars.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            technique = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables")
                    .getField("PlayerCurseTechnique");
            Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
            Class<?> ctType = Class.forName("com.jujutsurebalanced.data.CTData");
            Class<?> rankType = Class.forName("com.jujutsurebalanced.data.SorcererRank");
            visible = Class.forName("com.jujutsurebalanced.util.ForeignSwapHelper")
                    .getMethod("getVisibleTechnique", Entity.class);
            alm = Class.forName("com.jujutsurebalanced.compat.JujutsuAlmCompat")
                    .getMethod("isAlmManagedTechnique", int.class);
            ct = resolver.getMethod("getCtForPlayer", Entity.class, int.class);
            enabled = ctType.getMethod("isEnabled");
            rank = Class.forName("com.jujutsurebalanced.PlayerStatsHandler")
                    .getMethod("getRankFromAdvancements", ServerPlayer.class);
            defense = resolver.getMethod("resolveDefense", ctType, rankType);
            Class<?> leveling = Class.forName("com.jujutsurebalanced.util.LevelingStatResolver");
            levelingActive = leveling.getMethod("isActive");
            levelingDefense = leveling.getMethod("defense", UUID.class);
            ready = true;
        }

        /**
         * Returns a defense value, or 1.0 whenever the player has no variables, no technique
         * number, a technique managed by alm, or no enabled CT data.
         */
        private static double read(ServerPlayer player) throws ReflectiveOperationException {
            initialize();
            Object variables = player.getCapability(capability).resolve().orElse(null);
            if (variables == null) return 1.0D;
            // The technique is stored as a double and truncated to an int.
            int number = (int) technique.getDouble(variables);
            // Number 18 goes to GetoCompatibilitySystem's private method, which is looked up and
            // made accessible once and then cached.
            if (number == 18) {
                if (getoDefense == null) {
                    getoDefense = GetoCompatibilitySystem.class
                            .getDeclaredMethod("getDefenseMultiplier", ServerPlayer.class);
                    getoDefense.setAccessible(true);
                }
                return ((Number) getoDefense.invoke(null, player)).doubleValue();
            }
            // When the jjr_foreign_swap flag is set, a positive visible technique number replaces
            // the stored one.
            if (player.getPersistentData().m_128471_("jjr_foreign_swap")) {
                Object original = visible.invoke(null, player);
                if (original instanceof Number n && n.intValue() > 0) number = n.intValue();
            }
            if (number == 0 || number == 18 || Boolean.TRUE.equals(alm.invoke(null, number))) return 1.0D;
            Object current = ct.invoke(null, player, number);
            if (current == null || !Boolean.TRUE.equals(enabled.invoke(current))) return 1.0D;
            // While leveling is active, defense comes from the player's UUID; otherwise it is
            // resolved from the CT data and the rank derived from advancements.
            Object value = Boolean.TRUE.equals(levelingActive.invoke(null))
                    ? levelingDefense.invoke(null, player.m_20148_())
                    : defense.invoke(null, current, rank.invoke(null, player));
            return ((Number) value).doubleValue();
        }
    }
}
