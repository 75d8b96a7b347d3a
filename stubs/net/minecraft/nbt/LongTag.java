// Stand-in for net.minecraft.nbt.LongTag: a long value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) { return new LongTag(data); } // host

    public byte m_7060_() { return 4; } // getId
    public Tag m_6426_() { return this; } // copy
    public Number m_8103_() { return data; } // getAsNumber
    public void write(DataOutput out) throws IOException { out.writeLong(data); } // host
}
