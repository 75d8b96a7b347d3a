// Stand-in for the game/Forge class net.minecraftforge.event.entity.player.EntityItemPickupEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

@net.minecraftforge.eventbus.api.Cancelable
@net.minecraftforge.eventbus.api.HasResult
public class EntityItemPickupEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    private final ItemEntity item;

    public EntityItemPickupEvent(Player player, ItemEntity item) {
        super(player);
        this.item = item;
    }

    public ItemEntity getItem() {
        return item;
    }
}
