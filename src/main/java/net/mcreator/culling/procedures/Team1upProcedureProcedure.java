/*
 * Adds one life to Team1Lives and syncs the change. It then reports the new count only to a player
 * on the server side. Any other entity changes the count silently.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class Team1upProcedureProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The stored value is rounded before adding, so 2.4 becomes 3. There is no upper bound.
		CullingModVariables.WorldVariables.get(world).Team1Lives = Math.round(CullingModVariables.WorldVariables.get(world).Team1Lives) + 1;
		CullingModVariables.WorldVariables.get(world).syncData(world);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Life added! Current lives: " + Math.round(CullingModVariables.WorldVariables.get(world).Team1Lives)), false);
	}
}
