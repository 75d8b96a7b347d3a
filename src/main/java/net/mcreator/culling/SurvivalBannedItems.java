/*
 * Each END-phase server tick, survival-mode players lose every inventory stack whose registry id
 * is in the banned set. After any removal the inventory and menu are refreshed and a red message
 * is shown. Other game modes are untouched.
 */
package net.mcreator.culling;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SurvivalBannedItems {
    /**
     * An id that no loaded item has never matches, so such entries have no effect.
     */
    private static final Set<ResourceLocation> BANNED_ITEMS = Set.of(
            new ResourceLocation("minecraft", "ender_pearl"),
            new ResourceLocation("jujutsucraft", "death_painting"),
            new ResourceLocation("jujutsucraft", "recommendation_1"),
            new ResourceLocation("jujutsucraft", "recommendation_2"),
            new ResourceLocation("jujutsucraft", "cursed_technique_changer"),
            new ResourceLocation("minecraft", "totem_of_undying"),
            new ResourceLocation("minecraft", "golden_apple"),
            new ResourceLocation("minecraft", "enchanted_golden_apple")
    );

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        if (event.player instanceof ServerPlayer player) {
            if (player.f_8941_.m_9290_() != GameType.SURVIVAL) return;

            Inventory inventory = player.m_150109_();
            boolean removedItem = false;
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_41619_()) continue;

                // Items with no registry key are never removed.
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (itemId != null && BANNED_ITEMS.contains(itemId)) {
                    // The whole stack is emptied, whatever its count.
                    inventory.m_6836_(slot, ItemStack.f_41583_);
                    removedItem = true;
                }
            }

            // The refresh and message run once per tick, only when at least one slot was emptied.
            if (!removedItem) return;
            inventory.m_6596_();
            player.f_36096_.m_38946_();
            player.m_5661_(Component.m_237113_("This item is banned.").m_130940_(ChatFormatting.RED), true);
        }
    }
}
