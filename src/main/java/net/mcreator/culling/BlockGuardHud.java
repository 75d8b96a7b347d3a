/*
 * Draws "Guard N%" on the client HUD from the synced block meter attribute. It uses one text color
 * normally and a second while the guard_broken effect is active. Nothing is drawn when the GUI is
 * hidden or the player is a spectator.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
   modid = "culling",
   value = {Dist.CLIENT},
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class BlockGuardHud {
   @SubscribeEvent
   public static void renderBlockMeter(RenderGuiEvent.Post event) {
      Minecraft mc = Minecraft.m_91087_();
      LocalPlayer player = mc.f_91074_;
      if (player != null && !mc.f_91066_.f_92062_ && !player.m_5833_()) {
         // Clamped and rounded to a whole percent, so 73.5 shows as 74.
         int blockMeter = (int)Math.round(Mth.m_14008_(BlockGuardSystem.getBlockMeter(player), 0.0, 100.0));
         MobEffect guardBroken = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("culling", "guard_broken"));
         boolean isGuardBroken = guardBroken != null && player.m_21023_(guardBroken);
         String text = "Guard " + blockMeter + "%";
         int color = isGuardBroken ? -50384 : -10929;
         // Placed 50 scaled pixels right of screen center and 50 above the bottom edge.
         int textX = mc.m_91268_().m_85445_() / 2 + 50;
         int textY = mc.m_91268_().m_85446_() - 50;
         event.getGuiGraphics().m_280653_(mc.f_91062_, Component.m_237113_(text), textX, textY, color);
      }

   }
}
