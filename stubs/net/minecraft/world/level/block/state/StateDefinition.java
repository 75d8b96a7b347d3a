// Stand-in for the game class net.minecraft.world.level.block.state.StateDefinition: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<Property<?>> properties;

    public StateDefinition(List<Property<?>> properties) { // host
        this.properties = List.copyOf(properties);
    }

    public List<Property<?>> properties() { return properties; } // host

    public Property<?> m_61081_(String name) { // getProperty
        for (Property<?> property : properties)
            if (property.m_61708_().equals(name)) return property;
        return null;
    }
}
