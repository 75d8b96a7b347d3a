/*
 * Rolls back technique-mastery gains made outside combat. The mastery value and its sync method
 * are reached by reflection on another mod's player capability. The check runs at both the start
 * and end of each server player tick. A technique seen executing sets a short latch, and in
 * combat, or on first sight, the current mastery and two advancement flags are saved as the
 * authorized snapshot. Out of combat, a gain seen while the latch is active is written back to the
 * snapshot, and advancements not held at snapshot time are revoked. Both maps are keyed by UUID
 * and cleared on death, clone, logout and server stop.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatOnlyTechniqueMasterySystem {
    private static final String MASTERY_FIELD = "PlayerTechniqueUsedNumber";
    private static final ResourceLocation SIMPLE_DOMAIN_MASTERY = id("jujutsucraft", "mastery_simple_domain");
    private static final ResourceLocation DOMAIN_EXPANSION_MASTERY = id("jujutsucraft", "mastery_domain_expansion");
    /**
     * The latch covers gains that land shortly after execution ends. Executing last at tick 100
     * sets expiry 105, which still counts at 105 and is dropped at 106.
     */
    private static final int EXECUTION_LATCH_TICKS = 5;

    /**
     * Holds the last accepted snapshot per player, plus the tick until which a technique counts as
     * recently executed.
     */
    private static final Map<UUID, MasteryState> LAST_AUTHORIZED_STATE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> RECENT_TECHNIQUE_EXECUTION = new ConcurrentHashMap<>();

    private CombatOnlyTechniqueMasterySystem() {
    }

    /**
     * Highest priority at the start phase, so each tick's baseline is checked before other
     * handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        enforceCombatOnlyMastery(player);
    }

    /**
     * Lowest priority at the end phase, so gains made during the tick by other handlers are seen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        enforceCombatOnlyMastery(player);
    }

    private static void enforceCombatOnlyMastery(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // A dead or removed player loses all state and gets a fresh baseline later.
        if (!player.m_6084_() || player.m_213877_()) {
            clear(uuid);
            return;
        }
        long now = player.m_284548_().m_46467_();
        if (isTechniqueExecuting(player)) {
            RECENT_TECHNIQUE_EXECUTION.put(uuid, now + EXECUTION_LATCH_TICKS);
        }
        Long executionExpires = RECENT_TECHNIQUE_EXECUTION.get(uuid);
        if (executionExpires != null && executionExpires < now) {
            RECENT_TECHNIQUE_EXECUTION.remove(uuid);
            executionExpires = null;
        }

        Double currentMastery = readMastery(player);
        // Unreadable mastery drops the snapshot, so the next readable value becomes a new baseline
        // with no rollback.
        if (currentMastery == null) {
            LAST_AUTHORIZED_STATE.remove(uuid);
            return;
        }
        MasteryState authorized = LAST_AUTHORIZED_STATE.get(uuid);
        // The first sight of a player only records a baseline.
        if (authorized == null) {
            rememberCurrentState(player, currentMastery);
            return;
        }
        // In combat every value is accepted as the new baseline.
        if (BindingVowContext.isInCombat(player)) {
            rememberCurrentState(player, currentMastery);
            return;
        }

        // Mastery gained from a technique used outside combat is rolled back
        boolean gainedMastery = currentMastery > authorized.mastery + 0.0001D;
        if (gainedMastery && executionExpires != null) {
            // If the write fails, the old snapshot stays and the rollback is retried on the next
            // run.
            if (!writeMastery(player, authorized.mastery)) {
                return;
            }
            // Only advancements not held at snapshot time are revoked, so earlier legitimate
            // completions survive.
            if (!authorized.hadSimpleDomainMastery) {
                revokeAdvancement(player, SIMPLE_DOMAIN_MASTERY);
            }
            if (!authorized.hadDomainExpansionMastery) {
                revokeAdvancement(player, DOMAIN_EXPANSION_MASTERY);
            }
            return;
        }
        rememberCurrentState(player, currentMastery);
    }

    private static void rememberCurrentState(ServerPlayer player, double mastery) {
        LAST_AUTHORIZED_STATE.put(player.m_20148_(), new MasteryState(
                mastery,
                hasAdvancement(player, SIMPLE_DOMAIN_MASTERY),
                hasAdvancement(player, DOMAIN_EXPANSION_MASTERY)));
    }

    private static boolean isTechniqueExecuting(ServerPlayer player) {
        // Counts as executing when the active skill id is positive or any of the four counters is
        // above zero.
        int activeSkill = BindingVowContext.getActiveSkillId(player);
        if (activeSkill > 0) {
            return true;
        }
        CompoundTag data = player.getPersistentData();
        return data.m_128459_("cnt1") > 0.0D || data.m_128459_("cnt2") > 0.0D
                || data.m_128459_("cnt3") > 0.0D || data.m_128459_("cnt6") > 0.0D;
    }

    private static Double readMastery(ServerPlayer player) {
        Object variables = getJjcVariables(player);
        if (variables == null) {
            return null;
        }
        try {
            // Reads a public field by name; any failure, including a missing field, yields null.
            return variables.getClass().getField(MASTERY_FIELD).getDouble(variables);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean writeMastery(ServerPlayer player, double mastery) {
        Object variables = getJjcVariables(player);
        if (variables == null) {
            return false;
        }
        try {
            variables.getClass().getField(MASTERY_FIELD).setDouble(variables, mastery);
            // True only when both the field write and the sync call succeed.
            variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        // Returns false when no advancement exists under that id.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static void revokeAdvancement(ServerPlayer player, ResourceLocation id) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        // The completed criteria are copied first, so revoking does not change the collection
        // while it is being iterated.
        List<String> completed = new ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * The class is found by name on each call; if it is absent, or the capability is not present
     * on the entity, the result is null.
     */
    private static Object getJjcVariables(Entity entity) {
        try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capabilityObject instanceof Capability<?> capability)) {
                return null;
            }
            return entity.getCapability(capability).resolve().orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Both the old and new UUIDs are cleared, so the respawned player starts with a fresh
        // baseline.
        clear(event.getOriginal().m_20148_());
        clear(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_AUTHORIZED_STATE.clear();
        RECENT_TECHNIQUE_EXECUTION.clear();
    }

    private static void clear(UUID uuid) {
        LAST_AUTHORIZED_STATE.remove(uuid);
        RECENT_TECHNIQUE_EXECUTION.remove(uuid);
    }

    private static ResourceLocation id(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /**
     * An immutable snapshot: accepted mastery, plus whether each mastery advancement was done at
     * that moment.
     */
    private static final class MasteryState {
        private final double mastery;
        private final boolean hadSimpleDomainMastery;
        private final boolean hadDomainExpansionMastery;

        private MasteryState(double mastery, boolean hadSimpleDomainMastery, boolean hadDomainExpansionMastery) {
            this.mastery = mastery;
            this.hadSimpleDomainMastery = hadSimpleDomainMastery;
            this.hadDomainExpansionMastery = hadDomainExpansionMastery;
        }
    }
}
