/*
 * Keeps the "jujutsucraft:cooldown_time_combat" effect at 100 ticks after speed-attack skills and
 * 140 ticks after overhead-attack skills, based on the player's persistent "skill" value read at
 * the end of each tick. ACTIVE_EXECUTIONS tracks the activation of a listed skill and whether its
 * cooldown has begun. The cooldown starts on the first tick that "cnt3" is positive, and
 * ACTIVE_COOLDOWNS then holds its end tick. Each tick the remaining time is reapplied as an
 * amplifier-0 effect, and it is removed when it runs out. Logout, a failed player-state check and
 * server stop discard the tracked state.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpeedAndOverheadCooldownSystem {
	private static final int SPEED_ATTACK_COOLDOWN_TICKS = 100;
	private static final int OVERHEAD_ATTACK_COOLDOWN_TICKS = 140;
	private static final ResourceLocation COMBAT_COOLDOWN_ID =
			new ResourceLocation("jujutsucraft", "cooldown_time_combat");
	/**
	 * Matched against the stored "skill" double after rounding, so 503.0 selects the 100-tick
	 * cooldown.
	 */
	private static final Set<Integer> SPEED_ATTACK_SKILLS =
			Set.of(503, 1503, 1605, 3906, 4206);
	private static final Set<Integer> OVERHEAD_ATTACK_SKILLS =
			Set.of(-95, 904, 1105, 1306, 1504, 1606, 2003, 2706, 3905, 4205, 4303, 4704);

	/**
	 * Concurrent maps keyed by player UUID. A cooldown state outlives the activation that started
	 * it.
	 */
	private static final Map<UUID, CooldownState> ACTIVE_COOLDOWNS = new ConcurrentHashMap<>();
	private static final Map<UUID, ActivationState> ACTIVE_EXECUTIONS = new ConcurrentHashMap<>();

	private SpeedAndOverheadCooldownSystem() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void correctCooldown(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayer player)) {
			return;
		}
		UUID playerId = player.m_20148_();
		// Both maps are dropped here, but any effect already on the player is left as it is.
		if (!player.m_6084_() || player.m_213877_()) {
			ACTIVE_COOLDOWNS.remove(playerId);
			ACTIVE_EXECUTIONS.remove(playerId);
			return;
		}

		long now = player.m_284548_().m_46467_();
		int activeSkill = (int) Math.round(player.getPersistentData().m_128459_("skill"));
		int requiredTicks = requiredCooldown(activeSkill);
		CooldownState state = ACTIVE_COOLDOWNS.get(playerId);

		if (requiredTicks > 0) {
			ActivationState execution = ACTIVE_EXECUTIONS.get(playerId);
			// A different skill id starts a new activation whose cooldown has not begun.
			if (execution == null || execution.skillId != activeSkill) {
				execution = new ActivationState(activeSkill);
				ACTIVE_EXECUTIONS.put(playerId, execution);
			}
			boolean released = player.getPersistentData().m_128459_("cnt3") > 0.0D;
			// While the skill is charging without a running cooldown, the effect is pinned at the
			// full duration each tick. The return skips enforcing any older cooldown state on this
			// tick.
			if (!released && !execution.cooldownStarted) {
				if (state == null)
					enforceRemainingCooldown(player, requiredTicks);
				return;
			}
			// Only the first released tick starts the cooldown. For example, now 1000 with a speed
			// skill gives endsAt 1100, replacing any earlier state.
			if (released && !execution.cooldownStarted) {
				execution.cooldownStarted = true;
				state = new CooldownState(activeSkill, now + requiredTicks);
				ACTIVE_COOLDOWNS.put(playerId, state);
			}
		} else {
			// When an activation ends without release and no cooldown is tracked, the effect it
			// was pinning is removed.
			ActivationState ended = ACTIVE_EXECUTIONS.remove(playerId);
			if (ended != null && !ended.cooldownStarted && state == null)
				removeOwnedCooldown(player);
		}

		if (state == null)
			return;

		// At now 1100 with endsAt 1100, remaining is 0, so the effect and the state are removed.
		int remaining = (int) Math.max(0L, state.endsAt - now);
		if (remaining <= 0) {
			removeOwnedCooldown(player);
			ACTIVE_COOLDOWNS.remove(playerId);
			return;
		}
		enforceRemainingCooldown(player, remaining);
	}

	private static int requiredCooldown(int skillId) {
		if (SPEED_ATTACK_SKILLS.contains(skillId)) {
			return SPEED_ATTACK_COOLDOWN_TICKS;
		}
		if (OVERHEAD_ATTACK_SKILLS.contains(skillId)) {
			return OVERHEAD_ATTACK_COOLDOWN_TICKS;
		}
		return 0;
	}

	/**
	 * Nothing happens if the effect is not registered. An amplifier-0 instance within one tick of
	 * the target is kept, so the effect is only replaced on drift, such as 97 against 99.
	 */
	private static void enforceRemainingCooldown(ServerPlayer player, int remaining) {
		MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
		if (cooldown == null)
			return;
		MobEffectInstance current = player.m_21124_(cooldown);
		if (current != null && current.m_19564_() == 0
				&& Math.abs(current.m_19557_() - remaining) <= 1)
			return;
		player.m_21195_(cooldown);
		player.m_7292_(new MobEffectInstance(cooldown, remaining, 0, false, false, false));
	}

	/**
	 * Only an amplifier-0 instance is removed. An instance with another amplifier stays in place.
	 */
	private static void removeOwnedCooldown(ServerPlayer player) {
		MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
		if (cooldown == null)
			return;
		MobEffectInstance current = player.m_21124_(cooldown);
		if (current != null && current.m_19564_() == 0)
			player.m_21195_(cooldown);
	}

	private static final class ActivationState {
		private final int skillId;
		private boolean cooldownStarted;

		private ActivationState(int skillId) {
			this.skillId = skillId;
		}
	}

	private static final class CooldownState {
		private final int skillId;
		private final long endsAt;

		private CooldownState(int skillId, long endsAt) {
			this.skillId = skillId;
			this.endsAt = endsAt;
		}
	}

	@SubscribeEvent
	public static void clearOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		ACTIVE_COOLDOWNS.remove(event.getEntity().m_20148_());
		ACTIVE_EXECUTIONS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void clearOnServerStop(ServerStoppedEvent event) {
		ACTIVE_COOLDOWNS.clear();
		ACTIVE_EXECUTIONS.clear();
	}
}
