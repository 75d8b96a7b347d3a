/*
 * Defines the projection packet channel and its two messages: a Snapshot sent from the server to
 * one player, and an Intent of movement and attack flags sent from the client to the server. setup
 * registers both during common setup, and send and intent rely on it having run. Incoming
 * snapshots go to NaoyaProjectionClient.accept on the main thread, and intents go to
 * NaoyaProjectionSystem.input for the sending player. Decoding bounds every count and timer, so a
 * malformed or oversized packet fails instead of building large lists.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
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

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NaoyaProjectionNetwork {
	/**
	 * Protocol version "3" must match on both sides; a peer reporting any other version is
	 * rejected.
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("culling", "naoya_projection_5"), () -> "3", "3"::equals, "3"::equals);

	/**
	 * The three-argument form leaves the challenge, cooldown and freeze ticks at zero.
	 */
	public record Meter(UUID target, int count, int immuneTicks, int challengeTicks, int cooldownTicks, int freezeTicks) {
		public Meter(UUID target, int count, int immuneTicks) {
			this(target, count, immuneTicks, 0, 0, 0);
		}
	}

	/**
	 * checkpoint indexes into challenge; the client draws from that index onward and shows
	 * challengeTicks as the time left.
	 */
	public record Snapshot(String dimension, List<Meter> meters, List<UUID> frozen, List<NaoyaSurfacePath.V> challenge,
			int checkpoint, int challengeTicks) {}

	private record Intent(boolean moving, boolean attacking) {}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		event.enqueueWork(() -> {
			// IDs 0 and 1 identify the messages on the wire, so they must match on client and
			// server.
			CHANNEL.registerMessage(0, Snapshot.class, NaoyaProjectionNetwork::write, NaoyaProjectionNetwork::read,
					NaoyaProjectionNetwork::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
			CHANNEL.registerMessage(1, Intent.class, (m, b) -> {
				b.writeBoolean(m.moving);
				b.writeBoolean(m.attacking);
			}, b -> new Intent(b.readBoolean(), b.readBoolean()), (m, ctx) -> {
				NetworkEvent.Context c = ctx.get();
				// The sender is read on the network thread and the queued work runs later on the
				// main thread; an intent without a sender is dropped.
				ServerPlayer player = c.getSender();
				c.enqueueWork(() -> {
					if (player != null)
						NaoyaProjectionSystem.input(player, m.moving, m.attacking);
				});
				c.setPacketHandled(true);
			}, Optional.of(NetworkDirection.PLAY_TO_SERVER));
		});
	}

	public static void send(ServerPlayer player, Snapshot state) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
	}

	public static void intent(boolean moving, boolean attacking) {
		CHANNEL.sendToServer(new Intent(moving, attacking));
	}

	private static void handle(Snapshot message, Supplier<NetworkEvent.Context> context) {
		var ctx = context.get();
		// DistExecutor keeps the call into the client-only class from running on a dedicated
		// server.
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NaoyaProjectionClient.accept(message)));
		ctx.setPacketHandled(true);
	}

	/**
	 * Writes a varint count, then three doubles per point; must mirror the reader below.
	 */
	private static void points(FriendlyByteBuf buf, List<NaoyaSurfacePath.V> values) {
		buf.m_130130_(values.size());
		for (NaoyaSurfacePath.V p : values) {
			buf.writeDouble(p.x());
			buf.writeDouble(p.y());
			buf.writeDouble(p.z());
		}
	}

	/**
	 * Accepts at most 64 points and rejects NaN or infinite coordinates before they reach
	 * rendering math.
	 */
	private static List<NaoyaSurfacePath.V> points(FriendlyByteBuf buf) {
		int n = bounded(buf, 64);
		List<NaoyaSurfacePath.V> result = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			NaoyaSurfacePath.V v = new NaoyaSurfacePath.V(buf.readDouble(), buf.readDouble(), buf.readDouble());
			if (!Double.isFinite(v.x()) || !Double.isFinite(v.y()) || !Double.isFinite(v.z()))
				throw new IllegalArgumentException("Non-finite projection point");
			result.add(v);
		}
		return List.copyOf(result);
	}

	/**
	 * A negative or too-large value throws, which fails decoding of the whole packet.
	 */
	private static int bounded(FriendlyByteBuf buf, int max) {
		int n = buf.m_130242_();
		if (n < 0 || n > max)
			throw new IllegalArgumentException("Projection packet too large");
		return n;
	}

	/**
	 * Field order must match read exactly; the dimension is limited to 128 characters.
	 */
	private static void write(Snapshot m, FriendlyByteBuf b) {
		b.m_130072_(m.dimension, 128);
		b.m_130130_(m.meters.size());
		for (Meter s : m.meters) {
			b.m_130077_(s.target);
			b.m_130130_(s.count);
			b.m_130130_(s.immuneTicks);
			b.m_130130_(s.challengeTicks);
			b.m_130130_(s.cooldownTicks);
			b.m_130130_(s.freezeTicks);
		}
		b.m_130130_(m.frozen.size());
		for (UUID id : m.frozen)
			b.m_130077_(id);
		points(b, m.challenge);
		b.m_130130_(m.checkpoint);
		b.m_130130_(m.challengeTicks);
	}

	private static Snapshot read(FriendlyByteBuf b) {
		String d = b.m_130136_(128);
		int n = bounded(b, 64);
		List<Meter> ms = new ArrayList<>();
		// Each meter value is capped at its rules limit (STACK_LIMIT, 200 immune, 60 challenge,
		// 140 cooldown, 80 freeze), so a larger value from the server fails the packet; meter and
		// frozen counts and checkpoint are capped at 64, challengeTicks at 60.
		for (int i = 0; i < n; i++)
			ms.add(new Meter(b.m_130259_(), bounded(b, NaoyaProjectionRules.STACK_LIMIT), bounded(b, 200),
					bounded(b, 60), bounded(b, 140), bounded(b, 80)));
		n = bounded(b, 64);
		List<UUID> fs = new ArrayList<>();
		for (int i = 0; i < n; i++)
			fs.add(b.m_130259_());
		return new Snapshot(d, List.copyOf(ms), List.copyOf(fs), points(b), bounded(b, 64), bounded(b, 60));
	}

	private NaoyaProjectionNetwork() {}
}
