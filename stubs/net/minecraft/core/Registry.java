// Stand-in for the game class net.minecraft.core.Registry: only the members this mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) { // host
        Holder.Reference<T> holder = holders.computeIfAbsent(id, Holder.Reference::new);
        holder.bindValue(value);
        return holder;
    }

    // The game's registries hold every built-in entry; here an entry nobody registered is a holder of its key alone.
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> id) { // getHolderOrThrow
        return holders.computeIfAbsent(id, Holder.Reference::new);
    }
}
