/*
 * Provides client-only drawing helpers sharing one colour set. panel fills a background, draws a
 * one-pixel border and then a gold strip along the top. button builds a GoldButton that paints its
 * own flat body and a border that turns gold on hover. Its label is centred and trimmed to fit,
 * and drawn muted when f_93623_ is false.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(value=Dist.CLIENT)
public final class CullingUiTheme {
    public static final int GOLD = -1976449;
    public static final int TEXT = -790312;
    public static final int MUTED = -5922422;
    public static final int BACKGROUND = -184022776;
    public static final int PANEL = -15526640;
    public static final int EDGE = -12040141;

    private CullingUiTheme() {
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, BACKGROUND);
        CullingUiTheme.border(g, x, y, w, h, EDGE);
        // This is drawn after the border so the two-pixel gold strip covers the top edge.
        g.m_280509_(x, y, x + w, y + 2, GOLD);
    }

    public static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws four one-pixel strips (top, bottom, left, right), so the corners are painted
        // twice.
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    public static Button button(Component label, int x, int y, int w, int h, Button.OnPress action) {
        return new GoldButton(label, x, y, w, h, action);
    }

    private static final class GoldButton
    extends Button {
        private GoldButton(Component label, int x, int y, int w, int h, Button.OnPress action) {
            super(x, y, w, h, label, action, Button.f_252438_);
        }

        public void m_87963_(GuiGraphics g, int x, int y, float partial) {
            // Hover counts only while f_93623_ is set.
            boolean hover = this.f_93623_ && this.m_198029_();
            g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.m_5711_(), this.m_252907_() + this.m_93694_(), hover ? -13619170 : PANEL);
            CullingUiTheme.border(g, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), hover ? GOLD : EDGE);
            Font font = Minecraft.m_91087_().f_91062_;
            // Trims the label to the width less an 8-pixel margin, never below 1.
            String text = font.m_92834_(this.m_6035_().getString(), Math.max(1, this.m_5711_() - 8));
            // Centres the label at half the width; the vertical offset (h - 8) / 2 puts a 20-high
            // button's text 6 pixels down.
            g.m_280137_(font, text, this.m_252754_() + this.m_5711_() / 2, this.m_252907_() + (this.m_93694_() - 8) / 2, this.f_93623_ ? TEXT : MUTED);
        }
    }
}
