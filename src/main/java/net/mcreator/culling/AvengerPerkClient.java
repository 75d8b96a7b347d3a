/*
 * Plays a short perk-activation animation on the client HUD. activate() accepts only three perk
 * ids, remembers the id, arms a 40-tick countdown, picks a random drift direction and plays a
 * sound. The end-phase client tick counts down only while the game isn't paused, and clears the
 * countdown when no player or world is loaded. The GUI post-render draws the perk icon with size,
 * turn, tilt and fade taken from the countdown. Logging out also clears the countdown.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AvengerPerkClient {
	private static int remaining;
	private static String activePerk = "avenger";
	private static float driftX;
	private static float driftY;

	private AvengerPerkClient() {
	}

	public static void activate() {
		activate("avenger");
	}

	public static void activate(String perk) {
		// Unknown ids return early and leave any running animation unchanged.
		if (!perk.equals("avenger") && !perk.equals("tenth_treasure") && !perk.equals("six_eyes_awakening"))
			return;
		activePerk = perk;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null)
			return;
		// 40 ticks is the full length of the animation; render maps it to progress 0..1.
		remaining = 40;
		// Maps a random float in [0, 1) to [-1, 1), so the icon can drift toward any side of the
		// screen.
		driftX = minecraft.f_91074_.m_217043_().m_188501_() * 2.0F - 1.0F;
		driftY = minecraft.f_91074_.m_217043_().m_188501_() * 2.0F - 1.0F;
		minecraft.f_91074_.m_5496_(SoundEvents.f_12513_, 1.0F, 1.0F);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null)
			remaining = 0;
		else if (!minecraft.m_91104_() && remaining > 0)
			--remaining;
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// The icon is skipped when the countdown has ended, when no player or world is loaded,
		// when the GUI is hidden, or when the player is a spectator.
		if (remaining <= 0 || minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
				|| minecraft.f_91074_.m_5833_())
			return;
		CullingPerkCatalog.Perk perk = CullingPerkCatalog.get(activePerk);
		if (perk == null)
			return;
		ResourceLocation texture = new ResourceLocation("culling",
				"textures/screens/" + perk.icon() + ".png");
		// Looks in textures/screens first and then in the cz_menu subfolder; if neither texture
		// exists, nothing is drawn.
		if (minecraft.m_91098_().m_213713_(texture).isEmpty()) {
			texture = new ResourceLocation("culling",
					"textures/screens/cz_menu/" + perk.icon() + ".png");
			if (minecraft.m_91098_().m_213713_(texture).isEmpty())
				return;
		}
		float progress = Math.max(0.0F,
				Math.min(1.0F, (40.0F - remaining + event.getPartialTick()) / 40.0F));
		float squared = progress * progress;
		float cubed = squared * progress;
		// This polynomial is 0 at progress 0 and 1 at progress 1 (10.25 - 24.95 + 25.5 - 13.8 + 4
		// = 1). So wave rises and falls back to 0, and sway is 0 at the start, the middle and the
		// end.
		float curve = 10.25F * cubed * squared - 24.95F * squared * squared + 25.5F * cubed - 13.8F * squared
				+ 4.0F * progress;
		float wave = (float) Math.sin(curve * Math.PI);
		float sway = Math.abs((float) Math.sin(curve * Math.PI * 2.0));
		int width = minecraft.m_91268_().m_85445_();
		int height = minecraft.m_91268_().m_85446_();
		// The size grows from 50 to 225 pixels at the peak of the wave, capped at 65% of the
		// shorter screen side. On a 240-pixel-high screen the cap is 156.
		float size = Math.min(Math.min(width, height) * 0.65F, 50.0F + 175.0F * Math.max(0.0F, wave));
		float rotation = 900.0F * Math.abs(wave);
		// Scaling only the width by |cos| makes the icon look like it turns up to 2.5 times. The
		// 0.03 floor stops it from vanishing edge-on.
		float flip = Math.max(0.03F, Math.abs((float) Math.cos(Math.toRadians(rotation))));
		// Fades in over the first twelfth of the progress and out over the last. At progress 0.04,
		// alpha is 0.48.
		float alpha = Math.min(1.0F, Math.min(progress * 12.0F, (1.0F - progress) * 12.0F));
		GuiGraphics graphics = event.getGuiGraphics();
		graphics.m_280168_().m_85836_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		try {
			// Z 300 draws the icon above the rest of the HUD.
			graphics.m_280168_().m_252880_(width / 2.0F + driftX * width / 4.0F * sway,
					height / 2.0F + driftY * height / 4.0F * sway, 300.0F);
			graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(6.0F * (float) Math.cos(progress * 8.0F)));
			// Half the size is used because the quad spans -1..1.
			graphics.m_280168_().m_85841_(size * flip * 0.5F, size * 0.5F, 1.0F);
			graphics.m_280246_(1.0F, 1.0F, 1.0F, Math.max(0.0F, alpha));
			graphics.m_280411_(texture, -1, -1, 2, 2, 0.0F, 0.0F, 1, 1, 1, 1);
		} finally {
			graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
			graphics.m_280168_().m_85849_();
			RenderSystem.disableBlend();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		remaining = 0;
	}
}
