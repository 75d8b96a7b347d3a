/*
 * Writes the entity's name string into the first empty one of four team-four slots in the shared
 * world variables, then syncs them.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class T4MakerProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		String name = entity.m_5446_().getString();
		// A name already in any slot returns here, so it is never stored twice and no sync is
		// sent.
		if (name.equals(CullingModVariables.WorldVariables.get(world).Team4Member1) || name.equals(CullingModVariables.WorldVariables.get(world).T4M2) || name.equals(CullingModVariables.WorldVariables.get(world).T4M3) || name.equals(CullingModVariables.WorldVariables.get(world).T4M4))
			return;
		// Slots fill in order; with all empty and name "A", Team4Member1 becomes "A". When all
		// four are full nothing is stored, but the sync still runs.
		if (CullingModVariables.WorldVariables.get(world).Team4Member1.equals("")) {
			CullingModVariables.WorldVariables.get(world).Team4Member1 = name;
		} else if (CullingModVariables.WorldVariables.get(world).T4M2.equals("")) {
			CullingModVariables.WorldVariables.get(world).T4M2 = name;
		} else if (CullingModVariables.WorldVariables.get(world).T4M3.equals("")) {
			CullingModVariables.WorldVariables.get(world).T4M3 = name;
		} else if (CullingModVariables.WorldVariables.get(world).T4M4.equals("")) {
			CullingModVariables.WorldVariables.get(world).T4M4 = name;
		}
		CullingModVariables.WorldVariables.get(world).syncData(world);
	}
}
