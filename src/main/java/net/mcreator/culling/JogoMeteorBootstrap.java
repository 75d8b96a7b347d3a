/*
 * During common setup on the mod bus, loads JogoBindingVowSystem by name and calls its empty
 * initializeNetwork, which creates the static channel. Any reflective failure aborts setup with an
 * IllegalStateException.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class JogoMeteorBootstrap {
	private JogoMeteorBootstrap() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		try {
			Class<?> systemClass = Class.forName("net.mcreator.culling.JogoBindingVowSystem");
			systemClass.getMethod("initializeNetwork").invoke(null);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Could not initialize Jogo's Meteor HUD network.", exception);
		}
	}
}
