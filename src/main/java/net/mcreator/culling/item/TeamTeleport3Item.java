/*
 * A plain item with Rarity.COMMON, 64 passed to m_41487_, and no behaviour of its own.
 */
package net.mcreator.culling.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class TeamTeleport3Item extends Item {

    public TeamTeleport3Item() {
        super(new Item.Properties()
                .m_41487_(64)
                .m_41497_(Rarity.COMMON));
    }
}
