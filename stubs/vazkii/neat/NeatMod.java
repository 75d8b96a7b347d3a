// Stand-in for the neat mod's main class: only its mod id; constructing it sets up the config.
package vazkii.neat;

import net.minecraftforge.fml.common.Mod;

@Mod("neat")
public class NeatMod {
    public static final String MOD_ID = "neat";

    public NeatMod() {
        NeatConfig.instance = new NeatConfig.Settings();
    }
}
