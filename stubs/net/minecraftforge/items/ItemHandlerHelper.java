// Stand-in for the game/Forge class net.minecraftforge.items.ItemHandlerHelper: only the members this mod calls.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Adds the stack to the player's inventory; whatever does not fit is dropped at the player. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.m_41619_()) return;
        player.m_150109_().m_36054_(stack); // Inventory.add shrinks the stack by what it took
        if (!stack.m_41619_()) player.m_36176_(stack, false); // drop
    }
}
