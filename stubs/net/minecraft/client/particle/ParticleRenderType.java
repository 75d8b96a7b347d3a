// Stand-in for the game/Forge class net.minecraft.client.particle.ParticleRenderType: only the members this mod calls.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType f_107430_ = new Named("PARTICLE_SHEET_OPAQUE"); // PARTICLE_SHEET_OPAQUE
    ParticleRenderType f_107431_ = new Named("PARTICLE_SHEET_TRANSLUCENT"); // PARTICLE_SHEET_TRANSLUCENT

    record Named(String name) implements ParticleRenderType { // host: nothing renders, a type is only its name
        @Override
        public String toString() {
            return name;
        }
    }
}
