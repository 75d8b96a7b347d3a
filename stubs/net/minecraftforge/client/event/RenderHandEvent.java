// Stand-in for the game/Forge class net.minecraftforge.client.event.RenderHandEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;

/** Posted by first-person hand rendering, which the host never does. */
@net.minecraftforge.eventbus.api.Cancelable
public class RenderHandEvent extends net.minecraftforge.eventbus.api.Event {
    private final InteractionHand hand;

    public RenderHandEvent(InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }
}
