// Stand-in for the game/Forge class net.minecraft.world.entity.player.Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Maps slots 0–35 to the main items, 36–39 to armor and 40 to the offhand, but saved entries keep
 * that raw index as an int Slot, where the game writes a byte with armor at 100–103 and the
 * offhand at 150.
 */
public class Inventory implements net.minecraft.world.Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Arrays.asList(filled(36))); // items
    public final List<ItemStack> f_35975_ = new ArrayList<>(Arrays.asList(filled(4))); // armor
    public final List<ItemStack> f_35976_ = new ArrayList<>(Arrays.asList(filled(1))); // offhand
    public final List<ItemStack> items = f_35974_;
    public final List<ItemStack> armor = f_35975_;
    public final List<ItemStack> offhand = f_35976_;
    public int f_35977_; // selected
    public final Player f_35978_; // player

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static ItemStack[] filled(int size) {
        ItemStack[] out = new ItemStack[size];
        Arrays.fill(out, ItemStack.f_41583_);
        return out;
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        return f_35976_;
    }
    private int indexIn(int slot) {
        if (slot < 36) return slot;
        if (slot < 40) return slot - 36;
        return slot - 40;
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; } // getSelected
    public int m_6643_() { return 41; } // getContainerSize
    public ItemStack m_8020_(int slot) { // getItem
        if (slot < 0 || slot >= 41) return ItemStack.f_41583_;
        return listFor(slot).get(indexIn(slot));
    }
    public void m_6836_(int slot, ItemStack stack) { // setItem
        if (slot < 0 || slot >= 41) return;
        listFor(slot).set(indexIn(slot), stack);
    }
    public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }
    public void m_6596_() { } // setChanged
    public void setChanged() { m_6596_(); }
    public ItemStack m_36052_(int armorSlot) { return f_35975_.get(armorSlot); } // getArmor

    /**
     * Merges only into the 36 main slots, in index order, where the game tries the selected slot
     * and the offhand first.
     */
    public boolean m_36054_(ItemStack stack) { // add
        if (stack.m_41619_()) return false;
        if (stack.m_41753_()) {
            for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
                ItemStack target = f_35974_.get(i);
                if (target.m_41619_() || !ItemStack.m_150942_(stack, target)) continue;
                int room = Math.min(target.m_41741_(), 64) - target.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                if (moved > 0) {
                    target.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }

    public void m_6211_() { // clearContent
        for (int i = 0; i < 41; i++) m_6836_(i, ItemStack.f_41583_);
    }

    public ListTag m_36026_(ListTag list) { // save
        for (int i = 0; i < 41; i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Slot", i);
            stack.m_41739_(tag);
            list.add(tag);
        }
        return list;
    }
    public void m_36035_(ListTag list) { // load
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            m_6836_(tag.m_128451_("Slot"), ItemStack.m_41712_(tag));
        }
    }
    public void m_36006_(Inventory other) { // replaceWith
        for (int i = 0; i < 41; i++) m_6836_(i, other.m_8020_(i));
        f_35977_ = other.f_35977_;
    }
}
