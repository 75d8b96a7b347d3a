// Stand-in for net.minecraft.nbt.StringTag: a text value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) { return new StringTag(data); } // host

    public byte m_7060_() { return TAG_STRING; } // getId
    public Tag m_6426_() { return this; } // copy
    public String m_7916_() { return data; } // getAsString
    public void write(DataOutput out) throws IOException { out.writeUTF(data); } // host
    /**
     * Adds no escaping, unlike Minecraft's StringTag, which escapes quotes and backslashes.
     */
    public String toString() { return '"' + data + '"'; }
    public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }
    public int hashCode() { return data.hashCode(); }
}
