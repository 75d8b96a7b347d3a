/*
 * Plays a blood burst at a target after a successful hit: red particles around the body, then a
 * sound whose pitch varies a little. If either one is missing from the registry, it is skipped
 * without error.
 */
package net.mcreator.culling;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class HigurumaExecutionerBladeEffects {
    private static final ResourceLocation PARTICLE_ID = new ResourceLocation("jujutsucraft", "particle_blood_red");
    private static final ResourceLocation SOUND_ID = new ResourceLocation("culling", "blood");

    private HigurumaExecutionerBladeEffects() {
    }

    public static void playSuccessfulHit(ServerLevel level, LivingEntity target) {
        // Nothing plays for a null level or target, or for a target passing m_213877_.
        if (level == null || target == null || target.m_213877_()) {
            return;
        }
        spawnBlood(level, target);
        playBloodSound(level, target);
    }

    private static void spawnBlood(ServerLevel level, LivingEntity target) {
        ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(PARTICLE_ID);
        if (!(type instanceof SimpleParticleType particle)) {
            return;
        }

        // Minimum sizes give tiny entities a visible spread. Twelve particles rise from 65% of the
        // height; a 0.6-wide target spreads 0.18 sideways.
        double width = Math.max(0.25D, target.m_20205_());
        double height = Math.max(0.5D, target.m_20206_());
        level.m_8767_(particle, target.m_20185_(), target.m_20186_() + (height * 0.65D),
                target.m_20189_(), 12, width * 0.3D, height * 0.2D, width * 0.3D, 0.08D);
    }

    private static void playBloodSound(ServerLevel level, LivingEntity target) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(SOUND_ID);
        if (sound == null) {
            return;
        }
        // The pitch is 0.95 plus a tenth of a random float, so repeated hits sound slightly
        // different.
        float pitch = 0.95F + (level.f_46441_.m_188501_() * 0.1F);
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + (target.m_20206_() * 0.5D),
                target.m_20189_(), sound, SoundSource.PLAYERS, 1.0F, pitch);
    }
}
