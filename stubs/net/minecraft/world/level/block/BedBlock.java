// Stand-in for the game/Forge class net.minecraft.world.level.block.BedBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public class BedBlock extends net.minecraft.world.level.block.Block {
    public static final DirectionProperty f_54117_ = DirectionProperty.of("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST); // FACING
    public static final EnumProperty<BedPart> f_49440_ = EnumProperty.m_61587_("part", BedPart.class); // PART
    public static final BooleanProperty f_49441_ = BooleanProperty.m_61465_("occupied"); // OCCUPIED

    public BedBlock() { // host: a bed is 9/16 of a block high
        super(0.2F, Shapes.m_83048_(0, 0, 0, 1, 0.5625, 1), false, FluidState.EMPTY, f_54117_, f_49440_, f_49441_);
    }
}
