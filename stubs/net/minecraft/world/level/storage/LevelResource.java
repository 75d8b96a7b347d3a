// Stand-in for the game/Forge class net.minecraft.world.level.storage.LevelResource: only the members this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource("."); // ROOT
    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String m_78187_() { return id; } // getId

    @Override
    public String toString() { return "/" + id; }
}
