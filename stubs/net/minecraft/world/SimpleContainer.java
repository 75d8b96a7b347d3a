// Stand-in for the game/Forge class net.minecraft.world.SimpleContainer: only the members this mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements net.minecraft.world.Container {
    private final List<ItemStack> items = new ArrayList<>();
    private int changes; // host

    public SimpleContainer(int size) {
        for (int i = 0; i < size; i++) items.add(ItemStack.f_41583_);
    }

    public int m_6643_() { return items.size(); } // getContainerSize

    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; } // getItem

    public void m_6836_(int slot, ItemStack stack) { // setItem
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /**
     * Only counts changes; the game's version notifies its registered listeners instead.
     */
    public void m_6596_() { changes++; } // setChanged

    public int changeCount() { return changes; } // host
}
