/*
 * Links each particle type to the client factory that draws it. The handler runs only on the
 * physical client, so the client particle classes are never loaded on a dedicated server.
 */
package net.mcreator.culling.init;

import net.mcreator.culling.client.particle.DashlinesParticle;
import net.mcreator.culling.client.particle.FlashstepParticle;
import net.mcreator.culling.client.particle.FlowsparkParticle;
import net.mcreator.culling.client.particle.GuardbreakParticle;
import net.mcreator.culling.client.particle.PerfectBlockSparkParticle;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CullingModParticles {
	@SubscribeEvent
	public static void registerParticles(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(CullingModParticleTypes.FLOWSPARK.get(), FlowsparkParticle::provider);
		event.registerSpriteSet(CullingModParticleTypes.DASHLINES.get(), DashlinesParticle::provider);
		event.registerSpriteSet(CullingModParticleTypes.FLASHSTEP.get(), FlashstepParticle::provider);
		event.registerSpriteSet(CullingModParticleTypes.GUARDBREAK.get(), GuardbreakParticle::provider);
		event.registerSpriteSet(CullingModParticleTypes.PERFECT_BLOCK_SPARK.get(), PerfectBlockSparkParticle::provider);
	}
}
