/*
 * Keeps the jujutsucraft fatigue effect off players in two ways. A highest-priority listener
 * denies the effect whenever it is about to be applied to a Player. A per-tick listener removes it
 * from server-side players who still have it. Both look the effect up in the Forge registry on
 * every call and do nothing when that lookup yields null.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DisableJjcFatigue {

    private static final ResourceLocation FATIGUE_EFFECT_ID = new ResourceLocation("jujutsucraft", "fatigue");

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventFatigueApplication(MobEffectEvent.Applicable event) {
        // Non-player entities are left alone, so other living entities can still receive fatigue.
        if (!(event.getEntity() instanceof Player))
            return;

        MobEffectInstance effectInstance = event.getEffectInstance();
        if (effectInstance == null)
            return;

        MobEffect fatigue = getFatigueEffect();
        if (fatigue != null && effectInstance.m_19544_() == fatigue) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void removeExistingFatigue(TickEvent.PlayerTickEvent event) {
        // Removal runs once per tick, in the END phase only, and only for ServerPlayer, never for
        // a client-side player.
        if (event.phase != TickEvent.Phase.END)
            return;

        if (event.player instanceof ServerPlayer player) {
            MobEffect fatigue = getFatigueEffect();
            if (fatigue != null && player.m_21023_(fatigue)) {
                player.m_21195_(fatigue);
            }
        }
    }

    private static MobEffect getFatigueEffect() {
        return ForgeRegistries.MOB_EFFECTS.getValue(FATIGUE_EFFECT_ID);
    }
}
