/*
 * Enforces a cap on the listed Jujutsucraft weapons for players not wearing the exempting
 * chestplate: at most one in the 36 main inventory slots and one in the off hand, each as a single
 * item. Two paths share these rules. The pickup handler cancels pickups that would break the cap,
 * or sends a second weapon straight into an empty off hand. The end-of-tick handler trims stacked
 * or extra weapons by moving one into an empty off hand and dropping the rest. Both paths classify
 * items through isLimitedWeapon and space out warnings through a timestamp in the player's
 * persistent data.
 */
package net.mcreator.culling;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Limits players to two Jujutsucraft weapons: one in the inventory and one in the off hand.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TwoWeaponLimitSystem {
	private static final String JJC_NAMESPACE = "jujutsucraft";
	/**
	 * Matched against the registry path only when the namespace is jujutsucraft, so an item with
	 * the same path from another namespace is not limited.
	 */
	private static final Set<String> LIMITED_WEAPONS = Set.of("hammer", "slaughter_demon", "sword_okkotsu_yuta",
			"sword_black", "naginata", "weapon_nanami", "nyoi_staff", "mei_mei_axe", "sword_ogi", "blazing_courage",
			"sword_miwa_kasumi", "fester_life_blade", "garuda_item", "dragon_bone", "knife", "sword_shigemo",
			"sword_kusakabe", "g_staff", "itadori_arm", "split_soul_katana", "inverted_spear_of_heaven", "black_rope",
			"playful_cloud", "sword_of_extermination", "supreme_martial_solution", "hiten", "gavel", "gavel_long",
			"gavel_big", "executioners_sword");
	private static final ResourceLocation INVENTORY_CURSE_ID = new ResourceLocation(JJC_NAMESPACE,
			"cursed_spirit_armoury_chestplate");
	/**
	 * Persistent-data key holding the game time of the last warning; showMessage reads and
	 * rewrites it so messages are at least 20 ticks apart.
	 */
	private static final String MESSAGE_TIME = "CullingWeaponLimitMessageTime";

	private TwoWeaponLimitSystem() {
	}

	/** Blocks pickups past the limit and routes a second weapon into the empty off hand. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onWeaponPickup(EntityItemPickupEvent event) {
		// Only server-side players are checked; any other entity picking up items is ignored.
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// Players wearing the Inventory Curse are exempt from the limit.
		if (isWearingInventoryCurse(player))
			return;

		ItemEntity itemEntity = event.getItem();
		ItemStack groundStack = itemEntity.m_32055_();
		if (!isLimitedWeapon(groundStack))
			return;

		// countInventoryWeapons stops at 2, so carriedWeapons is 0, 1 or 2. Stack sizes count, so
		// one stack of two weapons already reaches the cap.
		int carriedWeapons = countInventoryWeapons(player);
		int offhandWeapons = countStackWeapons(player.m_21206_());
		// Both places already hold a weapon, e.g. one carried and one in the off hand gives 1 and
		// 1, so the pickup is cancelled with the limit message.
		if (carriedWeapons >= 1 && offhandWeapons >= 1) {
			event.setCanceled(true);
			itemEntity.m_32010_(20);
			showLimitMessage(player);
			return;
		}

		// Covers a cap broken by stacking in one place, such as a stack of 3 in the off hand that
		// the tick handler has not yet trimmed.
		if (carriedWeapons >= 2 || offhandWeapons >= 2) {
			event.setCanceled(true);
			itemEntity.m_32010_(20);
			showLimitMessage(player);
			return;
		}

		// With exactly one carried weapon and none in the off hand, the new weapon may only go to
		// the off hand; any other item there makes the player clear it first. With zero carried
		// weapons no branch matches and the normal pickup proceeds, leaving any excess to the tick
		// handler.
		if (carriedWeapons == 1 && offhandWeapons == 0) {
			if (!player.m_21206_().m_41619_()) {
				event.setCanceled(true);
				itemEntity.m_32010_(20);
				showOffhandMessage(player);
				return;
			}

			// The normal pickup is cancelled so the weapon does not also land in the main
			// inventory; the transfer below is done by hand.
			event.setCanceled(true);
			moveGroundWeaponToOffhand(player, itemEntity);
		}
	}

	/** Each tick, moves or drops any weapons the player carries beyond the limit. */
	@SubscribeEvent
	public static void maintainWeaponLayout(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
				|| !player.m_6084_())
			return;

		// Players wearing the Inventory Curse are exempt; nothing is ejected.
		if (isWearingInventoryCurse(player))
			return;

		// Trimming the off hand first leaves it with at most one weapon before the inventory pass
		// decides, through routeOverflow, whether surplus can move there.
		normalizeOffhandStack(player);
		normalizeInventoryWeapons(player);
	}

	public static boolean isWearingInventoryCurse(ServerPlayer player) {
		ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
		// The chest slot must hold exactly the registered cursed_spirit_armoury_chestplate item;
		// any other chest item gives no exemption.
		return !chest.m_41619_() && INVENTORY_CURSE_ID.equals(ForgeRegistries.ITEMS.getKey(chest.m_41720_()));
	}

	public static boolean isLimitedWeapon(ItemStack stack) {
		// Null and empty stacks are never limited, so callers can pass any slot's contents
		// unchecked.
		if (stack == null || stack.m_41619_())
			return false;
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && JJC_NAMESPACE.equals(id.m_135827_()) && LIMITED_WEAPONS.contains(id.m_135815_());
	}

	private static void moveGroundWeaponToOffhand(ServerPlayer player, ItemEntity itemEntity) {
		ItemStack groundStack = itemEntity.m_32055_();
		// Both conditions are re-checked so an occupied off hand is never overwritten.
		if (groundStack.m_41619_() || !player.m_21206_().m_41619_())
			return;

		player.m_7938_(itemEntity, 1);
		// Splitting takes one item from the ground stack, e.g. a stack of 3 leaves 2 on the ground
		// and 1 in the off hand.
		ItemStack singleWeapon = groundStack.m_41620_(1);
		player.m_8061_(EquipmentSlot.OFFHAND, singleWeapon);

		// An emptied ground stack means the entity is removed; otherwise the remaining items are
		// written back and given the same 20-tick value used when a pickup is blocked.
		if (groundStack.m_41619_()) {
			itemEntity.m_146870_();
		} else {
			itemEntity.m_32045_(groundStack);
			itemEntity.m_32010_(20);
		}

		// The inventory and the player's container are flagged so the new off-hand item reaches
		// the client, then a quiet sound plays at the player's position.
		player.m_150109_().m_6596_();
		player.f_36096_.m_38946_();
		player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12019_,
				SoundSource.PLAYERS, 0.2F, 1.0F);
	}

	private static void normalizeOffhandStack(ServerPlayer player) {
		ItemStack offhand = player.m_21206_();
		if (!isLimitedWeapon(offhand) || offhand.m_41613_() <= 1)
			return;

		// The copy keeps all item data; e.g. an off-hand stack of 3 is cut to 1 and a copy of 2 is
		// dropped.
		ItemStack overflow = offhand.m_41777_();
		overflow.m_41764_(offhand.m_41613_() - 1);
		offhand.m_41764_(1);
		dropSafely(player, overflow);
		showLimitMessage(player);
	}

	private static void normalizeInventoryWeapons(ServerPlayer player) {
		Inventory inventory = player.m_150109_();
		boolean kept = false;
		boolean changed = false;
		// The 36 main and hotbar slots are scanned in order: the first weapon found is kept and
		// trimmed to one, and each later weapon stack is removed and routed out. The off hand and
		// armour slots are not part of this scan.
		for (int slot = 0; slot < 36; slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (!isLimitedWeapon(stack))
				continue;

			if (!kept) {
				kept = true;
				if (stack.m_41613_() > 1) {
					ItemStack overflow = stack.m_41777_();
					overflow.m_41764_(stack.m_41613_() - 1);
					stack.m_41764_(1);
					// Surplus from the kept stack goes through routeOverflow, which may fill an
					// empty off hand; e.g. a stack of 3 keeps 1 and routes 2, one to the off hand
					// and one dropped.
					routeOverflow(player, overflow);
					changed = true;
				}
				continue;
			}

			ItemStack overflow = stack.m_41777_();
			// The slot is cleared before routing, so the copy is the only remaining instance of
			// those items.
			inventory.m_6836_(slot, ItemStack.f_41583_);
			routeOverflow(player, overflow);
			changed = true;
		}

		// The client is synced only when something moved, avoiding a container update every tick.
		if (changed) {
			inventory.m_6596_();
			player.f_36096_.m_38946_();
		}
	}

	private static void routeOverflow(ServerPlayer player, ItemStack overflow) {
		if (overflow == null || overflow.m_41619_())
			return;

		// One overflow item fills an empty off hand and the rest is dropped. If the off hand held
		// a non-weapon, nothing moves there, everything is dropped and the player is told to clear
		// it; otherwise the limit message shows.
		if (player.m_21206_().m_41619_()) {
			ItemStack offhandWeapon = overflow.m_41620_(1);
			player.m_8061_(EquipmentSlot.OFFHAND, offhandWeapon);
		}

		if (!overflow.m_41619_()) {
			dropSafely(player, overflow);
			if (!isLimitedWeapon(player.m_21206_()))
				showOffhandMessage(player);
			else
				showLimitMessage(player);
		}
	}

	private static void dropSafely(ServerPlayer player, ItemStack stack) {
		if (stack == null || stack.m_41619_())
			return;
		// A copy is thrown so the entity does not share the caller's stack. The 40-tick value set
		// on it is double the 20 used when a pickup is blocked.
		ItemEntity dropped = player.m_7197_(stack.m_41777_(), false, true);
		if (dropped != null)
			dropped.m_32010_(40);
	}

	private static int countInventoryWeapons(ServerPlayer player) {
		int count = 0;
		Inventory inventory = player.m_150109_();
		for (int slot = 0; slot < 36; slot++) {
			count += countStackWeapons(inventory.m_8020_(slot));
			// Counting stops at 2 because callers only compare against 1 and 2.
			if (count >= 2)
				return count;
		}
		return count;
	}

	private static int countStackWeapons(ItemStack stack) {
		// The stack size is returned rather than 1, so each weapon in a stack counts.
		return isLimitedWeapon(stack) ? stack.m_41613_() : 0;
	}

	private static void showLimitMessage(ServerPlayer player) {
		showMessage(player, "You can only carry two weapons.");
	}

	private static void showOffhandMessage(ServerPlayer player) {
		showMessage(player, "Clear your off hand to carry a second weapon.");
	}

	private static void showMessage(ServerPlayer player, String message) {
		long now = player.m_284548_().m_46467_();
		long last = player.getPersistentData().m_128454_(MESSAGE_TIME);
		// Repeats within 20 ticks of game time are suppressed; e.g. last at 100 and now 110 gives
		// 10 and is skipped, while 120 shows. A missing key reads as 0.
		if (now - last < 20L)
			return;
		player.getPersistentData().m_128356_(MESSAGE_TIME, now);
		// The text is shown in red, and the true argument puts it in the action-bar overlay rather
		// than chat.
		player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
	}
}
