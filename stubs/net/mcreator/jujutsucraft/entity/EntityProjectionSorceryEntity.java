// Stand-in for the jujutsucraft mod's EntityProjectionSorceryEntity: only setTexture and the DATA_cnt_skin data key the culling mod reaches.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntityProjectionSorceryEntity extends JujutsucraftEntity {
    public static final EntityDataAccessor<Integer> DATA_cnt_skin = SynchedEntityData.m_135353_(EntityProjectionSorceryEntity.class, EntityDataSerializers.f_135028_);
    private String texture = "entity_projection_sorcery";

    public EntityProjectionSorceryEntity(EntityType<? extends EntityProjectionSorceryEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8097_() { // defineSynchedData
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_cnt_skin, 0);
    }

    public void setTexture(String texture) {
        this.texture = texture;
    }

    public String getTexture() {
        return texture;
    }
}
