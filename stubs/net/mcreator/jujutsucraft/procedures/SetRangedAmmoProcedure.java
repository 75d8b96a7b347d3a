// Stand-in for the jujutsucraft mod's SetRangedAmmoProcedure: marks an entity as owned by another (OWNER_UUID and friend_num).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class SetRangedAmmoProcedure {
    public static void execute(Entity entity, Entity entityiterator) {
        if (entity == null || entityiterator == null)
            return;
        entityiterator.getPersistentData().m_128359_("OWNER_UUID", entity.m_20148_().toString());
        entityiterator.getPersistentData().m_128347_("friend_num", entity.getPersistentData().m_128459_("friend_num"));
    }
}
