/*
 * Reports whether the entity's CombatTimer in its player-variables capability is above zero; a
 * null entity gives false, and a missing capability falls back to a new PlayerVariables.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.world.entity.Entity;

public class CombatInGameOverlayProcedure {

    public static boolean execute(Entity entity) {
        if (entity == null) {
            return false;
        }
        return entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables()).CombatTimer > 0;
    }

}
