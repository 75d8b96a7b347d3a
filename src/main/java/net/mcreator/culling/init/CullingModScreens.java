/*
 * On the client, binds each team menu type to the screen that is built when the server opens that
 * menu. Because this class only subscribes on the client, the screen classes are loaded only
 * there.
 */
package net.mcreator.culling.init;

import net.mcreator.culling.client.gui.Team1GUIsScreen;
import net.mcreator.culling.client.gui.Team2GUIScreen;
import net.mcreator.culling.client.gui.Team3GUIsScreen;
import net.mcreator.culling.client.gui.Team4GUIsScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CullingModScreens {
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
		// Setup events are dispatched in parallel. enqueueWork defers these registrations to the
		// main thread, because the screen registry map is not thread-safe.
		event.enqueueWork(() -> {
			MenuScreens.m_96206_(CullingModMenus.TEAM_1_GU_IS.get(), Team1GUIsScreen::new);
			MenuScreens.m_96206_(CullingModMenus.TEAM_2_GUI.get(), Team2GUIScreen::new);
			MenuScreens.m_96206_(CullingModMenus.TEAM_3_GU_IS.get(), Team3GUIsScreen::new);
			MenuScreens.m_96206_(CullingModMenus.TEAM_4_GU_IS.get(), Team4GUIsScreen::new);
		});
	}
}
