// Stand-in for the game class net.minecraft.world.inventory.ClickType: the kinds of click a container screen sends.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
