// Stand-in for the game/Forge class net.minecraft.world.item.BowItem: only the members this mod calls.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
