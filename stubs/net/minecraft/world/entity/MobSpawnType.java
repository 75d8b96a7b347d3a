// Stand-in for the game/Forge class net.minecraft.world.entity.MobSpawnType: only the members this mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    EVENT,
    MOB_SUMMONED;
}
