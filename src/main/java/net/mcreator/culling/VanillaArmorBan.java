/*
 * Keeps vanilla armor away from survival players on the server, through two paths that share one
 * ban test and one red message. Pickups of banned items are cancelled at the highest priority. At
 * the end of each player tick, every inventory slot and the stack from f_36096_.m_142621_ are
 * checked and banned stacks are cleared. The sync calls and the message run only when something
 * was removed.
 */
package net.mcreator.culling;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VanillaArmorBan {
	/**
	 * Shared by the pickup and tick paths and always shown in red.
	 */
	private static final String MESSAGE = "This item is banned";

	/**
	 * HIGHEST priority cancels the pickup before lower-priority listeners handle it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onItemPickup(EntityItemPickupEvent event) {
		// Only server players are handled, so client copies and non-player entities fall through.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (isSurvival(player) && isBannedVanillaArmor(event.getItem().m_32055_())) {
			// The pickup is cancelled and m_146870_ is called on the item entity before the player
			// is told.
			event.setCanceled(true);
			event.getItem().m_146870_();
			showBannedMessage(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, in the END phase, and only on the server.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}
		if (!isSurvival(player)) {
			return;
		}
		// Records any removal so the two sync calls and the message fire at most once per tick,
		// not once per slot.
		boolean removedArmor = false;
		Inventory inventory = player.m_150109_();
		// Every slot below m_6643_ is checked, and a banned stack is replaced by the
		// ItemStack.f_41583_ constant.
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (isBannedVanillaArmor(stack)) {
				inventory.m_6836_(slot, ItemStack.f_41583_);
				removedArmor = true;
			}
		}
		// The stack from f_36096_.m_142621_ is not one of the inventory slots, so it is checked on
		// its own.
		ItemStack carried = player.f_36096_.m_142621_();
		if (isBannedVanillaArmor(carried)) {
			player.f_36096_.m_142503_(ItemStack.f_41583_);
			removedArmor = true;
		}
		if (removedArmor) {
			player.m_150109_().m_6596_();
			player.f_36096_.m_38946_();
			showBannedMessage(player);
		}
	}

	/**
	 * Only an exact SURVIVAL match counts, so creative, adventure and spectator players are
	 * exempt.
	 */
	private static boolean isSurvival(ServerPlayer player) {
		return player.f_8941_.m_9290_() == GameType.SURVIVAL;
	}

	/**
	 * Null stacks and m_41619_ stacks are rejected before the item lookup.
	 */
	private static boolean isBannedVanillaArmor(ItemStack stack) {
		return stack != null && !stack.m_41619_() && isBannedVanillaArmor(stack.m_41720_());
	}

	/**
	 * Only an ArmorItem whose registry key has the namespace minecraft is banned. For example, an
	 * ArmorItem keyed minecraft:iron_chestplate is banned, while one keyed culling:x, or one with
	 * no key, is not.
	 */
	private static boolean isBannedVanillaArmor(Item item) {
		if (!(item instanceof ArmorItem)) {
			return false;
		}
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
		return itemId != null && "minecraft".equals(itemId.m_135827_());
	}

	private static void showBannedMessage(ServerPlayer player) {
		player.m_5661_(Component.m_237113_(MESSAGE).m_130940_(ChatFormatting.RED), true);
	}
}
