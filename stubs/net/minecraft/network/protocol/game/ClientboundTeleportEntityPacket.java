// Stand-in for the game/Forge class net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        // Rotations stay floats here; the game's packet packs each into a byte, in steps of
        // 360/256 degrees.
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
        this.onGround = entity.m_20096_();
    }

    public int getId() { return id; } // host
    public double getX() { return x; } // host
    public double getY() { return y; } // host
    public double getZ() { return z; } // host
    public float getYRot() { return yRot; } // host
    public float getXRot() { return xRot; } // host
    public boolean isOnGround() { return onGround; } // host
}
