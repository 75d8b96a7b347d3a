// Stand-in for the jujutsucraft mod's PlayAnimationIfPossibleProcedure: starts the player animation chosen by the animation attributes;
// animations are only drawn, so nothing happens here.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class PlayAnimationIfPossibleProcedure {
    public static void execute(LevelAccessor world, DamageSource damagesource, Entity entity) {
    }
}
