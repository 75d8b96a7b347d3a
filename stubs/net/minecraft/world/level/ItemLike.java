// Stand-in for the game/Forge class net.minecraft.world.level.ItemLike: only the members this mod calls.
package net.minecraft.world.level;

public interface ItemLike {
    net.minecraft.world.item.Item m_5456_(); // asItem
}
