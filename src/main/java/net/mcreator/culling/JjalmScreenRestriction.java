/*
 * On the client, cancels the opening of any screen with a class or superclass name starting with
 * the package prefix, unless the party screen class is in that chain. For a cancelled container
 * screen, the menu is remembered, and at the end of the next client tick the local player's
 * m_6915_ is called if that menu is still the player's current one.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JjalmScreenRestriction {

    private static final String JJALM = "com.jujutsualm.";
    private static final String PARTY_SCREEN = "com.jujutsualm.client.gui.PartyScreen";

    private static AbstractContainerMenu blockedMenu;

    private JjalmScreenRestriction() {
    }

    /**
     * Lowest priority, so it judges the screen left in the event after other listeners have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void blockOtherJjalmScreens(ScreenEvent.Opening event) {
        Screen opening = event.getNewScreen();
        if (opening == null || !isRestricted(opening)) {
            return;
        }

        event.setCanceled(true);
        if (opening instanceof AbstractContainerScreen<?> container) {
            blockedMenu = container.m_6262_();
        }
    }

    /**
     * Walks up the superclass chain; finding the party screen anywhere returns false at once, even
     * if a subclass matched the prefix.
     */
    private static boolean isRestricted(Screen screen) {
        boolean jjalmScreen = false;
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            String name = type.getName();
            if (name.equals(PARTY_SCREEN)) {
                return false;
            }
            if (name.startsWith(JJALM)) {
                jjalmScreen = true;
            }
        }
        return jjalmScreen;
    }

    /**
     * The close happens at a tick end rather than inside the opening event, and only while the
     * player still holds the same menu instance.
     */
    @SubscribeEvent
    public static void closeBlockedContainer(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || blockedMenu == null) {
            return;
        }

        AbstractContainerMenu menu = blockedMenu;
        // Cleared before the check, so each blocked menu is handled once at most.
        blockedMenu = null;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.f_36096_ == menu) {
            minecraft.f_91074_.m_6915_();
        }
    }
}
