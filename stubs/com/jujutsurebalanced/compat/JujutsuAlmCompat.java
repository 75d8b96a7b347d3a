// Stand-in for the jujutsurebalanced mod's JujutsuAlmCompat: whether a technique is managed by jujutsualm (the overall config lists them).
package com.jujutsurebalanced.compat;

import com.jujutsurebalanced.data.OverallConfigManager;

import net.minecraftforge.fml.ModList;

public class JujutsuAlmCompat {
    public static boolean isAlmManagedTechnique(int technique) {
        return ModList.get().isLoaded("jujutsualm") && OverallConfigManager.getConfig().getAlmManagedTechniques().contains(technique);
    }
}
