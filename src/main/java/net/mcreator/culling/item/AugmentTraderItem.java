/*
 * Declares an item type with no behaviour of its own; its constructor sets its properties through
 * chained builder calls, including common rarity.
 */
package net.mcreator.culling.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class AugmentTraderItem extends Item {

    public AugmentTraderItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41486_()
                .m_41497_(Rarity.COMMON));
    }

}
