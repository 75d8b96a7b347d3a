// Stand-in for the game class net.minecraft.world.level.border.WorldBorder: only the members this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double lerpFrom = 5.9999968E7;
    private double lerpTo = 5.9999968E7;
    private long lerpDuration;
    private long lerpElapsed;

    public double m_6347_() { return centerX; } // getCenterX
    public double m_6345_() { return centerZ; } // getCenterZ

    public void m_61949_(double x, double z) { // setCenter
        centerX = x;
        centerZ = z;
    }

    public double m_61959_() { // getSize
        if (lerpElapsed >= lerpDuration) return lerpTo;
        return lerpFrom + (lerpTo - lerpFrom) * ((double) lerpElapsed / lerpDuration);
    }

    public void m_61917_(double size) { // setSize
        lerpFrom = lerpTo = size;
        lerpDuration = lerpElapsed = 0L;
    }

    public void m_61919_(double from, double to, long millis) { // lerpSizeBetween
        lerpFrom = from;
        lerpTo = to;
        lerpDuration = millis;
        lerpElapsed = 0L;
    }

    public long m_61960_() { return Math.max(0L, lerpDuration - lerpElapsed); } // getLerpRemainingTime

    /**
     * Time here passes only through these calls, while the game's moving border follows the system
     * clock, so without tick() a lerp never advances.
     */
    public void tick() { // host: one game tick is 50 ms of a moving border
        if (lerpElapsed < lerpDuration) lerpElapsed = Math.min(lerpDuration, lerpElapsed + 50L);
    }

    public double m_61955_() { return Math.max(-2.9999984E7, centerX - m_61959_() / 2.0); } // getMinX
    public double m_61956_() { return Math.max(-2.9999984E7, centerZ - m_61959_() / 2.0); } // getMinZ
    public double m_61957_() { return Math.min(2.9999984E7, centerX + m_61959_() / 2.0); } // getMaxX
    public double m_61958_() { return Math.min(2.9999984E7, centerZ + m_61959_() / 2.0); } // getMaxZ

    public boolean m_61937_(BlockPos pos) { // isWithinBounds
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean m_61935_(AABB box) { // isWithinBounds
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }

    public boolean isWithinBounds(BlockPos pos) { return m_61937_(pos); }
}
