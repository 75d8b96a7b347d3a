// Stand-in for the jujutsucraft mod's ReturnEntitySizeProcedure: an entity's size, the jujutsucraft:size attribute (1 without it).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ReturnEntitySizeProcedure {
    public static double execute(Entity entity) {
        if (entity instanceof LivingEntity living && living.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null)
            return living.m_21133_(JujutsucraftModAttributes.SIZE.get());
        return 1;
    }
}
