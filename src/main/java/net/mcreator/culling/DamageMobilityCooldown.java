/*
 * On any positive damage, a server player gets 100 ticks of slowness and a 60-tick air-jump
 * cooldown effect. While that cooldown is on, the other mod's flying effect is removed when the
 * cooldown is added, refused when reapplied, and stripped on every player tick. Effects are looked
 * up by id on each use, so a missing registry entry disables only the parts that need it.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DamageMobilityCooldown {
	private static final ResourceLocation AIR_JUMP_COOLDOWN_ID = new ResourceLocation("culling", "air_jump_cooldown");
	private static final ResourceLocation FLYING_ID = new ResourceLocation("jujutsucraft", "fly_effect");

	private DamageMobilityCooldown() {
	}

	@SubscribeEvent
	public static void onPlayerDamaged(LivingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F)
			return;
		// Slowness level 0 for 100 ticks (5 seconds), not ambient, without particles but with its
		// icon shown.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0, false, false, true));
		MobEffect cooldown = getEffect(AIR_JUMP_COOLDOWN_ID);
		if (cooldown != null) {
			player.m_7292_(new MobEffectInstance(cooldown, 60, 0, false, false, true));
			// Checks the effect actually took hold, since adding it can be refused, before
			// removing flight.
			if (player.m_21023_(cooldown))
				removeFlying(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onCooldownAdded(MobEffectEvent.Added event) {
		if (event.getEntity() instanceof ServerPlayer player && event.getEffectInstance().m_19544_() == getEffect(AIR_JUMP_COOLDOWN_ID))
			removeFlying(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onFlyingApplicable(MobEffectEvent.Applicable event) {
		// Denying the applicable event keeps flying from being applied while the cooldown lasts.
		if (event.getEntity() instanceof ServerPlayer player && event.getEffectInstance() != null && event.getEffectInstance().m_19544_() == getEffect(FLYING_ID) && hasAirJumpCooldown(player))
			event.setResult(Event.Result.DENY);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// No phase filter, so this check runs in both phases of each player tick.
		if (event.player instanceof ServerPlayer player && hasAirJumpCooldown(player))
			removeFlying(player);
	}

	private static boolean hasAirJumpCooldown(ServerPlayer player) {
		MobEffect cooldown = getEffect(AIR_JUMP_COOLDOWN_ID);
		return cooldown != null && player.m_21023_(cooldown);
	}

	private static void removeFlying(ServerPlayer player) {
		MobEffect flying = getEffect(FLYING_ID);
		if (flying != null && player.m_21023_(flying))
			player.m_21195_(flying);
	}

	private static MobEffect getEffect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}
}
