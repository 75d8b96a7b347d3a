// Stand-in for net.minecraft.network.protocol.game.ClientboundStopSoundPacket: stops sounds for a player (a plain value holder).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final String source;

    public ClientboundStopSoundPacket(ResourceLocation name, String source) { // host: either may be null (all)
        this.name = name;
        this.source = source;
    }

    public ResourceLocation getName() { return name; } // host
    public String getSource() { return source; } // host
}
