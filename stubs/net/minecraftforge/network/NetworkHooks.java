// Stand-in for the game/Forge class net.minecraftforge.network.NetworkHooks: only the members this mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public class NetworkHooks {
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        player.m_5893_(containerSupplier); // openMenu
    }
}
