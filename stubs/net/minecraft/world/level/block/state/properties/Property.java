// Stand-in for the game/Forge class net.minecraft.world.level.block.state.properties.Property: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String m_61708_() { return name; } // getName
    public List<T> m_6908_() { return values; } // getPossibleValues
    public abstract String m_6940_(T value); // getName(value)

    public Optional<T> m_6215_(String text) { // getValue
        for (T value : values)
            if (m_6940_(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    /**
     * Gives only the name, unlike the game, which also lists the value class and values.
     */
    @Override
    public String toString() { return name; }
}
