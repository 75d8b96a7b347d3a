// Stand-in for the game/Forge class net.minecraft.client.multiplayer.MultiPlayerGameMode: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void m_171799_(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType type, net.minecraft.world.entity.player.Player player) { // handleInventoryMouseClick
        // What the server does with the container-click packet: the open menu with that id handles the click.
        ServerPlayer server = connection.hostServerPlayer();
        if (server == null)
            return;
        AbstractContainerMenu menu = server.f_36096_;
        if (menu != null && menu.f_38840_ == containerId && menu.m_6875_(server)) {
            menu.m_150399_(slotId, button, type, server);
            menu.m_38946_();
        }
    }

    public void m_105208_(int containerId, int buttonId) { // handleInventoryButtonClick
        // What the server does with the button-click packet: the open menu with that id handles it.
        ServerPlayer player = connection.hostServerPlayer();
        if (player == null)
            return;
        AbstractContainerMenu menu = player.f_36096_;
        if (menu != null && menu.f_38840_ == containerId && menu.m_6875_(player) && menu.m_6366_(player, buttonId))
            menu.m_38946_();
    }
}
