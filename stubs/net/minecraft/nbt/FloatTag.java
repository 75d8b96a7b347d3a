// Stand-in for net.minecraft.nbt.FloatTag: a float value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) { return new FloatTag(data); } // host

    public byte m_7060_() { return 5; } // getId
    public Tag m_6426_() { return this; } // copy
    public Number m_8103_() { return data; } // getAsNumber
    public void write(DataOutput out) throws IOException { out.writeFloat(data); } // host
}
