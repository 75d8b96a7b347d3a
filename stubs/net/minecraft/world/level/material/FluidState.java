// Stand-in for the game/Forge class net.minecraft.world.level.material.FluidState: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(null, 0.0F); // host
    private final Fluid fluid;
    private final float height;

    public FluidState(Fluid fluid, float height) { // host: height of the fluid in its block, 0..1
        this.fluid = fluid;
        this.height = height;
    }

    public boolean m_76178_() { return fluid == null; } // isEmpty
    public float m_76155_(Level level, BlockPos pos) { return height; } // getHeight
    public boolean m_205070_(TagKey<Fluid> tag) { return fluid != null && tag.contains(fluid.id()); } // is
}
