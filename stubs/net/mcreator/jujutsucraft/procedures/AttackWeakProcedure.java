// Stand-in for the jujutsucraft mod's AttackWeakProcedure: the weak attack a skill tick runs, here the bare-handed punch
// (AttackWeakPunchProcedure); culling mod code looks for this class on the call stack.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AttackWeakProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        AttackWeakPunchProcedure.execute(world, x, y, z, entity);
    }
}
