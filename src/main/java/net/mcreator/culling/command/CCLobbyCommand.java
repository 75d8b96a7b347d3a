/*
 * Registers a CCLobby command that hands the source's level and entity to LobbySpawnProcedure and
 * always returns 0.
 */
package net.mcreator.culling.command;

import net.mcreator.culling.procedures.LobbySpawnProcedure;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class CCLobbyCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// Only sources for which m_6761_(2) returns true may run it.
		event.getDispatcher().register(Commands.m_82127_("CCLobby").requires(s -> s.m_6761_(2)).executes(arguments -> {
			Level world = arguments.getSource().getUnsidedLevel();

			Entity sourceentity = arguments.getSource().m_81373_();
			// A source with no entity on a server level gets a FakePlayer in its place; on any
			// other level the procedure may still receive null.
			if (sourceentity == null && world instanceof ServerLevel _servLevel)
				sourceentity = FakePlayerFactory.getMinecraft(_servLevel);

			LobbySpawnProcedure.execute(world, sourceentity);
			return 0;
		}));
	}
}
