/*
 * During common mod setup, this looks up GetoBindingVowSystem by name and calls its static
 * initializeNetwork. Any reflection failure is rethrown as IllegalStateException, which stops
 * setup instead of continuing without that network.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GetoBindingVowBootstrap {
	private GetoBindingVowBootstrap() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		try {
			Class<?> system = Class.forName(
					"net.mcreator.culling.GetoBindingVowSystem"
			);
			system.getMethod("initializeNetwork").invoke(null);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(
					"Could not initialize Geto's special-grade HUD network.",
					exception
			);
		}
	}
}
