/*
 * Sends perk activations from the server to one player's client. A single channel, on which both
 * sides require protocol version "2", carries one message type holding a perk id. That type is
 * registered during common setup. The server calls activate(), and the client handler forwards the
 * id to AvengerPerkClient.activate on the main thread.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AvengerPerkNetwork {
	private record Activation(String perk) {
	}

	private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
			.named(new ResourceLocation("culling", "avenger_activation_v1")).networkProtocolVersion(() -> "2")
			.clientAcceptedVersions(version -> "2".equals(version))
			.serverAcceptedVersions(version -> "2".equals(version)).simpleChannel();

	private AvengerPerkNetwork() {
	}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Registration is queued with enqueueWork so it runs on the main thread during setup. The
		// encoder and decoder share a 32-character limit on the perk id.
		event.enqueueWork(() -> CHANNEL.messageBuilder(Activation.class, 0, NetworkDirection.PLAY_TO_CLIENT)
				.encoder((message, buffer) -> buffer.m_130072_(message.perk(), 32))
				.decoder(buffer -> new Activation(buffer.m_130136_(32))).consumerMainThread((message, context) -> {
					// Running this only on the client keeps the client-only class from being
					// touched on a dedicated server.
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AvengerPerkClient.activate(message.perk()));
					context.get().setPacketHandled(true);
				}).add());
	}

	public static void activate(ServerPlayer player) {
		activate(player, "avenger");
	}

	public static void activate(ServerPlayer player, String perk) {
		// The packet goes only to the given player, so only that client plays the animation.
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Activation(perk));
	}
}
