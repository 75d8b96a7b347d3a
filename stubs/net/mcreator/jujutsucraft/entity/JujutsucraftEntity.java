// Stand-in for the jujutsucraft mod's entity classes: one plain mob type for every jujutsucraft entity id the culling mod reaches.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class JujutsucraftEntity extends Mob {
    public JujutsucraftEntity(EntityType<? extends JujutsucraftEntity> type, Level world) {
        super(type, world);
    }
}
