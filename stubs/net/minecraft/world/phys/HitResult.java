// Stand-in for the game/Forge class net.minecraft.world.phys.HitResult: only the members this mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 f_82445_; // location

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }


    public abstract Type m_6662_(); // getType

    public enum Type {
        MISS, BLOCK, ENTITY;
    }
}
