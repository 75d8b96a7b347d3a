// Stand-in for the game/Forge class net.minecraft.client.multiplayer.ClientPacketListener: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The local player's connection. Client and server share one process, so it reads the server directly. */
public class ClientPacketListener {
    private final MinecraftServer server;
    private final UUID localId;
    private ServerPlayer serverPlayer;
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) { // host
        this.serverPlayer = serverPlayer;
        this.server = serverPlayer.m_20194_();
        this.localId = serverPlayer.m_20148_();
    }

    public ServerPlayer hostServerPlayer() { // host: the local player's ServerPlayer (a new one after respawn), null once logged out
        if (server != null && server.m_6846_() != null)
            serverPlayer = server.m_6846_().m_11259_(localId);
        return serverPlayer;
    }

    public PlayerInfo m_104949_(UUID id) { // getPlayerInfo
        ServerPlayer player = server == null || server.m_6846_() == null ? null : server.m_6846_().m_11259_(id);
        if (player == null) {
            playerInfo.remove(id);
            return null;
        }
        PlayerInfo info = playerInfo.get(id);
        if (info == null || !info.m_105312_().getId().equals(player.m_36316_().getId())) {
            info = new PlayerInfo(player.m_36316_(), false);
            playerInfo.put(id, info);
        }
        info.m_105317_(player.f_8941_.m_9290_());
        return info;
    }
}
