// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; packets sent are recorded.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer f_9743_; // player
    private final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    public List<Packet<?>> sentPackets() { return sentPackets; } // host

    public void m_9829_(Packet<?> packet) { sentPackets.add(packet); } // send

    public void m_9774_(double x, double y, double z, float yRot, float xRot) { // teleport
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}
