// Stand-in for the game/Forge class net.minecraft.world.entity.item.ItemEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Its tick only counts down the pickup delay and removes an emptied stack, without the game's
 * movement, merging or age-based despawn, and saving leaves out the age, health and owner that the
 * game writes.
 */
public class ItemEntity extends net.minecraft.world.entity.Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemStack m_32055_() { return item; } // getItem
    public void m_32045_(ItemStack stack) { this.item = stack; } // setItem
    public void m_32010_(int delay) { this.pickupDelay = delay; } // setPickUpDelay
    public void m_32061_() { this.pickupDelay = 0; } // setNoPickUpDelay
    public boolean m_32063_() { return pickupDelay > 0; } // hasPickUpDelay
    public void m_32052_(UUID thrower) { this.thrower = thrower; } // setThrower

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (item.m_41619_()) m_146870_();
    }

    public void m_6123_(Player player) { // playerTouch: posts EntityItemPickupEvent
        if (m_9236_().m_5776_() || pickupDelay > 0) return;
        int count = item.m_41613_();
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        boolean allowed = event.getResult() == Event.Result.ALLOW;
        if ((target == null || target.equals(player.m_20148_()))
                && (allowed || count <= 0 || player.m_150109_().m_36054_(item))) {
            player.m_7938_(this, count);
            if (item.m_41619_()) {
                m_146870_();
                item.m_41764_(count);
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }
    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        if (tag.m_128441_("Item")) item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
