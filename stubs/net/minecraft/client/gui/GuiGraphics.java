// Stand-in for the game/Forge class net.minecraft.client.gui.GuiGraphics: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Nothing renders: every draw call is kept as a plain record that tests can read back. */
public class GuiGraphics {
    /**
     * kind is text, centered, tooltip (text set), fill, gradient (x2/y2 the far corner), blit (text the
     * texture) or item (text the item id). x and y are where it starts (centred text: its left edge at
     * 6 px a character), before the pose is applied.
     */
    public record Drawn(String kind, String text, int x, int y, int x2, int y2, int color) { // host
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public List<Drawn> drawn() { // host
        return drawn;
    }

    public List<String> texts() { // host: every string drawn, in order
        List<String> texts = new ArrayList<>();
        for (Drawn d : drawn)
            if (d.text() != null && !d.kind().equals("blit") && !d.kind().equals("item"))
                texts.add(d.text());
        return texts;
    }

    private void record(String kind, String text, int x, int y, int x2, int y2, int color) {
        drawn.add(new Drawn(kind, text, x, y, x2, y2, color));
    }

    public PoseStack m_280168_() { // pose
        return pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    // text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { // drawString
        if (text == null)
            return 0;
        record("text", text, x, y, 0, 0, color);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { // drawString
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) { // drawString
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { // drawString
        return m_280056_(font, Font.Line.text(text), x, y, color, shadow);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) { // drawCenteredString
        record("centered", text, x - font.m_92895_(text) / 2, y, 0, 0, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) { // drawCenteredString
        m_280137_(font, text.getString(), x, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) { // drawCenteredString
        m_280137_(font, Font.Line.text(text), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        m_280137_(font, text, x, y, color);
    }

    // tooltips
    public void m_280557_(Font font, Component text, int x, int y) { // renderTooltip
        record("tooltip", text.getString(), x, y, 0, 0, 0);
    }

    public void m_280153_(Font font, ItemStack stack, int x, int y) { // renderTooltip
        record("tooltip", stack.m_41786_().getString(), x, y, 0, 0, 0);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        m_280557_(font, text, x, y);
    }

    // shapes and images
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { // fill
        record("fill", null, x1, y1, x2, y2, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) { // fillGradient
        record("gradient", null, x1, y1, x2, y2, colorFrom);
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { // blit
        record("blit", texture.toString(), x, y, x + width, y + height, 0);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int textureWidth, int textureHeight) { // blit
        record("blit", texture.toString(), x, y, x + width, y + height, 0);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        m_280163_(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public void m_280480_(ItemStack stack, int x, int y) { // renderItem
        record("item", String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())), x, y, x + 16, y + 16, 0);
    }

    // state: nothing renders, so these only keep no state
    public void m_280246_(float r, float g, float b, float a) { // setColor
    }

    public void m_280588_(int x1, int y1, int x2, int y2) { // enableScissor
    }

    public void m_280618_() { // disableScissor
    }
}
