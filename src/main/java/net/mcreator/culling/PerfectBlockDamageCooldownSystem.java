/*
 * Stops a player from using a higher-level guard for 16 ticks after taking damage they did not
 * block with one. The damage handler stores an end tick per UUID, and the effect-applicable
 * handler turns a higher guard into level 0 while that tick has not been reached. Expired entries
 * are removed lazily when checked, on each player's end-phase tick, on logout, on clone and on
 * server stop.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PerfectBlockDamageCooldownSystem {

	private static final int COOLDOWN_TICKS = 16;
	private static final ResourceLocation GUARD_ID = new ResourceLocation("jujutsucraft", "guard");
	private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

	private PerfectBlockDamageCooldownSystem() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDamaged(LivingDamageEvent event) {
		// Lowest priority and the cancel check mean only damage that is still going through, with
		// a positive amount, starts the cooldown.
		if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0.0F)
			return;

		MobEffect guard = getGuard();
		if (guard == null)
			return;

		// Taking damage while an amplified guard is active does not start the cooldown.
		MobEffectInstance current = player.m_21124_(guard);
		if (current != null && current.m_19564_() > 0)
			return;

		COOLDOWN_UNTIL.put(player.m_20148_(), currentTick(player) + COOLDOWN_TICKS);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onGuardApplicable(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| event.getResult() == Event.Result.DENY)
			return;

		MobEffectInstance incoming = event.getEffectInstance();
		if (incoming == null || incoming.m_19544_() != getGuard() || incoming.m_19564_() <= 0 || !isRestricted(player))
			return;

		// Denies the incoming effect and applies a copy at amplifier 0 with the same duration and
		// flags; the copy passes this check because its amplifier is 0, so it is not denied again.
		event.setResult(Event.Result.DENY);
		player.m_7292_(new MobEffectInstance(incoming.m_19544_(), incoming.m_19557_(), 0,
				incoming.m_19571_(), incoming.m_19572_(), incoming.m_19575_()));
	}

	/**
	 * Returns whether the cooldown is still running and removes the entry once the server tick
	 * reaches its end.
	 */
	private static boolean isRestricted(ServerPlayer player) {
		Long until = COOLDOWN_UNTIL.get(player.m_20148_());
		if (until == null)
			return false;
		if (currentTick(player) >= until) {
			COOLDOWN_UNTIL.remove(player.m_20148_());
			return false;
		}
		return true;
	}

	private static long currentTick(ServerPlayer player) {
		return player.m_284548_().m_7654_().m_129921_();
	}

	private static MobEffect getGuard() {
		return ForgeRegistries.MOB_EFFECTS.getValue(GUARD_ID);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		isRestricted(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		COOLDOWN_UNTIL.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		COOLDOWN_UNTIL.remove(event.getOriginal().m_20148_());
		COOLDOWN_UNTIL.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		COOLDOWN_UNTIL.clear();
	}
}
