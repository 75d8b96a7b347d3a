// Stand-in for the jujutsucraft mod's DagonEntity: only its class name, which the culling mod compares.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DagonEntity extends JujutsucraftEntity {
    public DagonEntity(EntityType<? extends DagonEntity> type, Level world) {
        super(type, world);
    }
}
