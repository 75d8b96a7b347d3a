// Stand-in for the jujutsucraft mod's MahitoEntity: only its class name, which the culling mod compares.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MahitoEntity extends JujutsucraftEntity {
    public MahitoEntity(EntityType<? extends MahitoEntity> type, Level world) {
        super(type, world);
    }
}
