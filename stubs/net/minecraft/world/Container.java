// Stand-in for the game/Forge class net.minecraft.world.Container: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_(); // getContainerSize

    ItemStack m_8020_(int slot); // getItem

    void m_6836_(int slot, ItemStack stack); // setItem

    default void m_6596_() { } // setChanged

    default int m_6893_() { return 64; } // getMaxStackSize

    default boolean m_7983_() { // isEmpty
        for (int i = 0; i < m_6643_(); i++) {
            if (!m_8020_(i).m_41619_()) return false;
        }
        return true;
    }

    default ItemStack m_7407_(int slot, int amount) { // removeItem
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        m_6596_();
        return taken;
    }

    default ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    /**
     * Every player counts as still valid here; the game's interface leaves this check to each
     * container.
     */
    default boolean m_6542_(net.minecraft.world.entity.player.Player player) { return true; } // stillValid

    default void m_6211_() { // clearContent
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_);
    }
}
