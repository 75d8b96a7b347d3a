// Stand-in for the jujutsucraft mod's FrameOnEntityTickUpdateProcedure: a frame whose health has run out breaks, hurting the living
// entities caught in it (within 1.5 blocks) for its "Damage" (10 when unset) as damage_curse from its owner.
package net.mcreator.jujutsucraft.procedures;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

public class FrameOnEntityTickUpdateProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity frame) || frame.m_21223_() > 0 || !(world instanceof Level level))
            return;
        Entity owner = null;
        try {
            String id = entity.getPersistentData().m_128461_("OWNER_UUID");
            owner = id.isEmpty() ? null : (level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(UUID.fromString(id)));
        } catch (IllegalArgumentException ignored) {
        }
        double damage = entity.getPersistentData().m_128441_("Damage") ? entity.getPersistentData().m_128459_("Damage") : 10;
        DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"))), entity, owner);
        final Entity attacker = owner;
        for (Entity target : level.m_6249_(entity, new AABB(x - 1.5, y - 1.5, z - 1.5, x + 1.5, y + 1.5, z + 1.5),
                candidate -> candidate instanceof LivingEntity && candidate != attacker && candidate.m_6084_()))
            target.m_6469_(source, (float) damage);
    }
}
