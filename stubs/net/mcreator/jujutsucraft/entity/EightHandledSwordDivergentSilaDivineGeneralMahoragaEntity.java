// Stand-in for the jujutsucraft mod's Mahoraga entity class: a plain jujutsucraft mob whose class name the culling mod
// matches ("mahoraga") to find a player's summoned Mahoraga.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity extends JujutsucraftEntity {
    public EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity(EntityType<? extends EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity> type, Level world) {
        super(type, world);
    }
}
