// Stand-in for the bettercombat mod's main class: only its mod id.
package net.bettercombat;

import net.minecraftforge.fml.common.Mod;

@Mod("bettercombat")
public class BetterCombat {
    public static final String MODID = "bettercombat";

    public BetterCombat() {
    }
}
