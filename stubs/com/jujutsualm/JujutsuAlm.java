// Stand-in for the jujutsualm mod's main class: only its mod id.
package com.jujutsualm;

import net.minecraftforge.fml.common.Mod;

@Mod("jujutsualm")
public class JujutsuAlm {
    public static final String MODID = "jujutsualm";

    public JujutsuAlm() {
    }
}
