// Stand-in for the jujutsucraft mod's ChangeCurseEnergyProcedure: adds an amount to the player's pending cursed-energy change.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

public class ChangeCurseEnergyProcedure {
    public static void execute(Entity entity, double amount) {
        if (entity == null)
            return;
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.PlayerCursePowerChange = capability.PlayerCursePowerChange + amount;
            capability.syncPlayerVariables(entity);
        });
    }
}
