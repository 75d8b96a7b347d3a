// Stand-in for the game/Forge class net.minecraft.world.inventory.AbstractContainerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Keeps the slots, data holders and carried stack as plain state with no syncing, and moves stacks
 * through the slots' own placement and size checks.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>(); // slots
    public final int f_38840_; // containerId
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() { // getType
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot m_38897_(Slot slot) { // addSlot
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    protected void m_38884_(ContainerData data) { dataSlots.add(data); } // addDataSlots

    public List<ContainerData> dataSlots() { return dataSlots; } // host

    public Slot m_38853_(int index) { return f_38839_.get(index); } // getSlot

    public void m_38946_() { } // broadcastChanges: server and client share the objects here, nothing to send

    public void broadcastChanges() { m_38946_(); }

    public abstract boolean m_6875_(Player player); // stillValid

    public abstract ItemStack m_7648_(Player player, int index); // quickMoveStack

    public boolean m_6366_(Player player, int buttonId) { return false; } // clickMenuButton

    public void m_150399_(int slotId, int button, ClickType type, Player player) { // clicked: a pick-up click or shift-click on a slot, as the game does them
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        // The game repeats quickMoveStack while the slot still holds the same item as the result,
        // but this stub calls it once.
        if (type == ClickType.QUICK_MOVE) {
            m_7648_(player, slotId);
            return;
        }
        // Swap, clone, throw, drag and pick-all clicks, and clicks outside the slot list, do
        // nothing here, where the game handles each and a click outside drops the carried stack.
        if (type != ClickType.PICKUP) return;
        ItemStack inSlot = slot.m_7993_();
        if (carried.m_41619_()) {
            if (!inSlot.m_41619_() && slot.m_8010_(player)) {
                carried = slot.m_6201_(button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2);
                slot.m_142406_(player, carried);
            }
        } else if (slot.m_5857_(carried)) {
            int wanted = button == 0 ? carried.m_41613_() : 1;
            if (inSlot.m_41619_()) {
                slot.m_5852_(carried.m_41620_(Math.min(wanted, slot.m_5866_(carried))));
            } else if (ItemStack.m_150942_(carried, inSlot)) {
                int moved = Math.min(wanted, slot.m_5866_(carried) - inSlot.m_41613_());
                if (moved > 0) {
                    carried.m_41774_(moved);
                    inSlot.m_41769_(moved);
                    slot.m_6654_();
                }
            } else if (carried.m_41613_() <= slot.m_5866_(carried) && slot.m_8010_(player)) {
                slot.m_5852_(carried);
                carried = inSlot;
            }
        }
    }

    public ItemStack m_142621_() { return carried; } // getCarried

    public void m_142503_(ItemStack stack) { carried = stack; } // setCarried

    public void m_6877_(Player player) { // removed
        if (!carried.m_41619_()) {
            ItemHandlerHelper.giveItemToPlayer(player, carried);
            carried = ItemStack.f_41583_;
        }
    }

    protected void m_150411_(Player player, Container container) { // clearContainer
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_()) ItemHandlerHelper.giveItemToPlayer(player, stack);
        }
    }

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) { // moveItemStackTo
        boolean moved = false;
        if (stack.m_41753_()) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack target = slot.m_7993_();
                if (!target.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    int total = target.m_41613_() + stack.m_41613_();
                    int max = slot.m_5866_(stack);
                    if (total <= max) {
                        stack.m_41764_(0);
                        target.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (target.m_41613_() < max) {
                        stack.m_41774_(max - target.m_41613_());
                        target.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
