/*
 * Returns the InCombat flag of the level's first player whose name string equals the stored T2M3
 * slot, or true when the slot is empty or no player matches.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TaggedT2m3Procedure {
	public static boolean execute(Level world) {
		String name = CullingModVariables.WorldVariables.get(world).T2M3;
		if (name.equals(""))
			return true;
		for (Player player : world.m_6907_()) {
			if (player.m_5446_().getString().equals(name))
				return (player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat;
		}
		return true;
	}
}
