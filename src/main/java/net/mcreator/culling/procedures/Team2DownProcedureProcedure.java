/*
 * Takes one life from Team2Lives and syncs the change. It then reports the rounded count only to a
 * player on the server side.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class Team2DownProcedureProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Unlike the other teams, this value is not rounded first. So 2.6 becomes 1.6, which the
		// message shows as 2. There is no lower bound.
		CullingModVariables.WorldVariables.get(world).Team2Lives = CullingModVariables.WorldVariables.get(world).Team2Lives - 1;
		CullingModVariables.WorldVariables.get(world).syncData(world);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Life removed! Current lives: " + Math.round(CullingModVariables.WorldVariables.get(world).Team2Lives)), false);
	}
}
