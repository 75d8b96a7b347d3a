// Stand-in for the game class net.minecraft.world.entity.ai.navigation.PathNavigation: a mob's walk target, kept as state.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob f_26494_; // mob
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.f_26494_ = mob;
    }

    public boolean m_26519_(double x, double y, double z, double speed) { // moveTo
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }
    public void m_26573_() { target = null; } // stop
    public boolean m_26571_() { return target == null; } // isDone
    public Vec3 targetHost() { return target; } // host
    public double speedHost() { return speed; } // host
}
