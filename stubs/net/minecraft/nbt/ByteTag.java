// Stand-in for net.minecraft.nbt.ByteTag: a byte value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) { return new ByteTag(data); } // host

    public byte m_7060_() { return 1; } // getId
    public Tag m_6426_() { return this; } // copy
    public Number m_8103_() { return data; } // getAsNumber
    public void write(DataOutput out) throws IOException { out.writeByte(data); } // host
}
