/*
 * Puts a distance band in front of the JujutsuCraft fall handler, active only when that mod is
 * loaded. During common setup, install finds the handler's static onEntityFall by reflection,
 * registers a lambda listener that routes every LivingFallEvent through onFall, and unregisters
 * the handler class. onFall decides the band itself and sends all other falls to the handler by
 * direct reflective calls through runNative. If the lookup fails, a warning is logged and the
 * native handler stays registered as it was.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Replaces the JujutsuCraft fall handler with a wrapper. Falls longer than 8 and up to 22 blocks
 * are cancelled when the native handler would grant immunity or Strength covers the distance;
 * every other fall is passed to the native handler unchanged.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CullingHardLandingSystem {

    private static final String JJC_FALL_HANDLER =
            "net.mcreator.jujutsucraft.procedures.WhenEntityFallProcedure";

    /**
     * Bounds of the band are exclusive at 8 and inclusive at 22. A fall of 8.0 still goes to the
     * native handler, while 22.0 is handled by the wrapper.
     */
    private static final float NATIVE_CUTOFF = 8.0F;
    private static final float CULLING_CUTOFF = 22.0F;

    private CullingHardLandingSystem() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Installation is deferred through enqueueWork instead of running on the setup event
        // thread.
        event.enqueueWork(CullingHardLandingSystem::install);
    }

    private static void install() {
        if (!ModList.get().isLoaded("jujutsucraft")) {
            return;
        }

        final Class<?> handler;
        final Method nativeFall;
        try {
            handler = Class.forName(JJC_FALL_HANDLER);
            nativeFall = handler.getMethod("onEntityFall", LivingFallEvent.class);
            // The method must be static because runNative calls it with a null target.
            if (!Modifier.isStatic(nativeFall.getModifiers())) {
                throw new NoSuchMethodException("JJC fall handler is not static");
            }
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn(
                    "Culling could not install the 22-block landing cutoff; keeping JJC defaults",
                    failure);
            return;
        }

        IEventBus bus = MinecraftForge.EVENT_BUS;

        // Route every fall through the wrapper, then drop the native subscriber.
        bus.addListener((LivingFallEvent fall) -> onFall(fall, nativeFall));
        // The wrapper is added before the handler class is unregistered, and the reflective Method
        // stays usable afterwards because it is called directly, not through the bus.
        bus.unregister(handler);
    }

    private static void onFall(LivingFallEvent fall, Method nativeFall) {
        float distance = fall.getDistance();
        // For example, 15.0 is in the band, while 8.0 and 23.0 go straight to the native handler.
        if (distance > NATIVE_CUTOFF && distance <= CULLING_CUTOFF) {
            /*
             * Probe the native handler with a NaN distance to learn whether it grants immunity
             * regardless of distance.
             */
            LivingFallEvent immunityProbe = new LivingFallEvent(
                    fall.getEntity(), Float.NaN, fall.getDamageMultiplier());
            runNative(nativeFall, immunityProbe);

            MobEffectInstance strength = fall.getEntity().m_21124_(MobEffects.f_19600_);
            // Strength at amplifier 0 covers falls under 5 blocks, so it never helps inside the
            // band. At amplifier 12 the limit is 17, so a 15-block fall is cancelled.
            if (immunityProbe.isCanceled()
                    || (strength != null && distance < (float) strength.m_19564_() + 5.0F)) {
                fall.setCanceled(true);
            }
            // Inside the band the native handler never sees the real event. A fall there that is
            // not cancelled takes no native effect at all.
            return;
        }

        runNative(nativeFall, fall);
    }

    /**
     * Unwraps InvocationTargetException, so runtime exceptions and errors from the handler
     * propagate unchanged. A checked cause is wrapped in IllegalStateException.
     */
    private static void runNative(Method nativeFall, LivingFallEvent fall) {
        try {
            nativeFall.invoke(null, fall);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot access JJC fall handler", failure);
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("JJC fall handler failed", cause);
        }
    }
}
