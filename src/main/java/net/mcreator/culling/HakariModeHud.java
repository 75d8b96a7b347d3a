/*
 * Draws the current Hakari mode as a small label on the client HUD. update stores visibility and a
 * clamped mode, and render reads both on each frame after the GUI is drawn. render puts a dark
 * box, a coloured bar on its left edge and centred text 112 pixels right of screen centre, near
 * the bottom. In jackpot round the text colour cycles through hues over time.
 */
package net.mcreator.culling;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "culling",
   value = {Dist.CLIENT},
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HakariModeHud {
   private static final int MODE_PRE_JACKPOT = 0;
   private static final int MODE_JACKPOT_ROUND = 1;
   private static final int MODE_POST_JACKPOT = 2;
   // volatile so values written by update are seen by the thread that renders.
   private static volatile boolean visible;
   private static volatile int mode;

   private HakariModeHud() {
   }

   public static void update(boolean show, int newMode) {
      visible = show;
      // Out-of-range modes are clamped, so 5 becomes 2 and -1 becomes 0.
      mode = Mth.m_14045_(newMode, MODE_PRE_JACKPOT, MODE_POST_JACKPOT);
   }

   @SubscribeEvent
   public static void render(RenderGuiEvent.Post event) {
      Minecraft minecraft = Minecraft.m_91087_();
      LocalPlayer player = minecraft.f_91074_;
      // Nothing is drawn when the label is hidden, there is no player, f_92062_ is set, or m_5833_
      // is true.
      if (visible && player != null && !minecraft.f_91066_.f_92062_ && !player.m_5833_()) {
         String text = getModeText();
         int color = getModeColor();
         // For example, with a scaled width of 480 the anchor is 352, and text 60 pixels wide
         // gives box edges at 317 and 387.
         int anchorX = minecraft.m_91268_().m_85445_() / 2 + 112;
         int textY = minecraft.m_91268_().m_85446_() - 78;
         int textWidth = minecraft.f_91062_.m_92895_(text);
         int left = anchorX - textWidth / 2 - 5;
         int right = anchorX + textWidth / 2 + 5;
         event.getGuiGraphics().m_280509_(left, textY - 3, right, textY + 11, -1610612736);
         // A 2-pixel bar in the mode colour marks the box's left edge.
         event.getGuiGraphics().m_280509_(left, textY - 3, left + 2, textY + 11, color);
         event.getGuiGraphics().m_280653_(minecraft.f_91062_, Component.m_237113_(text), anchorX, textY, color);
      }
   }

   private static String getModeText() {
      return switch (mode) {
         case MODE_JACKPOT_ROUND -> "JACKPOT ROUND";
         case MODE_POST_JACKPOT -> "POST-JACKPOT";
         default -> "PRE-JACKPOT";
      };
   }

   private static int getModeColor() {
      return switch (mode) {
         case MODE_JACKPOT_ROUND -> getJackpotColor();
         case MODE_POST_JACKPOT -> -43691;
         default -> -11141291;
      };
   }

   // Cycles the hue over time for a rainbow effect
   private static int getJackpotColor() {
      // The hue advances one step every 120 ms and wraps after 360 steps, a full cycle of 43.2
      // seconds.
      long time = System.currentTimeMillis() / 120L;
      float hue = (float)(time % 360L) / 360.0F;
      // The mask keeps only the RGB bits from HSBtoRGB, then full opacity is forced.
      return 0xFF000000 | Color.HSBtoRGB(hue, 0.85F, 1.0F) & 16777215;
   }
}
