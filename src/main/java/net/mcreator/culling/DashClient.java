/*
 * Client-only key setup: the dash key is registered during key-mapping registration on the mod
 * bus, and that same call adds a Forge-bus client tick listener once. At the end of each client
 * tick, with a player present and no screen open, every queued dash key press sends one dash
 * request through DashSystem.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class DashClient {

    // Default key code 84 is T.
    public static final KeyMapping DASH_KEY =
            new KeyMapping(
                    "Dash",
                    InputConstants.Type.KEYSYM, 
                    84,
                    "key.categories.misc"
            );

    /**
     * Guards against adding the tick listener twice if key registration runs more than once.
     */
    private static boolean forgeListenerRegistered = false;

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(DASH_KEY);

        if (!forgeListenerRegistered) {
            forgeListenerRegistered = true;
            MinecraftForge.EVENT_BUS.addListener(DashClient::onClientTick);
        }
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // A null player means no world is loaded, so there is nothing to dash.
        if (mc.f_91074_ == null) return;
        if (mc.f_91080_ != null) return;

        // Drains every press queued since the last tick, sending one request for each.
        while (DASH_KEY.m_90859_()) {
            DashSystem.sendDashRequestFromClient();
        }
    }
}
