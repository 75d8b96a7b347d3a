/*
 * Registers the command CCGameStart, which is limited to permission level 2. It starts the game by
 * passing the command's level and source entity to StartGameProcedureProcedure.
 */
package net.mcreator.culling.command;

import net.mcreator.culling.procedures.StartGameProcedureProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class StartGameCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// Permission level 2 limits the command to operators and command blocks.
		event.getDispatcher().register(Commands.m_82127_("CCGameStart").requires(s -> s.m_6761_(2)).executes(arguments -> {
			Level world = arguments.getSource().getUnsidedLevel();

			double x = arguments.getSource().m_81371_().m_7096_();
			double y = arguments.getSource().m_81371_().m_7098_();
			double z = arguments.getSource().m_81371_().m_7094_();

			Entity sourceentity = arguments.getSource().m_81373_();
			// Console and other entity-less sources get a fake player when the level is a
			// ServerLevel, so the procedure receives an entity. In other cases the entity stays
			// null.
			if (sourceentity == null && world instanceof ServerLevel _servLevel)
				sourceentity = FakePlayerFactory.getMinecraft(_servLevel);
			Direction direction = Direction.DOWN;
			if (sourceentity != null)
				direction = sourceentity.m_6350_();

			StartGameProcedureProcedure.execute(world, sourceentity);
			// 0 is returned whatever the procedure did.
			return 0;
		}));
	}
}
