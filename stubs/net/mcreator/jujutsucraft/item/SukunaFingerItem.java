// Stand-in for the jujutsucraft mod's Sukuna finger item: eaten like food (a right-click starts a 32-tick use, finishing it uses
// up one finger), so the game's item-use events reach the culling mod.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SukunaFingerItem extends Item {
    public SukunaFingerItem() {
        super(new Item.Properties());
    }

    @Override
    public int m_8105_(ItemStack stack) { // getUseDuration
        return 32;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { // finishUsingItem
        stack.m_41774_(1);
        return stack;
    }
}
