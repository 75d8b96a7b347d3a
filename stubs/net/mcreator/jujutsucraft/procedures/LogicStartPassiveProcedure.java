// Stand-in for the jujutsucraft mod's LogicStartPassiveProcedure: whether a living entity may start a passive technique (not stunned, not unstable).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class LogicStartPassiveProcedure {
    public static boolean execute(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.m_6084_())
            return false;
        return !living.m_21023_(JujutsucraftModMobEffects.STUN.get()) && !living.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get());
    }
}
