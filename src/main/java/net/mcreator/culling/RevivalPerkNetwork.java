/*
 * Registers a client-to-server channel, revival_perks, whose protocol version must be "1" on both
 * sides. The channel carries one Toggle message: a perk id, a roll UUID and an enabled flag.
 * Client code calls setEnabled to send it. The server handles it on the main thread by passing it
 * to RevivalPerkSystem.setEnabled for the sending player. Registration is queued during common
 * setup.
 */
package net.mcreator.culling;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RevivalPerkNetwork {
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("culling", "revival_perks"),
			() -> "1",
			version -> "1".equals(version),
			version -> "1".equals(version));

	private RevivalPerkNetwork() {
	}

	private record Toggle(String perk, UUID roll, boolean enabled) {
	}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		event.enqueueWork(() -> CHANNEL.messageBuilder(Toggle.class, 0, NetworkDirection.PLAY_TO_SERVER)
				.encoder((message, buffer) -> {
					// Fields are written as perk, roll, flag, and the decoder reads them back in
					// that same order. Both sides use the same 32 for the perk id.
					buffer.m_130072_(message.perk(), 32);
					buffer.m_130077_(message.roll());
					buffer.writeBoolean(message.enabled());
				})
				.decoder(buffer -> new Toggle(buffer.m_130136_(32), buffer.m_130259_(), buffer.readBoolean()))
				.consumerMainThread((message, context) -> {
					NetworkEvent.Context packet = context.get();
					// Without a sender there is no player to apply the toggle to, but the packet
					// is still marked handled.
					if (packet.getSender() != null)
						RevivalPerkSystem.setEnabled(packet.getSender(), message.perk(), message.roll(), message.enabled());
					packet.setPacketHandled(true);
				})
				.add());
	}

	/**
	 * Sends only after setup has registered Toggle on the channel.
	 */
	public static void setEnabled(String perk, UUID roll, boolean enabled) {
		CHANNEL.sendToServer(new Toggle(perk, roll, enabled));
	}
}
