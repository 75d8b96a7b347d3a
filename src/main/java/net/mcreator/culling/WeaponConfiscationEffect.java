/*
 * Holds only the resource id culling:weapon_confiscation, and the private constructor prevents
 * instances.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;

public final class WeaponConfiscationEffect {
	public static final ResourceLocation ID =
			new ResourceLocation("culling", "weapon_confiscation");

	private WeaponConfiscationEffect() {
	}
}
