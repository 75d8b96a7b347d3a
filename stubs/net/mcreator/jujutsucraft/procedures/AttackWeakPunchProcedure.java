// Stand-in for the jujutsucraft mod's AttackWeakPunchProcedure: a weak punch in front of the attacker (RangeAttackProcedure.weakSwing),
// slowing the attacker with Slowness amplifier 3 for 2 ticks, the values the culling mod looks for (only those are used).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AttackWeakPunchProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living))
            return;
        living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2, 3, false, false));
        RangeAttackProcedure.weakSwing(world, x, y, z, living);
    }
}
