// Stand-in for the jujutsucraft mod's DeadlySentencingActiveProcedure: one step of the native verdict presentation, which only shows
// the gavel strike; it plays the gavel sound at the judge.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class DeadlySentencingActiveProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity != null && world instanceof Level level)
            level.m_6263_(null, x, y, z, JujutsucraftModSounds.GAVEL.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
    }
}
