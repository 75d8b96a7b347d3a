// Stand-in for the jujutsucraft mod's SelectKashimoProcedure: gives the player technique 7 and its CE maximum (the jujutsurebalanced rank cap), as the character draft reaches it.
package net.mcreator.jujutsucraft.procedures;

import com.jujutsurebalanced.data.CTResolver;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectKashimoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.PlayerCurseTechnique = 7;
            capability.PlayerCurseTechnique2 = 0;
            capability.SecondTechnique = false;
            capability.PlayerSelectCurseTechnique = 0;
            capability.PlayerCursePowerMAX = CTResolver.resolveCeMaxForPlayer(entity);
            capability.syncPlayerVariables(entity);
        });
    }
}
