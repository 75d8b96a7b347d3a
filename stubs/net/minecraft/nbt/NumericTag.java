// Stand-in for net.minecraft.nbt.NumericTag: the common base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_(); // getAsNumber

    public int m_7047_() { return m_8103_().intValue(); } // getAsInt
    public long m_7046_() { return m_8103_().longValue(); } // getAsLong
    public float m_7057_() { return m_8103_().floatValue(); } // getAsFloat
    public double m_7061_() { return m_8103_().doubleValue(); } // getAsDouble
    public byte m_7063_() { return m_8103_().byteValue(); } // getAsByte

    public String m_7916_() { return String.valueOf(m_8103_()); } // getAsString
    public String toString() { return m_7916_(); }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    public int hashCode() { return m_8103_().hashCode(); }
}
