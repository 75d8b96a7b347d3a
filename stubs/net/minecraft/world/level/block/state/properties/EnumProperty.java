// Stand-in for the game class net.minecraft.world.level.block.state.properties.EnumProperty: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> type) { // create
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    public String m_6940_(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
