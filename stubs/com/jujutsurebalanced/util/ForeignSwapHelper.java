// Stand-in for the jujutsurebalanced mod's ForeignSwapHelper: only the technique a player shows, as the culling mod reaches it.
package com.jujutsurebalanced.util;

import com.jujutsurebalanced.data.CTResolver;

import net.minecraft.world.entity.Entity;

public class ForeignSwapHelper {
    public static int getVisibleTechnique(Entity entity) {
        return CTResolver.getCurrentTechniqueNumber(entity);
    }
}
