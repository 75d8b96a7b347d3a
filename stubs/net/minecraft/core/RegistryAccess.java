// Stand-in for the game class net.minecraft.core.RegistryAccess: only the members this mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess HOST = new RegistryAccess(); // host: the one set of data-driven registries
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { // registryOrThrow
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<E>());
    }
}
