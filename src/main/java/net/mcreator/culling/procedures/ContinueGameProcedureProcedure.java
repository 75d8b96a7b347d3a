/*
 * Moves the match on from the server side: it clears the world-level Zone flag and syncs it, then
 * dispatches a fixed list of commands in order through a command source derived from the entity
 * with the argument 4.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ContinueGameProcedureProcedure {

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) {
            return;
        }


        // Client-side levels and entities with no server stop here, before the Zone flag is
        // touched.
        if (entity.m_9236_().m_5776_() || entity.m_20194_() == null) {
            return;
        }

        CullingModVariables.WorldVariables worldVariables = CullingModVariables.WorldVariables.get(world);
        worldVariables.Zone = false;
        worldVariables.syncData(world);

        MinecraftServer server = entity.m_20194_();
        var context = entity.m_20203_()
                .m_81325_(4)
                .m_81324_();

        // Order matters here: the sound and time change come first, then the border shrinks to
        // 1500, players pass through creative into spectator, and ContinueZoneFix runs last.
        String[] commands = {
                "playsound minecraft:block.beacon.power_select master @a",
                "time set 15000",
                "worldborder set 1500",
                "gamemode creative @a",
                "gamemode spectator @a",
                "ContinueZoneFix"
        };

        for (String command : commands) {
            server.m_129892_().m_230957_(context, command);
        }
    }

}
