/*
 * Registers the mod's particle types, each a SimpleParticleType carrying no extra data. The
 * client-side provider registration attaches sprite-based factories to these same fields.
 */
package net.mcreator.culling.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CullingModParticleTypes {
	public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "culling");
	/**
	 * The true argument lets this particle bypass the client's particle limiter, so it still shows
	 * where particles built with false may be dropped. FLASHSTEP also passes true; the other three
	 * pass false.
	 */
	public static final RegistryObject<SimpleParticleType> FLOWSPARK = REGISTRY.register("flowspark", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> DASHLINES = REGISTRY.register("dashlines", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> FLASHSTEP = REGISTRY.register("flashstep", () -> new SimpleParticleType(true));
	public static final RegistryObject<SimpleParticleType> GUARDBREAK = REGISTRY.register("guardbreak", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> PERFECT_BLOCK_SPARK = REGISTRY.register("perfect_block_spark", () -> new SimpleParticleType(false));
}
