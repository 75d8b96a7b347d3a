/*
 * Defines the server-to-client packet that carries one player's charge meters, and the channel it
 * travels on. The server calls send with a Snapshot, and write serializes the viewer UUID,
 * dimension, meter count and each meter. On the client, read rebuilds the Snapshot in the same
 * order, and handle passes it to the HUD client on the main thread. Both sides must report
 * protocol version "1" for the channel to be accepted.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(
	modid = "culling",
	bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class KashimoLightningHudNetwork {
	/**
	 * Shared bound: the server stops adding meters at this count, and read rejects any larger
	 * count.
	 */
	public static final int MAX_TARGETS = 64;
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
		new ResourceLocation("culling", "kashimo_lightning_hud"),
		() -> "1",
		version -> "1".equals(version),
		version -> "1".equals(version)
	);

	public record Meter(UUID target, int entityId, float charge) {}

	public record Snapshot(UUID viewer, String dimension, List<Meter> meters) {}

	private KashimoLightningHudNetwork() {}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Queued with enqueueWork so registration runs on the main thread after parallel setup;
		// discriminator 0 is the only message on the channel.
		event.enqueueWork(() -> CHANNEL.messageBuilder(Snapshot.class, 0, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(KashimoLightningHudNetwork::write)
			.decoder(KashimoLightningHudNetwork::read)
			.consumerMainThread(KashimoLightningHudNetwork::handle)
			.add());
	}

	public static void send(ServerPlayer player, Snapshot snapshot) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), snapshot);
	}

	private static void handle(Snapshot snapshot, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context ctx = context.get();
		// The nested supplier defers touching the client class until the code is known to run on
		// the client side.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
			() -> () -> KashimoLightningHudClient.accept(snapshot));
		ctx.setPacketHandled(true);
	}

	private static void write(Snapshot snapshot, FriendlyByteBuf buffer) {
		buffer.m_130077_(snapshot.viewer());
		// The 256-character limit must match the one used in read.
		buffer.m_130072_(snapshot.dimension(), 256);
		buffer.m_130130_(snapshot.meters().size());
		for (Meter meter : snapshot.meters()) {
			buffer.m_130077_(meter.target());
			buffer.m_130130_(meter.entityId());
			buffer.writeFloat(meter.charge());
		}
	}

	private static Snapshot read(FriendlyByteBuf buffer) {
		UUID viewer = buffer.m_130259_();
		String dimension = buffer.m_130136_(256);
		int count = buffer.m_130242_();
		// Checking the count before the loop stops a malformed value from driving a huge read; the
		// thrown exception fails decoding of this packet.
		if (count < 0 || count > MAX_TARGETS)
			throw new IllegalArgumentException("Too many lightning meters");
		List<Meter> meters = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			UUID target = buffer.m_130259_();
			int id = buffer.m_130242_();
			float charge = buffer.readFloat();
			// Non-finite charges, or charges outside 0 to 15, are rejected; the server already
			// clamps values with visibleCharge.
			if (!Float.isFinite(charge) || charge < 0F || charge > 15F)
				throw new IllegalArgumentException("Invalid lightning charge");
			meters.add(new Meter(target, id, charge));
		}
		// An immutable copy, so render iterates a list that cannot change under it.
		return new Snapshot(viewer, dimension, List.copyOf(meters));
	}
}
