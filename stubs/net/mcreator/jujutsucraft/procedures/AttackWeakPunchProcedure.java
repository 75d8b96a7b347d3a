// Stand-in for the jujutsucraft mod's AttackWeakPunchProcedure: a weak punch in front of the attacker, reaching (1 + the held item's
// "Reach") x 1.1 blocks ahead with the item's "Range" as radius, for the attacker's attack damage (through RangeAttackProcedure).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class AttackWeakPunchProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living))
            return;
        CompoundTag item = living.m_21205_().m_41784_();
        double range = item.m_128441_("Range") ? item.m_128459_("Range") : 1.0D;
        double reach = item.m_128459_("Reach");
        Vec3 centre = new Vec3(x, y + living.m_20206_() * 0.5D, z).m_82549_(living.m_20154_().m_82490_((1.0D + reach) * 1.1D));
        CompoundTag data = entity.getPersistentData();
        data.m_128347_("Range", range);
        data.m_128347_("Damage", living.m_21133_(Attributes.f_22281_));
        data.m_128347_("knockback", 0.4D);
        data.m_128379_("attack", true);
        RangeAttackProcedure.execute(world, centre.f_82479_, centre.f_82480_, centre.f_82481_, entity);
    }
}
