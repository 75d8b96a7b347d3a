/*
 * Enforces server-side limits on technique 9 through Forge event handlers that keep their state in
 * each player's persistent NBT. Each player tick runs twice. The start phase records the
 * technique, captures the first tick of Z presses for Star Rage and Garuda, and stops a Black Hole
 * charge that is not allowed. The end phase runs a scheduled Garuda cleanup, clamps the Star Rage
 * effect and remembers whether the player was in a valid domain for the next tick. Black Hole
 * entities are checked again as they join a level, and a late charge forces the combat flags into
 * a state that is restored if the charge is abandoned. A hurt handler removes the Star Rage bonus
 * from physical hits against a guard of amplifier 1 or more.
 */
package net.mcreator.culling;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.List;

/**
 * Enforces Yuki Tsukumo's combat rules server-side.
 * 1. Star Rage: Max 30% outside her active domain.
 * 2. Black Hole: One-time use, Zone only, not around a closed domain.
 * 3. Garuda: Recalling keeps only one Garuda item per owner.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukiBindingVowSystem {
    /**
     * Technique number compared against BindingVowContext.getTechnique; most rules here apply only
     * while a player's technique matches it.
     */
    private static final int YUKI_TECHNIQUE = 9;
    /**
     * Active-skill ids compared with BindingVowContext.getActiveSkillId.
     */
    private static final int GARUDA_SKILL = 906;
    private static final int STAR_RAGE_SKILL = 910;
    private static final int BLACK_HOLE_SKILL = 915;
    /**
     * Star Rage amplifier treated as the 30% level: any amplifier at or below it is allowed
     * outside a valid domain, and clamping re-applies exactly this amplifier.
     */
    private static final int THIRTY_PERCENT_AMPLIFIER = 2;
    /**
     * Guard amplifier from which a hit counts as a perfect guard.
     */
    private static final int PERFECT_GUARD_MINIMUM_AMPLIFIER = 1;
    /**
     * cnt1 value from which the start-of-tick gate re-checks whether a Black Hole charge may
     * continue; it lies above the 61 that isChargingBlackHole requires, so the gate only acts on a
     * charge already recognised.
     */
    private static final double BLACK_HOLE_GATE_COUNTER = 99.0D;
    /**
     * cnt1 value from which a permitted, active charge forces the culling combat state on every
     * start tick.
     */
    private static final double BLACK_HOLE_DEATH_COUNTER = 220.0D;

    /**
     * Keys in the player's persistent NBT, all sharing one prefix. BLACK_HOLE_USED survives death
     * and respawn and is removed only by resetForNewGame.
     */
    private static final String BLACK_HOLE_USED = "CullingYukiBlackHoleUsed";
    private static final String BLACK_HOLE_ACTIVE = "CullingYukiBlackHoleActive";
    private static final String LAST_TECHNIQUE = "CullingYukiLastTechnique";
    private static final String PREVIOUS_VALID_DOMAIN = "CullingYukiPreviousValidDomain";
    private static final String STAR_RAGE_TOGGLE_ARMED = "CullingYukiStarRageToggleArmed";
    private static final String STAR_RAGE_INPUT_HELD = "CullingYukiStarRageInputHeld";
    private static final String BLACK_HOLE_OVERDRIVE = "CullingYukiBlackHoleOverdrive";
    private static final String GARUDA_INPUT_LATCH = "CullingYukiGarudaInputLatch";
    private static final String GARUDA_CLEANUP_AT = "CullingYukiGarudaCleanupAt";
    private static final String GARUDA_LAST_ACTIVATION = "CullingYukiGarudaLastActivation";
    /**
     * Stored on Garuda item stacks rather than on the player, holding the owner's UUID.
     */
    private static final String GARUDA_OWNER = "CullingYukiGarudaOwner";
    /**
     * Marks that InCombat and InDanger were overwritten; the two keys after it hold the values to
     * write back.
     */
    private static final String FORCED_DEATH_CONTEXT = "CullingYukiForcedDeathContext";
    private static final String ORIGINAL_COMBAT = "CullingYukiOriginalCombat";
    private static final String ORIGINAL_DANGER = "CullingYukiOriginalDanger";

    /**
     * These ids are looked up through ForgeRegistries on each use, and every caller treats a null
     * lookup as "no such effect".
     */
    private static final ResourceLocation STAR_RAGE_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "star_rage");
    private static final ResourceLocation GUARD_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "guard");
    private static final ResourceLocation BLACK_HOLE_ENTITY_ID =
            new ResourceLocation("jujutsucraft", "black_hole");
    private static final ResourceLocation GARUDA_ITEM_ID =
            new ResourceLocation("jujutsucraft", "garuda_item");
    private static final ResourceLocation GARUDA_BALL_ITEM_ID =
            new ResourceLocation("jujutsucraft", "garuda_item_ball");

    private YukiBindingVowSystem() {
    }

    /**
     * Runs at highest priority, so the amount is reduced before lower-priority hurt listeners see
     * it. Damage is divided by the Star Rage multiplier when the credited attacker is a
     * technique-9 player with Star Rage, the target holds guard amplifier 1 or more, and the hit
     * is a physical jujutsucraft attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void removeStarRageDamageOnPerfectGuard(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }

        // The entity credited with the damage, which for projectiles can differ from the direct
        // hitter.
        Entity sourceEntity = event.getSource().m_7639_();

        if (!(sourceEntity instanceof ServerPlayer yuki)) {
            return;
        }

        if (!(BindingVowContext.getTechnique(yuki) == YUKI_TECHNIQUE
                && isPerfectGuard(event.getEntity())
                && isJjcPhysicalAttack(yuki, event.getSource()))) {
            return;
        }

        MobEffect starRage = getStarRageEffect();

        MobEffectInstance active =
                starRage == null
                        ? null
                        : yuki.m_21124_(starRage);

        if (active == null) {
            return;
        }

        // Multiplier taken back out of the damage: 1.50 plus 0.10 per effect level. Amplifier 2
        // gives 1.50 + 3 × 0.10 = 1.80, so an 18-point hit becomes 10.
        double starRageMultiplier =
                1.50D + ((active.m_19564_() + 1) * 0.10D);

        if (starRageMultiplier <= 1.0D) {
            return;
        }

        event.setAmount(
                (float) Math.max(
                        0.0D,
                        event.getAmount() / starRageMultiplier
                )
        );
    }

    /**
     * Start-phase pass at highest priority, running before lower-priority listeners of the same
     * phase.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTickStart(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        int technique = BindingVowContext.getTechnique(player);

        // Must run before the technique check, so switching away is recorded and switching back
        // later triggers resetForNewGame.
        trackCharacterChange(player, technique);

        // Other techniques drop input latches and Garuda timers. Any forced death context is
        // restored, so the combat flags do not stay overridden after a character change.
        if (technique != YUKI_TECHNIQUE) {
            clearStarRageInputState(player);
            clearGarudaTracking(player);

            if (player.getPersistentData().m_128471_(FORCED_DEATH_CONTEXT)) {
                restoreOriginalDeathContext(player);
            }

            return;
        }

        boolean validDomain = isInsideValidYukiDomain(player);

        // Garuda input is observed again in the end phase, so a Z press that appears during the
        // tick is still latched that tick.
        observeGarudaRecallInput(player);
        captureStarRageToggleInput(player, validDomain);
        enforceBlackHoleGate(player);
        prepareBlackHoleDeath(player);
    }

    /**
     * End-phase pass at lowest priority, after other listeners have had the chance to change
     * effects and skill counters this tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (BindingVowContext.getTechnique(player) != YUKI_TECHNIQUE) {
            return;
        }

        boolean validDomain = isInsideValidYukiDomain(player);

        observeGarudaRecallInput(player);
        finishGarudaRecallCleanup(player);
        enforceStarRageLimit(player, validDomain);
        // Written after enforceStarRageLimit, so that call still sees the previous tick's value;
        // on the next tick a stored true marks the tick right after leaving the domain.
        player.getPersistentData().m_128379_(PREVIOUS_VALID_DOMAIN, validDomain);
        recoverAbandonedBlackHole(player);
    }

    /**
     * Arms a one-tick "turn off normally" request on the first tick Z is held with Star Rage
     * selected. It is armed only outside a valid domain, while not sneaking, and while an active
     * Star Rage is at or below amplifier 2. enforceStarRageLimit consumes the request in the end
     * phase of the same tick.
     */
    private static void captureStarRageToggleInput(ServerPlayer player, boolean validDomain) {
        CompoundTag data = player.getPersistentData();

        // Cleared on every call, so an armed request lasts at most one tick.
        data.m_128473_(STAR_RAGE_TOGGLE_ARMED);

        boolean starRageInput =
                data.m_128471_("PRESS_Z")
                        && BindingVowContext.getActiveSkillId(player) == STAR_RAGE_SKILL;

        if (!starRageInput) {
            data.m_128473_(STAR_RAGE_INPUT_HELD);
            return;
        }

        // Held-key latch: while Z stays down, later ticks return here and never re-arm.
        if (data.m_128471_(STAR_RAGE_INPUT_HELD)) {
            return;
        }

        data.m_128379_(STAR_RAGE_INPUT_HELD, true);

        // Sneaking is excluded because sneak plus Z is the overdrive input tested by
        // isBlackHoleOverdriveHeld.
        if (validDomain || player.m_6144_()) {
            return;
        }

        MobEffect starRage = getStarRageEffect();

        MobEffectInstance current =
                starRage == null
                        ? null
                        : player.m_21124_(starRage);

        if (current != null && current.m_19564_() <= THIRTY_PERCENT_AMPLIFIER) {
            data.m_128379_(STAR_RAGE_TOGGLE_ARMED, true);
        }
    }

    /**
     * Schedules a Garuda cleanup on the first tick of a Z press while skill 906 is active; the
     * latch holds until Z is released. A press within 2 game ticks of the last recorded activation
     * is latched but not rescheduled. Example: a press at time 100 stores 100 and schedules
     * cleanup for 101; a new press at 102 is ignored (102 − 100 = 2), while one at 103 reschedules
     * for 104.
     */
    private static void observeGarudaRecallInput(ServerPlayer yuki) {
        CompoundTag data = yuki.getPersistentData();

        if (!data.m_128471_("PRESS_Z")) {
            data.m_128473_(GARUDA_INPUT_LATCH);
            return;
        }

        if (BindingVowContext.getActiveSkillId(yuki) != GARUDA_SKILL
                || data.m_128471_(GARUDA_INPUT_LATCH)) {
            return;
        }

        long now = yuki.m_284548_().m_46467_();
        long previous = data.m_128454_(GARUDA_LAST_ACTIVATION);

        // Latched before the debounce check, so an ignored press still needs a release before it
        // can count again.
        data.m_128379_(GARUDA_INPUT_LATCH, true);

        // The previous > 0 test treats an absent key, which reads as 0, as no earlier activation.
        if (previous > 0L && now - previous <= 2L) {
            return;
        }

        data.m_128356_(GARUDA_LAST_ACTIVATION, now);
        data.m_128356_(GARUDA_CLEANUP_AT, now + 1L);
    }

    /**
     * Runs once game time reaches the scheduled tick. The key is removed first, so each schedule
     * triggers one cleanup.
     */
    private static void finishGarudaRecallCleanup(ServerPlayer yuki) {
        CompoundTag data = yuki.getPersistentData();

        if (!data.m_128441_(GARUDA_CLEANUP_AT)
                || yuki.m_284548_().m_46467_() < data.m_128454_(GARUDA_CLEANUP_AT)) {
            return;
        }

        data.m_128473_(GARUDA_CLEANUP_AT);
        deleteOldGarudaItems(yuki);
    }

    /**
     * Reduces Garuda items that carry this player's UUID, or no owner tag, to one stack of one.
     * The first matching slot in the player's own inventory is preferred, and matching copies in
     * other online players' inventories are removed. If no inventory copy was kept, the youngest
     * nearby dropped item is kept; every other matching item entity in every loaded level is
     * discarded.
     */
    private static void deleteOldGarudaItems(ServerPlayer yuki) {
        MinecraftServer server = yuki.m_20194_();

        if (server == null) {
            return;
        }

        // The player's own inventory is cleaned first; whether it kept a stack decides if a
        // dropped item may survive.
        boolean keptInYukiInventory = cleanGarudaInventory(yuki, yuki, true);

        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (other != yuki) {
                cleanGarudaInventory(other, yuki, false);
            }
        }

        ItemEntity newestReturned = null;
        double newestDistance = Double.MAX_VALUE;

        // Candidates must be in the player's level, at most 10 ticks old and within squared
        // distance 64, that is 8 blocks.
        if (!keptInYukiInventory) {
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (!(entity instanceof ItemEntity item) || !isGarudaItem(item.m_32055_())) {
                        continue;
                    }

                    if (belongsToDifferentTrackedYuki(item.m_32055_(), yuki)
                            || level != yuki.m_284548_()
                            || item.f_19797_ > 10) {
                        continue;
                    }

                    double distance = item.m_20280_(yuki);

                    if (distance > 64.0D) {
                        continue;
                    }

                    // The lowest tick count wins and ties go to the closer item. Example: items
                    // aged 3 and 7 ticks keep the 3-tick one even if it is farther away.
                    if (newestReturned == null
                            || item.f_19797_ < newestReturned.f_19797_
                            || item.f_19797_ == newestReturned.f_19797_
                            && distance < newestDistance) {
                        newestReturned = item;
                        newestDistance = distance;
                    }
                }
            }
        }

        for (ServerLevel level : server.m_129785_()) {
            // Copies the level's entities before iterating, so the discard calls below do not act
            // on the iterable being walked.
            List<Entity> entities = new ArrayList<>();
            level.m_8583_().forEach(entities::add);

            for (Entity entity : entities) {
                if (!(entity instanceof ItemEntity item) || !isGarudaItem(item.m_32055_())) {
                    continue;
                }

                if (belongsToDifferentTrackedYuki(item.m_32055_(), yuki)) {
                    continue;
                }

                // The chosen item is trimmed to count 1 and tagged with the owner. When
                // newestReturned is null, every matching item is discarded.
                if (item == newestReturned) {
                    item.m_32055_().m_41764_(1);
                    markGarudaOwner(item.m_32055_(), yuki);
                } else {
                    item.m_146870_();
                }
            }
        }
    }

    /**
     * Walks every slot of holder's inventory. With preserveOne, the first matching stack is cut to
     * one and tagged and later ones are emptied; without it, all matching stacks are emptied.
     * Returns whether a stack was kept, which can only happen with preserveOne.
     */
    private static boolean cleanGarudaInventory(ServerPlayer holder, ServerPlayer yuki, boolean preserveOne) {
        Inventory inventory = holder.m_150109_();
        boolean kept = false;

        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);

            if (!isGarudaItem(stack) || belongsToDifferentTrackedYuki(stack, yuki)) {
                continue;
            }

            if (preserveOne && !kept) {
                stack.m_41764_(1);
                markGarudaOwner(stack, yuki);
                kept = true;
            } else {
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
        }

        // Marks the inventory changed after the pass, whether or not any slot was touched.
        inventory.m_6596_();
        return kept;
    }

    /**
     * Matches both the plain and the ball Garuda item ids; null or empty stacks never match.
     */
    private static boolean isGarudaItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return GARUDA_ITEM_ID.equals(itemId) || GARUDA_BALL_ITEM_ID.equals(itemId);
    }

    /**
     * Untagged stacks count as this player's, so a cleanup claims them. Only a stack tagged with
     * another UUID is skipped.
     */
    private static boolean belongsToDifferentTrackedYuki(ItemStack stack, ServerPlayer yuki) {
        CompoundTag tag = stack.m_41783_();

        if (tag == null || !tag.m_128403_(GARUDA_OWNER)) {
            return false;
        }

        return !yuki.m_20148_().equals(tag.m_128342_(GARUDA_OWNER));
    }

    /**
     * Creates the stack's tag if it has none.
     */
    private static void markGarudaOwner(ItemStack stack, ServerPlayer yuki) {
        stack.m_41784_().m_128362_(GARUDA_OWNER, yuki.m_20148_());
    }

    /**
     * Removing these keys means a pending cleanup never runs.
     */
    private static void clearGarudaTracking(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        data.m_128473_(GARUDA_INPUT_LATCH);
        data.m_128473_(GARUDA_CLEANUP_AT);
        data.m_128473_(GARUDA_LAST_ACTIVATION);
    }

    /**
     * Final check when a Black Hole entity joins a server level. The closest charging technique-9
     * player near it is tested against the same rules as the start-tick gate. If a rule fails, the
     * spawn is cancelled and the charge aborted; otherwise the one-time use is recorded and the
     * Black Hole marked active. With no such player nearby, the entity is left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlackHoleCreated(EntityJoinLevelEvent event) {
        ResourceLocation entityId =
                ForgeRegistries.ENTITY_TYPES.getKey(
                        event.getEntity().m_6095_()
                );

        if (!BLACK_HOLE_ENTITY_ID.equals(entityId)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ServerPlayer yuki =
                findChargingYuki(
                        level,
                        event.getEntity()
                );

        if (yuki == null) {
            return;
        }

        String blockedReason = getBlackHoleBlockedReason(yuki);

        if (blockedReason != null) {
            event.setCanceled(true);
            abortBlackHole(yuki, blockedReason);
            return;
        }

        // USED is set only here, on a spawn that passes, so a cancelled attempt does not consume
        // the one use.
        yuki.getPersistentData().m_128379_(BLACK_HOLE_USED, true);
        yuki.getPersistentData().m_128379_(BLACK_HOLE_ACTIVE, true);
    }

    /**
     * On death, forced combat flags are zeroed and transient keys removed. BLACK_HOLE_USED is
     * kept, so the one-time use lasts across deaths.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Only a forced context is zeroed here; otherwise the combat flags are left as they are.
        if (player.getPersistentData().m_128471_(FORCED_DEATH_CONTEXT)) {
            clearCullingDeathContext(player);
        }

        player.getPersistentData().m_128473_(BLACK_HOLE_ACTIVE);
        clearStarRageInputState(player);
        clearGarudaTracking(player);
        player.getPersistentData().m_128473_(FORCED_DEATH_CONTEXT);
        player.getPersistentData().m_128473_(ORIGINAL_COMBAT);
        player.getPersistentData().m_128473_(ORIGINAL_DANGER);
    }

    /**
     * On respawn, InCombat and InDanger are always written false, forced or not, and the same keys
     * as on death are then removed.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        clearCullingDeathContext(player);

        player.getPersistentData().m_128473_(BLACK_HOLE_ACTIVE);
        clearStarRageInputState(player);
        clearGarudaTracking(player);
        player.getPersistentData().m_128473_(FORCED_DEATH_CONTEXT);
        player.getPersistentData().m_128473_(ORIGINAL_COMBAT);
        player.getPersistentData().m_128473_(ORIGINAL_DANGER);
    }

    /**
     * All three conditions are required: own domain active, player inside it for technique 9, and
     * not inside an enemy domain.
     */
    private static boolean isInsideValidYukiDomain(ServerPlayer player) {
        return BindingVowDomainTracker.isOwnDomainActive(player)
                && BindingVowDomainTracker.isInsideOwnDomainForTechnique(player, YUKI_TECHNIQUE)
                && !BindingVowContext.isInsideEnemyDomain(player);
    }

    public static boolean isInsideActiveNonClashingDomain(ServerPlayer player) {
        return BindingVowContext.getTechnique(player) == YUKI_TECHNIQUE
                && isInsideValidYukiDomain(player);
    }

    /**
     * Acts on Star Rage once per end tick. In a valid domain, or at amplifier 2 or lower, the
     * effect stays, though an armed toggle still turns it off at the low level. Above that outside
     * the domain, holding the overdrive input keeps it and marks overdrive. Releasing after
     * overdrive, or charging Black Hole, clamps to amplifier 2 and stops the action; having been
     * in a valid domain last tick also clamps. Otherwise an armed toggle turns it off, or it is
     * removed with a warning.
     */
    private static void enforceStarRageLimit(ServerPlayer player, boolean validDomain) {
        CompoundTag data = player.getPersistentData();
        // Read and cleared together, so the request applies to this tick only.
        boolean normalToggle = data.m_128471_(STAR_RAGE_TOGGLE_ARMED);
        data.m_128473_(STAR_RAGE_TOGGLE_ARMED);

        MobEffect starRage = getStarRageEffect();

        if (starRage == null) {
            data.m_128473_(BLACK_HOLE_OVERDRIVE);
            return;
        }

        MobEffectInstance instance =
                player.m_21124_(starRage);

        if (instance == null) {
            data.m_128473_(BLACK_HOLE_OVERDRIVE);
            return;
        }

        int amplifier = instance.m_19564_();

        // Inside a valid domain any amplifier is kept, and the overdrive flag is dropped.
        if (validDomain) {
            data.m_128473_(BLACK_HOLE_OVERDRIVE);
            return;
        }

        if (amplifier <= THIRTY_PERCENT_AMPLIFIER) {
            data.m_128473_(BLACK_HOLE_OVERDRIVE);

            if (normalToggle) {
                turnStarRageOffNormally(player, starRage);
            }

            return;
        }

        if (isBlackHoleOverdriveHeld(player)) {
            data.m_128379_(BLACK_HOLE_OVERDRIVE, true);
            return;
        }

        // Overdrive was marked on an earlier tick and the input is no longer held, or a Black Hole
        // charge runs above amplifier 2; either way the effect is clamped rather than removed.
        if (data.m_128471_(BLACK_HOLE_OVERDRIVE) || isChargingBlackHole(player)) {
            data.m_128473_(BLACK_HOLE_OVERDRIVE);
            setStarRageToThirtyPercent(player);
            stopCurrentStarRageAction(player);
            return;
        }

        // True on the first end tick after leaving the domain, which clamps rather than removes.
        boolean previouslyInValidDomain = data.m_128471_(PREVIOUS_VALID_DOMAIN);

        if (previouslyInValidDomain) {
            setStarRageToThirtyPercent(player);
            return;
        }

        if (normalToggle) {
            turnStarRageOffNormally(player, starRage);
            return;
        }

        player.m_21195_(starRage);
        stopCurrentStarRageAction(player);

        player.m_5661_(
                Component.m_237113_(
                        "Star Rage cannot exceed 30% outside your active domain."
                ).m_130940_(ChatFormatting.RED),
                true
        );
    }

    /**
     * The overdrive input is sneaking and Z together, with Star Rage or Black Hole selected.
     */
    private static boolean isBlackHoleOverdriveHeld(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int activeSkill = BindingVowContext.getActiveSkillId(player);

        return (activeSkill == STAR_RAGE_SKILL || activeSkill == BLACK_HOLE_SKILL)
                && player.m_6144_()
                && data.m_128471_("PRESS_Z");
    }

    /**
     * Removes the effect, zeroes the skill counters and shows a plain action-bar message.
     */
    private static void turnStarRageOffNormally(ServerPlayer player, MobEffect starRage) {
        player.m_21195_(starRage);
        stopCurrentStarRageAction(player);
        player.m_5661_(Component.m_237113_("STAR RAGE: OFF"), true);
    }

    private static void clearStarRageInputState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        data.m_128473_(STAR_RAGE_TOGGLE_ARMED);
        data.m_128473_(STAR_RAGE_INPUT_HELD);
        data.m_128473_(BLACK_HOLE_OVERDRIVE);
    }

    /**
     * Once a charge reaches cnt1 99, re-checks the rules every start tick and aborts on the first
     * failure; below that the charge is not checked here.
     */
    private static void enforceBlackHoleGate(ServerPlayer player) {
        if (!isApproachingBlackHoleCreation(player)) {
            return;
        }

        String blockedReason = getBlackHoleBlockedReason(player);

        if (blockedReason != null) {
            abortBlackHole(player, blockedReason);
        }
    }

    /**
     * Checked in order: one-time use, Zone, closed domain. Returns the first message that applies,
     * or null when the Black Hole is allowed.
     */
    private static String getBlackHoleBlockedReason(ServerPlayer player) {
        if (player.getPersistentData().m_128471_(BLACK_HOLE_USED)) {
            return "Black Hole has already been used this game.";
        }

        if (!BindingVowContext.isInZone(player)) {
            return "Black Hole can only be used while in the Zone.";
        }

        if (BindingVowContext.isAroundClosedDomain(player)) {
            return "Black Hole cannot be used around a closed domain.";
        }

        return null;
    }

    /**
     * A charge needs Black Hole as the active skill, cnt3 equal to -2 within 0.001 and cnt1 at
     * least 61. An absent counter reads as 0, which fails the cnt3 test.
     */
    private static boolean isChargingBlackHole(ServerPlayer player) {
        if (BindingVowContext.getActiveSkillId(player) != BLACK_HOLE_SKILL) {
            return false;
        }

        CompoundTag data = player.getPersistentData();

        return approximately(data.m_128459_("cnt3"), -2.0D)
                && data.m_128459_("cnt1") >= 61.0D;
    }

    private static boolean isApproachingBlackHoleCreation(ServerPlayer player) {
        if (!isChargingBlackHole(player)) {
            return false;
        }

        return player.getPersistentData().m_128459_("cnt1")
                >= BLACK_HOLE_GATE_COUNTER;
    }

    /**
     * BLACK_HOLE_USED is not touched, so an aborted attempt can be tried again once the rules
     * allow it.
     */
    private static void abortBlackHole(ServerPlayer player, String reason) {
        stopCurrentStarRageAction(player);
        setStarRageToThirtyPercent(player);
        player.getPersistentData().m_128473_(BLACK_HOLE_ACTIVE);

        if (player.getPersistentData().m_128471_(FORCED_DEATH_CONTEXT)) {
            restoreOriginalDeathContext(player);
        }

        player.m_5661_(
                Component.m_237113_(reason).m_130940_(ChatFormatting.RED),
                true
        );
    }

    /**
     * After this, cnt3 reads 0, so isChargingBlackHole returns false and any Black Hole charge
     * checks stop matching.
     */
    private static void stopCurrentStarRageAction(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        data.m_128347_("skill", 0.0D);
        data.m_128347_("cnt1", 0.0D);
        data.m_128347_("cnt2", 0.0D);
        data.m_128347_("cnt3", 0.0D);
        data.m_128347_("cnt4", 0.0D);
    }

    /**
     * Removes Star Rage first because adding an effect at a lower amplifier does not replace a
     * stronger active one. It is then re-applied at amplifier 2 with Integer.MAX_VALUE duration,
     * not ambient, no particles, icon shown.
     */
    private static void setStarRageToThirtyPercent(ServerPlayer player) {
        MobEffect starRage = getStarRageEffect();

        if (starRage == null) {
            return;
        }

        player.m_21195_(starRage);

        player.m_7292_(
                new MobEffectInstance(
                        starRage,
                        Integer.MAX_VALUE,
                        THIRTY_PERCENT_AMPLIFIER,
                        false,
                        false,
                        true
                )
        );
    }

    /**
     * Searches players whose bounding boxes intersect the Black Hole's box grown by 8 blocks on
     * every side. Returns the closest one on technique 9 that is charging, or null if none is.
     */
    private static ServerPlayer findChargingYuki(ServerLevel level, Entity blackHole) {
        AABB searchArea =
                blackHole.m_20191_().m_82400_(8.0D);

        ServerPlayer closest = null;
        double closestDistance = Double.MAX_VALUE;

        for (ServerPlayer player :
                level.m_45976_(ServerPlayer.class, searchArea)) {
            if (BindingVowContext.getTechnique(player) != YUKI_TECHNIQUE
                    || !isChargingBlackHole(player)) {
                continue;
            }

            double distance =
                    player.m_20280_(blackHole);

            if (distance < closestDistance) {
                closest = player;
                closestDistance = distance;
            }
        }

        return closest;
    }

    /**
     * Once an active, used Black Hole charge reaches cnt1 220, forces the culling state to in
     * combat and not in danger on every start tick until the charge ends.
     */
    private static void prepareBlackHoleDeath(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(BLACK_HOLE_ACTIVE)
                || !player.getPersistentData().m_128471_(BLACK_HOLE_USED)
                || !isChargingBlackHole(player)
                || player.getPersistentData().m_128459_("cnt1")
                < BLACK_HOLE_DEATH_COUNTER) {
            return;
        }

        forceCullingDeathContext(player);
    }

    private static void forceCullingDeathContext(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        // Originals are captured only on the first forced tick; later ticks would otherwise record
        // the forced values as the originals.
        if (!data.m_128471_(FORCED_DEATH_CONTEXT)) {
            data.m_128379_(ORIGINAL_COMBAT, BindingVowContext.isInCombat(player));
            data.m_128379_(ORIGINAL_DANGER, BindingVowContext.isInDanger(player));
        }

        data.m_128379_(FORCED_DEATH_CONTEXT, true);
        writeCullingState(player, true, false);
    }

    /**
     * If the context is forced, the player is alive and the charge has stopped, the original flags
     * are put back. A dead player is left to the death handler.
     */
    private static void recoverAbandonedBlackHole(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(FORCED_DEATH_CONTEXT)
                || !player.m_6084_()) {
            return;
        }

        if (isChargingBlackHole(player)) {
            return;
        }

        restoreOriginalDeathContext(player);
        player.getPersistentData().m_128473_(BLACK_HOLE_ACTIVE);
    }

    /**
     * Writes back the saved flags, with danger kept only when combat was false. Example:
     * originally in combat and in danger restores combat true, danger false. Absent keys read as
     * false and write both flags false.
     */
    private static void restoreOriginalDeathContext(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean originalCombat = data.m_128471_(ORIGINAL_COMBAT);
        boolean originalDanger = data.m_128471_(ORIGINAL_DANGER);

        writeCullingState(
                player,
                originalCombat,
                !originalCombat && originalDanger
        );

        data.m_128473_(FORCED_DEATH_CONTEXT);
        data.m_128473_(ORIGINAL_COMBAT);
        data.m_128473_(ORIGINAL_DANGER);
    }

    private static void clearCullingDeathContext(ServerPlayer player) {
        writeCullingState(player, false, false);
    }

    /**
     * With no stored value, the current technique is taken as the previous one, so the first tick
     * never resets. Afterwards, a switch from any other technique to 9 resets the state.
     */
    private static void trackCharacterChange(ServerPlayer player, int currentTechnique) {
        CompoundTag data = player.getPersistentData();
        int previousTechnique =
                data.m_128441_(LAST_TECHNIQUE)
                        ? data.m_128451_(LAST_TECHNIQUE)
                        : currentTechnique;

        if (currentTechnique == YUKI_TECHNIQUE
                && previousTechnique != YUKI_TECHNIQUE) {
            resetForNewGame(player);
        }

        data.m_128405_(LAST_TECHNIQUE, currentTechnique);
    }

    /**
     * Clears the one-time Black Hole use and every key above except STAR_RAGE_INPUT_HELD and
     * LAST_TECHNIQUE. PREVIOUS_VALID_DOMAIN is written false, so the next end tick does not count
     * as leaving a domain.
     */
    public static void resetForNewGame(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        data.m_128473_(BLACK_HOLE_USED);
        data.m_128473_(BLACK_HOLE_ACTIVE);
        data.m_128473_(STAR_RAGE_TOGGLE_ARMED);
        data.m_128473_(BLACK_HOLE_OVERDRIVE);
        data.m_128473_(GARUDA_INPUT_LATCH);
        data.m_128473_(GARUDA_CLEANUP_AT);
        data.m_128473_(GARUDA_LAST_ACTIVATION);
        data.m_128473_(FORCED_DEATH_CONTEXT);
        data.m_128473_(ORIGINAL_COMBAT);
        data.m_128473_(ORIGINAL_DANGER);
        data.m_128379_(PREVIOUS_VALID_DOMAIN, false);
    }

    public static boolean hasUsedBlackHole(ServerPlayer player) {
        return player.getPersistentData().m_128471_(BLACK_HOLE_USED);
    }

    private static MobEffect getStarRageEffect() {
        return ForgeRegistries.MOB_EFFECTS.getValue(STAR_RAGE_EFFECT_ID);
    }

    /**
     * Perfect guard means the guard effect is registered and present at amplifier 1 or higher.
     */
    private static boolean isPerfectGuard(LivingEntity defender) {
        MobEffect guard =
                ForgeRegistries.MOB_EFFECTS.getValue(
                        GUARD_EFFECT_ID
                );

        MobEffectInstance instance =
                guard == null
                        ? null
                        : defender.m_21124_(guard);

        return instance != null
                && instance.m_19564_()
                >= PERFECT_GUARD_MINIMUM_AMPLIFIER;
    }

    /**
     * Requires a damage message id of damage_combat or damage_curse, bare or namespaced. A true
     * result from PhysicalAttackChargeSystem.getJjcPhysicalAttackMode, called by reflection,
     * decides it. Otherwise the PhysicalAttack field of the player's jujutsucraft capability
     * decides, and the result is false when that field cannot be read.
     */
    private static boolean isJjcPhysicalAttack(ServerPlayer attacker, DamageSource source) {
        String messageId =
                source.m_19385_();

        if (messageId == null) {
            return false;
        }

        boolean combatDamage =
                messageId.equals("jujutsucraft.damage_combat")
                        || messageId.equals("damage_combat")
                        || messageId.endsWith(".damage_combat");

        boolean curseDamage =
                messageId.equals("jujutsucraft.damage_curse")
                        || messageId.equals("damage_curse")
                        || messageId.endsWith(".damage_curse");

        if (!combatDamage && !curseDamage) {
            return false;
        }

        // Any reflective error here falls through to the capability check instead of rejecting the
        // hit.
        try {
            Class<?> system = Class.forName("net.mcreator.culling.PhysicalAttackChargeSystem");
            Object result = system.getMethod("getJjcPhysicalAttackMode", Player.class).invoke(null, attacker);
            if (Boolean.TRUE.equals(result)) {
                return true;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        Object variables =
                getJjcVariables(attacker);

        if (variables == null) {
            return false;
        }

        try {
            return variables.getClass().getField("PhysicalAttack")
                    .getBoolean(variables);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Resolves the jujutsucraft player-variables capability by reflection and returns the attached
     * object, or null on any throwable.
     */
    private static Object getJjcVariables(Entity entity) {
        try {
            Class<?> variablesClass =
                    Class.forName(
                            "net.mcreator.jujutsucraft.network."
                                    + "JujutsucraftModVariables"
                    );

            Object capabilityObject =
                    variablesClass.getField(
                            "PLAYER_VARIABLES_CAPABILITY"
                    ).get(null);

            Capability capability =
                    (Capability) capabilityObject;

            return entity.getCapability(capability)
                    .resolve()
                    .orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Absolute tolerance of 0.001 for the counters stored as doubles.
     */
    private static boolean approximately(double first, double second) {
        return Math.abs(first - second) < 0.001D;
    }

    /**
     * Sets InCombat and InDanger on the culling player-variables capability by reflection, then
     * calls syncPlayerVariables when that method is found. With no capability instance it returns
     * early; any other throwable is swallowed, so callers never see a failure.
     */
    private static void writeCullingState(ServerPlayer player, boolean inCombat, boolean inDanger) {
        try {
            Class<?> variablesClass =
                    Class.forName(
                            "net.mcreator.culling.network."
                                    + "CullingModVariables"
                    );

            Object capabilityObject =
                    variablesClass.getField(
                            "PLAYER_VARIABLES_CAPABILITY"
                    ).get(null);

            Capability capability =
                    (Capability) capabilityObject;

            Object variables =
                    player.getCapability(capability)
                            .resolve()
                            .orElse(null);

            if (variables == null) {
                return;
            }

            variables.getClass().getField("InCombat")
                    .setBoolean(variables, inCombat);

            variables.getClass().getField("InDanger")
                    .setBoolean(variables, inDanger);

            try {
                variables.getClass()
                        .getMethod(
                                "syncPlayerVariables",
                                Entity.class
                        )
                        .invoke(variables, player);
            } catch (ReflectiveOperationException ignored) {
            }
        } catch (Throwable ignored) {
        }
    }
}
