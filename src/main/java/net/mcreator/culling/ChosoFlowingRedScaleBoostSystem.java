/*
 * Grants a boost while a technique-10 player has the registry effect death_painting_blood. At the
 * end of each server player tick, at lowest priority, an active player gets a fixed +10 armor
 * modifier and a short speed effect topped up; an inactive player has both removed. The
 * SPEED_OWNED flag in persistent data records that speed came from here, so removal leaves other
 * speed sources alone. Logout also removes the boosts.
 */
package net.mcreator.culling;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChosoFlowingRedScaleBoostSystem {
    private static final int CHOSO_TECHNIQUE = 10;
    private static final double FLOWING_RED_SCALE_ARMOR = 10.0;
    private static final int FLOWING_RED_SCALE_SPEED_AMPLIFIER = 3;
    private static final int SPEED_REFRESH_TICKS = 5;
    /**
     * A fixed id lets the modifier be found and replaced across ticks instead of stacking.
     */
    private static final UUID ARMOR_MODIFIER_ID = UUID.fromString("9dd3d173-7ec8-48b7-980f-4810fa087205");
    private static final String SPEED_OWNED = "CullingChosoFlowingRedScaleSpeedOwned";
    private static final ResourceLocation FLOWING_RED_SCALE_ID = new ResourceLocation("jujutsucraft", "death_painting_blood");

    private ChosoFlowingRedScaleBoostSystem() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void maintainFlowingRedScaleBoost(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        boolean active = player.m_6084_()
                && BindingVowContext.getTechnique(player) == CHOSO_TECHNIQUE
                && hasFlowingRedScale(player);

        if (!active) {
            removeBoosts(player);
            return;
        }

        applyArmorBoost(player);
        applySpeedBoost(player);
    }

    private static boolean hasFlowingRedScale(LivingEntity entity) {
        // The effect is looked up by id on each call; if it is not registered, the player counts
        // as not having it.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(FLOWING_RED_SCALE_ID);
        return effect != null && entity.m_21023_(effect);
    }

    private static void applyArmorBoost(ServerPlayer player) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor == null) return;
        AttributeModifier current = armor.m_22111_(ARMOR_MODIFIER_ID);
        // Nothing changes when the modifier already has value 10; any other value is removed and
        // re-added.
        if (current != null && Math.abs(current.m_22218_() - FLOWING_RED_SCALE_ARMOR) < 0.001) return;
        if (current != null) armor.m_22120_(ARMOR_MODIFIER_ID);
        armor.m_22118_(new AttributeModifier(ARMOR_MODIFIER_ID, "Culling Flowing Red Scale armor", FLOWING_RED_SCALE_ARMOR, AttributeModifier.Operation.ADDITION));
    }

    private static void applySpeedBoost(ServerPlayer player) {
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19596_);
        // Speed is reapplied when it is missing, when its amplifier is below 3, or when it is
        // amplifier 3 with under 4 ticks left; a higher amplifier is left alone. A remaining
        // duration of 3 triggers a refresh, so the 5-tick effect never lapses.
        if (effect == null || effect.m_19564_() < FLOWING_RED_SCALE_SPEED_AMPLIFIER
                || (effect.m_19564_() == FLOWING_RED_SCALE_SPEED_AMPLIFIER && effect.m_19557_() < SPEED_REFRESH_TICKS - 1)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, SPEED_REFRESH_TICKS, FLOWING_RED_SCALE_SPEED_AMPLIFIER, false, false, false));
        }
        // The flag is set on every active tick, even when an existing effect was kept.
        player.getPersistentData().m_128379_(SPEED_OWNED, true);
    }

    private static void removeBoosts(ServerPlayer player) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor != null && armor.m_22111_(ARMOR_MODIFIER_ID) != null) armor.m_22120_(ARMOR_MODIFIER_ID);
        CompoundTag data = player.getPersistentData();
        // Without the flag, speed is never touched; the flag is cleared before the check.
        if (!data.m_128471_(SPEED_OWNED)) return;
        data.m_128473_(SPEED_OWNED);
        // Only strip the speed effect if it still looks like the one this system applied
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19596_);
        // Only an amplifier-3 effect with at most 5 ticks left matches; a longer duration or
        // another amplifier came from elsewhere.
        if (effect != null && effect.m_19564_() == FLOWING_RED_SCALE_SPEED_AMPLIFIER && effect.m_19557_() <= SPEED_REFRESH_TICKS) {
            player.m_21195_(MobEffects.f_19596_);
        }
    }

    @SubscribeEvent
    public static void clearOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removal runs on logout whatever the player's current state.
        if (event.getEntity() instanceof ServerPlayer player) removeBoosts(player);
    }
}
