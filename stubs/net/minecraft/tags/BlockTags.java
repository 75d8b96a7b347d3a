// Stand-in for the game/Forge class net.minecraft.tags.BlockTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13049_ = tag("impermeable") // IMPERMEABLE
            .add("minecraft:glass", "minecraft:white_stained_glass", "minecraft:red_stained_glass", "minecraft:blue_stained_glass",
                    "minecraft:yellow_stained_glass", "minecraft:green_stained_glass");
    /**
     * Empty here, so contains is false for every block, unlike the game's tag.
     */
    public static final TagKey<Block> f_13106_ = tag("logs"); // LOGS
    public static final TagKey<Block> f_13090_ = tag("planks"); // PLANKS

    public static TagKey<Block> create(ResourceLocation location) {
        return TagKey.m_203882_(Registries.f_256747_, location);
    }

    private static TagKey<Block> tag(String name) {
        return create(new ResourceLocation("minecraft", name));
    }
}
