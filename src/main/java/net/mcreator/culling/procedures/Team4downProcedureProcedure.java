/*
 * Takes one life from Team4Lives and syncs the change. It then reports the new count only to a
 * player on the server side. Any other entity changes the count silently.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class Team4downProcedureProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The stored value is rounded before subtracting, so 2.6 becomes 2. There is no lower
		// bound, so it can go negative.
		CullingModVariables.WorldVariables.get(world).Team4Lives = Math.round(CullingModVariables.WorldVariables.get(world).Team4Lives) - 1;
		CullingModVariables.WorldVariables.get(world).syncData(world);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Life removed! Current lives: " + Math.round(CullingModVariables.WorldVariables.get(world).Team4Lives)), false);
	}
}
