// Stand-in for the game/Forge class net.minecraft.tags.TagKey: only the members this mod calls.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class TagKey<T> {
    private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();
    public final ResourceKey<? extends Registry<T>> f_203867_; // registry
    public final ResourceLocation f_203868_; // location
    private final Set<ResourceLocation> ids = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.f_203867_ = registry;
        this.f_203868_ = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { // create
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + "#" + location, k -> new TagKey<>(registry, location));
    }


    /**
     * Host only: the game's TagKey holds just a registry and a location, and which entries carry
     * the tag is settled by the registry from loaded data packs.
     */
    public TagKey<T> add(String... members) { // host: ids that belong to this tag
        for (String id : members) ids.add(new ResourceLocation(id));
        return this;
    }

    public boolean contains(ResourceLocation id) { return id != null && ids.contains(id); } // host

    public Set<ResourceLocation> ids() { return ids; } // host

    @Override
    public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
