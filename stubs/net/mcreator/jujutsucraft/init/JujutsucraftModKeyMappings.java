// Stand-in for the jujutsucraft mod's JujutsucraftModKeyMappings: only the change-technique and start-technique keys the culling mod
// reaches by name; each press or release is sent to the server.
package net.mcreator.jujutsucraft.init;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.network.KeyChangeTechniqueMessage;
import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = {Dist.CLIENT})
public class JujutsucraftModKeyMappings {
    public static final KeyMapping KEY_CHANGE_TECHNIQUE = new KeyMapping("key.jujutsucraft.key_change_technique", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "key.categories.jujutsucraft");
    public static final KeyMapping KEY_START_TECHNIQUE = new KeyMapping("key.jujutsucraft.key_start_technique", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.jujutsucraft");
    private static boolean changeDownOld;
    private static boolean startDownOld;

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(KEY_CHANGE_TECHNIQUE);
        event.register(KEY_START_TECHNIQUE);
    }

    @Mod.EventBusSubscriber({Dist.CLIENT})
    public static class KeyEventListener {
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null || Minecraft.m_91087_().f_91080_ != null)
                return;
            boolean changeDown = KEY_CHANGE_TECHNIQUE.m_90857_();
            if (changeDown && !changeDownOld)
                JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyChangeTechniqueMessage(0));
            changeDownOld = changeDown;
            boolean startDown = KEY_START_TECHNIQUE.m_90857_();
            if (startDown != startDownOld)
                JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyStartTechniqueMessage(startDown ? 0 : 1));
            startDownOld = startDown;
        }
    }
}
