// Stand-in for the jujutsucraft mod's JogoEntity: only its class name, which the culling mod compares.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class JogoEntity extends JujutsucraftEntity {
    public JogoEntity(EntityType<? extends JogoEntity> type, Level world) {
        super(type, world);
    }
}
