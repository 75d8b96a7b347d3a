/*
 * Keeps a per-player RCT output multiplier in the player's persistent NBT, clamped to 0.5 to 3.0
 * (3.5 when awakened), and sends it to that player's client whenever it changes. On each server
 * player tick, the highest-priority START handler records health, output, curse energy, RCT tier,
 * native healing and poison/stun state in a snapshot. The lowest-priority END handler takes that
 * snapshot and swaps the native heal for one scaled by output, charges the extra augment cost,
 * restores reduced effects and drains output. Ticks without a snapshot move output back toward
 * 1.0. The two UUID-keyed maps are cleared on logout, clone and character change.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RctOutputSystem {
	private static final ResourceLocation RCT_EFFECT_ID = new ResourceLocation("jujutsucraft", "reverse_cursed_technique");
	private static final ResourceLocation JACKPOT_EFFECT_ID = new ResourceLocation("jujutsucraft", "jackpot");
	private static final ResourceLocation ZONE_EFFECT_ID = new ResourceLocation("jujutsucraft", "zone");
	private static final ResourceLocation STUN_EFFECT_ID = new ResourceLocation("jujutsucraft", "stun");
	private static final ResourceLocation FATIGUE_EFFECT_ID = new ResourceLocation("jujutsucraft", "fatigue");
	private static final double SIX_EYES_RCT_COST = 8.0;
	private static final double SUKUNA_RCT_COST = 10.0;
	private static final double PERFECT_BODY_RCT_EXTRA_COST = 4.0;
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Set after the first failed augment cost correction so the error is logged once per run, not
	 * on every tick.
	 */
	private static boolean augmentRctWarningPrinted = false;
	private static final String PLAYER_PERSISTED = "PlayerPersisted";
	private static final String DATA_ROOT = "CullingRctOutput";
	private static final String OUTPUT_VALUE = "Output";
	private static final String INITIALIZED = "Initialized";
	private static final String LAST_TECHNIQUE = "LastTechnique";
	private static final double MINIMUM_OUTPUT = 0.5;
	private static final double BASE_OUTPUT = 1.0;
	private static final double MAXIMUM_OUTPUT = 3.0;
	private static final double AWAKENED_MAXIMUM_OUTPUT = 3.5;
	private static final double RCT_ONE_HEAL_RATE = 0.15;
	private static final double RCT_TWO_HEAL_RATE = 0.2;
	/**
	 * Equals 1/480 per second, so output below base climbs from 0.5 to 1.0 in 240 seconds.
	 */
	private static final double BELOW_BASE_RECOVERY_PER_SECOND = 0.0020833333333333333;
	private static final double PASSIVE_DECAY_MULTIPLIER = 0.005;
	/**
	 * Filled at tick START only while the RCT effect is active and removed at tick END; a missing
	 * entry at END means RCT was not active this tick.
	 */
	private static final Map<UUID, TickSnapshot> TICK_SNAPSHOTS = new ConcurrentHashMap<>();
	/**
	 * Highest tier seen since the RCT effect last appeared; cleared as soon as the effect is gone.
	 */
	private static final Map<UUID, Integer> ACTIVE_RCT_TIERS = new ConcurrentHashMap<>();
	/**
	 * Last value received from the server; volatile because the network handler writes it and
	 * other code reads it through getClientOutput.
	 */
	private static volatile double clientOutput = BASE_OUTPUT;

	@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static class CommonModEvents {
		@SubscribeEvent
		public static void onCommonSetup(FMLCommonSetupEvent event) {
			// Registers the sync message inside enqueueWork, so registration runs on the main
			// thread during common setup.
			event.enqueueWork(() -> CullingMod.addNetworkMessage(SyncRctOutputMessage.class, SyncRctOutputMessage::encode, SyncRctOutputMessage::decode, SyncRctOutputMessage::handle));
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerTickStart(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.START)
			return;
		if (!(event.player instanceof ServerPlayer player))
			return;

		ensureInitialized(player);
		// The character check runs only on ticks where f_19797_ is a multiple of 10, which spreads
		// the reflective lookups out.
		if ((player.f_19797_ % 10) == 0)
			resetAfterCharacterChange(player);

		MobEffect rct = getEffect(RCT_EFFECT_ID);
		MobEffectInstance rctInstance = rct == null ? null : player.m_21124_(rct);
		UUID playerId = player.m_20148_();
		// No RCT effect (or effect not registered) clears both maps, so a later activation starts
		// with a fresh tier.
		if (rctInstance == null) {
			TICK_SNAPSHOTS.remove(playerId);
			ACTIVE_RCT_TIERS.remove(playerId);
			return;
		}

		int detectedTier = detectRctTier(player, rctInstance);
		// When no tier is remembered, the detected tier is the default, so the max below keeps the
		// highest tier for the whole activation, even if the zone effect changes partway through.
		int rememberedTier = ACTIVE_RCT_TIERS.getOrDefault(playerId, detectedTier);
		int rctTier = Math.max(detectedTier, rememberedTier);
		ACTIVE_RCT_TIERS.put(playerId, rctTier);
		StoredEffect poisonBefore = StoredEffect.capture(player.m_21124_(MobEffects.f_19614_));
		MobEffect stun = getEffect(STUN_EFFECT_ID);
		StoredEffect stunBefore = StoredEffect.capture(stun == null ? null : player.m_21124_(stun));
		// Recorded before other handlers act this tick, so END can compare health, curse energy
		// and effects against these values.
		TICK_SNAPSHOTS.put(playerId, new TickSnapshot(player.m_21223_(), player.m_21233_(), getOutput(player), getCurrentCurseEnergy(player), rctTier, getNativeJjcHealingPerTick(rctInstance),
				hasEffect(player, JACKPOT_EFFECT_ID), poisonBefore, stunBefore));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		if (!(event.player instanceof ServerPlayer player))
			return;

		ensureInitialized(player);
		// Removing the entry consumes it, so a snapshot is never reused on a later tick.
		TickSnapshot snapshot = TICK_SNAPSHOTS.remove(player.m_20148_());
		if (snapshot == null) {
			updateInactiveOutput(player);
			return;
		}
		processActiveRct(player, snapshot);
	}

	private static void processActiveRct(ServerPlayer player, TickSnapshot snapshot) {
		double curseEnergyBeforeAugment = getCurrentCurseEnergy(player);
		// The augment charge is measured as the drop in curse energy it causes, and that amount is
		// passed on for the Shining Star discount.
		chargeAugmentRctCost(player, snapshot.jackpotActive, snapshot.startingCurseEnergy);
		ShiningStarPerkSystem.discountRctExpenditure(player, snapshot.jackpotActive, curseEnergyBeforeAugment - getCurrentCurseEnergy(player));
		double maximumHealth = Math.max(1.0, snapshot.maximumHealth);
		double missingHealthAtStart = Math.max(0.0, maximumHealth - snapshot.startingHealth);
		double baseHealingRate = snapshot.rctTier >= 2 ? RCT_TWO_HEAL_RATE : RCT_ONE_HEAL_RATE;
		// Example: maximum health 20, tier 1, output 1.0 gives 20 × 0.15 × 1.0 / 20 = 0.15 health
		// per tick; tier 2 at output 2.0 gives 0.4.
		double desiredHealing = maximumHealth * baseHealingRate * snapshot.startingOutput / 20.0;
		double actualDesiredHealing = Math.min(missingHealthAtStart, desiredHealing);
		// Both amounts are capped by the health missing at START, so at full health nothing is
		// subtracted or added.
		double nativeHealing = Math.min(missingHealthAtStart, maximumHealth * snapshot.nativeHealingPerTick);

		// Swap this tick's native JJC healing for the output-scaled amount.
		boolean jackpotHealingActive = snapshot.jackpotActive || hasEffect(player, JACKPOT_EFFECT_ID);
		if (player.m_6084_() && !jackpotHealingActive) {
			// Subtracts the estimated native heal and adds the output-scaled heal, then clamps to
			// 0 to current maximum health; jackpot or a dead player leaves health untouched.
			double correctedHealth = player.m_21223_() - nativeHealing + actualDesiredHealing;
			player.m_21153_((float) Mth.m_14008_(correctedHealth, 0.0, player.m_21233_()));
		}

		// Puts back poison and stun if something this tick removed, weakened or shortened them.
		restoreEffectIfReduced(player, snapshot.poisonBefore);
		restoreEffectIfReduced(player, snapshot.stunBefore);

		// Under jackpot, the short slowness applied below is removed; otherwise amplifier 2
		// slowness is applied for 5 ticks and is renewed on each active tick.
		if (snapshot.jackpotActive) {
			removeShortRctSlowness(player);
		} else {
			player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 2, false, false, false));
		}

		double output = getOutput(player);
		// Output pays for healing by the fraction of maximum health healed: 0.15 of 20 is 0.0075,
		// times a cost of 0.35 at output 1.0, so output drops by 0.002625.
		if (!snapshot.jackpotActive && actualDesiredHealing > 0.0) {
			double fractionOfMaximumHealed = actualDesiredHealing / maximumHealth;
			double fullHealthOutputCost = getFullHealthOutputCost(output);
			output -= fractionOfMaximumHealed * fullHealthOutputCost;
		}

		// Above base, output decays even while RCT is active; below base it recovers during active
		// RCT only under jackpot.
		if (output > BASE_OUTPUT) {
			output = applyAboveBaseDecay(output);
		} else if (snapshot.jackpotActive && output < BASE_OUTPUT) {
			output += BELOW_BASE_RECOVERY_PER_SECOND / 20.0;
			output = Math.min(BASE_OUTPUT, output);
		}

		setOutput(player, output);
	}

	/**
	 * Reads the cost from the MiscConfigManager config by reflection, floored at 0; a non-finite
	 * value throws, and the caller catches it.
	 */
	private static double ordinaryRctBaseCost(ServerPlayer player) throws ReflectiveOperationException {
		try {
			Object config = Class.forName("com.jujutsurebalanced.data.MiscConfigManager").getMethod("getConfig").invoke(null);
			double cost = ((Number) config.getClass().getMethod("getReverseCursedTechniqueCost").invoke(config)).doubleValue();
			if (!Double.isFinite(cost))
				throw new IllegalStateException("Non-finite RCT cost");
			return Math.max(0.0, cost);
		} catch (ClassNotFoundException absent) {
			// Without that config class the base cost is 5.0 when the CursedSpirit flag is set,
			// otherwise 10.0.
			return player.getPersistentData().m_128471_("CursedSpirit") ? 5.0 : SUKUNA_RCT_COST;
		}
	}

	@SuppressWarnings("unchecked")
	private static void chargeAugmentRctCost(ServerPlayer player, boolean jackpotActive, double startingCurseEnergy) {
		// Only players with the PRESS_M flag and at least one of perfect body, Six Eyes or
		// transformed Sukuna pay this cost, and never while jackpot is active.
		if (jackpotActive || !player.getPersistentData().m_128471_("PRESS_M"))
			return;
		boolean perfectBody = PerfectBodySystem.hasPerfectBody(player);
		boolean sixEyes = SixEyesSystem.hasLegitimateSixEyes(player);
		boolean transformedSukuna = YujiSukunaCompatibilitySystem.isTransformedYuji(player);
		if (!perfectBody && !sixEyes && !transformedSukuna)
			return;
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Capability<?> capability = (Capability<?>) capabilityObject;
			Object variables = player.getCapability(capability).resolve().orElse(null);
			if (variables == null)
				return;
			Field currentField = variables.getClass().getField("PlayerCursePower");
			double currentCurseEnergy = currentField.getDouble(variables);

			double fatigueMultiplier = getRctFatigueMultiplier(player);
			double intendedTotalCost;
			boolean usingSukunaCost = false;
			// Perfect body takes precedence over transformed Sukuna, and Sukuna over Six Eyes;
			// every base cost is divided by the fatigue multiplier.
			if (perfectBody) {
				intendedTotalCost = ordinaryRctBaseCost(player) / fatigueMultiplier;
			} else if (transformedSukuna) {
				intendedTotalCost = SUKUNA_RCT_COST / fatigueMultiplier;
				usingSukunaCost = true;
			} else {
				intendedTotalCost = SIX_EYES_RCT_COST / fatigueMultiplier;
			}

			// The awakened discount of 5% with Six Eyes or 10% otherwise is skipped for the Sukuna
			// cost; perfect body's flat 4.0 is added after the discount.
			if (!usingSukunaCost && AwakenedSystem.isAwakened(player))
				intendedTotalCost *= sixEyes ? 0.95 : 0.90;
			if (perfectBody)
				intendedTotalCost += PERFECT_BODY_RCT_EXTRA_COST;
			// Only the difference from what was already spent this tick is charged: starting at
			// 100, now at 97, with an intended cost of 8, 5 more is taken and 92 remains; curse
			// energy never goes below 0.
			double alreadyCharged = Double.isFinite(startingCurseEnergy) ? Math.max(0.0, startingCurseEnergy - currentCurseEnergy) : 0.0;
			double cost = Math.max(0.0, intendedTotalCost - alreadyCharged);
			currentField.setDouble(variables, Math.max(0.0, currentCurseEnergy - cost));
			variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
		} catch (Throwable exception) {
			if (!augmentRctWarningPrinted) {
				augmentRctWarningPrinted = true;
				LOGGER.error("Could not apply an augment RCT cost correction.", exception);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static double getCurrentCurseEnergy(ServerPlayer player) {
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Capability<?> capability = (Capability<?>) capabilityObject;
			Object variables = player.getCapability(capability).resolve().orElse(null);
			if (variables == null)
				return Double.NaN;
			return variables.getClass().getField("PlayerCursePower").getDouble(variables);
		} catch (Throwable ignored) {
			return Double.NaN;
		}
	}

	/**
	 * Each 600 ticks of fatigue left adds 0.4, up to 10 stages: 1800 ticks gives stage 3 and 2.2,
	 * so an 8.0 cost becomes about 3.64; the maximum is 5.0.
	 */
	private static double getRctFatigueMultiplier(ServerPlayer player) {
		MobEffect fatigue = getEffect(FATIGUE_EFFECT_ID);
		MobEffectInstance fatigueInstance = fatigue == null ? null : player.m_21124_(fatigue);
		int fatigueTicks = fatigueInstance == null ? 0 : Math.max(0, fatigueInstance.m_19557_());
		int fatigueStage = Math.min(fatigueTicks / 600, 10);
		return 1.0 + fatigueStage * 0.4;
	}

	/**
	 * Matches only amplifier 2 with at most 6 ticks left, so longer or different slowness from
	 * other sources stays.
	 */
	private static void removeShortRctSlowness(ServerPlayer player) {
		MobEffectInstance slowness = player.m_21124_(MobEffects.f_19597_);
		if (slowness != null && slowness.m_19564_() == 2 && slowness.m_19557_() <= 6)
			player.m_21195_(MobEffects.f_19597_);
	}

	private static boolean hasEffect(LivingEntity entity, ResourceLocation effectId) {
		MobEffect effect = getEffect(effectId);
		return effect != null && entity.m_21023_(effect);
	}

	/**
	 * Without active RCT, output decays toward 1.0 from above and recovers toward 1.0 from below,
	 * and never crosses it in one tick.
	 */
	private static void updateInactiveOutput(ServerPlayer player) {
		double output = getOutput(player);
		if (output > BASE_OUTPUT) {
			output = applyAboveBaseDecay(output);
		} else if (output < BASE_OUTPUT) {
			output += BELOW_BASE_RECOVERY_PER_SECOND / 20.0;
			output = Math.min(BASE_OUTPUT, output);
		}
		setOutput(player, output);
	}

	/**
	 * Loss is proportional to output: at 2.0 it is 2.0 × 0.005 / 20 = 0.0005 per tick, and the
	 * result is floored at base.
	 */
	private static double applyAboveBaseDecay(double output) {
		if (output <= BASE_OUTPUT)
			return output;
		double lossThisTick = output * PASSIVE_DECAY_MULTIPLIER / 20.0;
		return Math.max(BASE_OUTPUT, output - lossThisTick);
	}

	/**
	 * Output cost of healing full health, piecewise linear: 0.35 × output up to 1.0, then 0.15 per
	 * unit up to 2.0 (0.5), then 0.5 per unit; e.g. 1.5 gives 0.425 and 3.0 gives 1.0.
	 */
	private static double getFullHealthOutputCost(double output) {
		double clamped = Mth.m_14008_(output, MINIMUM_OUTPUT, AWAKENED_MAXIMUM_OUTPUT);
		if (clamped <= BASE_OUTPUT)
			return clamped * 0.35;
		if (clamped <= 2.0)
			return 0.35 + (clamped - BASE_OUTPUT) * 0.15;
		return 0.5 + (clamped - 2.0) * 0.50;
	}

	private static double getNativeJjcHealingPerTick(MobEffectInstance rctInstance) {
		// Estimated native heal as a fraction of maximum health per tick: amplifier 0 gives
		// 12.5/1600 = 0.0078125 (0.15625 health at max 20); amplifier 1 gives 0.0125.
		double power = 12.5 + 7.5 * Math.abs(rctInstance.m_19564_());
		return power / 1600.0;
	}

	/**
	 * Zone adds its amplifier plus 1 to the RCT amplifier; what remains is natural strength. RCT 2
	 * with zone 0 leaves 1, tier 2; RCT 1 with zone 0 leaves 0, tier 1.
	 */
	private static int detectRctTier(ServerPlayer player, MobEffectInstance rctInstance) {
		int effectStrength = Math.abs(rctInstance.m_19564_());
		MobEffect zone = getEffect(ZONE_EFFECT_ID);
		MobEffectInstance zoneInstance = zone == null ? null : player.m_21124_(zone);
		int zoneStrength = zoneInstance == null ? 0 : Math.max(0, zoneInstance.m_19564_() + 1);
		int naturalRctStrength = Math.max(0, effectStrength - zoneStrength);
		return naturalRctStrength >= 1 ? 2 : 1;
	}

	/**
	 * Allows one tick of normal countdown (minimum 1); a missing effect, lower amplifier or
	 * shorter duration causes removal and reapplication with the stored flags.
	 */
	private static void restoreEffectIfReduced(ServerPlayer player, StoredEffect stored) {
		if (stored == null || stored.effect == null)
			return;
		int expectedDuration = Math.max(1, stored.duration - 1);
		MobEffectInstance current = player.m_21124_(stored.effect);
		boolean needsRestoration = current == null || current.m_19564_() < stored.amplifier || current.m_19557_() < expectedDuration;
		if (!needsRestoration)
			return;
		player.m_21195_(stored.effect);
		player.m_7292_(new MobEffectInstance(stored.effect, expectedDuration, stored.amplifier, stored.ambient, stored.visible, stored.showIcon));
	}

	/**
	 * Returns the stored value after clamping, which can differ from the old value plus amount.
	 */
	public static double addOutput(ServerPlayer player, double amount) {
		setOutput(player, getOutput(player) + amount);
		return getOutput(player);
	}

	/**
	 * Clamps on read as well, so a stored value above the current maximum, for example after
	 * losing awakened, comes back at 3.0.
	 */
	public static double getOutput(ServerPlayer player) {
		ensureInitialized(player);
		return Mth.m_14008_(getOutputData(player).m_128459_(OUTPUT_VALUE), MINIMUM_OUTPUT, getMaximumOutput(player));
	}

	/**
	 * Marks data initialized and sends a sync only when the stored value changes by more than
	 * 1e-7, to avoid a packet every tick.
	 */
	public static void setOutput(ServerPlayer player, double amount) {
		double clamped = Mth.m_14008_(amount, MINIMUM_OUTPUT, getMaximumOutput(player));
		CompoundTag data = getOutputData(player);
		double previous = data.m_128471_(INITIALIZED) ? data.m_128459_(OUTPUT_VALUE) : BASE_OUTPUT;
		data.m_128379_(INITIALIZED, true);
		data.m_128347_(OUTPUT_VALUE, clamped);
		if (Math.abs(previous - clamped) > 0.0000001)
			syncOutput(player);
	}

	/**
	 * Clamped to the awakened range because this value is only ever received, never tied to a
	 * server player.
	 */
	public static double getClientOutput() {
		return Mth.m_14008_(clientOutput, MINIMUM_OUTPUT, AWAKENED_MAXIMUM_OUTPUT);
	}

	private static double getMaximumOutput(ServerPlayer player) {
		return AwakenedSystem.isAwakened(player) ? AWAKENED_MAXIMUM_OUTPUT : MAXIMUM_OUTPUT;
	}

	/**
	 * First access stores output 1.0 and syncs it; later calls do nothing.
	 */
	private static void ensureInitialized(ServerPlayer player) {
		CompoundTag data = getOutputData(player);
		if (!data.m_128471_(INITIALIZED)) {
			data.m_128379_(INITIALIZED, true);
			data.m_128347_(OUTPUT_VALUE, BASE_OUTPUT);
			syncOutput(player);
		}
	}

	/**
	 * Non-positive or Integer.MIN_VALUE technique numbers are ignored. A transformed Yuji only
	 * updates the recorded technique and keeps the current output.
	 */
	private static void resetAfterCharacterChange(ServerPlayer player) {
		int currentTechnique = YujiSukunaCompatibilitySystem.getStableCharacterTechnique(player);
		if (currentTechnique <= 0 || currentTechnique == Integer.MIN_VALUE)
			return;

		CompoundTag data = getOutputData(player);
		if (YujiSukunaCompatibilitySystem.isTransformedYuji(player)) {
			data.m_128405_(LAST_TECHNIQUE, currentTechnique);
			return;
		}

		// Tag type 3 is an NBT int; the first technique seen is recorded without resetting output.
		if (!data.m_128425_(LAST_TECHNIQUE, 3)) {
			data.m_128405_(LAST_TECHNIQUE, currentTechnique);
			return;
		}
		int previousTechnique = data.m_128451_(LAST_TECHNIQUE);
		if (previousTechnique == currentTechnique)
			return;

		data.m_128405_(LAST_TECHNIQUE, currentTechnique);
		// A real change resets output to 1.0 and clears tick state so this tick's END has no
		// snapshot to process.
		setOutput(player, BASE_OUTPUT);
		TICK_SNAPSHOTS.remove(player.m_20148_());
		ACTIVE_RCT_TIERS.remove(player.m_20148_());
		player.m_5661_(Component.m_237113_("RCT Output reset after changing characters.").m_130940_(ChatFormatting.AQUA), true);
	}

	/**
	 * Asks CTResolver by reflection, returning Integer.MIN_VALUE when the class or method is
	 * absent or the call fails.
	 */
	private static int getCurrentTechniqueNumber(Entity entity) {
		try {
			Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Object result = resolver.getMethod("getCurrentTechniqueNumber", Entity.class).invoke(null, entity);
			return ((Number) result).intValue();
		} catch (Throwable ignored) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Login sends the stored output even when it didn't change, so a fresh client has the value.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		ensureInitialized(player);
		syncOutput(player);
	}

	/**
	 * Moves the output data to the respawned or cloned player and clears tick state kept under the
	 * old player's UUID.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!(event.getOriginal() instanceof ServerPlayer oldPlayer))
			return;
		if (!(event.getEntity() instanceof ServerPlayer newPlayer))
			return;
		CompoundTag oldData = getOutputData(oldPlayer).m_6426_();
		getPersistedData(newPlayer).m_128365_(DATA_ROOT, oldData);
		ensureInitialized(newPlayer);
		syncOutput(newPlayer);
		TICK_SNAPSHOTS.remove(oldPlayer.m_20148_());
		ACTIVE_RCT_TIERS.remove(oldPlayer.m_20148_());
	}

	/**
	 * Only the maps are cleared here; output stays in persistent NBT.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID playerId = event.getEntity().m_20148_();
		TICK_SNAPSHOTS.remove(playerId);
		ACTIVE_RCT_TIERS.remove(playerId);
	}

	/**
	 * Sends nothing while f_8906_ is null, for example before the player is fully connected.
	 */
	private static void syncOutput(ServerPlayer player) {
		if (player.f_8906_ == null)
			return;
		CullingMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new SyncRctOutputMessage(Mth.m_14008_(getOutputData(player).m_128459_(OUTPUT_VALUE), MINIMUM_OUTPUT, getMaximumOutput(player))));
	}

	private static MobEffect getEffect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}

	/**
	 * Creates the PlayerPersisted compound (tag type 10) when it is absent, so callers always get
	 * one to write into.
	 */
	private static CompoundTag getPersistedData(Player player) {
		CompoundTag root = player.getPersistentData();
		if (!root.m_128425_(PLAYER_PERSISTED, 10))
			root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
		return root.m_128469_(PLAYER_PERSISTED);
	}

	private static CompoundTag getOutputData(Player player) {
		CompoundTag persisted = getPersistedData(player);
		if (!persisted.m_128425_(DATA_ROOT, 10))
			persisted.m_128365_(DATA_ROOT, new CompoundTag());
		return persisted.m_128469_(DATA_ROOT);
	}

	/**
	 * Per-tick state read at START and used once at END.
	 */
	private static class TickSnapshot {
		private final double startingHealth;
		private final double maximumHealth;
		private final double startingOutput;
		private final double startingCurseEnergy;
		private final int rctTier;
		private final double nativeHealingPerTick;
		private final boolean jackpotActive;
		private final StoredEffect poisonBefore;
		private final StoredEffect stunBefore;

		private TickSnapshot(double startingHealth, double maximumHealth, double startingOutput, double startingCurseEnergy, int rctTier, double nativeHealingPerTick, boolean jackpotActive, StoredEffect poisonBefore, StoredEffect stunBefore) {
			this.startingHealth = startingHealth;
			this.maximumHealth = maximumHealth;
			this.startingOutput = startingOutput;
			this.startingCurseEnergy = startingCurseEnergy;
			this.rctTier = rctTier;
			this.nativeHealingPerTick = nativeHealingPerTick;
			this.jackpotActive = jackpotActive;
			this.poisonBefore = poisonBefore;
			this.stunBefore = stunBefore;
		}
	}

	/**
	 * Effect fields kept so an effect can be reapplied with the same flags.
	 */
	private static class StoredEffect {
		private final MobEffect effect;
		private final int duration;
		private final int amplifier;
		private final boolean ambient;
		private final boolean visible;
		private final boolean showIcon;

		private StoredEffect(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
			this.effect = effect;
			this.duration = duration;
			this.amplifier = amplifier;
			this.ambient = ambient;
			this.visible = visible;
			this.showIcon = showIcon;
		}

		/**
		 * Returns null for an absent effect; restoreEffectIfReduced then does nothing.
		 */
		private static StoredEffect capture(MobEffectInstance instance) {
			if (instance == null)
				return null;
			return new StoredEffect(instance.m_19544_(), instance.m_19557_(), instance.m_19564_(), instance.m_19571_(), instance.m_19572_(), instance.m_19575_());
		}
	}

	/**
	 * Carries one double, the output already clamped on the server.
	 */
	public static class SyncRctOutputMessage {
		private final double output;

		public SyncRctOutputMessage(double output) {
			this.output = output;
		}

		public SyncRctOutputMessage(FriendlyByteBuf buffer) {
			this.output = buffer.readDouble();
		}

		public static void encode(SyncRctOutputMessage message, FriendlyByteBuf buffer) {
			buffer.writeDouble(message.output);
		}

		public static SyncRctOutputMessage decode(FriendlyByteBuf buffer) {
			return new SyncRctOutputMessage(buffer);
		}

		/**
		 * Ignores the message unless it arrives server-to-client, then clamps it again before
		 * storing it in clientOutput.
		 */
		public static void handle(SyncRctOutputMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT)
					return;
				RctOutputSystem.clientOutput = Mth.m_14008_(message.output, MINIMUM_OUTPUT, AWAKENED_MAXIMUM_OUTPUT);
			});
			context.setPacketHandled(true);
		}
	}
}
