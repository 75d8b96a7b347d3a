// Stand-in for the jujutsucraft mod's BlueEntity: only the DATA_flag_purple and DATA_flag_start data keys the culling mod reaches.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlueEntity extends JujutsucraftEntity {
    public static final EntityDataAccessor<Boolean> DATA_flag_purple = SynchedEntityData.m_135353_(BlueEntity.class, EntityDataSerializers.f_135035_);
    public static final EntityDataAccessor<Boolean> DATA_flag_start = SynchedEntityData.m_135353_(BlueEntity.class, EntityDataSerializers.f_135035_);

    public BlueEntity(EntityType<? extends BlueEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8097_() { // defineSynchedData
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_flag_purple, false);
        this.f_19804_.m_135372_(DATA_flag_start, false);
    }
}
