// Stand-in for the game class net.minecraft.world.entity.ai.control.MoveControl: a mob's wanted position, kept as state.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob f_24974_; // mob
    protected double f_24975_, f_24976_, f_24977_; // wantedX, wantedY, wantedZ
    protected double f_24978_; // speedModifier
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) { // setWantedPosition
        f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed;
        hasWanted = true;
    }
    public boolean m_24995_() { return hasWanted; } // hasWanted
    public double m_25000_() { return f_24975_; } // getWantedX
    public double m_25001_() { return f_24976_; } // getWantedY
    public double m_25002_() { return f_24977_; } // getWantedZ
}
