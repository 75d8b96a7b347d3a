// Stand-in for the game/Forge class net.minecraft.world.level.block.ChestBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public class ChestBlock extends net.minecraft.world.level.block.Block {
    public ChestBlock() { // host
        super(2.5F, Shapes.m_83048_(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375), false, FluidState.EMPTY);
    }
}
