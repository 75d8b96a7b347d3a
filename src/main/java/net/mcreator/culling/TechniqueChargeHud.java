/*
 * Client-only HUD that draws a technique charge bar with a percentage label near the bottom centre
 * of the screen while charging is active. updateCharge stores the state in two volatile fields,
 * and renderCharge reads them after each GUI render. Because the fields are volatile, values
 * written outside the render thread are seen there.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TechniqueChargeHud {
	private static volatile boolean charging;
	private static volatile int percentage;

	private TechniqueChargeHud() {
	}

	public static void updateCharge(boolean isCharging, int newPercentage) {
		charging = isCharging;
		// Clamped to 0..100, so an input of 150 shows as a full bar.
		percentage = Mth.m_14045_(newPercentage, 0, 100);
	}

	@SubscribeEvent
	public static void renderCharge(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (!charging || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91074_.m_5833_()) {
			return;
		}

		int screenWidth = minecraft.m_91268_().m_85445_();
		int screenHeight = minecraft.m_91268_().m_85446_();
		int centerX = screenWidth / 2;
		int barWidth = 92;
		int barHeight = 7;
		int barX = centerX - barWidth / 2;
		int barY = screenHeight - 88;
		// The fill spans the 90-pixel interior, so at 50% it is round(90 * 0.5) = 45 pixels wide;
		// at 100% the fill and label switch to lighter colours.
		int fillWidth = (int) Math.round((barWidth - 2) * (percentage / 100.0D));
		int fillColor = percentage >= 100 ? 0xFF55CCFF : 0xFF2196F3;

		event.getGuiGraphics().m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xB0000000);
		event.getGuiGraphics().m_280509_(barX + 1, barY + 1, barX + 1 + fillWidth, barY + barHeight - 1, fillColor);

		String text = "Technique Charge " + percentage + "%";
		event.getGuiGraphics().m_280653_(minecraft.f_91062_, Component.m_237113_(text), centerX, barY - 10, percentage >= 100 ? 0xFF80D8FF : 0xFF64B5F6);
	}
}
