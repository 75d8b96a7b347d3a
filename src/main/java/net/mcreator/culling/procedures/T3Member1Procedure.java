/*
 * Returns the Team3Member1 string from this level's world variables, unchanged, for display or
 * checks.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.world.level.LevelAccessor;

public class T3Member1Procedure {
	public static String execute(LevelAccessor world) {
		return (CullingModVariables.WorldVariables.get(world).Team3Member1);
	}
}
