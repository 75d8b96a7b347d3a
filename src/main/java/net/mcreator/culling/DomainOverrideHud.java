/*
 * Draws a small HUD label for the local player naming a domain and showing up to two remaining
 * uses as filled or hollow diamonds, plus a colour-cycling star while freeEnemyDomainCast is set.
 * update stores the values in volatile fields and render reads them on each GUI render, drawing
 * nothing unless visible is set and technique is SUKUNA_TECHNIQUE or GOJO_TECHNIQUE.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainOverrideHud {
	private static final int SUKUNA_TECHNIQUE = 1;
	private static final int GOJO_TECHNIQUE = 2;

	/**
	 * Volatile so values written by update are seen by rendering even if update runs on another
	 * thread.
	 */
	private static volatile boolean visible;
	private static volatile int technique;
	private static volatile int remaining;
	private static volatile boolean freeEnemyDomainCast;

	private DomainOverrideHud() {
	}

	public static void update(boolean show, int currentTechnique, int usesRemaining, boolean hasFreeEnemyDomainCast) {
		visible = show;
		technique = currentTechnique;
		// Clamped to 0..2 because only two diamond slots are drawn: 5 shows as 2, -1 as 0.
		remaining = Mth.m_14045_(usesRemaining, 0, 2);
		freeEnemyDomainCast = hasFreeEnemyDomainCast;
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Hidden while the HUD is switched off, with no local player, or for a spectator.
		if (!visible || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
				|| minecraft.f_91074_.m_5833_()) {
			return;
		}

		boolean sukuna = technique == SUKUNA_TECHNIQUE;
		boolean gojo = technique == GOJO_TECHNIQUE;
		if (!sukuna && !gojo) {
			return;
		}

		// Anchored 112 pixels right of the screen centre and 78 above the bottom of the scaled
		// window.
		int anchorX = minecraft.m_91268_().m_85445_() / 2 + 112;
		int y = minecraft.m_91268_().m_85446_() - 78;
		int baseColor = sukuna ? 0xFFFF5555 : 0xFF55FFFF;
		String domainName = sukuna ? "MALEVOLENT SHRINE" : "UNLIMITED VOID";
		MutableComponent text = Component.m_237113_(domainName + "  [")
				.m_130938_(style -> style.m_178520_(baseColor));
		// remaining 1 gives a filled then a hollow diamond; 0 gives two hollow ones.
		text.m_7220_(Component.m_237113_(remaining >= 1 ? "◆" : "◇")
				.m_130938_(style -> style.m_178520_(baseColor)));
		text.m_7220_(Component.m_237113_(" "));
		text.m_7220_(Component.m_237113_(remaining >= 2 ? "◆" : "◇")
				.m_130938_(style -> style.m_178520_(baseColor)));
		if (freeEnemyDomainCast) {
			text.m_7220_(Component.m_237113_(" "));
			text.m_7220_(Component.m_237113_("✦").m_130938_(style -> style.m_178520_(getRainbowColor())));
		}
		text.m_7220_(Component.m_237113_("]").m_130938_(style -> style.m_178520_(baseColor)));

		// Five pixels of padding each side; the dark panel spans y-3 to y+11 with a 2-pixel stripe
		// in the domain colour on its left edge, and the text is centred on anchorX.
		int width = minecraft.f_91062_.m_92852_(text) + 10;
		int left = anchorX - width / 2;
		int right = anchorX + width / 2;
		event.getGuiGraphics().m_280509_(left, y - 3, right, y + 11, 0xA0000000);
		event.getGuiGraphics().m_280509_(left, y - 3, left + 2, y + 11, baseColor);
		event.getGuiGraphics().m_280653_(minecraft.f_91062_, text, anchorX, y, 0xFFFFFFFF);
	}

	private static int getRainbowColor() {
		// Hue repeats every 2400 ms, so 1200 ms into the cycle gives hue 0.5; the OR forces full
		// alpha.
		float hue = (System.currentTimeMillis() % 2400L) / 2400.0F;
		return 0xFF000000 | Mth.m_14169_(hue, 0.85F, 1.0F);
	}
}
