/*
 * Keeps a saved per-player "awakened" state and holds its effects and jujutsurebalanced (JJRB)
 * stat bonuses in step with the player's current technique. tryUnlockFromZoneFourBlackFlash writes
 * the state into the player's persistent NBT, grants effects and pushes a boosted CTData override
 * into JJRB through reflection. The tick handlers then refresh the effects every tick and recheck
 * the technique every 10 ticks. They undo everything when the technique changes or stays
 * unreadable as zero. Two other tick handlers share a UUID-keyed map: the START one snapshots
 * slowness and the LOWEST-priority END one strips short RCT slowness and puts the snapshot back.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Every handler is static, so the annotation registers the class itself on the Forge event bus and
 * no instance is ever created.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AwakenedSystem {
	/**
	 * Effects are looked up in the registry at each use; if an id is not registered the lookup
	 * gives null and the callers skip that effect.
	 */
	private static final ResourceLocation AWAKENED_EFFECT_ID = new ResourceLocation("culling", "awakened");
	private static final ResourceLocation DOUBLE_JUMP_EFFECT_ID = new ResourceLocation("jujutsucraft", "double_jump_effect");
	private static final ResourceLocation RCT_EFFECT_ID = new ResourceLocation("jujutsucraft", "reverse_cursed_technique");

	/**
	 * Everything lives in a "PlayerPersisted" compound inside Forge's persistent entity data, with
	 * the awakened fields grouped under DATA_ROOT so one key removal resets them all.
	 */
	private static final String PLAYER_PERSISTED = "PlayerPersisted";
	private static final String DATA_ROOT = "CullingAwakened";
	private static final String ACTIVE = "Active";
	private static final String ACTIVATION_TECHNIQUE = "ActivationTechnique";
	private static final String ZERO_TECHNIQUE_TICKS = "ZeroTechniqueTicks";
	/**
	 * Amplifier of the double-jump effect at unlock, or -1 when the player had none.
	 */
	private static final String BASE_JUMP_AMPLIFIER = "BaseJumpAmplifier";
	/**
	 * Tells the restore step whether to put a saved override back or to remove the override
	 * entirely.
	 */
	private static final String HAD_BASE_OVERRIDE = "HadBaseOverride";
	private static final String BASE_OVERRIDE_JSON = "BaseOverrideJson";
	/**
	 * Exact JSON of the last override this class pushed, compared with JJRB's current override to
	 * tell whether something else has changed it since.
	 */
	private static final String APPLIED_OVERRIDE_JSON = "AppliedOverrideJson";
	/**
	 * Set once the base has been captured, so later refreshes rebuild from the saved base instead
	 * of from the already boosted override.
	 */
	private static final String BASE_OVERRIDE_LOCKED = "BaseOverrideLocked";

	/**
	 * Added to every rank's damage, defense, speed and CE regen value; the black flash bonus is
	 * added once to the chance.
	 */
	private static final double STAT_BONUS = 0.10D;
	private static final double BLACK_FLASH_CHANCE_BONUS = 0.20D;
	private static final double AWAKENED_MINIMUM_RCT_OUTPUT = 0.75D;

	/**
	 * Filled in the START phase and drained in the END phase of the same player tick; also cleared
	 * on death clone and logout.
	 */
	private static final Map<UUID, StoredSlowness> RCT_SLOWNESS_BEFORE_TICK = new ConcurrentHashMap<>();
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * One flag for all JJRB reflection failures, so only the first failure in the session is
	 * logged.
	 */
	private static boolean jjrbWarningPrinted = false;

	/**
	 * Returns true only when a player who is not already awakened is in combat and has a positive
	 * technique; each step after the state is written assumes that state exists.
	 */
	public static boolean tryUnlockFromZoneFourBlackFlash(ServerPlayer player) {
		CompoundTag data = getAwakenedData(player);
		if (data.m_128471_(ACTIVE)) return false;
		if (!isInCombat(player)) return false;

		int technique = getCurrentTechniqueNumber(player);
		// Integer.MIN_VALUE means the technique could not be read, and zero or less means no
		// technique, so neither can unlock.
		if (technique == Integer.MIN_VALUE || technique <= 0) return false;

		data.m_128379_(ACTIVE, true);
		data.m_128405_(ACTIVATION_TECHNIQUE, technique);
		data.m_128405_(ZERO_TECHNIQUE_TICKS, 0);
		// Recorded so getRequiredDoubleJumpAmplifier can demand a level above whatever the player
		// already had.
		data.m_128405_(BASE_JUMP_AMPLIFIER, findCurrentJumpAmplifier(player));

		maintainAwakenedEffects(player);
		applyOrRefreshJjrbBonuses(player, technique, data);
		playBlackFlashSound(player);
		announceAwakening(player);
		showAwakenedTitle(player);
		return true;
	}

	private static void playBlackFlashSound(ServerPlayer player) {
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("culling", "blackflash"));
		if (sound == null) return;

		// A null source player makes the sound play at the player's position for everyone nearby,
		// including the player.
		player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	private static void announceAwakening(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return;

		MutableComponent message = Component.m_237119_().m_7220_(Component.m_237113_(player.m_36316_().getName()).m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237113_(" HAS ").m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237113_("AWAKENED").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)).m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.GOLD));

		// Sends the message to every connected player as a chat line, not the action-bar overlay.
		server.m_6846_().m_240416_(message, false);
	}

	private static void showAwakenedTitle(ServerPlayer player) {
		// Fade-in, stay and fade-out are 5, 25 and 10 ticks; the timing packet is sent before the
		// title text.
		player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 25, 10));
		player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("AWAKENED").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)));
	}

	/**
	 * Reading creates empty PlayerPersisted and DATA_ROOT compounds if they are missing, and a
	 * missing Active flag reads as false.
	 */
	public static boolean isAwakened(Player player) {
		return getAwakenedData(player).m_128471_(ACTIVE);
	}

	/**
	 * When awakened, the requirement is one above the larger of the normal value and the captured
	 * base: normal 1 with base -1 gives 2, and normal 1 with base 3 gives 4.
	 */
	public static int getRequiredDoubleJumpAmplifier(ServerPlayer player, int normalRequiredAmplifier) {
		if (!isAwakened(player)) return normalRequiredAmplifier;
		CompoundTag data = getAwakenedData(player);
		int capturedBase = data.m_128451_(BASE_JUMP_AMPLIFIER);
		return Math.max(normalRequiredAmplifier, capturedBase) + 1;
	}

	/**
	 * HIGHEST priority in the START phase takes the snapshot before other START handlers change
	 * the player's slowness this tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void captureSlownessBeforeRct(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;

		UUID uuid = player.m_20148_();
		MobEffect rct = getEffect(RCT_EFFECT_ID);
		// Without an active RCT effect there is nothing to undo later, so any old snapshot is
		// dropped.
		if (!isAwakened(player) || rct == null || !player.m_21023_(rct)) {
			RCT_SLOWNESS_BEFORE_TICK.remove(uuid);
			return;
		}

		// A player without slowness is stored as NONE, so the END handler can tell "no slowness"
		// from "no snapshot".
		RCT_SLOWNESS_BEFORE_TICK.put(uuid, StoredSlowness.capture(player.m_21124_(MobEffects.f_19597_)));
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs at default priority in the END phase, so the RCT cleanup handler at LOWEST runs
		// after it.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

		CompoundTag data = getAwakenedData(player);
		if (!data.m_128471_(ACTIVE)) {
			// Removes the awakened effect from a player whose saved state is not active.
			removeUnauthorizedAwakenedEffect(player);
			return;
		}

		// The technique is checked every 10 ticks; the effects below are refreshed every tick.
		if (player.f_19797_ % 10 == 0) {
			int currentTechnique = getCurrentTechniqueNumber(player);
			// An unreadable technique skips both the check and the effect refresh for this tick
			// and keeps the state as is.
			if (currentTechnique == Integer.MIN_VALUE) return;

			if (currentTechnique <= 0) {
				// The counter grows by 10 per zero reading, so two zero checks in a row (0 then 10
				// then 20) end the awakening, while one zero reading does not.
				int zeroTicks = data.m_128451_(ZERO_TECHNIQUE_TICKS) + 10;
				data.m_128405_(ZERO_TECHNIQUE_TICKS, zeroTicks);
				if (zeroTicks >= 20) {
					deactivateForCharacterChange(player, data);
				}
				return;
			}

			// Any positive reading resets the zero counter.
			data.m_128405_(ZERO_TECHNIQUE_TICKS, 0);
			// A technique that differs from the one recorded at unlock ends the awakening.
			if (currentTechnique != data.m_128451_(ACTIVATION_TECHNIQUE)) {
				deactivateForCharacterChange(player, data);
				return;
			}

			// Refreshes the JJRB override, which is a no-op when it still matches what was last
			// applied.
			applyOrRefreshJjrbBonuses(player, currentTechnique, data);
		}

		maintainAwakenedEffects(player);
	}

	/**
	 * LOWEST priority in the END phase lets this run after the tick's other END handlers have
	 * added their effects.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void removeAwakenedRctFatigue(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

		UUID uuid = player.m_20148_();
		// The snapshot is removed before any early return, so no entry outlives the tick it was
		// taken in.
		StoredSlowness before = RCT_SLOWNESS_BEFORE_TICK.remove(uuid);
		MobEffect rct = getEffect(RCT_EFFECT_ID);
		if (!isAwakened(player) || rct == null || !player.m_21023_(rct)) return;

		// Raises RCT output to at least 0.75 while awakened; higher outputs are left alone.
		double output = RctOutputSystem.getOutput(player);
		if (output < AWAKENED_MINIMUM_RCT_OUTPUT) {
			RctOutputSystem.setOutput(player, AWAKENED_MINIMUM_RCT_OUTPUT);
		}

		MobEffectInstance currentSlowness = player.m_21124_(MobEffects.f_19597_);
		// A slowness instance at amplifier 2 with six or fewer ticks left is removed as RCT
		// fatigue; other slowness is kept.
		if (currentSlowness != null && currentSlowness.m_19564_() == 2 && currentSlowness.m_19557_() <= 6) {
			player.m_21195_(MobEffects.f_19597_);
			// Slowness the player had at the start of this tick is put back, shortened by the tick
			// that passed.
			if (before != null && before.present) {
				before.restoreAfterOneTick(player);
			}
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Only clones after death copy the awakened compound; the copy gives the new player its
		// own tag instead of one shared with the old entity.
		if (!event.isWasDeath()) return;

		RCT_SLOWNESS_BEFORE_TICK.remove(event.getOriginal().m_20148_());
		CompoundTag oldPersisted = getPersistedData(event.getOriginal());
		if (oldPersisted.m_128425_(DATA_ROOT, Tag.TAG_COMPOUND)) {
			// Only DATA_ROOT is carried over, not the rest of the PlayerPersisted compound.
			getPersistedData(event.getEntity()).m_128365_(DATA_ROOT, oldPersisted.m_128469_(DATA_ROOT).m_6426_());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		RCT_SLOWNESS_BEFORE_TICK.remove(event.getEntity().m_20148_());
	}

	/**
	 * The awakened effect is re-added at Integer.MAX_VALUE duration only when missing or below one
	 * billion ticks, so it is not re-sent every tick.
	 */
	private static void maintainAwakenedEffects(ServerPlayer player) {
		MobEffect awakened = getEffect(AWAKENED_EFFECT_ID);
		if (awakened != null) {
			MobEffectInstance current = player.m_21124_(awakened);
			if (current == null || current.m_19557_() < 1_000_000_000) {
				player.m_7292_(new MobEffectInstance(awakened, Integer.MAX_VALUE, 0, false, false, true));
			}
		}

		// Three vanilla effects are reapplied every tick at 400, 60 and 30 ticks, without
		// particles or icons, so they last only while the state stays active.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, false, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 30, 0, false, false, false));
	}

	private static void removeUnauthorizedAwakenedEffect(ServerPlayer player) {
		MobEffect awakened = getEffect(AWAKENED_EFFECT_ID);
		if (awakened != null && player.m_21023_(awakened)) {
			player.m_21195_(awakened);
		}
	}

	/**
	 * Restoring the JJRB override must happen before DATA_ROOT is removed, because it reads the
	 * saved base and applied JSON from that compound.
	 */
	private static void deactivateForCharacterChange(ServerPlayer player, CompoundTag data) {
		restoreBaseJjrbOverrideIfStillApplied(player, data);
		removeUnauthorizedAwakenedEffect(player);
		// Removing the whole compound resets every awakened field, so a later unlock starts from
		// scratch.
		getPersistedData(player).m_128473_(DATA_ROOT);
		player.m_5661_(Component.m_237113_("Awakening was lost when your character changed.").m_130940_(ChatFormatting.RED), false);
	}

	/**
	 * Builds the override from the saved base, not from the live one, so the 0.10 and 0.20 bonuses
	 * are added once instead of piling up on each refresh.
	 */
	private static boolean applyOrRefreshJjrbBonuses(ServerPlayer player, int technique, CompoundTag data) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			Class<?> rankClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
			UUID uuid = player.m_20148_();

			Object currentOverride = managerClass.getMethod("getOverride", UUID.class).invoke(null, uuid);
			String currentJson = currentOverride == null ? "" : ctDataClass.getMethod("toJson").invoke(currentOverride).toString();
			// The live override still matches what was applied last, so nothing has changed and
			// nothing is rewritten.
			if (currentOverride != null && currentJson.equals(data.m_128461_(APPLIED_OVERRIDE_JSON))) {
				return true;
			}

			// The base is captured once: from the player's existing override if any, else from the
			// config entry for the technique.
			if (!data.m_128471_(BASE_OVERRIDE_LOCKED)) {
				if (!data.m_128425_(BASE_OVERRIDE_JSON, Tag.TAG_STRING)) {
					Object originalSource = currentOverride;
					if (originalSource == null) {
						originalSource = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, technique);
					}
					// With no source the method returns before locking, so a later refresh can try
					// the capture again.
					if (originalSource == null) return false;

					data.m_128379_(HAD_BASE_OVERRIDE, currentOverride != null);
					data.m_128359_(BASE_OVERRIDE_JSON, ctDataClass.getMethod("toJson").invoke(originalSource).toString());
				}
				data.m_128379_(BASE_OVERRIDE_LOCKED, true);
			}

			// Reaching here with a live override means it differs from the applied JSON, so
			// something else edited it; the base is rebuilt from it.
			if (currentOverride != null && data.m_128471_(BASE_OVERRIDE_LOCKED) && data.m_128425_(BASE_OVERRIDE_JSON, Tag.TAG_STRING) && data.m_128425_(APPLIED_OVERRIDE_JSON, Tag.TAG_STRING)) {
				Object previousBase = ctDataFromJson(ctDataClass, data.m_128461_(BASE_OVERRIDE_JSON));
				Object previousApplied = ctDataFromJson(ctDataClass, data.m_128461_(APPLIED_OVERRIDE_JSON));
				if (previousBase != null && previousApplied != null) {
					Object updatedBase = cloneCtData(ctDataClass, currentOverride);
					// Stats still equal to the applied value go back to the old base, and values
					// changed elsewhere become the new base. Example: base 1.0, applied 1.1, live
					// 1.1 gives base 1.0 again; live 2.0 becomes base 2.0 and is applied as 2.1.
					removeOwnedAwakenedStats(ctDataClass, rankClass, updatedBase, previousBase, previousApplied);
					data.m_128379_(HAD_BASE_OVERRIDE, true);
					data.m_128359_(BASE_OVERRIDE_JSON, ctDataClass.getMethod("toJson").invoke(updatedBase).toString());
				}
			}

			if (!data.m_128425_(BASE_OVERRIDE_JSON, Tag.TAG_STRING)) return false;
			Object source = ctDataFromJson(ctDataClass, data.m_128461_(BASE_OVERRIDE_JSON));
			if (source == null) return false;

			// Bonuses are added to a copy rebuilt from the saved base, so the stored base stays
			// without them.
			Object awakenedOverride = cloneCtData(ctDataClass, source);
			Object[] ranks = (Object[]) rankClass.getMethod("values").invoke(null);
			Method getDamage = ctDataClass.getMethod("getDamageForRank", rankClass);
			Method setDamage = ctDataClass.getMethod("setDamageForRank", rankClass, double.class);
			Method getDefense = ctDataClass.getMethod("getDefenseForRank", rankClass);
			Method setDefense = ctDataClass.getMethod("setDefenseForRank", rankClass, double.class);
			Method getSpeed = ctDataClass.getMethod("getSpeedForRank", rankClass);
			Method setSpeed = ctDataClass.getMethod("setSpeedForRank", rankClass, double.class);
			Method getRegen = ctDataClass.getMethod("getCeRegenForRank", rankClass);
			Method setRegen = ctDataClass.getMethod("setCeRegenForRank", rankClass, double.class);

			for (Object rank : ranks) {
				setDamage.invoke(awakenedOverride, rank, ((Number) getDamage.invoke(awakenedOverride, rank)).doubleValue() + STAT_BONUS);
				setDefense.invoke(awakenedOverride, rank, ((Number) getDefense.invoke(awakenedOverride, rank)).doubleValue() + STAT_BONUS);
				setSpeed.invoke(awakenedOverride, rank, ((Number) getSpeed.invoke(awakenedOverride, rank)).doubleValue() + STAT_BONUS);
				setRegen.invoke(awakenedOverride, rank, ((Number) getRegen.invoke(awakenedOverride, rank)).doubleValue() + STAT_BONUS);
			}

			double baseBlackFlashChance = ((Number) ctDataClass.getMethod("getBlackFlashChance")
					.invoke(source)).doubleValue();
			ctDataClass.getMethod("setBlackFlashChance", double.class).invoke(awakenedOverride, baseBlackFlashChance + BLACK_FLASH_CHANCE_BONUS);
			// Ability ids are normalized before the JSON is recorded, so the applied JSON matches
			// what is pushed to the manager.
			configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, awakenedOverride);

			String appliedJson = ctDataClass.getMethod("toJson").invoke(awakenedOverride).toString();
			// Recorded before setOverride so the next refresh can recognize this exact override as
			// its own.
			data.m_128359_(APPLIED_OVERRIDE_JSON, appliedJson);
			managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, awakenedOverride);
			syncJjrbOverride(uuid);
			return true;
		} catch (Throwable exception) {
			warnJjrbOnce("Could not apply Awakened JJRB bonuses.", exception);
			return false;
		}
	}

	/**
	 * Undoes the bonus only when the live override is exactly the one this class applied; an
	 * override changed elsewhere is left alone.
	 */
	private static void restoreBaseJjrbOverrideIfStillApplied(ServerPlayer player, CompoundTag data) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.m_20148_();
			Object current = managerClass.getMethod("getOverride", UUID.class).invoke(null, uuid);
			if (current == null) return;

			String currentJson = ctDataClass.getMethod("toJson").invoke(current).toString();
			if (!currentJson.equals(data.m_128461_(APPLIED_OVERRIDE_JSON))) return;

			// A player who had an override before awakening gets the saved base back; otherwise
			// the override is removed.
			if (data.m_128471_(HAD_BASE_OVERRIDE) && data.m_128425_(BASE_OVERRIDE_JSON, Tag.TAG_STRING)) {
				Object restored = ctDataFromJson(ctDataClass, data.m_128461_(BASE_OVERRIDE_JSON));
				managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
			} else {
				managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
			}
			syncJjrbOverride(uuid);
		} catch (Throwable exception) {
			warnJjrbOnce("Could not remove Awakened JJRB bonuses.", exception);
		}
	}

	private static int findCurrentJumpAmplifier(ServerPlayer player) {
		MobEffect doubleJump = getEffect(DOUBLE_JUMP_EFFECT_ID);
		if (doubleJump == null) return -1;
		MobEffectInstance current = player.m_21124_(doubleJump);
		// The raw amplifier is passed through DoubleJump.getUnboostedJumpAmplifier before it is
		// returned.
		return current == null ? -1 : DoubleJump.getUnboostedJumpAmplifier(player, current.m_19564_());
	}

	private static boolean isInCombat(ServerPlayer player) {
		try {
			Capability capability = CullingModVariables.PLAYER_VARIABLES_CAPABILITY;
			Object variables = player.getCapability(capability).resolve().orElse(null);
			// Reads a public "InCombat" field from the capability object by reflection; a missing
			// capability, a missing field or any other failure counts as not in combat.
			return variables != null && variables.getClass().getField("InCombat").getBoolean(variables);
		} catch (Throwable exception) {
			return false;
		}
	}

	/**
	 * Returns Integer.MIN_VALUE on any failure, which callers treat as "unknown" and not as "no
	 * technique".
	 */
	private static int getCurrentTechniqueNumber(Entity entity) {
		try {
			Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Object result = resolver.getMethod("getCurrentTechniqueNumber", Entity.class).invoke(null, entity);
			int resolvedTechnique = ((Number) result).intValue();
			if (!(entity instanceof Player player)) return resolvedTechnique;
			// For players the JJRB value passes through YujiSukunaCompatibilitySystem before
			// anything compares it.
			return YujiSukunaCompatibilitySystem.stabilizeCharacterTechnique(player, resolvedTechnique);
		} catch (Throwable exception) {
			warnJjrbOnce("Could not read the current JJRB technique.", exception);
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Builds a new CTData from the source's JSON, so edits go to the result and not to the object
	 * passed in.
	 */
	private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
		Object json = ctDataClass.getMethod("toJson").invoke(source);
		Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
	}

	/**
	 * Works stat by stat, so each value still equal to what was applied is reset to the previous
	 * base while edited values are kept.
	 */
	private static void removeOwnedAwakenedStats(Class<?> ctDataClass, Class<?> rankClass, Object target, Object previousBase, Object previousApplied) throws Exception {
		Object[] ranks = (Object[]) rankClass.getMethod("values").invoke(null);
		restoreOwnedRankStat(ctDataClass, rankClass, ranks, target, previousBase, previousApplied, "getDamageForRank", "setDamageForRank");
		restoreOwnedRankStat(ctDataClass, rankClass, ranks, target, previousBase, previousApplied, "getDefenseForRank", "setDefenseForRank");
		restoreOwnedRankStat(ctDataClass, rankClass, ranks, target, previousBase, previousApplied, "getSpeedForRank", "setSpeedForRank");
		restoreOwnedRankStat(ctDataClass, rankClass, ranks, target, previousBase, previousApplied, "getCeRegenForRank", "setCeRegenForRank");

		Method getBlackFlash = ctDataClass.getMethod("getBlackFlashChance");
		double targetChance = ((Number) getBlackFlash.invoke(target)).doubleValue();
		double appliedChance = ((Number) getBlackFlash.invoke(previousApplied)).doubleValue();
		// The black flash chance follows the same rule: it returns to base only if it still equals
		// the applied chance.
		if (!sameNumber(targetChance, appliedChance)) return;
		double baseChance = ((Number) getBlackFlash.invoke(previousBase)).doubleValue();
		ctDataClass.getMethod("setBlackFlashChance", double.class).invoke(target, baseChance);
	}

	private static void restoreOwnedRankStat(Class<?> ctDataClass, Class<?> rankClass, Object[] ranks, Object target, Object previousBase, Object previousApplied, String getterName, String setterName) throws Exception {
		Method getter = ctDataClass.getMethod(getterName, rankClass);
		Method setter = ctDataClass.getMethod(setterName, rankClass, double.class);
		for (Object rank : ranks) {
			double targetValue = ((Number) getter.invoke(target, rank)).doubleValue();
			double appliedValue = ((Number) getter.invoke(previousApplied, rank)).doubleValue();
			// A value that no longer matches the applied one was changed elsewhere and is kept.
			if (!sameNumber(targetValue, appliedValue)) continue;
			double baseValue = ((Number) getter.invoke(previousBase, rank)).doubleValue();
			setter.invoke(target, rank, baseValue);
		}
	}

	/**
	 * Values pass through JSON and added bonuses, so an absolute tolerance of 1e-7 is used instead
	 * of exact equality.
	 */
	private static boolean sameNumber(double first, double second) {
		return Math.abs(first - second) < 0.0000001D;
	}

	/**
	 * Parses with Gson's JsonParser and hands the JsonObject to CTData.fromJson; bad JSON throws,
	 * and the callers' catch blocks handle it.
	 */
	private static Object ctDataFromJson(Class<?> ctDataClass, String jsonText) throws Exception {
		Class<?> parserClass = Class.forName("com.google.gson.JsonParser");
		Object jsonElement = parserClass.getMethod("parseString", String.class).invoke(null, jsonText);
		Object jsonObject = jsonElement.getClass().getMethod("getAsJsonObject").invoke(jsonElement);
		Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, jsonObject);
	}

	/**
	 * Called after each change to the override, so players get the new CTData sent to their side.
	 */
	private static void syncJjrbOverride(UUID uuid) throws Exception {
		Class<?> packet = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
		packet.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
	}

	private static MobEffect getEffect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}

	/**
	 * Creates and attaches the compound when missing, so callers always get a tag that is saved
	 * with the player.
	 */
	private static CompoundTag getPersistedData(Player player) {
		CompoundTag root = player.getPersistentData();
		if (!root.m_128425_(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) {
			root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
		}
		return root.m_128469_(PLAYER_PERSISTED);
	}

	/**
	 * Returns the stored child tag itself, so every write through it goes straight into the
	 * player's persistent data.
	 */
	private static CompoundTag getAwakenedData(Player player) {
		CompoundTag persisted = getPersistedData(player);
		if (!persisted.m_128425_(DATA_ROOT, Tag.TAG_COMPOUND)) {
			persisted.m_128365_(DATA_ROOT, new CompoundTag());
		}
		return persisted.m_128469_(DATA_ROOT);
	}

	/**
	 * Stores a slowness instance's settings so it can be rebuilt after the RCT fatigue handling
	 * removes slowness.
	 */
	private static final class StoredSlowness {
		/**
		 * Snapshot for "no slowness at tick start"; restoreAfterOneTick does nothing for it.
		 */
		private static final StoredSlowness NONE = new StoredSlowness(false, 0, 0, false, false, false);

		private final boolean present;
		private final int duration;
		private final int amplifier;
		private final boolean ambient;
		private final boolean visible;
		private final boolean showIcon;

		private StoredSlowness(boolean present, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
			this.present = present;
			this.duration = duration;
			this.amplifier = amplifier;
			this.ambient = ambient;
			this.visible = visible;
			this.showIcon = showIcon;
		}

		private static StoredSlowness capture(MobEffectInstance effect) {
			if (effect == null) return NONE;
			return new StoredSlowness(true, effect.m_19557_(), effect.m_19564_(), effect.m_19571_(), effect.m_19572_(), effect.m_19575_());
		}

		private void restoreAfterOneTick(ServerPlayer player) {
			// One tick has passed since the START snapshot, so the duration drops by one; 100 is
			// restored as 99, and 1 becomes 0 and is not restored.
			int remainingDuration = this.duration - 1;
			if (!this.present || remainingDuration <= 0) return;
			player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, remainingDuration, this.amplifier, this.ambient, this.visible, this.showIcon));
		}
	}

	/**
	 * Only the first message and exception are logged; later failures of any JJRB call are silent
	 * until the class is reloaded.
	 */
	private static void warnJjrbOnce(String message, Throwable exception) {
		if (!jjrbWarningPrinted) {
			jjrbWarningPrinted = true;
			LOGGER.error(message, exception);
		}
	}
}
