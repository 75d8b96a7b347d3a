/*
 * Grants Regeneration to a server player who carries the jujutsucraft physical_gifted_effect. Each
 * player tick is cut down to one server-side check. The effect is looked up in the Forge registry
 * by id, and a new Regeneration instance is added only when none is active, so it renews soon
 * after each one runs out.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhysicalGiftedRegen {
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in a START and an END phase; keeping only END runs this check once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Client copies of the player are skipped, so the effect is granted only on the server
        // side.
        if (!(event.player instanceof ServerPlayer player)) return;

        // Get the physical gifted effect from JujutsuCraft
        MobEffect physicalGifted = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("jujutsucraft", "physical_gifted_effect"));

        if (physicalGifted == null || !player.m_21023_(physicalGifted)) return;

        // Only add regen if not already present
        if (player.m_21023_(MobEffects.f_19605_)) return;

        // Apply Regeneration I for 10 seconds (200 ticks)
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 0, false, false, true));
    }
}
