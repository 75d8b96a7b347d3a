// Stand-in for the jujutsualm mod's PartyScreen: only the screen class, which the culling mod lets open.
package com.jujutsualm.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PartyScreen extends Screen {
    public PartyScreen() {
        super(Component.m_237113_("Party"));
    }
}
