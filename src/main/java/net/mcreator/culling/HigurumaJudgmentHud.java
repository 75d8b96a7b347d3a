/*
 * Client-side display of the Judgment allowance pushed by the server. update stores the latest
 * server values in volatile fields. render draws a bracketed label each frame from those fields:
 * two diamond slots and, when a free Judgment is available, a colour-cycling star.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Small client-only mirror of CULLING's two-judgment Binding Vow allowance. */
@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaJudgmentHud {
    private static volatile boolean visible;
    private static volatile int remaining;
    private static volatile boolean freeJudgment;

    private HigurumaJudgmentHud() {
    }

    public static void update(boolean show, int usesRemaining, boolean hasFreeJudgment) {
        visible = show;
        // Clamped to 0..2 to match the two slots drawn; for example 5 becomes 2 and -1 becomes 0.
        remaining = Mth.m_14045_(usesRemaining, 0, 2);
        freeJudgment = hasFreeJudgment;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (!visible || player == null || minecraft.f_91066_.f_92062_ || player.m_5833_())
            return;

        // The label is centred 112 pixels right of the screen's horizontal centre and 78 pixels
        // above its bottom edge.
        int right = minecraft.m_91268_().m_85445_() / 2 + 112;
        int bottom = minecraft.m_91268_().m_85446_() - 78;
        // Orange while at least one use is left, red at zero.
        int color = remaining > 0 ? 0xFFFFAA00 : 0xFFFF5555;

        var text = Component.m_237113_("JUDGMENTS  [").m_130938_(s -> s.m_178520_(color));
        text.m_7220_(Component.m_237113_(remaining >= 1 ? "◆" : "◇")
                .m_130938_(s -> s.m_178520_(color)));
        text.m_7220_(Component.m_237113_(" "));
        text.m_7220_(Component.m_237113_(remaining >= 2 ? "◆" : "◇")
                .m_130938_(s -> s.m_178520_(color)));
        if (freeJudgment) {
            text.m_7220_(Component.m_237113_(" "));
            text.m_7220_(Component.m_237113_("✦").m_130938_(s -> s.m_178520_(getRainbowColor())));
        }
        text.m_7220_(Component.m_237113_("]").m_130938_(s -> s.m_178520_(color)));
        int width = minecraft.f_91062_.m_92852_(text);
        // A translucent box is drawn first, then a 2-pixel accent strip in the label colour at its
        // left edge, and the centred text last so it sits on top.
        event.getGuiGraphics().m_280509_(right - width / 2 - 5, bottom - 3,
                right + width / 2 + 5, bottom + 11, 0xA0000000);
        event.getGuiGraphics().m_280509_(right - width / 2 - 5, bottom - 3,
                right - width / 2 - 3, bottom + 11, color);
        event.getGuiGraphics().m_280653_(minecraft.f_91062_, text, right, bottom, 0xFFFFFFFF);
    }

    private static int getRainbowColor() {
        // The hue completes one cycle every 2400 ms; at 600 ms into a cycle the hue is 0.25.
        float hue = (System.currentTimeMillis() % 2400L) / 2400.0f;
        return 0xFF000000 | Mth.m_14169_(hue, 0.85f, 1.0f);
    }
}
