// Stand-in for the game class net.minecraft.world.level.block.state.properties.BooleanProperty: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, List.of(false, true));
    }

    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); } // create

    public String m_6940_(Boolean value) { return value.toString(); }
}
