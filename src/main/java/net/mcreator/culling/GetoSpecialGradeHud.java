/*
 * Draws on the client a one-line panel of the player's three special-grade slots, using values
 * pushed by the server's sync message. update stores the latest slot ids in volatile fields, and
 * render reads them after each GUI frame and turns each id into a coloured letter.
 */
package net.mcreator.culling;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GetoSpecialGradeHud {

    private static final String[] LETTERS = { "M", "J", "D", "H", "N", "R" };
    /**
     * Indexed by the network id sent from the server, so positions 0 to 5 must line up with
     * LETTERS and with the server's curse type ids.
     */
    private static final int[] COLORS = { 0xFFB56BFF, 0xFFFF643C, 0xFF55AFFF, 0xFF63C878, 0xFFFFC83C, 0xFFFF72BD };

    private static volatile boolean visible;
    private static volatile int first = -1;
    private static volatile int second = -1;
    private static volatile int third = -1;

    private GetoSpecialGradeHud() {
    }

    public static void update(boolean show, int firstCurse, int secondCurse, int thirdCurse) {
        visible = show;
        first = firstCurse;
        second = secondCurse;
        third = thirdCurse;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips drawing when the server said hide, when no local player exists, or when either of
        // the two client flags checked here is set.
        if (!visible || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91074_.m_5833_()) {
            return;
        }

        Font font = minecraft.f_91062_;
        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        int x = screenWidth / 2 + 68;
        int y = screenHeight - 88;

        MutableComponent text = Component.m_237113_("SPECIAL GRADES  ").m_130940_(ChatFormatting.WHITE);
        appendSlot(text, first);
        text.m_7220_(Component.m_237113_(" "));
        appendSlot(text, second);
        text.m_7220_(Component.m_237113_(" "));
        appendSlot(text, third);

        int width = font.m_92852_(text);
        // Keeps the panel on screen: on a 320-wide screen with text 150 wide, x starts at 228, is
        // capped at 320-150-9=161, and is never below 4.
        x = Math.max(4, Math.min(x, screenWidth - width - 9));
        // The background extends 5 pixels past the text on each side, 3 pixels above it and 11
        // pixels below the text's top.
        graphics.m_280509_(x - 5, y - 3, x + width + 5, y + 11, 0xA0000000);
        graphics.m_280430_(font, text, x, y, 0xFFFFFFFF);
    }

    private static void appendSlot(MutableComponent text, int curseType) {
        // Any id outside 0 to 5, including -1 for an empty slot, is drawn as a grey dash; id 2
        // becomes "[D]" in its colour.
        boolean occupied = curseType >= 0 && curseType < LETTERS.length;
        String letter = occupied ? LETTERS[curseType] : "–";
        int color = occupied ? COLORS[curseType] : 0xFF777777;
        text.m_7220_(Component.m_237113_("[" + letter + "]").m_130938_(style -> style.m_178520_(color)));
    }
}
