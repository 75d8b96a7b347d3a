/*
 * Calls DomainOverrideHudSystem.initializeNetwork once during common setup, listening on the mod
 * event bus rather than the game event bus.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DomainOverrideHudBootstrap {
	private DomainOverrideHudBootstrap() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		DomainOverrideHudSystem.initializeNetwork();
	}
}
