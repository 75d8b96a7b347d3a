/*
 * Listens on the mod event bus and, during common setup, calls
 * MegumiEntityControlSystem.initializeNetwork once, before gameplay events reach the entity
 * control system.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MegumiEntityControlBootstrap {
	private MegumiEntityControlBootstrap() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		MegumiEntityControlSystem.initializeNetwork();
	}
}
