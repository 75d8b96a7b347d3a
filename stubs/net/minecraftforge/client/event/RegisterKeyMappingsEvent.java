// Stand-in for the game/Forge class net.minecraftforge.client.event.RegisterKeyMappingsEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final Options options;

    public RegisterKeyMappingsEvent() {
        this.options = Minecraft.m_91087_().f_91066_;
    }

    public void register(KeyMapping key) {
        options.addKeyMapping(key);
    }
}
