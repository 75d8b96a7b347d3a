// Stand-in for the jujutsucraft mod's RangeAttackProcedure: hits every living entity the attacker may attack within the attacker's
// "Range" of a point, for its "Damage" (damage_combat when "attack" is set, else damage_curse), with its "knockback"; weakSwing is the
// weak punch's or sword's hit: (1 + the held item's "Reach") x 1.1 blocks ahead, the item's "Range" as radius, the attack damage
// (only the names and values the culling mod states are used).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RangeAttackProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || !(world instanceof Level level))
            return;
        CompoundTag data = entity.getPersistentData();
        double range = Math.max(0.1D, data.m_128459_("Range"));
        double damage = data.m_128459_("Damage");
        double knockback = data.m_128459_("knockback");
        ResourceKey<DamageType> type = ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("jujutsucraft", data.m_128471_("attack") ? "damage_combat" : "damage_curse"));
        DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), entity);
        AABB area = new AABB(x - range, y - range, z - range, x + range, y + range, z + range);
        for (Entity target : level.m_6249_(entity, area, candidate -> candidate instanceof LivingEntity)) {
            if (!LogicAttackProcedure.execute(world, entity, target))
                continue;
            LivingEntity living = (LivingEntity) target;
            if (damage > 0)
                living.m_6469_(source, (float) damage);
            if (knockback > 0)
                living.m_147240_(knockback, entity.m_20185_() - target.m_20185_(), entity.m_20189_() - target.m_20189_());
        }
    }

    public static void weakSwing(LevelAccessor world, double x, double y, double z, LivingEntity living) {
        CompoundTag item = living.m_21205_().m_41784_();
        double range = item.m_128441_("Range") ? item.m_128459_("Range") : 1.0D;
        double reach = item.m_128459_("Reach");
        Vec3 centre = new Vec3(x, y + living.m_20206_() * 0.5D, z).m_82549_(living.m_20154_().m_82490_((1.0D + reach) * 1.1D));
        CompoundTag data = living.getPersistentData();
        data.m_128347_("Range", range);
        data.m_128347_("Damage", living.m_21133_(Attributes.f_22281_));
        data.m_128347_("knockback", 0.4D);
        data.m_128379_("attack", true);
        execute(world, centre.f_82479_, centre.f_82480_, centre.f_82481_, living);
    }
}
