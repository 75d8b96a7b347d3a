// Stand-in for the game/Forge class net.minecraft.world.entity.decoration.ArmorStand: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Keeps its four flags as plain fields and saves only those, where the game class also saves the
 * pose, invisibility, disabled slots and the worn and held items.
 */
public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    private boolean small, marker, showArms, noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    public boolean m_31666_() { return small; } // isSmall
    public boolean m_31677_() { return marker; } // isMarker
    public boolean m_31671_() { return showArms; } // isShowArms
    public boolean m_31674_() { return noBasePlate; } // isNoBasePlate
    public void m_31675_(boolean showArms) { this.showArms = showArms; } // setShowArms
    public void m_31678_(boolean noBasePlate) { this.noBasePlate = noBasePlate; } // setNoBasePlate

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128379_("Small", small);
        tag.m_128379_("Marker", marker);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
    }
    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        small = tag.m_128471_("Small");
        marker = tag.m_128471_("Marker");
        showArms = tag.m_128471_("ShowArms");
        noBasePlate = tag.m_128471_("NoBasePlate");
    }
}
