// Stand-in for the game/Forge class net.minecraft.nbt.CompoundTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Keys keep insertion order here, so write and toString follow the order of the puts;
        // Minecraft's CompoundTag keeps its tags in a HashMap, where key order is not defined.
        this.tags = new LinkedHashMap<>();
    }

    public byte m_7060_() { return TAG_COMPOUND; } // getId

    public CompoundTag m_6426_() { // copy
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    /**
     * Gives Java map text such as {a=1} for both getAsString and toString; Minecraft's CompoundTag
     * gives SNBT instead, such as {a:1b}.
     */
    public String m_7916_() { return toString(); } // getAsString
    public String toString() { return tags.toString(); }
    public boolean equals(Object o) { return o instanceof CompoundTag t && t.tags.equals(tags); }
    public int hashCode() { return tags.hashCode(); }

    public void write(DataOutput out) throws IOException { // host
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Set<String> m_128431_() { return tags.keySet(); } // getAllKeys
    public boolean m_128456_() { return tags.isEmpty(); } // isEmpty

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); } // put
    public Tag put(String key, Tag value) { return m_128365_(key, value); }
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.valueOf((byte) (value ? 1 : 0))); } // putBoolean
    public void putBoolean(String key, boolean value) { m_128379_(key, value); }
    public void m_128405_(String key, int value) { tags.put(key, IntTag.valueOf(value)); } // putInt
    public void putInt(String key, int value) { m_128405_(key, value); }
    public void m_128356_(String key, long value) { tags.put(key, LongTag.valueOf(value)); } // putLong
    public void putLong(String key, long value) { m_128356_(key, value); }
    public void m_128350_(String key, float value) { tags.put(key, FloatTag.valueOf(value)); } // putFloat
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); } // putDouble
    public void putDouble(String key, double value) { m_128347_(key, value); }
    public void m_128359_(String key, String value) { tags.put(key, StringTag.valueOf(value)); } // putString
    public void putString(String key, String value) { m_128359_(key, value); }
    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); } // putIntArray
    public void m_128362_(String key, UUID value) { tags.put(key, NbtUtils.m_129226_(value)); } // putUUID
    public void putUUID(String key, UUID value) { m_128362_(key, value); }

    public Tag m_128423_(String key) { return tags.get(key); } // get
    public Tag get(String key) { return m_128423_(key); }

    public byte m_128435_(String key) { // getTagType
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains
    public boolean contains(String key) { return m_128441_(key); }

    public boolean m_128425_(String key, int type) { // contains
        int found = m_128435_(key);
        if (found == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return found >= TAG_BYTE && found <= TAG_DOUBLE;
    }

    public boolean contains(String key, int type) { return m_128425_(key, type); }

    private NumericTag number(String key) {
        return m_128425_(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null;
    }

    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); } // getByte
    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); } // getInt
    public int getInt(String key) { return m_128451_(key); }
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.m_7046_(); } // getLong
    public long getLong(String key) { return m_128454_(key); }
    public float m_128457_(String key) { NumericTag n = number(key); return n == null ? 0F : n.m_7057_(); } // getFloat
    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0D : n.m_7061_(); } // getDouble
    public double getDouble(String key) { return m_128459_(key); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean
    public boolean getBoolean(String key) { return m_128471_(key); }

    public String m_128461_(String key) { return m_128425_(key, TAG_STRING) ? tags.get(key).m_7916_() : ""; } // getString
    public String getString(String key) { return m_128461_(key); }

    public int[] m_128465_(String key) { // getIntArray
        return m_128425_(key, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(key)).m_128648_() : new int[0];
    }

    public CompoundTag m_128469_(String key) { // getCompound
        return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    public CompoundTag getCompound(String key) { return m_128469_(key); }

    public ListTag m_128437_(String key, int type) { // getList
        if (m_128435_(key) == TAG_LIST) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == type) return list;
        }
        return new ListTag();
    }

    public boolean m_128403_(String key) { // hasUUID
        Tag tag = tags.get(key);
        return tag instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    public boolean hasUUID(String key) { return m_128403_(key); }
    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); } // getUUID
    public UUID getUUID(String key) { return m_128342_(key); }

    public void m_128473_(String key) { tags.remove(key); } // remove
    public void remove(String key) { m_128473_(key); }

    public CompoundTag m_128391_(CompoundTag other) { // merge
        for (String key : other.tags.keySet()) {
            Tag value = other.tags.get(key);
            if (value instanceof CompoundTag c && m_128425_(key, TAG_COMPOUND)) {
                m_128469_(key).m_128391_(c);
            } else {
                tags.put(key, value.m_6426_());
            }
        }
        return this;
    }
}
