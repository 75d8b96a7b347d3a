// Stand-in for the ragdollcorpses mod's main class (mod id corpsebound): only its mod id; constructing it loads the server config.
package dev.ragdollcorpses;

import dev.ragdollcorpses.config.ServerConfig;
import net.minecraftforge.fml.common.Mod;

@Mod("corpsebound")
public class Corpsebound {
    public static final String MODID = "corpsebound";

    public Corpsebound() {
        ServerConfig.SPEC.load();
    }
}
