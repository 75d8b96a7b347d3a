// Stand-in for the Forge class net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent: mods register their capability types.
package net.minecraftforge.common.capabilities;

public class RegisterCapabilitiesEvent extends net.minecraftforge.eventbus.api.Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.INSTANCE.get(type.getName(), true);
    }
}
