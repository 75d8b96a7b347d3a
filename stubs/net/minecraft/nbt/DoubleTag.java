// Stand-in for net.minecraft.nbt.DoubleTag: a double value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) { return new DoubleTag(data); } // host

    public byte m_7060_() { return 6; } // getId
    public Tag m_6426_() { return this; } // copy
    public Number m_8103_() { return data; } // getAsNumber
    public void write(DataOutput out) throws IOException { out.writeDouble(data); } // host
}
