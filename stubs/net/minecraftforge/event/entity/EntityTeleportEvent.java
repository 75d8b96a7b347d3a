// Stand-in for the game/Forge class net.minecraftforge.event.entity.EntityTeleportEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityTeleportEvent extends net.minecraftforge.event.entity.EntityEvent {
    protected double targetX;
    protected double targetY;
    protected double targetZ;

    /**
     * Unlike Forge, no target setters or previous-position getters exist here.
     */
    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }
}
