// Stand-in for the jujutsucraft mod's KeyChangeTechniqueMessage: the change-technique key sent to the server; a press steps the selection.
package net.mcreator.jujutsucraft.network;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries one int across the network. On the server thread, only type 0 with a non-null sender
 * runs the change-technique procedure, and every other value is dropped.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class KeyChangeTechniqueMessage {
    final int type;

    public KeyChangeTechniqueMessage(int type) {
        this.type = type;
    }

    public KeyChangeTechniqueMessage(FriendlyByteBuf buffer) {
        this.type = buffer.readInt();
    }

    public static void buffer(KeyChangeTechniqueMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.type);
    }

    public static void handler(KeyChangeTechniqueMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> pressAction(context.getSender(), message.type));
        context.setPacketHandled(true);
    }

    public static void pressAction(ServerPlayer entity, int type) {
        if (entity != null && type == 0)
            KeyChangeTechniqueOnKeyPressedProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftMod.addNetworkMessage(KeyChangeTechniqueMessage.class, KeyChangeTechniqueMessage::buffer, KeyChangeTechniqueMessage::new,
                KeyChangeTechniqueMessage::handler);
    }
}
