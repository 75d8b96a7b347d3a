/*
 * Carries a GUI button press to the server as four ints and, on the server thread, turns the
 * button number into one of four procedures run for the sending player. The static buffer method
 * encodes, the buffer constructor decodes, handler receives, and registerMessage gives all three
 * to CullingMod during common setup, so both sides share one wire format.
 */
package net.mcreator.culling.network;

import java.util.function.Supplier;

import net.mcreator.culling.CullingMod;
import net.mcreator.culling.procedures.T2m1TPProcedure;
import net.mcreator.culling.procedures.T2m2TPProcedure;
import net.mcreator.culling.procedures.T2m3TPProcedure;
import net.mcreator.culling.procedures.T2m4TPProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class Team2GUIButtonMessage {
	private final int buttonID, x, y, z;

	/**
	 * Reads in the same order buffer writes (buttonID, x, y, z), 16 bytes in all; reordering one
	 * side alone corrupts every later value.
	 */
	public Team2GUIButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public Team2GUIButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(Team2GUIButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(Team2GUIButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The action runs later on the main thread, while the packet is marked handled at once,
		// before that queued work runs.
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
		// Buttons 0 to 3 map in order to T2m1 through T2m4 TPProcedure, so button 2 runs
		// T2m3TPProcedure; any other number runs nothing.
		if (buttonID == 0) {
			T2m1TPProcedure.execute(world, entity);
		}
		if (buttonID == 1) {
			T2m2TPProcedure.execute(world, entity);
		}
		if (buttonID == 2) {
			T2m3TPProcedure.execute(world, entity);
		}
		if (buttonID == 3) {
			T2m4TPProcedure.execute(world, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		CullingMod.addNetworkMessage(Team2GUIButtonMessage.class, Team2GUIButtonMessage::buffer, Team2GUIButtonMessage::new, Team2GUIButtonMessage::handler);
	}
}
