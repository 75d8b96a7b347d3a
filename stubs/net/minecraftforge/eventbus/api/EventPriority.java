// Stand-in for the game/Forge class net.minecraftforge.eventbus.api.EventPriority: only the members this mod calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
