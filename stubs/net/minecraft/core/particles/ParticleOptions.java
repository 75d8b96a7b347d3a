// Stand-in for the game/Forge class net.minecraft.core.particles.ParticleOptions: only the members this mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_(); // getType

    String m_5942_(); // writeToString
}
