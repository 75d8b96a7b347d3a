// Stand-in for the game/Forge class net.minecraft.world.entity.Pose: only the members this mod calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING;
}
