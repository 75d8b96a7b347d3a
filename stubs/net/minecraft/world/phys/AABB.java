// Stand-in for the game/Forge class net.minecraft.world.phys.AABB: only the members this mod calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

/**
 * There is no equals or hashCode here, so two boxes with the same bounds are not equal, unlike the
 * game's AABB, which compares the six bounds.
 */
public class AABB {
    public final double f_82288_; // minX
    public final double f_82289_; // minY
    public final double f_82290_; // minZ
    public final double f_82291_; // maxX
    public final double f_82292_; // maxY
    public final double f_82293_; // maxZ
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = this.minX = Math.min(x1, x2);
        this.f_82289_ = this.minY = Math.min(y1, y2);
        this.f_82290_ = this.minZ = Math.min(z1, z2);
        this.f_82291_ = this.maxX = Math.max(x1, x2);
        this.f_82292_ = this.maxY = Math.max(y1, y2);
        this.f_82293_ = this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB m_82377_(double dx, double dy, double dz) { // inflate
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB m_82400_(double d) { return m_82377_(d, d, d); } // inflate
    public AABB m_82406_(double d) { return m_82400_(-d); } // deflate
    public AABB m_82369_(Vec3 v) { // expandTowards
        double x1 = minX, y1 = minY, z1 = minZ, x2 = maxX, y2 = maxY, z2 = maxZ;
        if (v.x < 0) x1 += v.x; else x2 += v.x;
        if (v.y < 0) y1 += v.y; else y2 += v.y;
        if (v.z < 0) z1 += v.z; else z2 += v.z;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }
    public AABB m_82386_(double dx, double dy, double dz) { // move
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB m_82383_(Vec3 v) { return m_82386_(v.x, v.y, v.z); } // move
    public AABB m_82338_(BlockPos p) { return m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()); } // move
    public AABB m_82367_(AABB o) { // minmax
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    public boolean m_82381_(AABB o) { // intersects
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
    public boolean m_82390_(Vec3 v) { // contains
        return v.x >= minX && v.x < maxX && v.y >= minY && v.y < maxY && v.z >= minZ && v.z < maxZ;
    }
    public Vec3 m_82399_() { return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0); } // getCenter
    public double m_82362_() { return maxX - minX; } // getXsize
    public double m_82376_() { return maxY - minY; } // getYsize
    public double m_82385_() { return maxZ - minZ; } // getZsize
    public double m_82309_() { return (m_82362_() + m_82376_() + m_82385_()) / 3.0; } // getSize

    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) { // clip: where the segment enters the box
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double[] p = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-7) {
                if (p[i] < lo[i] || p[i] > hi[i]) return Optional.empty();
            } else {
                double t1 = (lo[i] - p[i]) / d[i], t2 = (hi[i] - p[i]) / d[i];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
            }
        }
        if (enter < 0.0 || enter > 1.0 || enter > exit) return Optional.empty();
        return Optional.of(new Vec3(p[0] + d[0] * enter, p[1] + d[1] * enter, p[2] + d[2] * enter));
    }

    public AABB inflate(double d) { return m_82400_(d); }
    public Vec3 getCenter() { return m_82399_(); }
    public AABB move(BlockPos p) { return m_82338_(p); }
    public boolean contains(Vec3 v) { return m_82390_(v); }
    public Optional<Vec3> clip(Vec3 from, Vec3 to) { return m_82371_(from, to); }

    @Override
    public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
