// Stand-in for the game/Forge class net.minecraft.core.particles.SimpleParticleType: only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class SimpleParticleType extends net.minecraft.core.particles.ParticleType<net.minecraft.core.particles.SimpleParticleType> implements net.minecraft.core.particles.ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    public SimpleParticleType m_6012_() { return this; } // getType

    /**
     * An unregistered type gives the text null here, where the game's call would throw.
     */
    public String m_5942_() { // writeToString
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(this);
        return String.valueOf(id);
    }
}
