// Stand-in for net.minecraft.nbt.IntTag: a int value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) { return new IntTag(data); } // host

    public byte m_7060_() { return 3; } // getId
    public Tag m_6426_() { return this; } // copy
    public Number m_8103_() { return data; } // getAsNumber
    public void write(DataOutput out) throws IOException { out.writeInt(data); } // host
}
