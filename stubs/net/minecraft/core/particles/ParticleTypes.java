// Stand-in for the game/Forge class net.minecraft.core.particles.ParticleTypes: only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleTypes {
    public static final SimpleParticleType f_123755_ = register("large_smoke", false); // LARGE_SMOKE
    public static final SimpleParticleType f_123765_ = register("squid_ink", true); // SQUID_INK
    public static final SimpleParticleType f_123789_ = register("reverse_portal", false); // REVERSE_PORTAL
    public static final SimpleParticleType f_123813_ = register("explosion", true); // EXPLOSION

    private static SimpleParticleType register(String path, boolean overrideLimiter) {
        SimpleParticleType type = new SimpleParticleType(overrideLimiter);
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", path), type);
        return type;
    }
}
