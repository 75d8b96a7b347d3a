/*
 * Lets a jujutsucraft black flash land, and its advancement stay, only when the player attacking
 * meets this mod's approval: flow from FlowSystem or a fully charged physical attack. A
 * highest-priority hurt handler cancels the tiny combat-damage probe hit when any candidate
 * attacker near the target is unapproved. A join handler records the game time at which approved
 * candidates were near a newly spawned black flash entity. The advancement handler revokes the
 * advancement unless it was earned within two ticks of such a record. Records are kept by player
 * UUID and are pruned every server tick and on clone, logout and server stop.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlackFlashAchievementGuardSystem {
    /**
     * A hurt event counts as the probe only if its amount is above zero and at most this value; a
     * hit of 0.2 passes through untouched.
     */
    private static final float BLACK_FLASH_PROBE_MAX_DAMAGE = 0.111F;
    private static final double ATTACKER_SEARCH_DISTANCE_SQUARED = 32.0D * 32.0D;
    /**
     * The advancement is kept only if it is earned 0 to 2 ticks after the approval.
     * clearOldApprovals keeps entries for up to 5 ticks, so this window, not the pruning, decides.
     */
    private static final long APPROVAL_WINDOW_TICKS = 2L;

    private static final ResourceLocation BLACK_FLASH_ENTITY_ID
            = new ResourceLocation("jujutsucraft", "entity_black_flash");
    private static final ResourceLocation BLACK_FLASH_ADVANCEMENT_ID
            = new ResourceLocation("jujutsucraft", "black_flash");
    private static final ResourceKey<DamageType> JJC_COMBAT_DAMAGE
            = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_combat"));

    /**
     * Maps a player UUID to the game time of that player's last approved black flash; a later
     * record overwrites an earlier one.
     */
    private static final Map<UUID, Long> APPROVED_BLACK_FLASH_TICKS = new ConcurrentHashMap<>();

    private BlackFlashAchievementGuardSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventFailedBlackFlash(LivingHurtEvent event) {
        // The hit is cancelled if any candidate is unapproved, even when another candidate is
        // approved. With two candidates, one with flow and one without, the hit is cancelled. With
        // no candidates, it goes through.
        if (!isNativeBlackFlashProbe(event.getSource(), event.getAmount())) {
            return;
        }

        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }

        List<ServerPlayer> possibleAttackers = findPossiblePlayerAttackers(level, event.getEntity());
        if (possibleAttackers.isEmpty()) {
            return;
        }

        for (ServerPlayer attacker : possibleAttackers) {
            if (!isCullingApproved(attacker)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void recordApprovedBlackFlash(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The black flash entity is recognised by its registry id; every other entity that joins
        // is ignored.
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        if (!BLACK_FLASH_ENTITY_ID.equals(entityId)) {
            return;
        }

        // The candidate search is centred on the spawned black flash entity, not on the victim.
        List<ServerPlayer> possibleAttackers = findPossiblePlayerAttackers(level, event.getEntity());
        long currentTick = level.m_46467_();

        for (ServerPlayer attacker : possibleAttackers) {
            if (!isCullingApproved(attacker)) {
                continue;
            }

            // Only approved candidates get a record, so an unapproved player who later earns the
            // advancement has it revoked.
            APPROVED_BLACK_FLASH_TICKS.put(attacker.m_20148_(), currentTick);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guardBlackFlashAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!BLACK_FLASH_ADVANCEMENT_ID.equals(event.getAdvancement().m_138327_())) {
            return;
        }

        Long approvedTick = APPROVED_BLACK_FLASH_TICKS.get(player.m_20148_());
        long currentTick = player.m_284548_().m_46467_();
        // With an approval at tick 100, earning the advancement at ticks 100 to 102 keeps it and
        // at tick 103 revokes it. A current tick earlier than the record also fails.
        boolean recentlyApproved = approvedTick != null
                && currentTick >= approvedTick
                && currentTick - approvedTick <= APPROVAL_WINDOW_TICKS;

        if (recentlyApproved) {
            return;
        }

        revokeBlackFlashAdvancement(player, event.getAdvancement());
    }

    private static boolean isCullingApproved(ServerPlayer player) {
        // Either condition on its own is enough for approval.
        return FlowSystem.shouldHaveFlow(player) || isPhysicalAttackFullyCharged(player);
    }

    private static boolean isNativeBlackFlashProbe(DamageSource source, float amount) {
        // Rejects a null source, a source whose m_7639_() is not null, and amounts outside the
        // range above 0 up to 0.111. For example, 0.1 qualifies and 0.2 does not. The damage type
        // key is checked first and the m_19385_() name is the fallback.
        if (source == null
                || source.m_7639_() != null
                || amount <= 0.0F
                || amount > BLACK_FLASH_PROBE_MAX_DAMAGE) {
            return false;
        }

        return source.m_276093_(JJC_COMBAT_DAMAGE) || "damage_combat".equals(source.m_19385_());
    }

    private static List<ServerPlayer> findPossiblePlayerAttackers(ServerLevel level, Entity target) {
        List<ServerPlayer> possibleAttackers = new ArrayList<>();
        // A player is a candidate only if every check passes, including the persistent "attack"
        // flag, distance from the target within the squared bound, and the jujutsucraft
        // PhysicalAttack field.
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()
                    || player.m_213877_()
                    || player.m_5833_()
                    || !player.getPersistentData().m_128471_("attack")
                    || player.m_20280_(target) > ATTACKER_SEARCH_DISTANCE_SQUARED
                    || !isJjcPhysicalAttackActive(player)) {
                continue;
            }

            possibleAttackers.add(player);
        }
        return possibleAttackers;
    }

    /**
     * The jujutsucraft variables are read through reflection. Any failure, such as that mod being
     * absent or the field missing, counts as not attacking, so that player is never a candidate.
     */
    private static boolean isJjcPhysicalAttackActive(ServerPlayer player) {
        try {
            Class<?> variablesClass
                    = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capabilityObject instanceof Capability<?> capability)) {
                return false;
            }

            @SuppressWarnings("unchecked")
            Capability<Object> variablesCapability = (Capability<Object>) capability;
            Object variables = player.getCapability(variablesCapability).resolve().orElse(null);
            if (variables == null) {
                return false;
            }

            return variables.getClass().getField("PhysicalAttack").getBoolean(variables);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any reflective failure, or a result that is not a Boolean, counts as not charged.
     */
    private static boolean isPhysicalAttackFullyCharged(ServerPlayer player) {
        try {
            Class<?> chargeSystem = Class.forName("net.mcreator.culling.PhysicalAttackChargeSystem");
            Object result = chargeSystem.getMethod("isFullyCharged", Player.class).invoke(null, player);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void revokeBlackFlashAdvancement(ServerPlayer player, Advancement advancement) {
        // Revokes each criterion name listed by m_8220_() for this advancement; the names are
        // collected into a list first and then revoked one by one.
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completedCriteria = new ArrayList<>();
        progress.m_8220_().forEach(completedCriteria::add);
        for (String criterion : completedCriteria) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    @SubscribeEvent
    public static void clearOldApprovals(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        long currentTick = server.m_129783_().m_46467_();
        // Drops records more than 5 ticks old, measured against the time of the level from
        // m_129783_; a record at tick 100 is removed at tick 106.
        APPROVED_BLACK_FLASH_TICKS.entrySet().removeIf(entry -> currentTick - entry.getValue() > 5L);
    }

    @SubscribeEvent
    public static void clearAfterClone(PlayerEvent.Clone event) {
        // Records for both the original and the new entity are removed.
        APPROVED_BLACK_FLASH_TICKS.remove(event.getOriginal().m_20148_());
        APPROVED_BLACK_FLASH_TICKS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clearOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        APPROVED_BLACK_FLASH_TICKS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clearOnServerStop(ServerStoppedEvent event) {
        APPROVED_BLACK_FLASH_TICKS.clear();
    }
}
