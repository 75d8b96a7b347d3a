// Stand-in for the jujutsucraft mod's RikaEntity: only its class name, which the culling mod compares.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RikaEntity extends JujutsucraftEntity {
    public RikaEntity(EntityType<? extends RikaEntity> type, Level world) {
        super(type, world);
    }
}
