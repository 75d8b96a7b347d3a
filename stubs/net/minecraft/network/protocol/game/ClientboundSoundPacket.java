// Stand-in for net.minecraft.network.protocol.game.ClientboundSoundPacket: a sound played for a player (a plain value holder).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation sound;
    private final String source;
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;

    /**
     * Positions stay doubles here; the game's packet keeps them as integers in eighths of a block,
     * so its getters round.
     */
    public ClientboundSoundPacket(ResourceLocation sound, String source, double x, double y, double z, float volume, float pitch) { // host
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }

    public ResourceLocation getSound() { return sound; } // host
    public String getSource() { return source; } // host
    public double getX() { return x; } // host
    public double getY() { return y; } // host
    public double getZ() { return z; } // host
    public float getVolume() { return volume; } // host
    public float getPitch() { return pitch; } // host
}
