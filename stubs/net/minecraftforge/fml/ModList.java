// Stand-in for the game/Forge class net.minecraftforge.fml.ModList: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = Collections.synchronizedSet(new LinkedHashSet<>());

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    void add(String modId) { // host: called by the ModLoader for each @Mod found
        loaded.add(modId);
    }

    public Set<String> modIds() { // host
        return Collections.unmodifiableSet(loaded);
    }
}
