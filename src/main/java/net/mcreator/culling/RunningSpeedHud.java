/*
 * Draws a client speed panel from the most recent Meter pushed in through accept. It hides while
 * the HUD is off, when the local player is in spectator mode, when the meter belongs to another
 * player, or when the meter is more than 2 seconds old. A bar scales current speed against the
 * meter's scale, with markers for the start and limit speeds and a warning line for active
 * slowdowns.
 */
package net.mcreator.culling;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RunningSpeedHud {
	private static RunningSpeedSystem.Meter state;
	/**
	 * System.nanoTime at the last accept, used for the 2-second staleness cutoff.
	 */
	private static long receivedAt;

	private RunningSpeedHud() {
	}

	public static void accept(RunningSpeedSystem.Meter meter) {
		state = meter;
		receivedAt = System.nanoTime();
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		var mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()
				|| state == null || !state.player().equals(mc.f_91074_.m_20148_())
				|| System.nanoTime() - receivedAt > 2_000_000_000L) return;

		int width = 158, height = 70;
		int x = mc.m_91268_().m_85445_() - width - 7;
		// The panel is lifted 62 px instead of 7 when its left edge sits less than 100 px right of
		// centre; e.g. a 427 px wide GUI gives x 262, below 313, so it is lifted.
		int y = mc.m_91268_().m_85446_() - height
				- (x < mc.m_91268_().m_85445_() / 2 + 100 ? 62 : 7);
		GuiGraphics graphics = event.getGuiGraphics();
		graphics.m_280509_(x, y, x + width, y + height, 0xBE090E15);
		graphics.m_280056_(mc.f_91062_, "SPEED", x + 7, y + 6, 0xFFBFCBD9, false);
		boolean moving = mc.f_91074_.f_108618_.f_108567_ != 0 || mc.f_91074_.f_108618_.f_108566_ != 0;
		// Current speed counts only while every movement check passes; otherwise the panel shows 0
		// b/s.
		boolean running = mc.f_91074_.m_20142_() && moving && mc.f_91074_.m_20096_()
				&& !mc.f_91074_.m_20159_() && !mc.f_91074_.m_21255_()
				&& !mc.f_91074_.m_150110_().f_35935_ && !mc.f_91074_.m_20069_();
		double current = running ? Math.min(state.current(), state.limit()) : 0.0D;
		String currentText = String.format(Locale.ROOT, "%.0f b/s", current);
		graphics.m_280056_(mc.f_91062_, currentText, x + width - mc.f_91062_.m_92895_(currentText) - 7, y + 6,
				0xFFFFFFFF, false);

		int bx = x + 8, by = y + 25, bw = width - 16;
		graphics.m_280509_(bx, by, bx + bw, by + 8, 0xFF26303C);
		int maxPos = position(state.limit(), state.scale(), bw);
		int speedPos = position(current, state.scale(), bw);
		// The part of the bar beyond the limit is drawn darker; the fill turns orange under Health
		// Slow.
		graphics.m_280509_(bx + maxPos, by, bx + bw, by + 8, 0xFF0B0D12);
		if (speedPos > 0) graphics.m_280509_(bx, by, bx + speedPos, by + 8,
				state.healthSlow() ? 0xFFE68149 : 0xFF52D5B2);
		int startPos = position(state.start(), state.scale(), bw);
		graphics.m_280509_(bx + startPos, by - 4, bx + startPos + 1, by + 12, 0xFF67CFFF);
		graphics.m_280509_(bx + maxPos, by - 4, bx + maxPos + 1, by + 12, 0xFFFFD362);
		graphics.m_280056_(mc.f_91062_, String.format(Locale.ROOT, "START %.0f", state.start()),
				x + 7, y + 39, 0xFF67CFFF, false);
		String max = String.format(Locale.ROOT, "MAX %.0f", state.limit());
		graphics.m_280056_(mc.f_91062_, max, x + width - mc.f_91062_.m_92895_(max) - 7, y + 39,
				0xFFFFD362, false);

		String debuff = state.slowAcceleration() && state.healthSlow()
				? "Slow Accel. / Health Slow"
				: state.slowAcceleration() ? "Slow Acceleration"
				: state.healthSlow() ? "Health Slow" : "";
		if (!debuff.isEmpty())
			graphics.m_280056_(mc.f_91062_, debuff, x + 7, y + 55, 0xFFFF8C80, false);
	}

	/**
	 * Maps value/scale, clamped to 0..1, onto pixels 0..width-1; non-finite input or a scale of 0
	 * or less gives 0. For example, 12 over 24 with width 142 gives round(70.5) = 71.
	 */
	private static int position(double value, double scale, int width) {
		if (!Double.isFinite(value) || !Double.isFinite(scale) || scale <= 0.0D) return 0;
		return (int) Math.round(Mth.m_14008_(value / scale, 0.0D, 1.0D) * (width - 1));
	}
}
