/*
 * Loads MegumiHideInShadowsSystem during common setup so its static initialization runs, and
 * aborts setup with an IllegalStateException if the class cannot be found.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MegumiHideInShadowsBootstrap {
	private MegumiHideInShadowsBootstrap() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		try {
			Class.forName("net.mcreator.culling.MegumiHideInShadowsSystem");
		} catch (ClassNotFoundException exception) {
			throw new IllegalStateException("Could not initialize Megumi Hide in Shadows.", exception);
		}
	}
}
