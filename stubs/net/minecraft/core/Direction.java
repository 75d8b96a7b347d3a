// Stand-in for the game/Forge class net.minecraft.core.Direction: only the members this mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int m_122429_() { return stepX; } // getStepX
    public int m_122430_() { return stepY; } // getStepY
    public int m_122431_() { return stepZ; } // getStepZ
    public Axis m_122434_() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; } // getAxis
    public AxisDirection m_122421_() { // getAxisDirection
        return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }
    public Direction m_122424_() { // getOpposite
        for (Direction d : values())
            if (d.stepX == -stepX && d.stepY == -stepY && d.stepZ == -stepZ) return d;
        return this;
    }

    public enum Axis { X, Y, Z;
    }

    public enum AxisDirection { POSITIVE, NEGATIVE;
    }
}
