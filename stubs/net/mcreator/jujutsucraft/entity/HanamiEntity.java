// Stand-in for the jujutsucraft mod's HanamiEntity: only its class name, which the culling mod compares.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HanamiEntity extends JujutsucraftEntity {
    public HanamiEntity(EntityType<? extends HanamiEntity> type, Level world) {
        super(type, world);
    }
}
