// Stand-in for the game/Forge class net.minecraft.world.entity.ai.memory.MemoryModuleType: only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Object> f_26372_ = new MemoryModuleType<>(); // ATTACK_TARGET
}
