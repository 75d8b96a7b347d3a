package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CreationPerkNetwork {
	/**
	 * When claim is false, the other fields carry placeholder values and only the refresh matters.
	 */
	public record Request(boolean claim, UUID roll, int game, int round, ResourceLocation first, ResourceLocation second) {}
	public record View(UUID roll, int game, int round, List<ResourceLocation> weapons, boolean claimed, boolean canClaim, int remaining, String notice, boolean open) {
		public View {
			// The copy is immutable and detached from the caller's list, and List.copyOf rejects
			// null elements.
			weapons = List.copyOf(weapons);
		}
	}

	/**
	 * Only a peer whose version string is exactly "1" is accepted, on either side.
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("culling", "creation_perk"), () -> "1", version -> "1".equals(version), version -> "1".equals(version));
	/**
	 * Written into both weapon slots of a refresh request, because the encoder always writes two
	 * ids.
	 */
	private static final ResourceLocation NONE = new ResourceLocation("minecraft", "air");

	private CreationPerkNetwork() {}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		event.enqueueWork(() -> {
			CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder((message, buffer) -> {
				buffer.writeBoolean(message.claim());
				buffer.m_130077_(message.roll());
				buffer.writeInt(message.game());
				buffer.writeInt(message.round());
				buffer.m_130085_(message.first());
				buffer.m_130085_(message.second());
			}).decoder(buffer -> new Request(buffer.readBoolean(), buffer.m_130259_(), buffer.readInt(), buffer.readInt(), buffer.m_130281_(), buffer.m_130281_())).consumerMainThread((message, context) -> {
				NetworkEvent.Context ctx = context.get();
				ServerPlayer player = ctx.getSender();
				// A packet without a sending player is ignored but still marked handled.
				if (player != null)
					CreationPerkSystem.request(player, message);
				ctx.setPacketHandled(true);
			}).add();
			CHANNEL.messageBuilder(View.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder(CreationPerkNetwork::write).decoder(CreationPerkNetwork::read).consumerMainThread((message, context) -> {
				// The client screen code runs only on the client distribution.
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CreationPerkClient.accept(message));
				context.get().setPacketHandled(true);
			}).add();
		});
	}

	public static void open() {
		// A refresh is tied to no view, so it sends a zero UUID and zero game and round.
		CHANNEL.sendToServer(new Request(false, new UUID(0L, 0L), 0, 0, NONE, NONE));
	}

	public static void claim(View view, ResourceLocation first, ResourceLocation second) {
		// Echoes the identity of the draw the player saw, so the server receives it alongside the
		// two picks.
		CHANNEL.sendToServer(new Request(true, view.roll(), view.game(), view.round(), first, second));
	}

	public static void send(ServerPlayer player, View view) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), view);
	}

	private static void write(View view, FriendlyByteBuf buffer) {
		buffer.m_130077_(view.roll());
		buffer.writeInt(view.game());
		buffer.writeInt(view.round());
		// The list length is written as a var int before the ids, and read checks it against a
		// limit.
		buffer.m_130130_(view.weapons().size());
		for (ResourceLocation id : view.weapons())
			buffer.m_130085_(id);
		buffer.writeBoolean(view.claimed());
		buffer.writeBoolean(view.canClaim());
		buffer.m_130130_(view.remaining());
		// The notice is limited to 512 characters on both write and read.
		buffer.m_130072_(view.notice(), 512);
		buffer.writeBoolean(view.open());
	}

	private static View read(FriendlyByteBuf buffer) {
		UUID roll = buffer.m_130259_();
		int game = buffer.readInt();
		int round = buffer.readInt();
		int count = buffer.m_130242_();
		// Counts outside 0..64 abort decoding before any ids are read.
		if (count < 0 || count > 64)
			throw new IllegalArgumentException("Invalid Creation weapon list");
		List<ResourceLocation> weapons = new ArrayList<>();
		for (int i = 0; i < count; i++)
			weapons.add(buffer.m_130281_());
		// Arguments are evaluated left to right, which matches the write order of claimed,
		// canClaim, remaining, notice and open. remaining is clamped to 0..2400.
		return new View(roll, game, round, weapons, buffer.readBoolean(), buffer.readBoolean(), Math.max(0, Math.min(2400, buffer.m_130242_())), buffer.m_130136_(512), buffer.readBoolean());
	}
}
