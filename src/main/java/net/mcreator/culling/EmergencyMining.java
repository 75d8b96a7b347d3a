/*
 * Raises block-breaking speed to at least 14, or 20 when the player check is true, while leaving
 * speeds of zero or below unchanged.
 */
package net.mcreator.culling;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EmergencyMining {
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        float currentSpeed = event.getNewSpeed();

		if (currentSpeed <= 0.0F)
			return;

		float emergencySpeed = player.m_6144_() ? 20.0F : 14.0F;
		event.setNewSpeed(Math.max(currentSpeed, emergencySpeed));
    }
}
