// Stand-in for the game class net.minecraft.world.level.material.Fluid: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public class Fluid {
    private final ResourceLocation id;

    public Fluid(ResourceLocation id) { // host
        this.id = id;
    }

    public ResourceLocation id() { return id; } // host
}
