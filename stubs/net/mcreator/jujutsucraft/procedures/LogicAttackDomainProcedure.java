// Stand-in for the jujutsucraft mod's LogicAttackDomainProcedure: whether a domain owner may hit a target inside the owner's domain
// (the attack logic, and the target within the domain radius of the domain centre x/y/z_pos_doma).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class LogicAttackDomainProcedure {
    public static boolean execute(LevelAccessor world, Entity entity, Entity entityiterator) {
        if (!LogicAttackProcedure.execute(world, entity, entityiterator))
            return false;
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_("x_pos_doma"))
            return false;
        double radius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        double dx = entityiterator.m_20185_() - data.m_128459_("x_pos_doma");
        double dy = entityiterator.m_20186_() - data.m_128459_("y_pos_doma");
        double dz = entityiterator.m_20189_() - data.m_128459_("z_pos_doma");
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
