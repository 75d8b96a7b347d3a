// Stand-in for the game/Forge class net.minecraftforge.client.event.RenderPlayerEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;

/** Posted by player rendering, which the host never does. */
public class RenderPlayerEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    protected RenderPlayerEvent(Player player) {
        super(player);
    }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player) {
            super(player);
        }
    }
}
