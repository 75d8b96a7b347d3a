// Stand-in for the jujutsurebalanced mod's SyncSelfCTOverridePacket: sends a player their own technique override, as the culling mod reaches it.
package com.jujutsurebalanced.network;

import java.util.UUID;
import java.util.function.Supplier;

import com.google.gson.JsonParser;
import com.jujutsurebalanced.JujutsuRebalanced;
import com.jujutsurebalanced.data.CTData;
import com.jujutsurebalanced.data.PlayerCTOverrideManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SyncSelfCTOverridePacket {
    // The override the client last received for its own player; null when it has none.
    public static CTData clientSelfOverride;
    private final String json;

    public SyncSelfCTOverridePacket(String json) {
        this.json = json;
    }

    public static void pushToUuidIfOnline(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            return;
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player == null)
            return;
        CTData data = PlayerCTOverrideManager.getOverride(uuid);
        JujutsuRebalanced.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncSelfCTOverridePacket(data == null ? "" : data.toJson().toString()));
    }

    public static void encode(SyncSelfCTOverridePacket message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.json);
    }

    public static SyncSelfCTOverridePacket decode(FriendlyByteBuf buffer) {
        return new SyncSelfCTOverridePacket(buffer.m_130277_());
    }

    public static void handle(SyncSelfCTOverridePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> clientSelfOverride = message.json.isEmpty() ? null
                : CTData.fromJson(JsonParser.parseString(message.json).getAsJsonObject()));
        context.setPacketHandled(true);
    }
}
