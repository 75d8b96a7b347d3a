/*
 * Ends the match from the server side: it clears and syncs the world-level Zone flag, then
 * dispatches a fixed command list in order through a command source derived from the entity with
 * the argument 4. Client-side levels and entities with no server return before anything changes.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class LastGameProcedure {

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) {
            return;
        }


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

        // The border drops to 1000, players go into creative and then spectator, and EndGameFix
        // runs only after the border and modes are set.
        String[] commands = {
                "playsound minecraft:block.beacon.power_select master @a",
                "worldborder set 1000",
                "gamemode creative @a",
                "gamemode spectator @a",
                "EndGameFix"
        };

        for (String command : commands) {
            server.m_129892_().m_230957_(context, command);
        }
    }

}
