// Stand-in for the jujutsucraft mod's SetAttributeMainhandProcedure: gives a weapon stack its base "Range" and "Reach" tags when absent.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class SetAttributeMainhandProcedure {
    public static void execute(ItemStack itemstack) {
        if (itemstack == null || itemstack.m_41619_())
            return;
        CompoundTag tag = itemstack.m_41784_();
        if (!tag.m_128441_("Range"))
            tag.m_128347_("Range", 0);
        if (!tag.m_128441_("Reach"))
            tag.m_128347_("Reach", 0);
    }
}
