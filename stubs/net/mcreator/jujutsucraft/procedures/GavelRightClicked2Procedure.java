// Stand-in for the jujutsucraft mod's GavelRightClicked2Procedure: turns the held gavel into its next form (gavel, gavel_long, gavel_big).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class GavelRightClicked2Procedure {
    static Item[] forms() {
        return new Item[] {JujutsucraftModItems.GAVEL.get(), JujutsucraftModItems.GAVEL_LONG.get(), JujutsucraftModItems.GAVEL_BIG.get()};
    }

    static int form(ItemStack stack) {
        Item[] forms = forms();
        for (int i = 0; i < forms.length; i++)
            if (stack.m_41720_() == forms[i])
                return i;
        return -1;
    }

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living))
            return;
        ItemStack held = living.m_21205_();
        int form = form(held);
        if (form < 0)
            return;
        ItemStack next = new ItemStack(forms()[(form + 1) % 3]);
        next.m_41764_(held.m_41613_());
        living.m_21008_(InteractionHand.MAIN_HAND, next);
    }
}
