/*
 * Calls PhysicalAttackChargeSystem.initializeNetwork during mod common setup.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public class PhysicalAttackChargeBootstrap {
	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		PhysicalAttackChargeSystem.initializeNetwork();
	}
}
