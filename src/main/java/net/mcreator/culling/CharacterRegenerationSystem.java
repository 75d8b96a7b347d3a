/*
 * Runs on the server at the end of each player tick. It keeps a level II Regeneration effect on a
 * player while a binding vow is active and the technique is -1, or the technique is 7 and the
 * jujutsucraft mythical beast amber effect is present. OWNED records the effect instance installed
 * here, the Regeneration effect the player had before, and when that earlier effect would have
 * expired. When the condition ends, the earlier effect is restored with its remaining time.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CharacterRegenerationSystem {
	private static final ResourceLocation MBA = new ResourceLocation("jujutsucraft", "mythical_beast_amber_effect");
	/**
	 * Keyed by player UUID. It is changed only in the player tick and the two cleanup handlers.
	 */
	private static final Map<UUID, OwnedRegeneration> OWNED = new HashMap<>();

	private CharacterRegenerationSystem() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		MobEffectInstance current = player.getEffect(MobEffects.REGENERATION);
		OwnedRegeneration owned = OWNED.get(player.getUUID());
		// Ownership is dropped when the player's Regeneration is a different instance, has another
		// amplifier, or has a longer duration than last tick. Durations only count down unless
		// something re-applies the effect, and that foreign effect is then left alone.
		if (owned != null && (current != owned.effect || current.getAmplifier() != 1
				|| current.getDuration() > owned.lastDuration)) {
			OWNED.remove(player.getUUID());
			owned = null;
		}
		int technique = BindingVowContext.getTechnique(player);
		// Looked up every tick. If the effect is not registered, technique 7 never qualifies.
		MobEffect mba = ForgeRegistries.MOB_EFFECTS.getValue(MBA);
		boolean enabled = player.isAlive() && !player.isSpectator()
				&& BindingVowContext.isActive(player)
				&& (technique == -1 || technique == 7 && mba != null && player.hasEffect(mba));
		if (!enabled) {
			if (owned != null) {
				player.removeEffect(MobEffects.REGENERATION);
				// Example: a previous effect recorded at game time 1000 with 300 ticks left
				// expires at 1300. If the condition ends at 1150, it is restored with 150 ticks.
				// An infinite one comes back infinite.
				long remaining = owned.previousExpiresAt - player.serverLevel().getGameTime();
				if (owned.previous != null && (owned.previous.isInfiniteDuration() || remaining > 0L)) {
					MobEffectInstance previous = owned.previous;
					player.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
							previous.isInfiniteDuration() ? -1 : (int) remaining,
							previous.getAmplifier(), previous.isAmbient(), previous.isVisible(),
							previous.showIcon()));
				}
				OWNED.remove(player.getUUID());
			}
			return;
		}
		// Installs or refreshes the 201-tick effect when none is present, the current one is below
		// amplifier 1, or the owned one is about to run out. A refresh carries over the remembered
		// previous effect and its expiry time.
		if (current == null || current.getAmplifier() < 1
				|| owned != null && current.getDuration() <= 1) {
			MobEffectInstance previous = owned != null ? owned.previous
					: current == null ? null : new MobEffectInstance(current);
			long expires = owned != null ? owned.previousExpiresAt
					: player.serverLevel().getGameTime()
						+ (previous == null ? 0 : previous.getDuration());
			MobEffectInstance applied = new MobEffectInstance(MobEffects.REGENERATION,
					201, 1, false, false, true);
			player.addEffect(applied);
			MobEffectInstance installed = player.getEffect(MobEffects.REGENERATION);
			// Ownership is recorded only if addEffect actually left this exact amplifier and
			// duration in place.
			if (installed != null && installed.getAmplifier() == 1 && installed.getDuration() == 201) {
				owned = new OwnedRegeneration(installed, previous, expires);
				OWNED.put(player.getUUID(), owned);
			}
		}
		// Saved for next tick's duration-increase check.
		if (owned != null)
			owned.lastDuration = owned.effect.getDuration();
	}

	/**
	 * The record is discarded without restoring the previous effect.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		OWNED.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		OWNED.clear();
	}

	private static final class OwnedRegeneration {
		private final MobEffectInstance effect;
		private final MobEffectInstance previous;
		private final long previousExpiresAt;
		private int lastDuration;

		private OwnedRegeneration(MobEffectInstance effect, MobEffectInstance previous,
				long previousExpiresAt) {
			this.effect = effect;
			this.previous = previous;
			this.previousExpiresAt = previousExpiresAt;
			this.lastDuration = effect.getDuration();
		}
	}
}
