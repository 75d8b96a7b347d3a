// Stand-in for the game/Forge class net.minecraftforge.event.entity.item.ItemTossEvent: only the members this mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

@net.minecraftforge.eventbus.api.Cancelable
public class ItemTossEvent extends net.minecraftforge.event.entity.EntityEvent {
    private final ItemEntity entityItem;
    private final Player player;

    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
        this.entityItem = entityItem;
        this.player = player;
    }

    @Override
    public ItemEntity getEntity() {
        return entityItem;
    }

    public Player getPlayer() {
        return player;
    }
}
