// Stand-in for the jujutsucraft mod's KeyStartTechniqueMessage: the start-technique key sent to the server; a press sets PRESS_Z and
// starts the selected technique, a release clears PRESS_Z.
package net.mcreator.jujutsucraft.network;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * On the server thread, type 0 sets PRESS_Z to true and then starts the technique. Type 1 only
 * clears PRESS_Z, and any other type or a null sender does nothing.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class KeyStartTechniqueMessage {
    final int type;

    public KeyStartTechniqueMessage(int type) {
        this.type = type;
    }

    public KeyStartTechniqueMessage(FriendlyByteBuf buffer) {
        this.type = buffer.readInt();
    }

    public static void buffer(KeyStartTechniqueMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.type);
    }

    public static void handler(KeyStartTechniqueMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> pressAction(context.getSender(), message.type));
        context.setPacketHandled(true);
    }

    public static void pressAction(ServerPlayer entity, int type) {
        if (entity == null)
            return;
        if (type == 0) {
            entity.getPersistentData().m_128379_("PRESS_Z", true);
            StartCursedTechniqueProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
        } else if (type == 1) {
            entity.getPersistentData().m_128379_("PRESS_Z", false);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftMod.addNetworkMessage(KeyStartTechniqueMessage.class, KeyStartTechniqueMessage::buffer, KeyStartTechniqueMessage::new,
                KeyStartTechniqueMessage::handler);
    }
}
