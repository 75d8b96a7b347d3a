// Stand-in for the jujutsucraft mod's ParticleGeneratorProcedure: sends the named particle along the line from (x1, y1, z1) to
// (x2, y2, z2), amount particles spread by range.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleGeneratorProcedure {
    public static void execute(LevelAccessor world, double range, double amount, double angle, double speed, double x1, double x2,
            double y1, double y2, double z1, double z2, String particle) {
        if (!(world instanceof ServerLevel level) || particle == null)
            return;
        ResourceLocation id = ResourceLocation.m_135820_(particle);
        ParticleType<?> type = id == null ? null : ForgeRegistries.PARTICLE_TYPES.getValue(id);
        if (!(type instanceof SimpleParticleType options))
            return;
        int count = Math.max(1, (int) Math.round(amount));
        for (int i = 0; i < count; i++) {
            double t = count == 1 ? 0 : (double) i / (count - 1);
            level.m_8767_(options, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t, 1, range, range, range, speed);
        }
    }
}
