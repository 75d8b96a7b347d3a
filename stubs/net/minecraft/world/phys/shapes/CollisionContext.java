// Stand-in for the game/Forge class net.minecraft.world.phys.shapes.CollisionContext: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext(null);
    private final Entity entity;

    private CollisionContext(Entity entity) {
        this.entity = entity;
    }

    public static CollisionContext m_82750_(Entity entity) { return new CollisionContext(entity); } // of
    public static CollisionContext of(Entity entity) { return m_82750_(entity); }

    public Entity entity() { return entity; } // host
}
