/*
 * During common setup, looks up TechniqueChargeSystem by name and calls its static
 * initializeNetwork reflectively. Any reflective failure is rethrown as an IllegalStateException,
 * which aborts setup instead of continuing without the network.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TechniqueChargeBootstrap {
	private TechniqueChargeBootstrap() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		try {
			Class<?> systemClass = Class.forName("net.mcreator.culling.TechniqueChargeSystem");
			systemClass.getMethod("initializeNetwork").invoke(null);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Could not initialize the technique charge network.", exception);
		}
	}
}
