// Stand-in for the game/Forge class net.minecraft.nbt.ListTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    public byte m_7060_() { return TAG_LIST; } // getId
    public byte m_7264_() { return type; } // getElementType

    public ListTag m_6426_() { // copy
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag t : list) copy.list.add(t.m_6426_());
        return copy;
    }

    /**
     * Gives Java list text such as [1, 2]; Minecraft's ListTag gives SNBT instead.
     */
    public String m_7916_() { return list.toString(); } // getAsString
    public String toString() { return m_7916_(); }

    public void write(DataOutput out) throws IOException { // host
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    public int size() { return list.size(); }
    public Tag get(int index) { return list.get(index); }

    public Tag set(int index, Tag tag) {
        accept(tag);
        return list.set(index, tag);
    }

    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    private void accept(Tag tag) {
        if (tag.m_7060_() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == TAG_END || list.isEmpty()) {
            type = tag.m_7060_();
        } else if (type != tag.m_7060_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
    }

    public CompoundTag m_128728_(int index) { // getCompound
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    public String m_128778_(int index) { // getString
        // A non-string element gives "" in this stub; Minecraft's ListTag returns that element's
        // text form instead.
        if (index >= 0 && index < list.size() && list.get(index) instanceof StringTag s) return s.m_7916_();
        return "";
    }
}
