/*
 * Calls HakariBindingVowSystem.initializeNetwork reflectively during common setup, and turns any
 * reflective failure into an IllegalStateException that stops loading.
 */
package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HakariBindingVowBootstrap {
   private HakariBindingVowBootstrap() {
      super();
   }

   @SubscribeEvent
   public static void onCommonSetup(FMLCommonSetupEvent event) {
      try {
         Class<?> system = Class.forName("net.mcreator.culling.HakariBindingVowSystem");
         system.getMethod("initializeNetwork").invoke(null);
      } catch (ReflectiveOperationException exception) {
         throw new IllegalStateException("Could not initialize Hakari's mode HUD network.", exception);
      }
   }
}
