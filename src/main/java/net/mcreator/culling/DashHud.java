/*
 * Draws one small bar per dash charge slot just below the screen centre after the GUI renders.
 * Bars are filled from DashSystem's client charge count and capacity, and the layout is rebuilt
 * from the window size every frame, so nothing is kept between calls.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DashHud {

    @SubscribeEvent
    public static void renderDashCharges(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91074_.m_5833_()) {
            return;
        }

        int charges = DashSystem.getClientCharges();
        int capacity = DashSystem.getClientCapacity();
        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int screenHeight = minecraft.m_91268_().m_85446_();
        int cellWidth = 5;
        int cellHeight = 2;
        int spacing = 2;
        // For capacity 3 the width is 5*3 + 2*2 = 19, so startX = centerX - 9 and the row is
        // centred. Capacity 0 gives -2, but then the loop draws nothing.
        int totalWidth = cellWidth * capacity + spacing * (capacity - 1);
        int startX = centerX - totalWidth / 2;
        int startY = screenHeight / 2 + 22;

        for (int index = 0; index < capacity; index++) {
            int x = startX + index * (cellWidth + spacing);
            // Filled charges are opaque aqua, empty ones translucent grey
            int color = index < charges ? 0xFF55FFFF : 0x80404040;
            // Colours are ARGB. A charge count above capacity just fills every cell, and zero or
            // fewer leaves all cells empty.
            event.getGuiGraphics().m_280509_(x, startY, x + cellWidth, startY + cellHeight, color);
        }
    }
}
