// Stand-in for the game/Forge class net.minecraft.world.item.TridentItem: only the members this mod calls.
package net.minecraft.world.item;

public class TridentItem extends net.minecraft.world.item.Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
