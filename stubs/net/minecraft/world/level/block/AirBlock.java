// Stand-in for the game class net.minecraft.world.level.block.AirBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public class AirBlock extends Block {
    public AirBlock() { // host
        super(0.0F, Shapes.m_83040_(), true, FluidState.EMPTY);
    }

    @Override
    public boolean isAir() { return true; }
}
