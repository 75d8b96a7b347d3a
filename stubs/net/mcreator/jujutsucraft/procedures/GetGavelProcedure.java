// Stand-in for the jujutsucraft mod's GetGavelProcedure: puts a gavel in the player's main hand (the item held before goes to the inventory).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class GetGavelProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player))
            return;
        ItemStack held = player.m_21205_();
        if (GavelRightClicked2Procedure.form(held) >= 0)
            return;
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.GAVEL.get()));
        if (!held.m_41619_())
            player.m_150109_().m_36054_(held);
    }
}
