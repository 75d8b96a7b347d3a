/*
 * Runs the client side of a teleport. A registered key, B by default, sends a request through
 * CharacterTeleportSystem. accept receives a countdown for the local player, each client tick
 * lowers it, and the HUD shows it below the crosshair. owner and ticks are shared static state,
 * reset whenever the client has no player or level.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CharacterTeleportClient {
	/**
	 * Registered on the mod event bus by the nested Registration class, under the Culling
	 * category.
	 */
	private static final KeyMapping TELEPORT = new KeyMapping("Culling: Teleport",
			InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "Culling");
	private static UUID owner;
	private static int ticks;

	private CharacterTeleportClient() {
	}

	@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@net.minecraftforge.eventbus.api.SubscribeEvent
		public static void register(RegisterKeyMappingsEvent event) {
			event.register(TELEPORT);
		}
	}

	/**
	 * Ignores messages meant for any other player. The countdown is clamped to 0–160 ticks, at
	 * most 8 seconds.
	 */
	public static void accept(UUID player, int remaining) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null && mc.player.getUUID().equals(player)) {
			owner = player;
			ticks = Math.max(0, Math.min(160, remaining));
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			owner = null;
			ticks = 0;
			// Pending presses are drained here so they are not acted on once a world is loaded.
			while (TELEPORT.consumeClick()) {
			}
			return;
		}
		// The countdown freezes while the game is paused.
		if (ticks > 0 && !mc.isPaused())
			ticks--;
		// Each queued press sends one request, but only when no screen is open and the player is
		// not a spectator.
		while (TELEPORT.consumeClick()) {
			if (mc.screen == null && !mc.player.isSpectator())
				CharacterTeleportSystem.sendRequest();
		}
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.options.hideGui || mc.player.isSpectator()
				|| ticks <= 0 || !mc.player.getUUID().equals(owner))
			return;
		int x = mc.getWindow().getGuiScaledWidth() / 2;
		int y = mc.getWindow().getGuiScaledHeight() / 2 + 18;
		// Ticks become seconds with one decimal, so 70 ticks show as "Teleport 3.5s".
		event.getGuiGraphics().drawCenteredString(mc.font,
				String.format(Locale.ROOT, "Teleport %.1fs", ticks / 20.0D), x, y,
				0xFFE0E0E0);
	}
}
