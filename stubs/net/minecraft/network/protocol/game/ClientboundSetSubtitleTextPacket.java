// Stand-in for net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket: the subtitle text sent to a player (a plain value holder).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetSubtitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetSubtitleTextPacket(Component text) {
        this.text = text;
    }

    public Component getText() { return text; } // host
}
