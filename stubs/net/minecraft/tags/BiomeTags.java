// Stand-in for the game/Forge class net.minecraft.tags.BiomeTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    /**
     * Members are fixed here; in the game a tag's contents come from data packs.
     */
    public static final TagKey<Biome> f_207603_ = TagKey.<Biome>m_203882_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome")),
            new ResourceLocation("minecraft", "is_ocean")).add("minecraft:ocean", "minecraft:deep_ocean", "minecraft:cold_ocean",
            "minecraft:deep_cold_ocean", "minecraft:lukewarm_ocean", "minecraft:deep_lukewarm_ocean", "minecraft:warm_ocean",
            "minecraft:frozen_ocean", "minecraft:deep_frozen_ocean"); // IS_OCEAN
}
