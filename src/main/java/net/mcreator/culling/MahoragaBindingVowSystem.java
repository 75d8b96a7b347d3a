/*
 * Runs a Forge event-driven binding vow for players whose technique number is MAHORAGA_TECHNIQUE.
 * Entering combat starts a twelve-thousand-tick Adapting timer. Black Flash hits shorten that
 * timer and briefly allow RCT. When the timer runs out, the player gets an infinite Adapted effect
 * and the World Cutting Slash advancement; until then the skill is also hidden by rewriting the
 * player's jujutsurebalanced technique override through reflection, with the prior override saved
 * as JSON in persistent data so it can be put back. State lives in the player's persistent NBT
 * plus an in-memory deadline map, and the per-tick handlers reconcile effects, the advancement and
 * the override against that state, while leaving the technique clears all of it and restores
 * scale.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registered on the Forge bus with only static members, so every handler below receives game
 * events directly without an instance.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MahoragaBindingVowSystem {
	/**
	 * Compared against BindingVowContext.getTechnique, and also passed as the technique index to
	 * the jujutsurebalanced override and config lookups.
	 */
	private static final int MAHORAGA_TECHNIQUE = 16;
	/**
	 * Matched against the active skill id and against the ability ids inside override ability
	 * lists.
	 */
	private static final int WORLD_CUTTING_SLASH_SKILL = 1619;
	/**
	 * Length of the Adapting timer in world ticks; at 20 ticks per second this is ten minutes.
	 */
	private static final int ADAPTATION_TICKS = 12000;
	/**
	 * Ticks cut from the adaptation deadline per Black Flash, the two minutes named in
	 * onConfirmedBlackFlash, so five Black Flashes are enough to finish a fresh 12000-tick timer.
	 */
	private static final int BLACK_FLASH_REDUCTION = 2400;
	/**
	 * Length of each Black Flash RCT grant, 160 ticks or eight seconds.
	 */
	private static final int BLACK_FLASH_RCT_TICKS = 160;
	/**
	 * Pehkui base scale held while the technique is active; leaveMahoraga sets it back to 1.0.
	 */
	private static final double MAHORAGA_SCALE = 2.2D;

	/**
	 * Persistent-data keys. Every one except HAD_MAHORAGA_SCALE starts with CullingMahoraga, and
	 * that prefix is what keeps them out of clearJjcAdaptationData's sweep of keys containing
	 * "adapt".
	 */
	private static final String COMBAT_ACTIVE = "CullingMahoragaCombatActive";
	private static final String ADAPTATION_END = "CullingMahoragaAdaptationEnd";
	private static final String LEGITIMATELY_ADAPTED = "CullingMahoragaLegitimatelyAdapted";
	private static final String COMPLETED_THIS_COMBAT = "CullingMahoragaCompletedThisCombat";
	/**
	 * World tick until which a Black Flash RCT grant holds; a missing key reads as 0, meaning no
	 * grant.
	 */
	private static final String BLACK_FLASH_RCT_END = "CullingMahoragaBlackFlashRctEnd";
	/**
	 * Tick of the last handled Black Flash, so at most one is counted per tick even if the effect
	 * event and a direct call both arrive.
	 */
	private static final String LAST_BLACK_FLASH_TICK = "CullingMahoragaLastBlackFlashTick";
	private static final String HAD_MAHORAGA_SCALE = "CullingHadMahoragaScale";
	private static final String LAST_BLOCK_MESSAGE = "CullingMahoragaLastBlockMessage";
	/**
	 * The four WORLD_SLASH keys record the lock: whether it is active, whether a per-player
	 * override existed before it, that prior override as JSON, and the locked override as JSON for
	 * change detection.
	 */
	private static final String WORLD_SLASH_LOCK_ACTIVE = "CullingMahoragaWorldSlashLockActive";
	private static final String WORLD_SLASH_HAD_OVERRIDE = "CullingMahoragaWorldSlashHadOverride";
	private static final String WORLD_SLASH_ORIGINAL_JSON = "CullingMahoragaWorldSlashOriginalJson";
	private static final String WORLD_SLASH_APPLIED_JSON = "CullingMahoragaWorldSlashAppliedJson";

	/**
	 * Deadline per player UUID kept in memory. While present it wins over the ADAPTATION_END tag,
	 * so an edited tag is rewritten from it on the next maintain pass. Emptied per player on
	 * logout and entirely on server stop.
	 */
	private static final Map<UUID, Long> ADAPTATION_DEADLINES = new ConcurrentHashMap<>();
	/**
	 * Shared by the lock and restore paths, so only the first reflection failure of either kind is
	 * printed.
	 */
	private static boolean warnedAboutJjrb = false;

	/**
	 * Effect, item, advancement and sound ids are looked up in Forge registries on each use; when
	 * a lookup finds nothing, the helper using it skips its step.
	 */
	private static final ResourceLocation ADAPTING_EFFECT_ID = new ResourceLocation("culling", "adapting");
	private static final ResourceLocation ADAPTED_EFFECT_ID = new ResourceLocation("culling", "adapted");
	private static final ResourceLocation BLACK_FLASH_EFFECT_ID = new ResourceLocation("culling", "black_flash");
	private static final ResourceLocation RCT_EFFECT_ID = new ResourceLocation("jujutsucraft", "reverse_cursed_technique");
	private static final ResourceLocation AIR_JUMP_EFFECT_ID = new ResourceLocation("jujutsucraft", "double_jump_effect");
	private static final ResourceLocation MAHORAGA_WHEEL_ID = new ResourceLocation("jujutsucraft", "mahoraga_wheel_helmet");
	private static final ResourceLocation WORLD_CUTTING_ADVANCEMENT_ID = new ResourceLocation("jujutsucraft", "skill_dismantle_cut_the_world");
	private static final ResourceLocation WHEEL_SOUND_ID = new ResourceLocation("culling", "wheel");

	private MahoragaBindingVowSystem() {
	}

	/**
	 * Vetoes Adapting applications: all of them once this combat's adaptation is complete or
	 * Adapted is present, and during combat any that would lengthen the current timer. Example:
	 * with 5000 ticks left, an incoming 12000-tick instance is denied while a 4000-tick one
	 * passes. applyEffect removes the old instance before adding, so its own resets find no
	 * current effect and escape the length check.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void preventAdaptingEffectRefresh(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isMahoraga(player)) return;
		MobEffectInstance incoming = event.getEffectInstance();
		if (incoming == null || !ADAPTING_EFFECT_ID.equals(ForgeRegistries.MOB_EFFECTS.getKey(incoming.m_19544_()))) return;

		CompoundTag data = player.getPersistentData();
		if (data.m_128471_(COMPLETED_THIS_COMBAT) || data.m_128471_(LEGITIMATELY_ADAPTED) || hasEffect(player, ADAPTED_EFFECT_ID)) {
			event.setResult(Event.Result.DENY);
			return;
		}

		MobEffectInstance current = getEffect(player, ADAPTING_EFFECT_ID);
		if (current != null && data.m_128471_(COMBAT_ACTIVE) && incoming.m_19557_() > current.m_19557_()) {
			event.setResult(Event.Result.DENY);
		}
	}

	/**
	 * When Adapting runs out during active combat tracking, completes the adaptation, matching the
	 * deadline check in maintainCombatAdaptation.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void completeWhenAdaptingExpires(MobEffectEvent.Expired event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isMahoraga(player) || !BindingVowContext.isInCombat(player)) return;
		if (!player.getPersistentData().m_128471_(COMBAT_ACTIVE)) return;
		MobEffectInstance expired = event.getEffectInstance();
		if (expired == null || !ADAPTING_EFFECT_ID.equals(ForgeRegistries.MOB_EFFECTS.getKey(expired.m_19544_()))) return;
		MinecraftServer server = player.m_20194_();
		if (server == null) return;
		// Deferred to the server task queue so completeAdaptation's effect changes happen outside
		// the expiry event; every condition is checked again because the player may have died,
		// changed technique or finished adapting before the task runs.
		server.execute(() -> {
			CompoundTag data = player.getPersistentData();
			if (!player.m_6084_() || !isMahoraga(player) || !BindingVowContext.isInCombat(player)) return;
			if (!data.m_128471_(COMBAT_ACTIVE) || data.m_128471_(COMPLETED_THIS_COMBAT) || data.m_128471_(LEGITIMATELY_ADAPTED)) return;
			completeAdaptation(player);
		});
	}

	/**
	 * With the binding vow active, jujutsucraft RCT can only be applied inside a Black Flash grant
	 * window; onConfirmedBlackFlash stores the window end before applying RCT, so its own
	 * application passes this check.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockManualRctBeforeApplication(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isMahoraga(player) || !BindingVowContext.isActive(player)) return;
		ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
		if (!RCT_EFFECT_ID.equals(effectId)) return;
		if (!hasBlackFlashRctPermission(player)) event.setResult(Event.Result.DENY);
	}

	/**
	 * Runs at the start of the player tick, so air jumps are stripped, the Slash lock is in place
	 * and RCT is trimmed before the rest of that tick can use them.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void beforePlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player) || !isMahoraga(player)) return;
		removeAirJump(player);
		enforceWorldCuttingSlash(player);
		if (BindingVowContext.isActive(player)) controlRct(player);
	}

	/**
	 * Main reconciliation at the end of the player tick, at lowest priority. A player who is no
	 * longer Mahoraga but still carries its tags is cleaned up through leaveMahoraga, which clears
	 * those tags so this happens once.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void afterPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		CompoundTag data = player.getPersistentData();
		if (!isMahoraga(player)) {
			if (hasMahoragaState(player)) leaveMahoraga(player);
			return;
		}

		// Scale is set the first time and then every 100 ticks, re-asserting it if it was changed.
		if (!data.m_128471_(HAD_MAHORAGA_SCALE) || player.f_19797_ % 100 == 0) {
			setScale(player, MAHORAGA_SCALE);
			data.m_128379_(HAD_MAHORAGA_SCALE, true);
		}

		removeAirJump(player);
		boolean inCombat = BindingVowContext.isInCombat(player);
		boolean inDanger = BindingVowContext.isInDanger(player);
		// Regeneration and RCT control run in combat or danger; outside both, any pending Black
		// Flash RCT window is dropped.
		boolean activeState = inCombat || inDanger;

		if (activeState) {
			maintainRegeneration(player);
			controlRct(player);
		} else {
			removeRegeneration(player);
			data.m_128473_(BLACK_FLASH_RCT_END);
		}

		// Adaptation only advances in combat. Leaving combat wipes the timer and Adapted status
		// through clearCombatProgress, so the next fight starts from a full timer; the
		// hasCombatState test keeps that cleanup from repeating every idle tick.
		if (inCombat) {
			if (!data.m_128471_(COMBAT_ACTIVE)) beginCombatAdaptation(player);
			maintainCombatAdaptation(player);
		} else {
			boolean hasCombatState = data.m_128471_(COMBAT_ACTIVE)
					|| data.m_128441_(ADAPTATION_END)
					|| data.m_128471_(LEGITIMATELY_ADAPTED)
					|| hasEffect(player, ADAPTING_EFFECT_ID)
					|| hasEffect(player, ADAPTED_EFFECT_ID);
			if (hasCombatState) clearCombatProgress(player);
		}

		// Air jump removal and Slash enforcement run again here because effects and combat state
		// may have changed during the tick.
		removeAirJump(player);
		enforceWorldCuttingSlash(player);
	}

	private static boolean isMahoraga(ServerPlayer player) {
		return BindingVowContext.getTechnique(player) == MAHORAGA_TECHNIQUE;
	}

	/**
	 * True while any tag that leaveMahoraga clears or acts on is still set; the last-Black-Flash
	 * and message-throttle keys are not part of the test.
	 */
	private static boolean hasMahoragaState(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		return data.m_128471_(HAD_MAHORAGA_SCALE)
				|| data.m_128471_(COMBAT_ACTIVE)
				|| data.m_128441_(ADAPTATION_END)
				|| data.m_128471_(COMPLETED_THIS_COMBAT)
				|| data.m_128471_(LEGITIMATELY_ADAPTED)
				|| data.m_128441_(BLACK_FLASH_RCT_END)
				|| data.m_128471_(WORLD_SLASH_LOCK_ACTIVE);
	}

	/**
	 * Starts or resumes adaptation when combat tracking begins. If the completed flag survived, it
	 * only re-marks the player as Adapted and grants the Slash. Otherwise it wipes wheel item data
	 * and other adaptation keys, clears both effects and sets a fresh deadline. Example: at world
	 * time 1000 the deadline becomes 13000, stored both in the map and in ADAPTATION_END.
	 */
	private static void beginCombatAdaptation(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (data.m_128471_(COMPLETED_THIS_COMBAT)) {
			data.m_128379_(COMBAT_ACTIVE, true);
			data.m_128379_(LEGITIMATELY_ADAPTED, true);
			data.m_128473_(ADAPTATION_END);
			ADAPTATION_DEADLINES.remove(player.m_20148_());
			removeEffect(player, ADAPTING_EFFECT_ID);
			maintainInfiniteEffect(player, ADAPTED_EFFECT_ID, 0);
			grantWorldCuttingSlash(player);
			return;
		}

		resetWheelItemAdaptation(player);
		clearJjcAdaptationData(player);
		removeEffect(player, ADAPTING_EFFECT_ID);
		removeEffect(player, ADAPTED_EFFECT_ID);
		data.m_128473_(COMPLETED_THIS_COMBAT);
		data.m_128379_(LEGITIMATELY_ADAPTED, false);

		long currentTime = player.m_284548_().m_46467_();
		long adaptationEnd = currentTime + ADAPTATION_TICKS;
		ADAPTATION_DEADLINES.put(player.m_20148_(), adaptationEnd);
		data.m_128379_(COMBAT_ACTIVE, true);
		data.m_128356_(ADAPTATION_END, adaptationEnd);
		// Revoked and locked before Adapting is applied, so the Slash is unavailable from the
		// first combat tick.
		revokeWorldCuttingSlash(player);
		applyWorldSlashLock(player);
		applyEffect(player, ADAPTING_EFFECT_ID, ADAPTATION_TICKS, 0, true);
	}

	/**
	 * Each combat tick, keeps the Adapting effect in line with the deadline and completes
	 * adaptation once the deadline has passed; a completed or adapted player is instead held in
	 * the Adapted state.
	 */
	private static void maintainCombatAdaptation(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128471_(COMBAT_ACTIVE)) {
			beginCombatAdaptation(player);
			return;
		}

		if (data.m_128471_(COMPLETED_THIS_COMBAT) || data.m_128471_(LEGITIMATELY_ADAPTED)) {
			data.m_128379_(COMPLETED_THIS_COMBAT, true);
			data.m_128379_(LEGITIMATELY_ADAPTED, true);
			removeEffect(player, ADAPTING_EFFECT_ID);
			maintainInfiniteEffect(player, ADAPTED_EFFECT_ID, 0);
			grantWorldCuttingSlash(player);
			return;
		}

		// The in-memory deadline is preferred; without it, a stored end still in the future is
		// reused, and anything else restarts a full 12000-tick timer.
		long currentTime = player.m_284548_().m_46467_();
		Long protectedEnd = ADAPTATION_DEADLINES.get(player.m_20148_());
		long adaptationEnd;
		if (protectedEnd != null) {
			adaptationEnd = protectedEnd;
		} else {
			long storedEnd = data.m_128454_(ADAPTATION_END);
			adaptationEnd = storedEnd > currentTime ? storedEnd : currentTime + ADAPTATION_TICKS;
			ADAPTATION_DEADLINES.put(player.m_20148_(), adaptationEnd);
		}

		if (data.m_128454_(ADAPTATION_END) != adaptationEnd) {
			data.m_128356_(ADAPTATION_END, adaptationEnd);
		}

		long remaining = adaptationEnd - currentTime;
		if (remaining <= 0L) {
			completeAdaptation(player);
			return;
		}

		// Reapplied only when missing, amplified, or off by more than 40 ticks. Example: deadline
		// 13000 at time 5000 expects 8000; a 7970-tick effect is kept, a 7950-tick one is
		// replaced.
		int expectedDuration = (int) Math.min(Integer.MAX_VALUE, remaining);
		MobEffectInstance current = getEffect(player, ADAPTING_EFFECT_ID);
		if (current == null || current.m_19564_() != 0 || Math.abs(current.m_19557_() - expectedDuration) > 40) {
			applyEffect(player, ADAPTING_EFFECT_ID, expectedDuration, 0, true);
		}
	}

	/**
	 * Once per server tick, after the player ticks, re-asserts the finished state for every
	 * Mahoraga player with the completed flag: infinite Adapted, no Adapting, Slash granted and
	 * the override lock lifted.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void enforceCompletedAdaptationAtServerTickEnd(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (!isMahoraga(player) || !player.getPersistentData().m_128471_(COMPLETED_THIS_COMBAT)) continue;
			player.getPersistentData().m_128379_(LEGITIMATELY_ADAPTED, true);
			removeEffect(player, ADAPTING_EFFECT_ID);
			maintainInfiniteEffect(player, ADAPTED_EFFECT_ID, 0);
			grantWorldCuttingSlash(player);
			restoreWorldSlashOverride(player);
		}
	}

	/**
	 * Finishes adaptation. If combat has already ended it clears progress instead, so Adapted is
	 * not carried out of a fight. The flags are set before the effects change, so applyEffect and
	 * the Applicable veto both refuse any new Adapting timer from then on.
	 */
	private static void completeAdaptation(ServerPlayer player) {
		if (!BindingVowContext.isInCombat(player)) {
			clearCombatProgress(player);
			return;
		}

		CompoundTag data = player.getPersistentData();
		data.m_128379_(COMPLETED_THIS_COMBAT, true);
		data.m_128379_(LEGITIMATELY_ADAPTED, true);
		data.m_128473_(ADAPTATION_END);
		ADAPTATION_DEADLINES.remove(player.m_20148_());
		removeEffect(player, ADAPTING_EFFECT_ID);
		maintainInfiniteEffect(player, ADAPTED_EFFECT_ID, 0);
		grantWorldCuttingSlash(player);
		restoreWorldSlashOverride(player);

		SoundEvent wheelSound = ForgeRegistries.SOUND_EVENTS.getValue(WHEEL_SOUND_ID);
		if (wheelSound != null) {
			player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					wheelSound, SoundSource.PLAYERS, 1.0F, 1.0F);
		}
		player.m_5661_(Component.m_237113_("The wheel has completed its adaptation.").m_130940_(ChatFormatting.GOLD), true);
	}

	/**
	 * Treats the culling Black Flash effect being added during combat as a confirmed Black Flash.
	 */
	@SubscribeEvent
	public static void onBlackFlashEffect(MobEffectEvent.Added event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isMahoraga(player) || !BindingVowContext.isInCombat(player)) return;
		ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
		if (BLACK_FLASH_EFFECT_ID.equals(effectId)) onConfirmedBlackFlash(player);
	}

	/**
	 * Handles a confirmed Black Flash: at most once per tick, grants temporary
	 * access to Jujutsu Craft's RCT and, until adapted, shortens the Wheel timer
	 * by two minutes.
	 */
	public static void onConfirmedBlackFlash(ServerPlayer player) {
		if (!isMahoraga(player) || !BindingVowContext.isInCombat(player)) return;
		CompoundTag data = player.getPersistentData();
		long currentTime = player.m_284548_().m_46467_();
		if (data.m_128454_(LAST_BLACK_FLASH_TICK) == currentTime) return;
		data.m_128356_(LAST_BLACK_FLASH_TICK, currentTime);
		data.m_128356_(BLACK_FLASH_RCT_END, currentTime + BLACK_FLASH_RCT_TICKS);
		applyEffect(player, RCT_EFFECT_ID, BLACK_FLASH_RCT_TICKS, 0, true);

		// A Black Flash can arrive before the tick handler has started combat adaptation, so it is
		// started here first.
		if (!data.m_128471_(COMBAT_ACTIVE)) beginCombatAdaptation(player);
		if (data.m_128471_(LEGITIMATELY_ADAPTED)) return;
		long currentEnd = data.m_128454_(ADAPTATION_END);
		// A missing end reads as 0 and is treated as a full timer starting now.
		if (currentEnd <= 0L) currentEnd = currentTime + ADAPTATION_TICKS;
		// Example: end 13000 at time 5000 becomes 10600 and Adapting is set to 5600 ticks; an end
		// of 6000 becomes 3600, already past, so adaptation completes at once.
		long reducedEnd = currentEnd - BLACK_FLASH_REDUCTION;
		data.m_128356_(ADAPTATION_END, reducedEnd);
		// The map is updated too, otherwise maintainCombatAdaptation would put the old deadline
		// back from it.
		ADAPTATION_DEADLINES.put(player.m_20148_(), reducedEnd);
		if (reducedEnd <= currentTime) {
			completeAdaptation(player);
		} else {
			applyEffect(player, ADAPTING_EFFECT_ID, (int) Math.min(Integer.MAX_VALUE, reducedEnd - currentTime), 0, true);
		}
	}

	/**
	 * Mahoraga may use World Cutting Slash only in combat and after reaching
	 * the Adapted stage.
	 */
	public static boolean canUseWorldCuttingSlash(ServerPlayer player) {
		return isMahoraga(player) && BindingVowContext.isInCombat(player)
				&& player.getPersistentData().m_128471_(LEGITIMATELY_ADAPTED)
				&& hasEffect(player, ADAPTED_EFFECT_ID);
	}

	/**
	 * When access is allowed, grants the advancement and lifts the lock; otherwise revokes it,
	 * reapplies the lock once per second or whenever it is not tracked, and interrupts the Slash
	 * if it is the active skill.
	 */
	private static void enforceWorldCuttingSlash(ServerPlayer player) {
		if (canUseWorldCuttingSlash(player)) {
			grantWorldCuttingSlash(player);
			restoreWorldSlashOverride(player);
			return;
		}

		revokeWorldCuttingSlash(player);
		// applyWorldSlashLock returns early while the override still matches what it stored, so
		// the once-per-second call mainly catches outside edits.
		if (player.f_19797_ % 20 == 0 || !player.getPersistentData().m_128471_(WORLD_SLASH_LOCK_ACTIVE)) {
			applyWorldSlashLock(player);
		}
		if (BindingVowContext.getActiveSkillId(player) == WORLD_CUTTING_SLASH_SKILL) {
			cancelCurrentSkill(player, "World Cutting Slash requires Adapted.");
		}
	}

	/**
	 * Awards each remaining criterion of the jujutsucraft advancement. The names are copied first
	 * because awarding changes the progress being walked.
	 */
	private static void grantWorldCuttingSlash(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return;
		Advancement advancement = server.m_129889_().m_136041_(WORLD_CUTTING_ADVANCEMENT_ID);
		if (advancement == null) return;
		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		if (progress.m_8193_()) return;
		List<String> remaining = new ArrayList<>();
		for (String criterion : progress.m_8219_()) remaining.add(criterion);
		for (String criterion : remaining) player.m_8960_().m_135988_(advancement, criterion);
	}

	/**
	 * Revokes each completed criterion, copying the names first for the same reason.
	 */
	private static void revokeWorldCuttingSlash(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return;
		Advancement advancement = server.m_129889_().m_136041_(WORLD_CUTTING_ADVANCEMENT_ID);
		if (advancement == null) return;
		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		List<String> completed = new ArrayList<>();
		for (String criterion : progress.m_8220_()) completed.add(criterion);
		for (String criterion : completed) player.m_8960_().m_135998_(advancement, criterion);
	}

	/**
	 * Hides the Slash by writing a per-player override for the technique with that ability
	 * disabled. On first use it saves a baseline: the existing override with HAD_OVERRIDE true, or
	 * the configured technique data with HAD_OVERRIDE false. Later calls do nothing while the
	 * override still equals the stored applied JSON.
	 */
	private static void applyWorldSlashLock(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.m_20148_();

			Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, MAHORAGA_TECHNIQUE);
			boolean tracking = data.m_128471_(WORLD_SLASH_LOCK_ACTIVE);
			if (tracking && current != null) {
				String currentJson = serializeCtData(ctDataClass, current);
				String appliedJson = data.m_128461_(WORLD_SLASH_APPLIED_JSON);
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) return;

				// The override changed while this lock was active. Keep its current
				// state as the new baseline, then keep Slash hidden.
				Object previousBaseline = parseCtData(ctDataClass, data.m_128461_(WORLD_SLASH_ORIGINAL_JSON));
				Object updatedBaseline = cloneCtData(ctDataClass, current);
				// The new baseline takes the Slash enabled state from the old baseline, so the
				// locked value is not recorded as the original.
				restoreWorldSlashEnabledState(updatedBaseline, previousBaseline);
				data.m_128379_(WORLD_SLASH_HAD_OVERRIDE, true);
				data.m_128359_(WORLD_SLASH_ORIGINAL_JSON, serializeCtData(ctDataClass, updatedBaseline));
				current = updatedBaseline;
			}

			if (current == null) {
				Object configured = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, MAHORAGA_TECHNIQUE);
				if (configured == null) return;
				data.m_128379_(WORLD_SLASH_HAD_OVERRIDE, false);
				data.m_128359_(WORLD_SLASH_ORIGINAL_JSON, serializeCtData(ctDataClass, configured));
				current = configured;
			} else if (!tracking) {
				data.m_128379_(WORLD_SLASH_HAD_OVERRIDE, true);
				data.m_128359_(WORLD_SLASH_ORIGINAL_JSON, serializeCtData(ctDataClass, current));
			}

			Object locked = cloneCtData(ctDataClass, current);
			// When the technique has no Slash ability there is nothing to lock, and any leftover
			// tracking tags are dropped.
			if (!setWorldSlashEnabled(locked, false)) {
				clearWorldSlashLockTags(data);
				return;
			}
			configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, locked);
			managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, locked);
			data.m_128379_(WORLD_SLASH_LOCK_ACTIVE, true);
			data.m_128359_(WORLD_SLASH_APPLIED_JSON, serializeCtData(ctDataClass, locked));
			// Pushes the new override to the player's client when they are online.
			syncJjrbOverride(uuid);
		} catch (ClassNotFoundException ignored) {
			// JJRB absent. Culling's advancement gate remains active.
		} catch (Throwable throwable) {
			warnJjrbOnce("Could not hide Mahoraga's World Cutting Slash.", throwable);
		}
	}

	/**
	 * Lifts the lock. If the override is still exactly what the lock wrote, the saved original is
	 * reinstated, or the override removed when none existed before. If it was edited since, those
	 * edits are kept and only the Slash enabled flag is copied back from the baseline. The tags
	 * are cleared in finally, so a failed restore is not retried by later calls.
	 */
	private static void restoreWorldSlashOverride(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128471_(WORLD_SLASH_LOCK_ACTIVE)) return;
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.m_20148_();
			Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, MAHORAGA_TECHNIQUE);
			String originalJson = data.m_128461_(WORLD_SLASH_ORIGINAL_JSON);
			String appliedJson = data.m_128461_(WORLD_SLASH_APPLIED_JSON);
			boolean hadOverride = data.m_128471_(WORLD_SLASH_HAD_OVERRIDE);
			if (current != null) {
				String currentJson = serializeCtData(ctDataClass, current);
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
					if (hadOverride && !originalJson.isEmpty()) {
						Object restored = parseCtData(ctDataClass, originalJson);
						managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
					} else {
						managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
					}
				} else {
					Object baseline = parseCtData(ctDataClass, originalJson);
					Object restored = cloneCtData(ctDataClass, current);
					restoreWorldSlashEnabledState(restored, baseline);
					managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
				}
				syncJjrbOverride(uuid);
			}
		} catch (ClassNotFoundException ignored) {
			// JJRB absent. Nothing to restore.
		} catch (Throwable throwable) {
			warnJjrbOnce("Could not restore Mahoraga's World Cutting Slash.", throwable);
		} finally {
			clearWorldSlashLockTags(data);
		}
	}

	/**
	 * Sets the enabled flag on every ability carrying the Slash id and reports whether any
	 * matched.
	 */
	private static boolean setWorldSlashEnabled(Object ctData, boolean enabled) throws Exception {
		Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
		Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
		List<?> abilities = (List<?>) ctDataClass.getMethod("getAbilities").invoke(ctData);
		Method getAbilityId = abilityClass.getMethod("getAbilityId");
		Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
		boolean found = false;
		for (Object ability : abilities) {
			int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
			if (abilityId != WORLD_CUTTING_SLASH_SKILL) continue;
			setEnabled.invoke(ability, enabled);
			found = true;
		}
		return found;
	}

	/**
	 * Copies the Slash enabled flag from the first matching ability in baseline onto every
	 * matching ability in target; does nothing if either is null or baseline has no Slash.
	 */
	private static void restoreWorldSlashEnabledState(Object target, Object baseline) throws Exception {
		if (target == null || baseline == null) return;
		Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
		Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
		Method getAbilityId = abilityClass.getMethod("getAbilityId");
		Method isEnabled = abilityClass.getMethod("isEnabled");
		Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
		List<?> source = (List<?>) ctDataClass.getMethod("getAbilities").invoke(baseline);
		List<?> destination = (List<?>) ctDataClass.getMethod("getAbilities").invoke(target);
		Boolean originalEnabled = null;
		for (Object ability : source) {
			int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
			if (abilityId == WORLD_CUTTING_SLASH_SKILL) {
				originalEnabled = (Boolean) isEnabled.invoke(ability);
				break;
			}
		}
		if (originalEnabled == null) return;
		for (Object ability : destination) {
			int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
			if (abilityId == WORLD_CUTTING_SLASH_SKILL) {
				setEnabled.invoke(ability, originalEnabled.booleanValue());
			}
		}
	}

	/**
	 * Copies by a toJson and fromJson round trip, so the edits are made on an object built from
	 * JSON.
	 */
	private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
		Object json = ctDataClass.getMethod("toJson").invoke(source);
		Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
	}

	/**
	 * This string is both stored in NBT and compared against the stored applied JSON.
	 */
	private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
		return ctDataClass.getMethod("toJson").invoke(ctData).toString();
	}

	/**
	 * Empty text gives null, which restoreWorldSlashEnabledState treats as having no baseline.
	 */
	private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
		if (jsonText == null || jsonText.isEmpty()) return null;
		Class<?> parserClass = Class.forName("com.google.gson.JsonParser");
		Object jsonElement = parserClass.getMethod("parseString", String.class).invoke(null, jsonText);
		Object jsonObject = jsonElement.getClass().getMethod("getAsJsonObject").invoke(jsonElement);
		Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, jsonObject);
	}

	private static void syncJjrbOverride(UUID uuid) throws Exception {
		Class<?> packetClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
		packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
	}

	private static void clearWorldSlashLockTags(CompoundTag data) {
		data.m_128473_(WORLD_SLASH_LOCK_ACTIVE);
		data.m_128473_(WORLD_SLASH_HAD_OVERRIDE);
		data.m_128473_(WORLD_SLASH_ORIGINAL_JSON);
		data.m_128473_(WORLD_SLASH_APPLIED_JSON);
	}

	/**
	 * Prints the message and stack trace to standard error.
	 */
	private static void warnJjrbOnce(String message, Throwable throwable) {
		if (warnedAboutJjrb) return;
		warnedAboutJjrb = true;
		System.err.println("[Culling] " + message);
		throwable.printStackTrace();
	}

	private static void removeAirJump(ServerPlayer player) {
		removeEffect(player, AIR_JUMP_EFFECT_ID);
	}

	/**
	 * True only while the stored end is in the future; a missing key reads as 0.
	 */
	private static boolean hasBlackFlashRctPermission(ServerPlayer player) {
		return player.getPersistentData().m_128454_(BLACK_FLASH_RCT_END) > player.m_284548_().m_46467_();
	}

	/**
	 * Inside a grant window, keeps RCT's remaining duration within 10 ticks of the window end;
	 * outside one, drops the tag and removes RCT.
	 */
	private static void controlRct(ServerPlayer player) {
		long currentTime = player.m_284548_().m_46467_();
		long allowedUntil = player.getPersistentData().m_128454_(BLACK_FLASH_RCT_END);
		if (allowedUntil > currentTime) {
			int remaining = (int) Math.min(Integer.MAX_VALUE, allowedUntil - currentTime);
			MobEffectInstance rct = getEffect(player, RCT_EFFECT_ID);
			if (rct == null || Math.abs(rct.m_19557_() - remaining) > 10) {
				applyEffect(player, RCT_EFFECT_ID, remaining, 0, true);
			}
			return;
		}
		player.getPersistentData().m_128473_(BLACK_FLASH_RCT_END);
		removeRct(player);
	}

	/**
	 * Tops up a particle-free regeneration at amplifier 0 for 201 ticks when it is absent or on
	 * its last tick; a stronger regeneration is left alone.
	 */
	private static void maintainRegeneration(ServerPlayer player) {
		MobEffectInstance regeneration = player.m_21124_(MobEffects.f_19605_);
		if (regeneration == null || (regeneration.m_19564_() == 0 && regeneration.m_19557_() <= 1)) {
			player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 201, 0, false, false, true));
		}
	}

	/**
	 * Removes only an amplifier-0 regeneration with at most 40 ticks left, so longer ones run down
	 * first. Example: leaving combat with 150 ticks left, it is removed about 110 ticks later.
	 */
	private static void removeRegeneration(ServerPlayer player) {
		MobEffectInstance regeneration = player.m_21124_(MobEffects.f_19605_);
		if (regeneration != null && regeneration.m_19564_() == 0 && regeneration.m_19557_() <= 40) {
			player.m_21195_(MobEffects.f_19605_);
		}
	}

	/**
	 * Ends the fight's adaptation entirely and re-locks the Slash, unlike leaveMahoraga, which
	 * restores it.
	 */
	private static void clearCombatProgress(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_(COMBAT_ACTIVE);
		data.m_128473_(ADAPTATION_END);
		data.m_128473_(COMPLETED_THIS_COMBAT);
		data.m_128473_(LEGITIMATELY_ADAPTED);
		data.m_128473_(BLACK_FLASH_RCT_END);
		data.m_128473_(LAST_BLACK_FLASH_TICK);
		ADAPTATION_DEADLINES.remove(player.m_20148_());
		removeEffect(player, ADAPTING_EFFECT_ID);
		removeEffect(player, ADAPTED_EFFECT_ID);
		removeRct(player);
		revokeWorldCuttingSlash(player);
		applyWorldSlashLock(player);
		clearJjcAdaptationData(player);
	}

	/**
	 * Full teardown once the technique is no longer Mahoraga. RCT is removed only if a Black Flash
	 * grant was recorded.
	 */
	private static void leaveMahoraga(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		boolean hadBlackFlashRct = data.m_128441_(BLACK_FLASH_RCT_END);
		data.m_128473_(COMBAT_ACTIVE);
		data.m_128473_(ADAPTATION_END);
		data.m_128473_(COMPLETED_THIS_COMBAT);
		data.m_128473_(LEGITIMATELY_ADAPTED);
		data.m_128473_(BLACK_FLASH_RCT_END);
		data.m_128473_(LAST_BLACK_FLASH_TICK);
		data.m_128473_(LAST_BLOCK_MESSAGE);
		ADAPTATION_DEADLINES.remove(player.m_20148_());
		removeEffect(player, ADAPTING_EFFECT_ID);
		removeEffect(player, ADAPTED_EFFECT_ID);
		removeEffect(player, AIR_JUMP_EFFECT_ID);
		if (hadBlackFlashRct) removeRct(player);
		revokeWorldCuttingSlash(player);
		restoreWorldSlashOverride(player);
		clearJjcAdaptationData(player);
		if (data.m_128471_(HAD_MAHORAGA_SCALE)) {
			setScale(player, 1.0D);
			data.m_128473_(HAD_MAHORAGA_SCALE);
		}
	}

	/**
	 * Removes every key whose lower-case form contains "adapt", except keys with this class's
	 * CullingMahoraga prefix. Keys are collected first because removing them while iterating the
	 * key set would fail.
	 */
	private static void clearJjcAdaptationData(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		List<String> keysToRemove = new ArrayList<>();
		for (String key : data.m_128431_()) {
			String lower = key.toLowerCase(Locale.ROOT);
			if (lower.contains("adapt") && !key.startsWith("CullingMahoraga")) keysToRemove.add(key);
		}
		for (String key : keysToRemove) data.m_128473_(key);
	}

	/**
	 * Scans the head slot, offhand slot and inventory slots 0 to 35 for the wheel item, then marks
	 * the inventory changed.
	 */
	private static void resetWheelItemAdaptation(ServerPlayer player) {
		Item wheel = ForgeRegistries.ITEMS.getValue(MAHORAGA_WHEEL_ID);
		if (wheel == null) return;
		resetWheelStack(player.m_6844_(EquipmentSlot.HEAD), wheel);
		resetWheelStack(player.m_6844_(EquipmentSlot.OFFHAND), wheel);
		Inventory inventory = player.m_150109_();
		for (int slot = 0; slot < 36; slot++) {
			resetWheelStack(inventory.m_8020_(slot), wheel);
		}
		inventory.m_6596_();
	}

	/**
	 * On a tagged wheel stack, removes each DATA-prefixed key along with the key its string value
	 * names, plus the counter keys and numbered skill and domain keys. Example: DATA1 holding "x"
	 * removes both DATA1 and x.
	 */
	private static void resetWheelStack(ItemStack stack, Item wheel) {
		if (stack.m_41619_() || !stack.m_150930_(wheel) || !stack.m_41782_()) return;
		CompoundTag tag = stack.m_41783_();
		if (tag == null) return;
		Set<String> keysToRemove = new HashSet<>();
		for (String key : tag.m_128431_()) {
			if (key.startsWith("DATA")) {
				String referencedKey = tag.m_128461_(key);
				if (!referencedKey.isEmpty()) keysToRemove.add(referencedKey);
				keysToRemove.add(key);
			} else if (key.equals("cnt_adaptation") || key.equals("cnt_heal")
					|| key.equals("toLiving") || key.matches("skill\\d+") || key.matches("domain\\d+")) {
				keysToRemove.add(key);
			}
		}
		for (String key : keysToRemove) tag.m_128473_(key);
	}

	/**
	 * Writes fixed values into the player's skill keys to stop the current skill, and shows the
	 * message at most once per 20 ticks.
	 */
	private static void cancelCurrentSkill(ServerPlayer player, String message) {
		CompoundTag data = player.getPersistentData();
		data.m_128347_("skill", -49.0D);
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt6", 0.0D);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);

		long currentTime = player.m_284548_().m_46467_();
		long lastMessage = data.m_128454_(LAST_BLOCK_MESSAGE);
		if (currentTime - lastMessage >= 20L) {
			data.m_128356_(LAST_BLOCK_MESSAGE, currentTime);
			player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
		}
	}

	/**
	 * Keeps an infinite instance at the given amplifier, replacing any other instance with one of
	 * duration -1.
	 */
	private static void maintainInfiniteEffect(ServerPlayer player, ResourceLocation effectId, int amplifier) {
		MobEffectInstance current = getEffect(player, effectId);
		if (current != null && current.m_19564_() == amplifier && current.m_267577_()) return;

		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		if (effect == null) return;
		player.m_21195_(effect);
		player.m_7292_(new MobEffectInstance(effect, -1, amplifier, false, false, true));
	}

	private static void removeRct(ServerPlayer player) {
		removeEffect(player, RCT_EFFECT_ID);
	}

	/**
	 * Adapting is refused once this combat's adaptation has completed. Any old instance is removed
	 * first, so the new duration replaces it outright even when shorter.
	 */
	private static void applyEffect(ServerPlayer player, ResourceLocation effectId, int duration, int amplifier, boolean showIcon) {
		if (ADAPTING_EFFECT_ID.equals(effectId) && player.getPersistentData().m_128471_(COMPLETED_THIS_COMBAT)) return;
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		if (effect == null || duration <= 0) return;
		player.m_21195_(effect);
		player.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false, showIcon));
	}

	private static void removeEffect(ServerPlayer player, ResourceLocation effectId) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		if (effect != null && player.m_21023_(effect)) player.m_21195_(effect);
	}

	private static boolean hasEffect(ServerPlayer player, ResourceLocation effectId) {
		return getEffect(player, effectId) != null;
	}

	private static MobEffectInstance getEffect(ServerPlayer player, ResourceLocation effectId) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		return effect == null ? null : player.m_21124_(effect);
	}

	private static void setScale(ServerPlayer player, double scale) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return;
		server.m_129892_().m_230957_(
				player.m_20203_().m_81325_(4).m_81324_(),
				"scale set pehkui:base " + scale + " @s"
		);
	}

	/**
	 * On clone, lifts the lock using the old entity's tags.
	 */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayer original) restoreWorldSlashOverride(original);
	}

	/**
	 * Drops the in-memory deadline and lifts the lock so the override does not stay locked while
	 * the player is offline.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		ADAPTATION_DEADLINES.remove(event.getEntity().m_20148_());
		if (event.getEntity() instanceof ServerPlayer player) restoreWorldSlashOverride(player);
	}

	/**
	 * Deadlines only last for one server run.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ADAPTATION_DEADLINES.clear();
	}
}
