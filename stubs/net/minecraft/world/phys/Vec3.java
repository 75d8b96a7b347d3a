// Stand-in for the game/Forge class net.minecraft.world.phys.Vec3: only the members this mod calls.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0.0, 0.0, 0.0); // ZERO
    public final double f_82479_; // x
    public final double f_82480_; // y
    public final double f_82481_; // z
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Uses double-precision Math.cos and Math.sin, while the game computes these in float through
     * its Mth lookup table, so results can differ slightly.
     */
    public static Vec3 m_82498_(float xRot, float yRot) { // directionFromRotation
        float yc = (float) Math.cos(-yRot * (Math.PI / 180.0) - Math.PI);
        float ys = (float) Math.sin(-yRot * (Math.PI / 180.0) - Math.PI);
        float xc = (float) -Math.cos(-xRot * (Math.PI / 180.0));
        float xs = (float) Math.sin(-xRot * (Math.PI / 180.0));
        return new Vec3(ys * xc, xs, yc * xc);
    }

    public Vec3 m_82549_(Vec3 o) { return new Vec3(x + o.x, y + o.y, z + o.z); } // add
    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); } // add
    public Vec3 m_82546_(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); } // subtract
    public Vec3 m_82490_(double f) { return new Vec3(x * f, y * f, z * f); } // scale
    public Vec3 m_82541_() { // normalize
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-4 ? f_82478_ : new Vec3(x / len, y / len, z / len);
    }
    public double m_82526_(Vec3 o) { return x * o.x + y * o.y + z * o.z; } // dot
    public double m_82553_() { return Math.sqrt(m_82556_()); } // length
    public double m_82556_() { return x * x + y * y + z * z; } // lengthSqr
    public double m_165925_() { return x * x + z * z; } // horizontalDistanceSqr
    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); } // distanceTo
    public double m_82557_(Vec3 o) { // distanceToSqr
        double dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 add(Vec3 o) { return m_82549_(o); }
    public Vec3 scale(double f) { return m_82490_(f); }
    public Vec3 normalize() { return m_82541_(); }
    public Vec3 subtract(Vec3 o) { return m_82546_(o); }
    public double distanceToSqr(Vec3 o) { return m_82557_(o); }
    public double lengthSqr() { return m_82556_(); }
    public double distanceTo(Vec3 o) { return m_82554_(o); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
