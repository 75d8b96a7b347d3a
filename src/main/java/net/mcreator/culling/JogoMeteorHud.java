/*
 * Client-side HUD for the Meteor vow: update stores the latest values pushed by the server, and
 * each post-GUI render draws a small Meteor badge from them. The badge sits on a dark panel with a
 * colored edge strip and shows two use markers plus a cycling-color star while a free Meteor is
 * available.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JogoMeteorHud {
	/**
	 * Written by update from the packet handler and read by render.
	 */
	private static volatile boolean visible;
	private static volatile int remaining;
	private static volatile boolean freeMeteor;

	private JogoMeteorHud() {
	}

	public static void update(boolean show, int usesRemaining, boolean hasFreeMeteor) {
		visible = show;
		// The stored count passes through Mth.m_14045_ with bounds 0 and 2; render only tests it
		// against 1 and 2.
		remaining = Mth.m_14045_(usesRemaining, 0, 2);
		freeMeteor = hasFreeMeteor;
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (!visible || player == null || minecraft.f_91066_.f_92062_ || player.m_5833_())
			return;

		int x = minecraft.m_91268_().m_85445_() / 2 + 112;
		int y = minecraft.m_91268_().m_85446_() - 78;
		// Bright red while uses remain, dark red at zero.
		int color = remaining > 0 ? 0xFFFF5555 : 0xFFAA0000;
		MutableComponent text = Component.m_237113_("METEORS  [").m_130938_(style -> style.m_178520_(color));
		// Example: remaining 1 fills the first marker and leaves the second hollow.
		text.m_7220_(Component.m_237113_(remaining >= 1 ? "\u25C6" : "\u25C7").m_130938_(style -> style.m_178520_(color)));
		text.m_7220_(Component.m_237113_(" "));
		text.m_7220_(Component.m_237113_(remaining >= 2 ? "\u25C6" : "\u25C7").m_130938_(style -> style.m_178520_(color)));
		if (freeMeteor) {
			text.m_7220_(Component.m_237113_(" "));
			text.m_7220_(Component.m_237113_("\u2726").m_130938_(style -> style.m_178520_(getRainbowColor())));
		}
		text.m_7220_(Component.m_237113_("]").m_130938_(style -> style.m_178520_(color)));

		int width = minecraft.f_91062_.m_92852_(text);
		// The panel is centered on x with 5 pixels of padding on each side and spans from 3 above
		// y to y + 11. A 2-pixel strip in the badge color marks its left edge.
		int left = x - width / 2 - 5;
		int right = x + width / 2 + 5;
		event.getGuiGraphics().m_280509_(left, y - 3, right, y + 11, 0xA0000000);
		event.getGuiGraphics().m_280509_(left, y - 3, left + 2, y + 11, color);
		event.getGuiGraphics().m_280653_(minecraft.f_91062_, text, x, y, 0xFFFFFFFF);
	}

	private static int getRainbowColor() {
		// Hue runs from 0 to 1 every 2400 ms; at 1200 ms into the cycle it is 0.5. OR-ing
		// 0xFF000000 makes the color opaque.
		float hue = (System.currentTimeMillis() % 2400L) / 2400.0F;
		return 0xFF000000 | Mth.m_14169_(hue, 0.85F, 1.0F);
	}
}
