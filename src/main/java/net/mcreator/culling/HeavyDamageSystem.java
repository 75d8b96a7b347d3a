/*
 * Tracks Heavy Damage on the server at the end of each player tick: the untimed heavy_damage
 * effect is added once m_21223_() drops to ENTRY_HEALTH and removed once it rises above the exit
 * threshold, and while it lasts the tick refreshes short penalty effects and an untimed hidden
 * blindness. A Reverse Cursed Technique effect during that spell is charged once through
 * tryPayRctCost, which reads and writes the JJC player variables capability by reflection.
 * chargeRctOnApplication charges or denies the effect as it is applied, and the tick handler
 * charges or strips any RCT effect still unpaid. The RCT_COST_PAID and BLINDNESS_APPLIED flags in
 * persistent data link the handlers and are cleared on each tick where Heavy Damage ends, is
 * absent, or m_6084_() is false.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Puts players at low health into Heavy Damage and, while it lasts, charges 100 cursed energy
 * before Reverse Cursed Technique may heal them.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HeavyDamageSystem {
	/**
	 * The entry test is inclusive, so m_21223_() at exactly 2 enters; this value is also the floor
	 * of the exit threshold.
	 */
	private static final float ENTRY_HEALTH = 2;
	/**
	 * The exit threshold scales with m_21233_(). At 20 it is 3.0, so a player who enters at 2
	 * stays in until above 3. Below about 13.3 the threshold is held at ENTRY_HEALTH, so a
	 * player who enters stays in until above it.
	 */
	private static final double EXIT_HEALTH_FRACTION = 0.15;
	private static final double RCT_ACTIVATION_COST = 100;
	/**
	 * Persistent-data flag set after a successful payment, so one spell of Heavy Damage pays once
	 * instead of on every tick the RCT effect lasts.
	 */
	private static final String RCT_COST_PAID = "CullingHeavyDamageRctCostPaid";
	private static final String MESSAGE_TIME = "CullingHeavyDamageMessageTime";
	/**
	 * Set only when this class adds the blindness, so clearBlindnessPenalty leaves blindness alone
	 * when the flag was never set.
	 */
	private static final String BLINDNESS_APPLIED = "CullingHeavyDamageBlindnessApplied";

	private static final ResourceLocation HEAVY_DAMAGE_ID = id("culling", "heavy_damage");
	private static final ResourceLocation RCT_ID = id("jujutsucraft", "reverse_cursed_technique");
	private static final ResourceLocation ATTACK_COOLDOWN_ID = id("jujutsucraft", "cooldown_time_combat");
	private static final ResourceLocation UNSTABLE_ID = id("jujutsucraft", "unstable");
	/**
	 * Set by the first logged reflection failure and never reset, so failures on every tick print
	 * once.
	 */
	private static boolean warnedAboutJjcVariables;

	private HeavyDamageSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void maintainHeavyDamage(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;

		MobEffect heavyDamage = getEffect(HEAVY_DAMAGE_ID);
		// An unregistered heavy_damage effect or a false m_6084_() drops the paid flag and any
		// blindness added here, so neither carries over.
		if (heavyDamage == null || !player.m_6084_()) {
			player.getPersistentData().m_128473_(RCT_COST_PAID);
			clearBlindnessPenalty(player);
			return;
		}

		boolean heavyDamageActive = player.m_21023_(heavyDamage);
		if (!heavyDamageActive && player.m_21223_() <= ENTRY_HEALTH) {
			// Integer.MAX_VALUE duration keeps the effect until the exit check below removes it.
			player.m_7292_(new MobEffectInstance(heavyDamage, Integer.MAX_VALUE, 0, false, true, true));
			heavyDamageActive = true;
		}

		// The threshold is the larger of ENTRY_HEALTH and 15% of m_21233_(); with m_21233_() at 40
		// it is 6.0, so a player who entered at 2 must climb above 6 to leave.
		if (heavyDamageActive && player.m_21223_() > Math.max(ENTRY_HEALTH, player.m_21233_() * EXIT_HEALTH_FRACTION)) {
			player.m_21195_(heavyDamage);
			player.getPersistentData().m_128473_(RCT_COST_PAID);
			clearBlindnessPenalty(player);
			heavyDamageActive = false;
		}

		if (!heavyDamageActive) {
			player.getPersistentData().m_128473_(RCT_COST_PAID);
			clearBlindnessPenalty(player);
			return;
		}

		// Penalties held for as long as Heavy Damage lasts.
		maintainPenalty(player, getEffect(ATTACK_COOLDOWN_ID), 1);
		maintainPenalty(player, getEffect(UNSTABLE_ID), 0);
		maintainPenalty(player, MobEffects.f_19597_, 4);
		maintainInfiniteBlindness(player);

		// An RCT effect present without the paid flag is charged here; if payment fails, the
		// effect is removed, PRESS_M is reset and the rate-limited message is shown.
		MobEffect rct = getEffect(RCT_ID);
		if (rct != null && player.m_21023_(rct)) {
			if (!player.getPersistentData().m_128471_(RCT_COST_PAID) && !tryPayRctCost(player)) {
				player.m_21195_(rct);
				player.getPersistentData().m_128379_("PRESS_M", false);
				showNotEnoughCe(player);
			}
		} else {
			// Without an RCT effect the flag is dropped, so each new RCT use within one Heavy
			// Damage spell pays again.
			player.getPersistentData().m_128473_(RCT_COST_PAID);
		}
	}

	/**
	 * Charges the Reverse Cursed Technique cost when the effect is applied during Heavy Damage,
	 * denying the application if the player cannot pay.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void chargeRctOnApplication(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// This runs at LOWEST priority, so results already denied by other handlers, and any
		// effect other than RCT, are skipped.
		if (event.getResult() == Event.Result.DENY || !isEffect(event.getEffectInstance(), RCT_ID))
			return;
		if (!hasEffect(player, HEAVY_DAMAGE_ID) || player.getPersistentData().m_128471_(RCT_COST_PAID))
			return;
		if (!tryPayRctCost(player)) {
			// DENY keeps the RCT effect from being applied; a successful payment leaves the result
			// untouched.
			event.setResult(Event.Result.DENY);
			player.getPersistentData().m_128379_("PRESS_M", false);
			showNotEnoughCe(player);
		}
	}

	/**
	 * Adds a hidden 10-tick instance only when none exists, when m_19564_() is below amplifier, or
	 * when m_19557_() is 5 or less; for example, m_19557_() 30 at the same level is kept, while 4
	 * is replaced. The penalty therefore lapses within 10 ticks after Heavy Damage ends.
	 */
	private static void maintainPenalty(ServerPlayer player, MobEffect effect, int amplifier) {
		if (effect == null)
			return;
		MobEffectInstance current = player.m_21124_(effect);
		if (current != null && current.m_19564_() >= amplifier && current.m_19557_() > 5)
			return;
		player.m_7292_(new MobEffectInstance(effect, 10, amplifier, false, false, false));
	}

	/**
	 * Keeps an untimed, hidden blindness on the player.
	 */
	private static void maintainInfiniteBlindness(ServerPlayer player) {
		MobEffect blindness = MobEffects.f_19610_;
		MobEffectInstance current = player.m_21124_(blindness);
		// A -1 duration marks the untimed instance added below; any other blindness is
		// overwritten, and the flag is set so it is removed later.
		if (current != null && current.m_19557_() == -1)
			return;

		player.m_7292_(new MobEffectInstance(blindness, -1, 0, false, false, false));
		player.getPersistentData().m_128379_(BLINDNESS_APPLIED, true);
	}

	private static void clearBlindnessPenalty(ServerPlayer player) {
		if (!player.getPersistentData().m_128471_(BLINDNESS_APPLIED))
			return;
		player.m_21195_(MobEffects.f_19610_);
		player.getPersistentData().m_128473_(BLINDNESS_APPLIED);
	}

	/**
	 * Counts the pending PlayerCursePowerChange as part of the balance and pays by lowering that
	 * pending change, not PlayerCursePower, then calls syncPlayerVariables. For example, current
	 * 80 with pending 30 gives 110, so the payment passes and pending becomes -70. A missing
	 * capability or any reflection failure returns false, which refuses the RCT.
	 */
	private static boolean tryPayRctCost(ServerPlayer player) {
		Object variables = getJjcVariables(player);
		if (variables == null)
			return false;

		try {
			Field currentField = variables.getClass().getField("PlayerCursePower");
			Field changeField = variables.getClass().getField("PlayerCursePowerChange");
			double current = currentField.getDouble(variables);
			double pendingChange = changeField.getDouble(variables);
			if (current + pendingChange < RCT_ACTIVATION_COST)
				return false;

			changeField.setDouble(variables, pendingChange - RCT_ACTIVATION_COST);
			variables.getClass().getMethod("syncPlayerVariables", Entity.class)
					.invoke(variables, player);
			player.getPersistentData().m_128379_(RCT_COST_PAID, true);
			return true;
		} catch (Throwable exception) {
			warnJjcOnce(exception);
			return false;
		}
	}

	/**
	 * Looks up the JJC class by name on each call, so a missing class or field is logged once and
	 * yields null; null is also returned when the capability resolves empty.
	 */
	private static Object getJjcVariables(Entity entity) {
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Capability<?> capability = (Capability<?>) capabilityObject;
			return entity.getCapability(capability).resolve().orElse(null);
		} catch (Throwable exception) {
			warnJjcOnce(exception);
			return null;
		}
	}

	/**
	 * The message is shown at most once per 20 ticks of m_46467_(), measured from the time stored
	 * under MESSAGE_TIME.
	 */
	private static void showNotEnoughCe(ServerPlayer player) {
		long now = player.m_284548_().m_46467_();
		long previous = player.getPersistentData().m_128454_(MESSAGE_TIME);
		if (now - previous < 20)
			return;
		player.getPersistentData().m_128356_(MESSAGE_TIME, now);
		player.m_5661_(Component.m_237113_("Heavy Damage healing requires 100 cursed energy.")
				.m_130940_(ChatFormatting.RED), true);
	}

	private static boolean hasEffect(LivingEntity entity, ResourceLocation id) {
		MobEffect effect = getEffect(id);
		return effect != null && entity.m_21023_(effect);
	}

	private static boolean isEffect(MobEffectInstance instance, ResourceLocation expected) {
		return instance != null && expected.equals(ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_()));
	}

	private static MobEffect getEffect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}

	private static ResourceLocation id(String namespace, String path) {
		return new ResourceLocation(namespace, path);
	}

	private static void warnJjcOnce(Throwable exception) {
		if (warnedAboutJjcVariables)
			return;
		warnedAboutJjcVariables = true;
		System.err.println("[Culling] Could not access JJC cursed energy data.");
		exception.printStackTrace();
	}
}
