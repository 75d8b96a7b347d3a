// Stand-in for the jujutsualm mod's other screens (every one but PartyScreen, which the culling mod blocks by package): one plain screen
// that jujutsualm's client opens.
package com.jujutsualm.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AlmScreen extends Screen {
    public AlmScreen() {
        super(Component.m_237113_("Jujutsu ALM"));
    }
}
