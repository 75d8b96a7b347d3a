// Stand-in for the game/Forge class net.minecraft.world.item.CrossbowItem: only the members this mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
