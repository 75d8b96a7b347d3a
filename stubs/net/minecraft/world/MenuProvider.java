// Stand-in for the game/Forge class net.minecraft.world.MenuProvider: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider extends net.minecraft.world.inventory.MenuConstructor {
    Component m_5446_(); // getDisplayName
}
