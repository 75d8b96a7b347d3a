// Stand-in for the jujutsucraft mod's LightningStrikeProcedure: the strike of a lightning technique at a point, hitting as
// RangeAttackProcedure does with the caster's "Damage" and "Range" (the culling mod only looks for this class on the call stack).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class LightningStrikeProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        RangeAttackProcedure.execute(world, x, y, z, entity);
    }
}
