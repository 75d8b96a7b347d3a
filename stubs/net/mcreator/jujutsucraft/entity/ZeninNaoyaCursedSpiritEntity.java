// Stand-in for the jujutsucraft mod's ZeninNaoyaCursedSpiritEntity: only its class name, which the culling mod compares.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZeninNaoyaCursedSpiritEntity extends JujutsucraftEntity {
    public ZeninNaoyaCursedSpiritEntity(EntityType<? extends ZeninNaoyaCursedSpiritEntity> type, Level world) {
        super(type, world);
    }
}
