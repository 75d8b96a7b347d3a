// Stand-in for the game/Forge class net.minecraft.world.level.ClipContext: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    /**
     * Only stores its arguments; the game's ClipContext also builds a collision context from the
     * entity.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 from() { return from; } // host
    public Vec3 to() { return to; } // host
    public Block block() { return block; } // host
    public Fluid fluid() { return fluid; } // host
    public Entity entity() { return entity; } // host

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;
    }
}
