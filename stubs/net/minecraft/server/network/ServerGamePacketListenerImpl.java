// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; packets sent are recorded,
// and a stop-sound packet to the local player reaches its client's sound manager.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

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

    public void m_9829_(Packet<?> packet) { // send
        sentPackets.add(packet);
        Minecraft client = Minecraft.m_91087_();
        if (packet instanceof ClientboundStopSoundPacket stop && client.f_91074_ != null && client.f_91074_.m_20148_().equals(f_9743_.m_20148_())) {
            SoundSource source = null; // none named: every source
            for (SoundSource each : SoundSource.values())
                if (each.m_12676_().equals(stop.getSource())) source = each;
            client.m_91106_().m_120386_(stop.getName(), source);
        }
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) { // teleport
        // The player moves at once; the game also sends a position packet and waits for the client
        // to confirm it.
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}
