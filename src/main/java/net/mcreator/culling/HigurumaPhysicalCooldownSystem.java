/*
 * Fixes the combat cooldown of Higuruma's Slash Attack and Great Gavel Slam. When the combat
 * cooldown effect is added while one of these skills is active, the cooldown length is taken from
 * JJRB or from a fallback. At the end of each tick the effect is kept at level 0 for that length
 * while the skill runs. Once the skill value returns to 0, a countdown in world game time keeps
 * the effect until it ends. Then the effect is removed and COOLDOWN_TICKS goes back to 10.
 * Per-player state in ACTIVE is dropped on logout, server stop, death or removal, a technique
 * change, or the start of another skill during the countdown.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Enforces fixed combat cooldowns for Higuruma's Slash Attack and Great Gavel Slam. */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaPhysicalCooldownSystem {
	private static final int HIGURUMA_TECHNIQUE = 27;
	private static final int SLASH_ATTACK = 2710;
	private static final int GREAT_GAVEL_SLAM = 2711;
	/**
	 * Used when JJRB is absent, throws, or reports a non-positive cooldown.
	 */
	private static final int SLASH_FALLBACK_TICKS = 170;
	private static final int GREAT_GAVEL_FALLBACK_TICKS = 220;
	private static final int JJC_DEFAULT_COOLDOWN_TICKS = 10;
	private static final ResourceLocation COMBAT_COOLDOWN_ID =
			new ResourceLocation("jujutsucraft", "cooldown_time_combat");
	private static final Map<UUID, CooldownState> ACTIVE = new ConcurrentHashMap<>();

	private HigurumaPhysicalCooldownSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void captureHigurumaCooldown(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| getCurrentTechnique(player) != HIGURUMA_TECHNIQUE
				|| event.getEffectInstance() == null
				|| event.getEffectInstance().m_19564_() != 0) return;
		ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
		if (!COMBAT_COOLDOWN_ID.equals(effectId)) return;
		// The skill id is stored as a double, so it is rounded before being compared with the int
		// ids.
		int activeSkill = (int) Math.round(player.getPersistentData().m_128459_("skill"));
		int fallbackTicks = fallbackCooldown(activeSkill);
		if (fallbackTicks <= 0) return;
		CooldownState state = ACTIVE.computeIfAbsent(player.m_20148_(), ignored -> new CooldownState());
		state.activeSkill = activeSkill;
		state.cooldownTicks = resolveConfiguredCooldown(player, activeSkill, fallbackTicks);
		// Clears any old deadline, so a new capture cannot inherit a previous countdown.
		state.endsAt = 0L;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void stabilizeCooldowns(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		UUID playerId = player.m_20148_();
		if (!player.m_6084_() || player.m_213877_() || getCurrentTechnique(player) != HIGURUMA_TECHNIQUE) {
			ACTIVE.remove(playerId);
			return;
		}

		CompoundTag data = player.getPersistentData();
		int activeSkill = (int) Math.round(data.m_128459_("skill"));
		int fallbackTicks = fallbackCooldown(activeSkill);
		long now = player.m_284548_().m_46467_();
		CooldownState state = ACTIVE.get(playerId);

		// While a tracked skill runs, the cooldown length is resolved once per activation; a
		// change of skill id creates a new state. COOLDOWN_TICKS is written before and after the
		// effect is enforced.
		if (fallbackTicks > 0) {
			if (state == null || state.activeSkill != activeSkill) {
				state = new CooldownState();
				state.activeSkill = activeSkill;
				state.cooldownTicks = resolveConfiguredCooldown(player, activeSkill, fallbackTicks);
				ACTIVE.put(playerId, state);
			}
			data.m_128347_("COOLDOWN_TICKS", state.cooldownTicks);
			enforceLevelOneCooldown(player, state.cooldownTicks);
			data.m_128347_("COOLDOWN_TICKS", state.cooldownTicks);
			return;
		}
		if (state == null) return;

		// On the first tick after the skill ends, the countdown starts. Example: now 1000 with a
		// 170-tick cooldown gives endsAt 1170. If another non-tracked skill starts during the
		// countdown, the state is dropped and the effect is left as it is.
		if (state.activeSkill != 0) {
			state.activeSkill = 0;
			state.endsAt = now + state.cooldownTicks;
		} else if (activeSkill != 0) {
			ACTIVE.remove(playerId);
			return;
		}

		// Example: endsAt 1170 at now 1100 leaves 70 ticks to enforce.
		int remaining = (int) Math.max(0L, state.endsAt - now);
		if (remaining <= 0) {
			// Removes the effect only when it is level 0 with at most one tick left, so a stronger
			// or longer cooldown from elsewhere survives.
			removeOwnedCooldown(player);
			data.m_128347_("COOLDOWN_TICKS", JJC_DEFAULT_COOLDOWN_TICKS);
			ACTIVE.remove(playerId);
			return;
		}

		data.m_128347_("COOLDOWN_TICKS", JJC_DEFAULT_COOLDOWN_TICKS);
		enforceLevelOneCooldown(player, remaining);
		data.m_128347_("COOLDOWN_TICKS", JJC_DEFAULT_COOLDOWN_TICKS);
	}

	private static int fallbackCooldown(int skillId) {
		if (skillId == SLASH_ATTACK) return SLASH_FALLBACK_TICKS;
		if (skillId == GREAT_GAVEL_SLAM) return GREAT_GAVEL_FALLBACK_TICKS;
		return 0;
	}

	/**
	 * Any lookup or reflection failure falls back to the fixed tick count.
	 */
	private static int resolveConfiguredCooldown(ServerPlayer player, int skillId, int fallbackTicks) {
		try {
			Class<?> resolverClass = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Object ability = resolverClass
					.getMethod("getAbilityBySkillIdForPlayer", Entity.class, int.class)
					.invoke(null, player, skillId);
			if (ability == null) return fallbackTicks;
			Object value = ability.getClass().getMethod("getCooldownTicks").invoke(ability);
			if (!(value instanceof Number number) || number.intValue() <= 0) return fallbackTicks;
			return number.intValue();
		} catch (Throwable ignored) {
			return fallbackTicks;
		}
	}

	/**
	 * Reads the technique number from the jujutsucraft player capability, using the
	 * second-technique field when SecondTechnique is set. Any failure returns 0, which matches no
	 * tracked technique.
	 */
	private static int getCurrentTechnique(ServerPlayer player) {
		try {
			Class<?> variablesClass =
					Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject =
					variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			@SuppressWarnings("unchecked")
			Capability<Object> capability = (Capability<Object>) capabilityObject;
			Object variables = player.getCapability(capability).resolve().orElse(null);
			if (variables == null) return 0;
			Class<?> type = variables.getClass();
			boolean secondTechnique = type.getField("SecondTechnique").getBoolean(variables);
			return (int) Math.round(type.getField(
					secondTechnique ? "PlayerCurseTechnique2" : "PlayerCurseTechnique")
					.getDouble(variables));
		} catch (Throwable ignored) {
			return 0;
		}
	}

	private static void enforceLevelOneCooldown(ServerPlayer player, int duration) {
		MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
		if (cooldown == null || duration <= 0) return;
		MobEffectInstance current = player.m_21124_(cooldown);
		// A 1-tick tolerance lets the effect count down on its own. Example: 169 left against a
		// target of 170 is kept, while 150 would be replaced.
		if (current != null && current.m_19564_() == 0
				&& Math.abs(current.m_19557_() - duration) <= 1) return;
		player.m_21195_(cooldown);
		// Re-added at level 0 with the ambient, visibility and icon flags all false.
		player.m_7292_(new MobEffectInstance(
				cooldown, duration, 0, false, false, false));
	}

	private static void removeOwnedCooldown(ServerPlayer player) {
		MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
		if (cooldown == null) return;
		MobEffectInstance current = player.m_21124_(cooldown);
		if (current != null && current.m_19564_() == 0 && current.m_19557_() <= 1)
			player.m_21195_(cooldown);
	}

	@SubscribeEvent
	public static void clearOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		ACTIVE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void clearOnServerStop(ServerStoppedEvent event) {
		ACTIVE.clear();
	}

	/**
	 * A non-zero activeSkill means the skill is running. Zero means the countdown toward endsAt is
	 * in progress.
	 */
	private static final class CooldownState {
		private int activeSkill;
		private int cooldownTicks;
		private long endsAt;
	}
}
