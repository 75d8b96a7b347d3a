// Stand-in for the game/Forge class net.minecraftforge.fml.loading.FMLPaths: only the members this mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // The game folder is the working directory, as with a launched game.
        return Paths.get("").toAbsolutePath().resolve(relative);
    }
}
