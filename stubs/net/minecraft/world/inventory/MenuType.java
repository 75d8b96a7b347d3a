// Stand-in for the game/Forge class net.minecraft.world.inventory.MenuType: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T m_39985_(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); } // create

    /** Builds the menu with the opening packet's extra data (Forge's IForgeMenuType.create path). */
    public T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) { // host
        if (constructor instanceof net.minecraftforge.network.IContainerFactory<T> factory) {
            return factory.create(containerId, inventory, extraData);
        }
        return constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
