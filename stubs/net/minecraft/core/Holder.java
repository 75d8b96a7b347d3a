// Stand-in for the game/Forge class net.minecraft.core.Holder: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_(); // value

    Optional<ResourceKey<T>> m_203543_(); // unwrapKey

    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); } // is

    default boolean m_203656_(TagKey<T> tag) { // is
        return m_203543_().map(k -> tag.contains(k.m_135782_())).orElse(false);
    }

    public static class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key) { // host
            this.key = key;
        }

        public void bindValue(T value) { this.value = value; } // host

        /**
         * This gives null before bindValue. The game throws for an unbound holder.
         */
        public T m_203334_() { return value; } // value
        public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); } // unwrapKey

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
