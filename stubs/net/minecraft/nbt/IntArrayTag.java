// Stand-in for net.minecraft.nbt.IntArrayTag: an int array tag (UUIDs are kept as four ints).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] m_128648_() { return data; } // getAsIntArray

    public byte m_7060_() { return TAG_INT_ARRAY; } // getId
    public Tag m_6426_() { return new IntArrayTag(data.clone()); } // copy
    public String m_7916_() { return Arrays.toString(data); } // getAsString
    public String toString() { return m_7916_(); }

    public void write(DataOutput out) throws IOException { // host
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    public int hashCode() { return Arrays.hashCode(data); }
}
