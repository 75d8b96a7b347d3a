/*
 * Draws the client's RCT output on the HUD after the GUI renders, as text 50 pixels right of
 * screen centre and 60 pixels above the bottom, in cyan. Nothing is drawn with no local player,
 * with the GUI hidden, or for a spectator.
 */
package net.mcreator.culling;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RctOutputHud {

	@SubscribeEvent
	public static void renderRctOutput(RenderGuiEvent.Post event) {
		var minecraft = Minecraft.m_91087_();
		var player = minecraft.f_91074_;
		if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_())
			return;

		var output = RctOutputSystem.getClientOutput();
		// Locale.ROOT keeps "." as the decimal separator; 1.5 renders as "1.50".
		var formattedOutput = String.format(Locale.ROOT, "%.2f", output);
		var text = "RCT Output " + formattedOutput;
		var textX = minecraft.m_91268_().m_85445_() / 2 + 50;
		var textY = minecraft.m_91268_().m_85446_() - 60;
		event.getGuiGraphics().m_280653_(minecraft.f_91062_, Component.m_237113_(text), textX, textY, 0xFF55FFFF);
	}
}
