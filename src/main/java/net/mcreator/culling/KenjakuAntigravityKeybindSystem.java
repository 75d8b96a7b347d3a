/*
 * Turns two client key mappings into press and release messages for the server, where they start
 * or release an antigravity ability through GetoCompatibilitySystem. Common setup registers the
 * message codec with CullingMod's network channel, and client mod-bus setup registers the two
 * keys. Each client tick compares both keys with their state on the previous tick and sends a
 * message only when a key changes. The server handler checks the direction, sender and ability id
 * before acting, and tells the player why when a start is refused.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class KenjakuAntigravityKeybindSystem {
	/**
	 * Ability ids carried in the message; the server handler drops any other value, so a new
	 * ability needs both an id here and a check in handle.
	 */
	private static final int LAPSE = 1;
	private static final int REVERSED = 2;

	private KenjakuAntigravityKeybindSystem() {
	}

	@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class CommonModEvents {
		private CommonModEvents() {
		}

		@SubscribeEvent
		public static void onCommonSetup(FMLCommonSetupEvent event) {
			// Registration goes through enqueueWork so that it runs on the main thread after
			// parallel setup; encode and decode must stay mirror images of each other.
			event.enqueueWork(() -> CullingMod.addNetworkMessage(AntigravityInputMessage.class, AntigravityInputMessage::encode, AntigravityInputMessage::decode, AntigravityInputMessage::handle));
		}
	}

	@OnlyIn(Dist.CLIENT)
	@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class ClientModEvents {
		private static final String CATEGORY = "key.categories.culling";
		/**
		 * Both mappings share one category key, and each only works after registerKeys has handed
		 * it to Forge.
		 */
		private static final KeyMapping LAPSE_KEY = new KeyMapping("key.culling.kenjaku_lapse", InputConstants.Type.KEYSYM, 49, CATEGORY);
		private static final KeyMapping REVERSED_KEY = new KeyMapping("key.culling.kenjaku_reversed", InputConstants.Type.KEYSYM, 50, CATEGORY);

		private ClientModEvents() {
		}

		@SubscribeEvent
		public static void registerKeys(RegisterKeyMappingsEvent event) {
			event.register(LAPSE_KEY);
			event.register(REVERSED_KEY);
		}
	}

	@OnlyIn(Dist.CLIENT)
	@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
	public static final class ClientForgeEvents {
		/**
		 * Key states from the previous client tick, which are the baseline for detecting presses
		 * and releases.
		 */
		private static boolean lapseWasDown;
		private static boolean reversedWasDown;

		private ClientForgeEvents() {
		}

		@SubscribeEvent
		public static void onClientTick(TickEvent.ClientTickEvent event) {
			// Only the END phase is handled, so each tick is counted once and not twice.
			if (event.phase != TickEvent.Phase.END) {
				return;
			}

			Minecraft minecraft = Minecraft.m_91087_();
			// With no client player or world, both states reset to false and nothing is sent, so a
			// key still held when play resumes is sent as a new press.
			if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
				lapseWasDown = false;
				reversedWasDown = false;
				return;
			}

			boolean lapseDown = ClientModEvents.LAPSE_KEY.m_90857_();
			boolean reversedDown = ClientModEvents.REVERSED_KEY.m_90857_();
			sendTransition(LAPSE, lapseDown, lapseWasDown);
			sendTransition(REVERSED, reversedDown, reversedWasDown);
			// These are saved after sending, so the next tick compares against this tick's state.
			lapseWasDown = lapseDown;
			reversedWasDown = reversedDown;
		}

		// Only notifies the server when the key state changes (press or release).
		private static void sendTransition(int ability, boolean currentlyDown, boolean previouslyDown) {
			// A key held for three ticks goes false to true (press sent), true to true (nothing),
			// then true to false (release sent).
			if (currentlyDown == previouslyDown) {
				return;
			}
			CullingMod.PACKET_HANDLER.sendToServer(new AntigravityInputMessage(ability, currentlyDown));
		}
	}

	public static final class AntigravityInputMessage {
		private final int ability;
		private final boolean pressed;

		public AntigravityInputMessage(int ability, boolean pressed) {
			this.ability = ability;
			this.pressed = pressed;
		}

		public static void encode(AntigravityInputMessage message, FriendlyByteBuf buffer) {
			// The ability id is written before the flag, and decode reads them back in that same
			// order.
			buffer.m_130130_(message.ability);
			buffer.writeBoolean(message.pressed);
		}

		public static AntigravityInputMessage decode(FriendlyByteBuf buffer) {
			return new AntigravityInputMessage(buffer.m_130242_(), buffer.readBoolean());
		}

		public static void handle(AntigravityInputMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The checks and ability calls run as queued work on the main thread, and the packet
			// is marked handled right away, not when that work finishes.
			context.enqueueWork(() -> {
				if (context.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
					return;
				}
				ServerPlayer player = context.getSender();
				// A missing sender or an unknown ability id makes the message do nothing at all.
				if (player == null || message.ability != LAPSE && message.ability != REVERSED) {
					return;
				}
				// The result of a release is ignored; a refused start tells a Kenjaku player about
				// the cooldown and anyone else about the Geto requirement.
				if (!message.pressed) {
					GetoCompatibilitySystem.releaseAntigravityFromKeybind(player, message.ability);
				} else if (!GetoCompatibilitySystem.startAntigravityFromKeybind(player, message.ability)) {
					String reason = GetoCompatibilitySystem.isKenjaku(player) ? "Antigravity System is on cooldown." : "Only Geto with Six Eyes can use Antigravity System.";
					player.m_5661_(Component.m_237113_(reason), true);
				}
			});
			context.setPacketHandled(true);
		}
	}
}
