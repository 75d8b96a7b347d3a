// Stand-in for the game/Forge class net.minecraft.tags.FluidTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.<Fluid>m_203882_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "fluid")),
            new ResourceLocation("minecraft", "water")).add("minecraft:water", "minecraft:flowing_water"); // WATER
}
