/*
 * Gives players holding "speed_curse" a +0.25 MULTIPLY_BASE modifier under a fixed UUID on
 * attribute f_22279_, and shows a perk HUD entry. refresh reapplies both at the end of every
 * player tick. HUD maps each UUID to the player object the display was last published for, so
 * updateDisplay runs only for a new entry or a new player object. Perk changes and respawns drop
 * the entry to force a republish, logout removes the modifier, and server stop clears the map.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpeedCursePerkSystem {
	private static final String PERK = "speed_curse";
	private static final double SPEED = 0.25D;
	private static final UUID SPEED_ID =
			UUID.fromString("653c6de4-41e0-4df3-8f62-bbf6be883d29");
	private static final Map<UUID, ServerPlayer> HUD = new HashMap<>();

	private SpeedCursePerkSystem() {}

	public static boolean preventsHealthSlow(ServerPlayer player) {
		return CullingPerkSystem.hasPerk(player, PERK);
	}

	/**
	 * Adds 0.25 to a finite multiplier, so 1.0 becomes 1.25. NaN and infinities are returned
	 * unchanged.
	 */
	public static double displayedSpeed(ServerPlayer player, double multiplier) {
		return CullingPerkSystem.hasPerk(player, PERK) && Double.isFinite(multiplier)
				? multiplier + SPEED : multiplier;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayer player))
			return;
		refresh(player);
	}

	private static void refresh(ServerPlayer player) {
		// The perk is enabled only when both player checks pass and the perk is held. Otherwise
		// the modifier and display are removed.
		boolean enabled = player.m_6084_() && !player.m_5833_()
				&& CullingPerkSystem.hasPerk(player, PERK);
		AttributeInstance attribute = player.m_21051_(Attributes.f_22279_);
		if (attribute != null) {
			AttributeModifier existing = attribute.m_22111_(SPEED_ID);
			if (!enabled) {
				if (existing != null)
					attribute.m_22120_(SPEED_ID);
			} else if (existing == null || existing.m_22218_() != SPEED
					|| existing.m_22217_() != AttributeModifier.Operation.MULTIPLY_BASE) {
				attribute.m_22120_(SPEED_ID);
				attribute.m_22118_(new AttributeModifier(SPEED_ID, "culling.perk.speed_curse",
						SPEED, AttributeModifier.Operation.MULTIPLY_BASE));
			}
		}
		if (enabled) {
			// put returns the previous object, which differs from the player when the entry is
			// absent or belonged to an earlier player object, for example after respawn.
			if (HUD.put(player.m_20148_(), player) != player)
				CullingPerkSystem.updateDisplay(player, PERK, true, 0, 0, 0);
		} else if (HUD.remove(player.m_20148_()) != null) {
			CullingPerkSystem.clearDisplay(player, PERK);
		}
	}

	@SubscribeEvent
	public static void changed(CullingPerkSystem.Changed event) {
		// Removing the entry lets refresh republish the display if the perk is held. The explicit
		// clear covers loss of the perk, since refresh clears only when an entry existed.
		HUD.remove(event.player().m_20148_());
		refresh(event.player());
		if (!CullingPerkSystem.hasPerk(event.player(), PERK))
			CullingPerkSystem.clearDisplay(event.player(), PERK);
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			HUD.remove(player.m_20148_());
			refresh(player);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		HUD.remove(event.getEntity().m_20148_());
		// The modifier is removed on logout regardless of perk state.
		AttributeInstance attribute =
				event.getEntity().m_21051_(Attributes.f_22279_);
		if (attribute != null)
			attribute.m_22120_(SPEED_ID);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		HUD.clear();
	}
}
