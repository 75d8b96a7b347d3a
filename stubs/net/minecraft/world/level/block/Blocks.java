// Stand-in for the game/Forge class net.minecraft.world.level.block.Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock()); // AIR
    public static final Block f_50069_ = register("stone", new Block(1.5F)); // STONE
    public static final Block f_50058_ = register("glass", new Block(0.3F)); // GLASS
    public static final Block f_50222_ = register("stone_bricks", new Block(1.5F)); // STONE_BRICKS
    public static final Block f_50752_ = register("bedrock", new Block(-1.0F)); // BEDROCK
    public static final Block f_50375_ = register("barrier", new Block(-1.0F)); // BARRIER
    /**
     * Water here is a plain Block with one fixed source fluid state of height 8/9 and no level
     * property, unlike the game's liquid block, whose states carry a level and flow.
     */
    public static final Block f_49990_ = register("water", new Block(100.0F, Shapes.m_83040_(), true, // WATER (host: lets a test place water)
            new FluidState(new Fluid(new ResourceLocation("minecraft", "water")), 8.0F / 9.0F)));
    public static final Block f_50041_ = register("white_wool", new Block(0.8F)); // WHITE_WOOL
    public static final Block f_50108_ = register("red_wool", new Block(0.8F)); // RED_WOOL
    public static final Block f_50105_ = register("blue_wool", new Block(0.8F)); // BLUE_WOOL
    public static final Block f_50098_ = register("yellow_wool", new Block(0.8F)); // YELLOW_WOOL
    public static final Block f_50107_ = register("green_wool", new Block(0.8F)); // GREEN_WOOL
    public static final Block f_50066_ = register("white_bed", new BedBlock()); // WHITE_BED
    public static final Block f_50028_ = register("red_bed", new BedBlock()); // RED_BED
    public static final Block f_50025_ = register("blue_bed", new BedBlock()); // BLUE_BED
    public static final Block f_50018_ = register("yellow_bed", new BedBlock()); // YELLOW_BED
    public static final Block f_50027_ = register("green_bed", new BedBlock()); // GREEN_BED
    public static final Block f_50214_ = register("red_stained_glass", new Block(0.3F)); // RED_STAINED_GLASS
    public static final Block f_50211_ = register("blue_stained_glass", new Block(0.3F)); // BLUE_STAINED_GLASS
    public static final Block f_50204_ = register("yellow_stained_glass", new Block(0.3F)); // YELLOW_STAINED_GLASS
    public static final Block f_50213_ = register("green_stained_glass", new Block(0.3F)); // GREEN_STAINED_GLASS
    public static final Block f_50504_ = register("red_concrete", new Block(1.8F)); // RED_CONCRETE
    public static final Block f_50501_ = register("blue_concrete", new Block(1.8F)); // BLUE_CONCRETE
    public static final Block f_50494_ = register("yellow_concrete", new Block(1.8F)); // YELLOW_CONCRETE
    public static final Block f_50503_ = register("green_concrete", new Block(1.8F)); // GREEN_CONCRETE

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
