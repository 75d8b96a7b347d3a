/*
 * Defines the trial's packet channel and its three messages: a server-to-client View of the trial
 * state, and two client-to-server messages, an answer for a round and a cursor move. setup
 * registers them under ids 0, 1 and 2, and both sides must agree on VERSION or the channel rejects
 * the peer. Each handler defers its work to the main thread. View is passed to
 * HigurumaTrialClient.accept only on the client, while Answer and Cursor are passed to
 * HigurumaTrialSystem together with the sending player.
 */
package net.mcreator.culling;

import java.util.Optional;
import java.util.UUID;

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
public final class HigurumaTrialNetwork {
	/**
	 * Both acceptance checks compare exactly against this string.
	 */
	private static final String VERSION = "3";
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("culling", "higuruma_trial"), () -> VERSION, VERSION::equals, VERSION::equals);

	/**
	 * The encoder and decoder below must list these components in this same order and type, since
	 * that order is the wire format.
	 */
	public record View(UUID session, int round, int mode, int ticks, boolean locked, boolean participant,
					   boolean prosecutor, int guilt, int previousGuilt, int cursor,
					   int higurumaAnswer, int defendantAnswer, boolean ruled) {

		/**
		 * Short form with both answers set to -1 and ruled false; -1 fails
		 * HigurumaTrialRules.valid, so the HUD shows question marks.
		 */
		public View(UUID session, int round, int mode, int ticks, boolean locked, boolean participant,
					boolean prosecutor, int guilt, int previousGuilt, int cursor) {
			this(session, round, mode, ticks, locked, participant, prosecutor, guilt, previousGuilt, cursor,
					-1, -1, false);
		}
	}

	private record Answer(UUID session, int round, int choice) {
	}

	private record Cursor(UUID session, int choice) {
	}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Registration is queued so it runs on the main thread after the parallel setup phase.
		event.enqueueWork(() -> {
			CHANNEL.registerMessage(0, View.class, (message, b) -> {
				b.m_130077_(message.session());
				b.m_130130_(message.round());
				b.m_130130_(message.mode());
				b.m_130130_(message.ticks());
				b.writeBoolean(message.locked());
				b.writeBoolean(message.participant());
				b.writeBoolean(message.prosecutor());
				b.m_130130_(message.guilt());
				b.m_130130_(message.previousGuilt());
				b.m_130130_(message.cursor());
				b.m_130130_(message.higurumaAnswer());
				b.m_130130_(message.defendantAnswer());
				b.writeBoolean(message.ruled());
			}, b -> new View(b.m_130259_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readBoolean(),
					b.readBoolean(), b.readBoolean(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
					b.m_130242_(), b.readBoolean()),
					(message, context) -> {
						var ctx = context.get();
						// DistExecutor keeps HigurumaTrialClient from being loaded on a dedicated
						// server.
						ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HigurumaTrialClient.accept(message)));
						ctx.setPacketHandled(true);
					}, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
			CHANNEL.registerMessage(1, Answer.class, (message, b) -> {
				b.m_130077_(message.session());
				b.m_130130_(message.round());
				b.m_130130_(message.choice());
			}, b -> new Answer(b.m_130259_(), b.m_130242_(), b.m_130242_()), (message, context) -> {
				var ctx = context.get();
				// The sender is read before queuing, and a null sender drops the message.
				var p = ctx.getSender();
				ctx.enqueueWork(() -> {
					if (p != null)
						HigurumaTrialSystem.answer(p, message.session(), message.round(), message.choice());
				});
				ctx.setPacketHandled(true);
			}, Optional.of(NetworkDirection.PLAY_TO_SERVER));
			CHANNEL.registerMessage(2, Cursor.class, (message, b) -> {
				b.m_130077_(message.session());
				b.m_130130_(message.choice());
			}, b -> new Cursor(b.m_130259_(), b.m_130242_()), (message, context) -> {
				var ctx = context.get();
				var p = ctx.getSender();
				ctx.enqueueWork(() -> {
					if (p != null)
						HigurumaTrialSystem.select(p, message.session(), message.choice());
				});
				ctx.setPacketHandled(true);
			}, Optional.of(NetworkDirection.PLAY_TO_SERVER));
		});
	}

	public static void send(ServerPlayer p, View view) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), view);
	}

	/**
	 * Called by HigurumaTrialClient.input on confirm; it carries the round so the server can match
	 * the answer to the round it belongs to.
	 */
	public static void answer(UUID session, int round, int choice) {
		CHANNEL.sendToServer(new Answer(session, round, choice));
	}

	public static void cursor(UUID session, int choice) {
		CHANNEL.sendToServer(new Cursor(session, choice));
	}

	private HigurumaTrialNetwork() {
	}
}
