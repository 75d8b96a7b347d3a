/*
 * On login and on respawn, writes fixed values to the player's attribute instances: -3 for
 * tinyinv:hotbar_slots and -25 for tinyinv:slots. Each write is skipped when the attribute is not
 * registered or the player has no instance of it.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reapplies TinyInv's base slot values after login or respawn.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TinyInvRespawnSystem {
	private static final ResourceLocation HOTBAR_SLOTS = new ResourceLocation("tinyinv", "hotbar_slots");
	private static final ResourceLocation INVENTORY_SLOTS = new ResourceLocation("tinyinv", "slots");

	private TinyInvRespawnSystem() {
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			applyTinyInventory(player);
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			applyTinyInventory(player);
	}

	/**
	 * Each call writes the same fixed values, so running it again on a later login or respawn
	 * gives the same result.
	 */
	private static void applyTinyInventory(ServerPlayer player) {
		setBaseValue(player, HOTBAR_SLOTS, -3.0D);
		setBaseValue(player, INVENTORY_SLOTS, -25.0D);
	}

	/**
	 * A missing registry entry, as when tinyinv is not loaded, or a missing instance leaves the
	 * player unchanged.
	 */
	private static void setBaseValue(ServerPlayer player, ResourceLocation attributeId, double value) {
		Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
		if (attribute == null)
			return;

		AttributeInstance instance = player.m_21051_(attribute);
		if (instance != null)
			instance.m_22100_(value);
	}
}
