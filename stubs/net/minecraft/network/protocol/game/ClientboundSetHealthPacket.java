// Stand-in for the game/Forge class net.minecraft.network.protocol.game.ClientboundSetHealthPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetHealthPacket implements Packet<ClientGamePacketListener> {
    private final float health;
    private final int food;
    private final float saturation;

    public ClientboundSetHealthPacket(float health, int food, float saturation) {
        this.health = health;
        this.food = food;
        this.saturation = saturation;
    }

    public float getHealth() { return health; } // host
    public int getFood() { return food; } // host
    public float getSaturation() { return saturation; } // host
}
