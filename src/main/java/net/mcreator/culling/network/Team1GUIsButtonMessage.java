/*
 * Carries a GUI button press to the server as four ints and, on the server thread, turns the
 * button number into one of three procedures run for the sending player. The static buffer method
 * encodes, the buffer constructor decodes, handler receives, and registerMessage hands all three
 * to CullingMod during common setup.
 */
package net.mcreator.culling.network;

import java.util.function.Supplier;

import net.mcreator.culling.CullingMod;
import net.mcreator.culling.procedures.T1m2TPProcedure;
import net.mcreator.culling.procedures.T1m3TPProcedure;
import net.mcreator.culling.procedures.T1m4TPProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class Team1GUIsButtonMessage {
	private final int buttonID, x, y, z;

	/**
	 * Reads in the same order buffer writes (buttonID, x, y, z), 16 bytes in all; changing one
	 * side alone shifts every later value.
	 */
	public Team1GUIsButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public Team1GUIsButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(Team1GUIsButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(Team1GUIsButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The action is queued onto the main thread, and the packet is marked handled straight
		// away, before the queued work runs.
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		context.setPacketHandled(true);
	}

	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		// Button 1 runs T1m2TPProcedure, 2 runs T1m3TPProcedure and 3 runs T1m4TPProcedure; any
		// other number, including 0, matches no branch and does nothing.
		if (buttonID == 1) {
			T1m2TPProcedure.execute(world, entity);
		}
		if (buttonID == 2) {
			T1m3TPProcedure.execute(world, entity);
		}
		if (buttonID == 3) {
			T1m4TPProcedure.execute(world, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		CullingMod.addNetworkMessage(Team1GUIsButtonMessage.class, Team1GUIsButtonMessage::buffer, Team1GUIsButtonMessage::new, Team1GUIsButtonMessage::handler);
	}
}
