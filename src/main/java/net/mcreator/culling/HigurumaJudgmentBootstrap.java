package net.mcreator.culling;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Concentrates optional-system bootstrap in one place. The explicit call forces class
 * initialization, so the network is created while Forge is still loading mods.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HigurumaJudgmentBootstrap {
    private HigurumaJudgmentBootstrap() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Loading the class by name runs its static initializer here. A failure surfaces as a
        // setup error rather than leaving NETWORK unregistered.
        try {
            Class<?> system = Class.forName("net.mcreator.culling.HigurumaJudgmentBindingVowSystem");
            system.getMethod("initializeNetwork").invoke(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not initialize Higuruma Judgment networking.", exception);
        }
    }
}
