// Stand-in for the jujutsucraft mod's CursedTechniqueOnPotionActiveTickProcedure, run each tick the cursed_technique effect is active:
// the running "skill" attacks, a physical skill or a basic attack through AttackWeakProcedure, any other through
// RangeAttackProcedure with the caster's "Damage" and "Range" (only the names the culling mod looks for on the call stack are used).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CursedTechniqueOnPotionActiveTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        JujutsucraftModVariables.PlayerVariables variables = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        int skill = (int) Math.round(entity.getPersistentData().m_128459_("skill"));
        if (variables == null || skill == 0)
            return;
        if (variables.PhysicalAttack || StartCursedTechniqueProcedure.basicAttack(skill))
            AttackWeakProcedure.execute(world, x, y, z, entity);
        else
            RangeAttackProcedure.execute(world, x, y, z, entity);
    }
}
