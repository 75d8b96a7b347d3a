/*
 * Returns the Team2Member1 string from this level's world variables, unchanged, for display or
 * checks.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.world.level.LevelAccessor;

public class T2Maker1Procedure {
	public static String execute(LevelAccessor world) {
		return (CullingModVariables.WorldVariables.get(world).Team2Member1);
	}
}
