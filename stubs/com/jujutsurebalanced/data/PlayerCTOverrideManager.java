// Stand-in for the jujutsurebalanced mod's PlayerCTOverrideManager: each player's technique override (CTData as JSON) and finger count,
// kept as world saved data of the overworld while a server runs.
package com.jujutsurebalanced.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PlayerCTOverrideManager {
    private static final String DATA_NAME = "jujutsurebalanced_ct_overrides";
    private static final Storage CLIENT = new Storage();

    private static Storage storage() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129783_() == null)
            return CLIENT;
        return server.m_129783_().m_8895_().m_164861_(Storage::load, Storage::new, DATA_NAME);
    }

    public static synchronized CTData getOverride(UUID uuid) {
        return storage().overrides.get(uuid);
    }

    public static synchronized CTData getOverrideForTechnique(UUID uuid, int technique) {
        CTData data = getOverride(uuid);
        return data != null && data.getTechniqueNumber() == technique ? data : null;
    }

    public static synchronized void setOverride(UUID uuid, CTData data) {
        Storage storage = storage();
        storage.overrides.put(uuid, data);
        storage.m_77762_(); // setDirty
    }

    public static synchronized void removeOverride(UUID uuid) {
        Storage storage = storage();
        if (storage.overrides.remove(uuid) != null)
            storage.m_77762_(); // setDirty
    }

    public static synchronized int getFingers(UUID uuid) {
        return storage().fingers.getOrDefault(uuid, 0);
    }

    public static synchronized void setFingers(UUID uuid, int fingers) {
        Storage storage = storage();
        storage.fingers.put(uuid, fingers);
        storage.m_77762_(); // setDirty
    }

    public static synchronized void save() {
        storage().m_77762_(); // setDirty: written with the world
    }

    public static class Storage extends SavedData {
        final Map<UUID, CTData> overrides = new HashMap<>();
        final Map<UUID, Integer> fingers = new HashMap<>();

        public static Storage load(CompoundTag tag) {
            Storage storage = new Storage();
            CompoundTag overrides = tag.m_128469_("Overrides");
            for (String key : overrides.m_128431_())
                storage.overrides.put(UUID.fromString(key), CTData.fromJson(JsonParser.parseString(overrides.m_128461_(key)).getAsJsonObject()));
            CompoundTag fingers = tag.m_128469_("Fingers");
            for (String key : fingers.m_128431_())
                storage.fingers.put(UUID.fromString(key), fingers.m_128451_(key));
            return storage;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) { // save
            CompoundTag overrides = new CompoundTag();
            this.overrides.forEach((uuid, data) -> overrides.m_128359_(uuid.toString(), data.toJson().toString()));
            tag.m_128365_("Overrides", overrides);
            CompoundTag fingers = new CompoundTag();
            this.fingers.forEach((uuid, count) -> fingers.m_128405_(uuid.toString(), count));
            tag.m_128365_("Fingers", fingers);
            return tag;
        }
    }
}
