// Stand-in for the game class net.minecraft.world.level.block.state.properties.DirectionProperty: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    public static DirectionProperty of(String name, Direction... values) { // host
        return new DirectionProperty(name, List.of(values));
    }
}
