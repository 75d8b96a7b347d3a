// Stand-in for the game/Forge class net.minecraft.nbt.NbtUtils: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class NbtUtils {
    public static IntArrayTag m_129226_(UUID uuid) { // createUUID
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID m_129233_(Tag tag) { // loadUUID
        if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4");
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) { // writeGameProfile
        if (profile.getName() != null && !profile.getName().isEmpty()) tag.m_128359_("Name", profile.getName());
        if (profile.getId() != null) tag.m_128362_("Id", profile.getId());
        // Unlike Minecraft's writeGameProfile, this writes none of the profile's properties.
        return tag;
    }

    public static GameProfile m_129228_(CompoundTag tag) { // readGameProfile
        String name = tag.m_128425_("Name", Tag.TAG_STRING) ? tag.m_128461_("Name") : null;
        UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
        if (name == null && id == null) return null;
        // Unlike Minecraft's readGameProfile, this reads no "Properties" back.
        return new GameProfile(id, name);
    }
}
