/*
 * Reworks the Jujutsu mod's physical weapon attacks using a fixed table of per-weapon step counts
 * for range, damage, knockback and cooldown. Player tick handlers write Range and Reach tags onto
 * the held weapon. Attack events start one attack cycle per tick and record a RecentPhysicalHit
 * for each target, which the damage and knockback handlers then use to scale the hit. A task
 * queued one tick later replaces the combat cooldown effect, and a server tick handler holds it to
 * the stored end time. Per-player AttackState carries this between events, and an attack token
 * lets delayed tasks drop out when a newer attack has started.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JjcWeaponReworkSystem {
	/**
	 * Added per step to both width and reach when the step count is positive; for example, +2
	 * steps add 0.16 to each.
	 */
	private static final double POSITIVE_RANGE_STEP = 0.08D;
	/**
	 * Width loss per negative step; -2 steps take 0.16 off Range.
	 */
	private static final double NEGATIVE_WIDTH_STEP = 0.08D;
	/**
	 * Reach loss per negative step, kept smaller than the width loss; -2 steps take only 0.04 off
	 * Reach.
	 */
	private static final double NEGATIVE_REACH_STEP = 0.02D;
	private static final double DAMAGE_STEP = 0.05D;
	/**
	 * Multiplied by a profile's cooldownSteps and added to the native cooldown; with a native 10
	 * ticks and 3 steps this gives 28.
	 */
	private static final int COOLDOWN_STEP_TICKS = 6;
	private static final int MINIMUM_COOLDOWN_TICKS = 1;
	/**
	 * Fixed cooldown for gavel_long and the executioner's sword, used instead of the step formula.
	 */
	private static final int RANK_SEVEN_COOLDOWN_TICKS = 26;
	private static final int GIANT_GAVEL_COOLDOWN_TICKS = 36;
	/**
	 * Added on top of the computed cooldown while isYukiInsideActiveDomain reports true.
	 */
	private static final int YUKI_DOMAIN_EXTRA_COOLDOWN_TICKS = 30;
	/**
	 * Forward extent for a Reach of 0; a Reach tag r scales it to 11 * (1 + r), so Reach 0.25
	 * gives 13.75.
	 */
	private static final double JJC_DEFAULT_FORWARD_EXTENT = 11.0D;
	/**
	 * Added to the attacker's actual attack damage to get the damage value that the fists' ratio
	 * aims for.
	 */
	private static final double FISTS_TARGET_ITEM_ATTACK_MODIFIER = 1.0D + 4.0D;
	private static final double MBA_FISTS_DAMAGE_OVER_CE_FISTS = 1.25D;
	/**
	 * Extra multiplier applied to hiten and g_staff damage after the step multiplier.
	 */
	private static final double HITEN_PART_DAMAGE = 0.60D;
	private static final int HITEN_POINT_DELAY_TICKS = 1;
	/**
	 * Walks the current call stack so a hiten combat hit is only adjusted when it comes from
	 * inside RangeAttackProcedure.
	 */
	private static final StackWalker HITEN_CALLS = StackWalker.getInstance();
	/**
	 * Added to the g_staff poke's forward extent after that extent is computed from 3 range steps.
	 */
	private static final double G_WARSTAFF_FORWARD_BONUS = 5.0D;
	private static final double G_WARSTAFF_PUNCH_RANGE = -0.70D;
	private static final double HITEN_PUNCH_RANGE = -0.65D;
	/**
	 * Half-width of black_rope's thrust footprint, which is the only profile with a non-zero
	 * narrowWidth.
	 */
	private static final double BLACK_ROPE_WIDTH = 0.65D;
	private static final double HITEN_POINT_WIDTH = 0.60D;
	/**
	 * Items outside this namespace resolve to an empty path in itemPath and so never match a
	 * profile.
	 */
	private static final String JJC_NAMESPACE = "jujutsucraft";
	private static final String EXTRACTION_ID = "cursed_technique_starter";

	private static final String MBA_FISTS_ID = "mythical_beast_amber_helmet";
	private static final String COMBAT_COOLDOWN_ID = "cooldown_time_combat";
	private static final String EXECUTIONER_SWORD_ID = "executioners_sword";

	/**
	 * Keyed by item path and left unmodifiable once built.
	 */
	private static final Map<String, WeaponProfile> PROFILES = createProfiles();
	/**
	 * One mutable state per player, created lazily on first use and removed on logout.
	 */
	private static final Map<UUID, AttackState> ATTACK_STATES = new ConcurrentHashMap<>();
	/**
	 * Keyed by the target's UUID, so a newer hit on the same target replaces the older one
	 * whatever its attacker; entries older than 5 ticks are purged at each player tick end.
	 */
	private static final Map<UUID, RecentPhysicalHit> RECENT_HITS = new ConcurrentHashMap<>();
	/**
	 * True only while invokeJjcWeakPunch runs the punch procedure on this thread, so the hits it
	 * causes skip the narrow-thrust check.
	 */
	private static final ThreadLocal<Boolean> RUNNING_JJC_PUNCH = ThreadLocal.withInitial(() -> false);
	private static volatile Method JJC_PUNCH_METHOD;
	/**
	 * Once set, getJjcPunchMethod stops looking the method up and returns null for good.
	 */
	private static volatile boolean JJC_PUNCH_LOOKUP_FAILED;
	/**
	 * Cached after a successful reflective lookup; a failed lookup leaves them null so the next
	 * call tries again.
	 */
	private static volatile Method PHYSICAL_MODE_METHOD;
	private static volatile Method PHYSICAL_CHARGING_METHOD;

	private JjcWeaponReworkSystem() {
	}

	/**
	 * Runs before other handlers. It cancels every M1 attack event while the executioner's sword
	 * is held, and otherwise lifts the combat cooldown for one tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onM1Targeted(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (EXECUTIONER_SWORD_ID.equals(itemPath(player.m_21205_()))) {
			event.setCanceled(true);
			return;
		}
		temporarilyBypassCombatCooldownForM1(player);
	}

	/**
	 * Cancels damage_combat hits from a player holding the executioner's sword, unless
	 * HigurumaExecutionerSwordBindingVowSystem reports the hit as an execution attack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockExecutionerSwordM1Damage(LivingAttackEvent event) {
		if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker))
			return;
		if (!EXECUTIONER_SWORD_ID.equals(itemPath(attacker.m_21205_())) || !isJjcM1Damage(event.getSource()))
			return;
		if (HigurumaExecutionerSwordBindingVowSystem.isExecutionAttack(attacker, event.getEntity(), event.getSource()))
			return;
		event.setCanceled(true);
	}

	/**
	 * Copies the current combat cooldown instance, removes it and queues its restoration one tick
	 * later. If the effect is not registered or the player has no instance, nothing is removed.
	 */
	private static void temporarilyBypassCombatCooldownForM1(ServerPlayer player) {
		MobEffect combatCooldown = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(JJC_NAMESPACE, COMBAT_COOLDOWN_ID));
		if (combatCooldown == null)
			return;
		MobEffectInstance current = player.m_21124_(combatCooldown);
		if (current == null)
			return;
		// A copy is taken because the live instance is removed on the next lines.
		MobEffectInstance saved = new MobEffectInstance(current);
		UUID playerId = player.m_20148_();
		player.m_21195_(combatCooldown);
		CullingMod.queueServerWork(1, () -> restoreCooldownAfterM1(playerId, saved));
	}

	/**
	 * Reapplies the saved cooldown with one tick less, to account for the tick that passed. It
	 * skips this when the player has left or is dead, or when a current instance already lasts at
	 * least as long, such as one applied by the M1 itself, so the longer one is kept.
	 */
	private static void restoreCooldownAfterM1(UUID playerId, MobEffectInstance saved) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		ServerPlayer player = server.m_6846_().m_11259_(playerId);
		if (player == null || !player.m_6084_())
			return;
		MobEffect combatCooldown = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(JJC_NAMESPACE, COMBAT_COOLDOWN_ID));
		if (combatCooldown == null)
			return;
		// A saved duration of 20 restores as 19; a saved duration of 1 leaves 0, and nothing is
		// restored.
		int remaining = Math.max(0, saved.m_19557_() - 1);
		if (remaining <= 0)
			return;
		MobEffectInstance current = player.m_21124_(combatCooldown);
		if (current != null && current.m_19557_() >= remaining)
			return;
		player.m_21195_(combatCooldown);
		player.m_7292_(new MobEffectInstance(combatCooldown, remaining, saved.m_19564_(), saved.m_19571_(), saved.m_19572_(), saved.m_19575_()));
	}

	/**
	 * Clears releasingPhysicalThisTick at the START phase, so that flag covers only the tick in
	 * which an attack began. The range tags are rewritten in both phases.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerTickBefore(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer player))
			return;
		AttackState state = ATTACK_STATES.computeIfAbsent(player.m_20148_(), ignored -> new AttackState());
		if (event.phase == TickEvent.Phase.START) {
			state.releasingPhysicalThisTick = false;
		}
		if (event.phase == TickEvent.Phase.END) {
		}
		applyRangeToHeldWeapon(player);
	}

	/**
	 * Runs last in the END phase to rewrite Range and Reach after other handlers may have changed
	 * them, then purges stale hits using this player's level time.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerTickAfter(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		applyRangeToHeldWeapon(player);
		cleanExpiredHit(player.m_284548_().m_46467_());
	}

	/**
	 * After every server tick, each player with a tracked weapon cooldown has the effect brought
	 * back in line with the stored end time.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void enforceCooldownAfterJjrb(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			AttackState state = ATTACK_STATES.get(player.m_20148_());
			if (state == null || !state.weaponCooldownTracked)
				continue;
			enforceTrackedWeaponCooldown(player, state);
		}
	}

	/**
	 * In physical mode it writes the native value plus the step delta; otherwise it writes the
	 * plain native values back. Naginata (2 steps) gets Range 0.25 + 0.16 = 0.41 and Reach 0.41.
	 * Knife (-2 steps) gets Range -0.16 and Reach -0.125 - 0.04 = -0.165.
	 */
	private static void applyRangeToHeldWeapon(ServerPlayer player) {
		ItemStack stack = player.m_21205_();
		WeaponProfile profile = profileOf(stack);
		if (profile == null)
			return;
		if (!isPhysicalAttackMode(player)) {
			restoreOriginalJjcRange(stack, profile.itemPath);
			return;
		}
		NativeRange nativeRange = nativeRange(profile.itemPath);
		double widthDelta = widthDelta(profile.rangeSteps);
		double reachDelta = reachDelta(profile.rangeSteps);
		CompoundTag tag = stack.m_41784_();
		// The floor of -0.95 keeps 1 + Reach positive wherever the forward extent is derived from
		// it.
		tag.m_128347_("Range", Math.max(-0.95D, nativeRange.range + widthDelta));
		tag.m_128347_("Reach", Math.max(-0.95D, nativeRange.reach + reachDelta));
	}

	/**
	 * Entry point for a confirmed physical release. It needs a profiled weapon and a selected
	 * skill of 0 to 2, then arms the cycle so the start below can go ahead.
	 */
	public static void onConfirmedPhysicalAttackRelease(ServerPlayer player) {
		WeaponProfile profile = profileOf(player.m_21205_());
		if (profile == null)
			return;
		if (!isWeaponAdjustedBaseAttack(player))
			return;
		AttackState state = ATTACK_STATES.computeIfAbsent(player.m_20148_(), ignored -> new AttackState());
		state.attackCycleArmed = true;

		beginReleasedPhysicalAttack(player, state, profile);
	}

	/**
	 * Starts at most one attack cycle per game tick and refuses while a cooldown adjustment is
	 * pending or the tracked cooldown has not ended. It records the native cooldown before Jujutsu
	 * applies its own, bumps the token, and queues the Hiten point and the cooldown adjustment.
	 */
	private static void beginReleasedPhysicalAttack(ServerPlayer player, AttackState state, WeaponProfile profile) {
		if (profile == null)
			return;
		long gameTime = player.m_284548_().m_46467_();
		// A refused start also disarms the cycle, so a later call in the same cooldown cannot use
		// a stale arm.
		if (state.cooldownPending || (state.weaponCooldownTracked && gameTime < state.weaponCooldownEndGameTime)) {
			state.attackCycleArmed = false;
			return;
		}
		if (!state.attackCycleArmed)
			return;
		state.attackCycleArmed = false;
		// Several targets hit by one swing each reach this method in the same tick; every call
		// after the first stops here.
		if (state.lastAttackGameTime == gameTime)
			return;
		state.lastAttackGameTime = gameTime;
		state.releasingPhysicalThisTick = true;
		state.wasCharging = false;

		// Queued tasks capture this value and do nothing if another attack has incremented it in
		// the meantime.
		state.attackToken++;
		state.releaseWeaponPath = profile.itemPath;
		state.hitenSwingTargets.clear();
		// Blocks new attacks until the one-tick adjustment task has run.
		state.cooldownPending = true;
		state.nativeCooldownTicks = resolveNativeCooldownTicks(player);
		long token = state.attackToken;
		UUID playerId = player.m_20148_();
		if ("g_staff".equals(profile.itemPath)) {
			executeGWarstaffPoke(player, state, profile);
		}
		// Hiten follows its swing with a delayed point strike.
		if ("hiten".equals(profile.itemPath)) {
			CullingMod.queueServerWork(HITEN_POINT_DELAY_TICKS, () -> executeHitenPoint(playerId, token));
		}

		// The cooldown is adjusted one tick later, after Jujutsu has applied its own.
		CullingMod.queueServerWork(1, () -> finishReleasedPhysicalAttack(playerId, token));
	}

	/**
	 * Runs one tick after the release. A newer token drops it. If the player has gone or is dead,
	 * it clears the pending flag so later attacks are not blocked forever.
	 */
	private static void finishReleasedPhysicalAttack(UUID playerId, long expectedToken) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		ServerPlayer player = server.m_6846_().m_11259_(playerId);
		AttackState state = ATTACK_STATES.get(playerId);
		if (state == null || state.attackToken != expectedToken)
			return;
		if (player == null || !player.m_6084_()) {
			state.cooldownPending = false;
			return;
		}
		WeaponProfile profile = PROFILES.get(state.releaseWeaponPath);
		if (profile == null)
			return;
		adjustPhysicalAttackCooldown(player, state, profile, expectedToken);
	}

	/**
	 * Replaces the combat cooldown with the weapon's own duration at amplifier 1 and records the
	 * end time for the server tick handler. An existing instance at amplifier 0 stops tracking
	 * instead. Naginata with a native 10 ticks gets 10 + 3*6 = 28; knife gets 10 - 12, which
	 * clamps to 1; gavel_big is fixed at 36, or 66 inside a Yuki domain, before
	 * OvertimeWorkerPerkSystem adjusts it.
	 */
	private static void adjustPhysicalAttackCooldown(ServerPlayer player, AttackState state, WeaponProfile profile, long expectedToken) {
		if (state.attackToken != expectedToken)
			return;
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(JJC_NAMESPACE, COMBAT_COOLDOWN_ID));
		if (effect == null) {
			state.cooldownPending = false;
			return;
		}
		MobEffectInstance old = player.m_21124_(effect);
		if (old != null && old.m_19564_() < 1) {
			state.cooldownPending = false;
			state.weaponCooldownTracked = false;
			return;
		}
		int fixedCooldown = fixedCooldownTicks(profile.itemPath);
		long now = player.m_284548_().m_46467_();
		int nativeCooldown = Math.max(MINIMUM_COOLDOWN_TICKS, state.nativeCooldownTicks);
		int adjustedTicks = fixedCooldown > 0 ? fixedCooldown : Math.max(MINIMUM_COOLDOWN_TICKS, nativeCooldown + profile.cooldownSteps * COOLDOWN_STEP_TICKS);
		if (isYukiInsideActiveDomain(player)) adjustedTicks += YUKI_DOMAIN_EXTRA_COOLDOWN_TICKS;
		adjustedTicks = OvertimeWorkerPerkSystem.cooldownTicks(player, adjustedTicks);
		// For the naginata example this stores 28 - 10 = 18.
		state.cooldownAdjustmentTicks = adjustedTicks - nativeCooldown;
		state.cooldownAdjustedDuration = adjustedTicks;
		state.cooldownAdjustmentAmplifier = 1;
		state.cooldownAdjustmentGameTime = now;
		state.weaponCooldownTracked = true;
		state.weaponCooldownEndGameTime = now + adjustedTicks;
		// The giant gavel's new cooldown is applied with all three display flags false; other
		// weapons copy the flags from the old instance, or false when there was none.
		boolean hideGiantGavelCooldown = "gavel_big".equals(profile.itemPath);
		state.weaponCooldownAmbient = hideGiantGavelCooldown ? false : old != null && old.m_19571_();
		state.weaponCooldownVisible = hideGiantGavelCooldown ? false : old != null && old.m_19572_();
		state.weaponCooldownShowIcon = hideGiantGavelCooldown ? false : old != null && old.m_19575_();
		// Removing first lets a shorter duration replace the existing instance instead of being
		// merged into it.
		player.m_21195_(effect);
		player.m_7292_(new MobEffectInstance(effect, adjustedTicks, 1, state.weaponCooldownAmbient, state.weaponCooldownVisible, state.weaponCooldownShowIcon));
		state.cooldownPending = false;
	}

	/**
	 * Holds the tracked cooldown at end time minus now. An instance at amplifier 0 means tracking
	 * is dropped. Once the time is up, only an instance at the tracked amplifier with at most one
	 * tick left is removed. For example, with an end time of 1000 at time 990 and a current
	 * instance of 15 ticks, it is replaced with 10.
	 */
	private static void enforceTrackedWeaponCooldown(ServerPlayer player, AttackState state) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(JJC_NAMESPACE, COMBAT_COOLDOWN_ID));
		if (effect == null) {
			state.weaponCooldownTracked = false;
			return;
		}
		long now = player.m_284548_().m_46467_();
		int remaining = (int) Math.max(0L, state.weaponCooldownEndGameTime - now);
		MobEffectInstance current = player.m_21124_(effect);
		// An amplifier-0 instance means another source set the cooldown, so tracking yields to it.
		if (current != null && current.m_19564_() == 0) {
			state.weaponCooldownTracked = false;
			state.cooldownPending = false;
			state.cooldownAdjustmentTicks = 0;
			return;
		}
		if (remaining <= 0) {
			// Remove only the instance this tracking applied, once it has run out.
			if (current != null && current.m_19564_() == state.cooldownAdjustmentAmplifier && current.m_19557_() <= 1) {
				player.m_21195_(effect);
			}
			state.weaponCooldownTracked = false;
			state.cooldownAdjustmentTicks = 0;
			return;
		}
		// Reapplying only on a mismatch avoids replacing the effect every tick.
		if (current != null && current.m_19557_() == remaining && current.m_19564_() == state.cooldownAdjustmentAmplifier)
			return;
		player.m_21195_(effect);
		player.m_7292_(new MobEffectInstance(effect, remaining, state.cooldownAdjustmentAmplifier, state.weaponCooldownAmbient, state.weaponCooldownVisible,
				state.weaponCooldownShowIcon));
	}

	/**
	 * Runs first for hits from a player. It accepts either the scheduled Hiten point (curse damage
	 * while the point runs) or a hit in physical attack context with a selected skill of 0 to 2.
	 * It may start an attack cycle, cancels narrow-weapon hits outside the thrust, and records the
	 * hit for the damage and knockback handlers.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPhysicalAttackCandidate(LivingAttackEvent event) {
		if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker))
			return;
		AttackState state = ATTACK_STATES.computeIfAbsent(attacker.m_20148_(), ignored -> new AttackState());
		long gameTime = attacker.m_284548_().m_46467_();
		boolean scheduledHitenPoint = "hiten".equals(state.releaseWeaponPath) && state.hitenPointRunning && isJjcCurseDamage(event.getSource());
		// Only the scheduled Hiten point or hits in a physical attack context are handled.
		if (!scheduledHitenPoint && !isJjcPhysicalAttackContext(attacker, event.getSource()))
			return;
		WeaponProfile profile = profileOf(attacker.m_21205_());
		if (profile == null)
			return;
		if (!scheduledHitenPoint && !isWeaponAdjustedBaseAttack(attacker))
			return;
		if (!scheduledHitenPoint) {
			// A hit on a new tick starts a new attack cycle.
			if (state.lastAttackGameTime != gameTime) state.attackCycleArmed = true;
			beginReleasedPhysicalAttack(attacker, state, profile);
		}
		// Hits from the Hiten point or from a punch this class is running are exempt from the
		// thrust check.
		boolean ownPunch = scheduledHitenPoint || Boolean.TRUE.equals(RUNNING_JJC_PUNCH.get());
		LivingEntity target = event.getEntity();
		// Narrow weapons only hit targets inside their thrust footprint.
		if (!ownPunch && profile.narrowWidth > 0.0D && !insideThrust(attacker, target, forwardExtent(profile), profile.narrowWidth)) {
			event.setCanceled(true);
			return;
		}
		// Point hits from hiten use 1 knockback step (1.25x) instead of hiten's 3 (1.50x).
		RECENT_HITS.put(target.m_20148_(), new RecentPhysicalHit(attacker.m_20148_(), profile.itemPath,
				ownPunch && "hiten".equals(profile.itemPath) ? 1 : profile.knockbackSteps, attacker.m_284548_().m_46467_()));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void allowHitenPointAfterSwing(LivingAttackEvent event) {
		DamageSource source = event.getSource();
		LivingEntity target = event.getEntity();
		if (!(source.m_7639_() instanceof ServerPlayer attacker) || source.m_7640_() != attacker
				|| !isJjcCurseDamage(source) || event.getAmount() <= 0.0F) {
			return;
		}
		AttackState state = ATTACK_STATES.get(attacker.m_20148_());
		if (state == null || !state.hitenPointRunning || !state.hitenSwingTargets.remove(target.m_20148_()))
			return;
		DamageSource last = target.m_21225_();
		if (target.f_19802_ > 10 && last != null && last.m_7639_() == attacker) {
			state.hitenPointImmunity.put(target, target.f_19802_);
			target.f_19802_ = 0;
		}
	}

	/**
	 * Projects the target's mid-height point onto the attacker's normalized look vector from
	 * m_146892_. The forward distance must lie between 0.20 and length plus target radius, and the
	 * perpendicular distance within width plus radius. For black_rope, a target of width 0.6 has
	 * radius 0.3, so the allowed offset is 0.65 + 0.3 = 0.95 within 11 * 1.16 = 12.76 forward;
	 * m_142582_ must also pass.
	 */
	private static boolean insideThrust(ServerPlayer attacker, LivingEntity target, double length, double width) {
		Vec3 start = attacker.m_146892_();
		Vec3 look = attacker.m_20154_().m_82541_();
		Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
		Vec3 offset = targetCenter.m_82546_(start);
		double forward = offset.m_82526_(look);
		double targetRadius = Math.max(0.25D, target.m_20205_() * 0.5D);
		if (forward < 0.20D || forward > length + targetRadius)
			return false;
		// The perpendicular distance squared is the squared length minus the squared forward part,
		// floored at 0 against rounding.
		double perpendicularSquared = Math.max(0.0D, offset.m_82556_() - forward * forward);
		double allowedWidth = width + targetRadius;
		return perpendicularSquared <= allowedWidth * allowedWidth && attacker.m_142582_(target);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onJjcPhysicalDamage(LivingDamageEvent event) {
		DamageSource source = event.getSource();
		if (!(source.m_7639_() instanceof ServerPlayer attacker))
			return;
		RecentPhysicalHit hit = RECENT_HITS.get(event.getEntity().m_20148_());
		long now = attacker.m_284548_().m_46467_();
		if (hit == null || !hit.attacker.equals(attacker.m_20148_()) || now - hit.gameTime > 3L)
			return;
		AttackState state = ATTACK_STATES.get(attacker.m_20148_());
		// A Hiten hit needs a hiten record made this tick, a hiten release, direct damage from the
		// attacker, and either a running point or an attack begun this tick.
		boolean hitenHit = state != null && "hiten".equals(hit.weaponPath) && "hiten".equals(state.releaseWeaponPath)
				&& source.m_7640_() == attacker && hit.gameTime == now && (state.hitenPointRunning || state.lastAttackGameTime == now);
		// Curse damage is adjusted, and Hiten's own M1 hit only when it comes from Jujutsu's range attack procedure.
		if (!isJjcCurseDamage(source)
				&& (!hitenHit || !isJjcM1Damage(source)
						|| !HITEN_CALLS.walk(frames -> frames.anyMatch(frame -> frame.getClassName().equals("net.mcreator.jujutsucraft.procedures.RangeAttackProcedure"))))) {
			return;
		}
		// Only swing hits are recorded; damage from the point itself must not add targets.
		if (hitenHit && !state.hitenPointRunning && event.getAmount() > 0.0F) {
			state.hitenSwingTargets.add(event.getEntity().m_20148_());
		}
		WeaponProfile profile = PROFILES.get(hit.weaponPath);
		if (profile == null)
			return;
		if (EXECUTIONER_SWORD_ID.equals(profile.itemPath)) {
			// Executioner's sword damage is left unchanged.
			return;
		}
		// The multipliers chain. Hiten with 0 damage steps ends at 1.0 * 0.60; the MBA fists with
		// -1 step get 0.95 * fists ratio * 1.25.
		double adjusted = event.getAmount() * damageMultiplier(profile.damageSteps);
		if (EXTRACTION_ID.equals(profile.itemPath) || MBA_FISTS_ID.equals(profile.itemPath)) {
			adjusted *= cursedEnergyFistsDamageRatio(attacker);
		}
		if (MBA_FISTS_ID.equals(profile.itemPath)) {
			adjusted *= MBA_FISTS_DAMAGE_OVER_CE_FISTS;
		}
		if ("hiten".equals(profile.itemPath) || "g_staff".equals(profile.itemPath))
			adjusted *= HITEN_PART_DAMAGE;
		event.setAmount((float) Math.max(0.0D, adjusted));
		if (MBA_FISTS_ID.equals(profile.itemPath) && event.getAmount() > 0.0F) {
			playMbaFistImpact(attacker, event.getEntity());
		}
	}

	private static void playMbaFistImpact(ServerPlayer attacker, LivingEntity target) {
		ServerLevel level = attacker.m_284548_();
		double y = target.m_20186_() + target.m_20206_() * 0.5D;
		level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), y, target.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
		level.m_6263_(null, target.m_20185_(), y, target.m_20189_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 0.7F, 0.75F);
	}

	/**
	 * 1 + 0.05 per step, floored at 0.05; -2 steps give 0.90 and 3 steps give 1.15.
	 */
	private static double damageMultiplier(int steps) {
		return Math.max(0.05D, 1.0D + steps * DAMAGE_STEP);
	}

	/**
	 * Compares the damage factor of a target damage 5 higher with the factor for the actual
	 * damage, including Strength and Weakness levels. With 1 actual damage and no effects, the
	 * factors are 1 + 0.333*0.333, about 1.111, and 1 + 1.998*0.333, about 1.665, giving a ratio
	 * near 1.50. Strength at amplifier 0 adds 1 to both.
	 */
	private static double cursedEnergyFistsDamageRatio(ServerPlayer attacker) {
		double actualAttackDamage = attacker.m_21133_(Attributes.f_22281_);
		double targetAttackDamage = actualAttackDamage + FISTS_TARGET_ITEM_ATTACK_MODIFIER;
		double effectAdjustment = 0.0D;
		MobEffectInstance strength = attacker.m_21124_(MobEffects.f_19600_);
		if (strength != null) effectAdjustment += strength.m_19564_() + 1.0D;
		MobEffectInstance weakness = attacker.m_21124_(MobEffects.f_19613_);
		if (weakness != null) effectAdjustment -= weakness.m_19564_() + 1.0D;
		// Ratio of the fists' damage factor to the one Jujutsu used for the actual attack damage.
		double actualFactor = 1.0D + (actualAttackDamage * 0.333D + effectAdjustment) * 0.333D;
		double targetFactor = 1.0D + (targetAttackDamage * 0.333D + effectAdjustment) * 0.333D;
		// A factor this small or negative, from strong Weakness, would make the ratio explode or
		// flip sign, so damage is left as is.
		if (actualFactor <= 0.01D) return 1.0D;
		return targetFactor / actualFactor;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onJjcPhysicalKnockback(LivingKnockBackEvent event) {
		RecentPhysicalHit hit = RECENT_HITS.get(event.getEntity().m_20148_());
		if (hit == null)
			return;
		long now = event.getEntity().m_9236_().m_46467_();
		if (now - hit.gameTime > 3L) {
			RECENT_HITS.remove(event.getEntity().m_20148_());
			return;
		}
		WeaponProfile profile = PROFILES.get(hit.weaponPath);
		if (profile == null)
			return;
		event.setStrength((float) (event.getStrength() * knockbackMultiplier(hit.knockbackSteps)));
	}

	/**
	 * Knockback steps map to 0.60, 0.80, 1.0, 1.25 and 1.50, from -2 or fewer up to 2 or more.
	 */
	private static double knockbackMultiplier(int steps) {
		if (steps <= -2)
			return 0.60D;
		if (steps == -1)
			return 0.80D;
		if (steps == 1)
			return 1.25D;
		if (steps >= 2)
			return 1.50D;
		return 1.0D;
	}

	/**
	 * The extent from 3 steps is 11 * (1 + 0.24) = 13.64, plus 5 gives 18.64 forward, with Range
	 * -0.70 during the punch.
	 */
	private static void executeGWarstaffPoke(ServerPlayer attacker, AttackState state, WeaponProfile profile) {
		// The poke reaches further than the staff's own swing.
		invokeJjcWeakPunch(attacker, G_WARSTAFF_PUNCH_RANGE, forwardExtentFromSteps("g_staff", 3) + G_WARSTAFF_FORWARD_BONUS);
	}

	/**
	 * Runs one tick after a hiten release, only if the token still matches and hiten is still
	 * held. Switching weapons drops the pending swing targets. The finally block clears the
	 * running flag and swing targets and restores f_19802_ values even if the punch throws. Its
	 * reach comes from 1 step on hiten's native 0.25, so 11 * 1.33 = 14.63.
	 */
	private static void executeHitenPoint(UUID attackerId, long expectedToken) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		ServerPlayer attacker = server.m_6846_().m_11259_(attackerId);
		AttackState state = ATTACK_STATES.get(attackerId);
		if (attacker == null || !attacker.m_6084_() || state == null || state.attackToken != expectedToken
				|| !"hiten".equals(state.releaseWeaponPath))
			return;
		if (!"hiten".equals(itemPath(attacker.m_21205_()))) {
			state.hitenSwingTargets.clear();
			return;
		}
		state.hitenPointRunning = true;
		try {
			invokeJjcWeakPunch(attacker, HITEN_PUNCH_RANGE, forwardExtentFromSteps("hiten", 1));
		} finally {
			state.hitenPointRunning = false;
			state.hitenSwingTargets.clear();
			state.hitenPointImmunity.forEach((target, ticks) -> target.f_19802_ = Math.max(target.f_19802_, ticks));
			state.hitenPointImmunity.clear();
		}
	}

	/**
	 * Temporarily writes the given Range and a Reach derived from the wanted forward extent onto
	 * the held stack. It snapshots the persistent counters and slowness, sets the punch counters,
	 * and runs the weak punch procedure by reflection. The finally block restores all of it,
	 * removing tags that were absent before. An extent of 18.64 gives a Reach of 18.64 / 11 - 1,
	 * about 0.695.
	 */
	private static void invokeJjcWeakPunch(ServerPlayer attacker, double punchRange, double targetForwardExtent) {
		Method method = getJjcPunchMethod();
		if (method == null)
			return;
		ItemStack stack = attacker.m_21205_();
		CompoundTag tag = stack.m_41784_();
		boolean hadRange = tag.m_128441_("Range");
		boolean hadReach = tag.m_128441_("Reach");
		double oldRange = tag.m_128459_("Range");
		double oldReach = tag.m_128459_("Reach");
		AttackProcedureState savedAttackState = new AttackProcedureState(attacker);
		double punchReach = Math.max(-0.95D, targetForwardExtent / JJC_DEFAULT_FORWARD_EXTENT - 1.0D);
		tag.m_128347_("Range", punchRange);
		tag.m_128347_("Reach", punchReach);

		// Reset the punch counters, then run Jujutsu's weak punch procedure directly.
		CompoundTag attackData = attacker.getPersistentData();
		attackData.m_128347_("cnt1", 1.0D);
		attackData.m_128347_("cnt2", 0.0D);
		attackData.m_128347_("cnt5", 0.0D);
		RUNNING_JJC_PUNCH.set(true);
		try {
			method.invoke(null, attacker.m_284548_(), attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(), attacker);
		} catch (ReflectiveOperationException exception) {
			// A failed invocation latches the lookup failure, so later punches are skipped rather
			// than retried.
			JJC_PUNCH_LOOKUP_FAILED = true;
			exception.printStackTrace();
		} finally {
			RUNNING_JJC_PUNCH.set(false);
			savedAttackState.restore(attacker);
			if (hadRange)
				tag.m_128347_("Range", oldRange);
			else
				tag.m_128473_("Range");
			if (hadReach)
				tag.m_128347_("Reach", oldReach);
			else
				tag.m_128473_("Reach");
		}
	}

	/**
	 * Resolves the procedure's static execute method once and caches it; the fields are volatile
	 * so the cached value is visible across threads.
	 */
	private static Method getJjcPunchMethod() {
		if (JJC_PUNCH_LOOKUP_FAILED)
			return null;
		Method cached = JJC_PUNCH_METHOD;
		if (cached != null)
			return cached;
		try {
			Class<?> procedure = Class.forName("net.mcreator.jujutsucraft.procedures.AttackWeakPunchProcedure");
			cached = procedure.getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class);
			JJC_PUNCH_METHOD = cached;
			return cached;
		} catch (ReflectiveOperationException exception) {
			JJC_PUNCH_LOOKUP_FAILED = true;
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Cancels right-click use of the cursed technique starter item with a FAIL result.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void disableTechniqueExtraction(PlayerInteractEvent.RightClickItem event) {
		if (!EXTRACTION_ID.equals(itemPath(event.getItemStack())))
			return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.FAIL);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void giveFistsAfterGameStart(CommandEvent event) {
		if (event.isCanceled())
			return;
		String command = event.getParseResults().getReader().getString().trim();
		if (command.startsWith("/"))
			command = command.substring(1);
		// An empty command gives an empty root, which matches neither name.
		String root = command.isEmpty() ? "" : command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
		if (!root.equals("ccgamestart") && !root.equals("ccstartgame"))
			return;
		if (!event.getParseResults().getExceptions().isEmpty() || event.getParseResults().getContext().getCommand() == null)
			return;
		MinecraftServer server = event.getParseResults().getContext().getSource().m_81377_();
		CullingMod.queueServerWork(1, () -> giveFistsToEveryone(server));

		CullingMod.queueServerWork(20, () -> giveFistsToEveryone(server));
		CullingMod.queueServerWork(60, () -> giveFistsToEveryone(server));
	}

	/**
	 * Gives a renamed fists stack to each online player who lacks one. It falls back to m_36176_
	 * when m_36054_ returns false. Nothing happens if the item is not registered or resolves to
	 * Items.f_41852_.
	 */
	private static void giveFistsToEveryone(MinecraftServer server) {
		Item fists = ForgeRegistries.ITEMS.getValue(new ResourceLocation(JJC_NAMESPACE, EXTRACTION_ID));
		if (fists == null || fists == Items.f_41852_)
			return;
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (containsItem(player, fists))
				continue;
			ItemStack stack = new ItemStack(fists);
			stack.m_41714_(Component.m_237113_("Cursed Energy Fists").m_130940_(ChatFormatting.LIGHT_PURPLE));
			if (!player.m_150109_().m_36054_(stack))
				player.m_36176_(stack, false);
		}
	}

	/**
	 * Only the f_35974_ and f_35976_ lists are searched.
	 */
	private static boolean containsItem(ServerPlayer player, Item item) {
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (stack.m_150930_(item))
				return true;
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (stack.m_150930_(item))
				return true;
		}
		return false;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID uuid = event.getEntity().m_20148_();
		ATTACK_STATES.remove(uuid);
		RECENT_HITS.entrySet().removeIf(entry -> entry.getKey().equals(uuid) || entry.getValue().attacker.equals(uuid));
	}

	/**
	 * Uses a 5-tick window, wider than the 3-tick window the damage and knockback handlers accept.
	 */
	private static void cleanExpiredHit(long gameTime) {
		RECENT_HITS.entrySet().removeIf(entry -> gameTime - entry.getValue().gameTime > 5L);
	}

	/**
	 * Accepts the namespaced id, the bare id, or any id ending in ".damage_curse".
	 */
	private static boolean isJjcCurseDamage(DamageSource source) {
		String messageId = source.m_19385_();
		return messageId != null && (messageId.equals("jujutsucraft.damage_curse") || messageId.equals("damage_curse") || messageId.endsWith(".damage_curse"));
	}

	private static boolean isJjcM1Damage(DamageSource source) {
		String messageId = source.m_19385_();
		return messageId != null && (messageId.equals("jujutsucraft.damage_combat") || messageId.equals("damage_combat") || messageId.endsWith(".damage_combat"));
	}

	/**
	 * Needs curse damage. An explicit physical mode of true is enough; otherwise, including an
	 * explicit false, the per-player charging or same-tick release flags decide.
	 */
	private static boolean isJjcPhysicalAttackContext(ServerPlayer attacker, DamageSource source) {
		if (!isJjcCurseDamage(source))
			return false;
		Boolean explicitMode = getPhysicalAttackModeBridge(attacker);
		if (Boolean.TRUE.equals(explicitMode)) return true;
		AttackState state = ATTACK_STATES.get(attacker.m_20148_());
		return state != null && (state.wasCharging || state.releasingPhysicalThisTick);
	}

	/**
	 * The explicit mode wins when the bridge answers; a null answer falls back to the charging
	 * check.
	 */
	private static boolean isPhysicalAttackMode(ServerPlayer player) {
		Boolean mode = getPhysicalAttackModeBridge(player);
		if (mode != null) return mode;
		// Fall back to the charge state when the explicit mode is unavailable.
		return isPhysicalAttackChargingBridge(player.getPersistentData());

	}

	/**
	 * Returns null when the class or method is missing or invocation fails, which callers treat as
	 * "mode unknown".
	 */
	private static Boolean getPhysicalAttackModeBridge(Entity entity) {
		try {
			Method method = PHYSICAL_MODE_METHOD;
			if (method == null) {
				Class<?> system = Class.forName("net.mcreator.culling.PhysicalAttackChargeSystem");
				method = system.getMethod("getJjcPhysicalAttackMode", Player.class);
				PHYSICAL_MODE_METHOD = method;
			}
			return (Boolean) method.invoke(null, entity);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * If reflection fails, it reads the persistent data directly: the "attack" flag, or a cnt6
	 * value above 0.
	 */
	private static boolean isPhysicalAttackChargingBridge(CompoundTag data) {
		try {
			Method method = PHYSICAL_CHARGING_METHOD;
			if (method == null) {
				Class<?> system = Class.forName("net.mcreator.culling.PhysicalAttackChargeSystem");
				method = system.getMethod("isPhysicalAttackCharging", CompoundTag.class);
				PHYSICAL_CHARGING_METHOD = method;
			}
			return Boolean.TRUE.equals(method.invoke(null, data));
		} catch (ReflectiveOperationException ignored) {
			return data.m_128471_("attack") || data.m_128459_("cnt6") > 0.0D;
		}
	}

	/**
	 * Always writes both tags, even when the stack had none before.
	 */
	private static void restoreOriginalJjcRange(ItemStack stack, String itemPath) {
		NativeRange nativeRange = nativeRange(itemPath);
		CompoundTag tag = stack.m_41784_();
		tag.m_128347_("Range", nativeRange.range);
		tag.m_128347_("Reach", nativeRange.reach);
	}

	/**
	 * Base Range and Reach per weapon, which the step deltas are added to; unlisted weapons use 0
	 * and 0.
	 */
	private static NativeRange nativeRange(String itemPath) {
		return switch (itemPath) {
		case "naginata", "garuda_item", "split_soul_katana", "hiten", "mei_mei_axe" -> new NativeRange(0.25D, 0.25D);
		case "blazing_courage", "gavel_long" -> new NativeRange(0.0D, 0.75D);
		case "gavel_big" -> new NativeRange(0.75D, 0.75D);
		case "slaughter_demon", "knife", "inverted_spear_of_heaven", "supreme_martial_solution" -> new NativeRange(0.0D, -0.125D);
		default -> new NativeRange(0.0D, 0.0D);
		};
	}

	private static double forwardExtent(WeaponProfile profile) {
		return forwardExtentFromSteps(profile.itemPath, profile.rangeSteps);
	}

	/**
	 * A value of -1 means no fixed cooldown, so the step formula applies.
	 */
	private static int fixedCooldownTicks(String itemPath) {
		if ("gavel_long".equals(itemPath) || EXECUTIONER_SWORD_ID.equals(itemPath))
			return RANK_SEVEN_COOLDOWN_TICKS;
		if ("gavel_big".equals(itemPath))
			return GIANT_GAVEL_COOLDOWN_TICKS;
		return -1;
	}

	/**
	 * Any reflective failure counts as not being inside a domain.
	 */
	private static boolean isYukiInsideActiveDomain(ServerPlayer player) {
		try {
			Class<?> system = Class.forName("net.mcreator.culling.YukiBindingVowSystem");
			Object result = system.getMethod("isInsideActiveNonClashingDomain", ServerPlayer.class).invoke(null, player);
			return Boolean.TRUE.equals(result);
		} catch (ReflectiveOperationException ignored) {
			return false;
		}
	}

	/**
	 * Reads PlayerSelectCurseTechnique from Jujutsu's player capability, rounds it, and accepts 0
	 * to 2. Any failure, including a missing capability, returns false, so no weapon adjustment
	 * happens.
	 */
	private static boolean isWeaponAdjustedBaseAttack(ServerPlayer player) {
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			if (!(capabilityObject instanceof Capability<?> capability))
				return false;
			Object variables = player.getCapability(capability).resolve().orElse(null);
			if (variables == null)
				return false;
			int selectedSkill = (int) Math.round(variables.getClass().getField("PlayerSelectCurseTechnique").getDouble(variables));
			return selectedSkill >= 0 && selectedSkill <= 2;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Tries three sources in order. First a positive configured cooldown; then a skill's cooldown,
	 * from jjr_active_skill or else technique * 100 + selected skill (technique 5 with skill 2
	 * gives 502); then fixed values of 25, 20 or 10 ticks by selected skill. Every failure is
	 * swallowed and moves to the next source.
	 */
	private static int resolveNativeCooldownTicks(ServerPlayer player) {
		try {
			Class<?> cooldownResolver = Class.forName("com.jujutsurebalanced.CooldownResolver");
			Object resolved = cooldownResolver.getMethod("resolveConfiguredCooldown", Entity.class).invoke(null, player);
			if (resolved instanceof Number number && number.intValue() > 0)
				return number.intValue();
		} catch (Throwable ignored) {
		}
		int technique = 0;
		int selectedSkill = 0;
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			@SuppressWarnings("unchecked")
			Capability<Object> capability = (Capability<Object>) capabilityObject;
			Object variables = player.getCapability(capability).resolve().orElse(null);
			if (variables != null) {
				Class<?> type = variables.getClass();
				boolean secondTechnique = type.getField("SecondTechnique").getBoolean(variables);
				// SecondTechnique chooses which technique field the skill id is built from.
				String techniqueField = secondTechnique ? "PlayerCurseTechnique2" : "PlayerCurseTechnique";
				technique = (int) Math.round(type.getField(techniqueField).getDouble(variables));
				selectedSkill = (int) Math.round(type.getField("PlayerSelectCurseTechnique").getDouble(variables));
			}
		} catch (Throwable ignored) {
		}
		try {
			Class<?> resolverClass = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Method resolver = resolverClass.getMethod("getAbilityBySkillIdForPlayer", Entity.class, int.class);
			int activeSkill = player.getPersistentData().m_128451_("jjr_active_skill");
			// An active skill of 0 is treated as none, so the computed id is used instead.
			Object ability = activeSkill != 0 ? resolver.invoke(null, player, activeSkill) : null;
			if (ability == null) {
				int selectedSkillId = technique * 100 + selectedSkill;
				ability = resolver.invoke(null, player, selectedSkillId);
			}
			if (ability != null) {
				Object value = ability.getClass().getMethod("getCooldownTicks").invoke(ability);
				if (value instanceof Number number && number.intValue() > 0) return number.intValue();
			}
		} catch (Throwable ignored) {
		}
		if (selectedSkill == 1)
			return 25;
		if (selectedSkill == 2)
			return 20;
		return 10;
	}

	/**
	 * Knife at -2 steps gets Reach -0.125 - 0.04 = -0.165, so 11 * 0.835 = 9.185 forward.
	 */
	private static double forwardExtentFromSteps(String itemPath, int rangeSteps) {
		NativeRange nativeRange = nativeRange(itemPath);
		double reach = Math.max(-0.95D, nativeRange.reach + reachDelta(rangeSteps));
		// Reach scales Jujutsu's default forward extent.
		return JJC_DEFAULT_FORWARD_EXTENT * (1.0D + reach);
	}

	/**
	 * Negative steps shrink width four times faster than reach, while positive steps grow both
	 * equally.
	 */
	private static double widthDelta(int rangeSteps) {
		if (rangeSteps < 0)
			return rangeSteps * NEGATIVE_WIDTH_STEP;
		return rangeSteps * POSITIVE_RANGE_STEP;
	}

	private static double reachDelta(int rangeSteps) {
		if (rangeSteps < 0)
			return rangeSteps * NEGATIVE_REACH_STEP;
		return rangeSteps * POSITIVE_RANGE_STEP;
	}

	/**
	 * The MBA helmet only counts when its tag marks it as a hand effect item; any other stack of
	 * it has no profile.
	 */
	private static WeaponProfile profileOf(ItemStack stack) {
		String path = itemPath(stack);
		if (MBA_FISTS_ID.equals(path)) {
			// Only the hand effect-item variant counts as a weapon.
			if (!stack.m_41782_() || !stack.m_41783_().m_128471_("effect_item") || !stack.m_41783_().m_128471_("hand"))
				return null;
		}
		return PROFILES.get(path);
	}

	/**
	 * Returns "" for null or empty stacks and for items outside the jujutsucraft namespace; "" has
	 * no profile.
	 */
	private static String itemPath(ItemStack stack) {
		if (stack == null || stack.m_41619_())
			return "";
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && JJC_NAMESPACE.equals(id.m_135827_()) ? id.m_135815_() : "";
	}

	/**
	 * The columns are range, damage, knockback and cooldown steps, then narrow width. The MBA
	 * fists copy the fists' damage and cooldown steps but use 0 for range and knockback, so the
	 * fists entry must be added first.
	 */
	private static Map<String, WeaponProfile> createProfiles() {
		Map<String, WeaponProfile> map = new HashMap<>();
		add(map, "hammer", -2, -1, 0, -1, 0.0D);
		add(map, "slaughter_demon", -1, 0, -1, -2, 0.0D);
		add(map, "sword_okkotsu_yuta", 0, 1, 0, 0, 0.0D);
		add(map, "sword_black", -1, 1, -1, -1, 0.0D);
		add(map, "naginata", 2, 0, -1, 3, 0.0D);
		add(map, "weapon_nanami", -1, 1, 0, -1, 0.0D);
		add(map, "nyoi_staff", 0, 0, 1, 0, 0.0D);
		add(map, "mei_mei_axe", 2, 1, 1, 2, 0.0D);
		add(map, "sword_ogi", 0, 0, 1, 0, 0.0D);
		add(map, "blazing_courage", 0, 0, 1, 0, 0.0D);
		add(map, "sword_miwa_kasumi", 1, -1, -1, 0, 0.0D);
		add(map, "fester_life_blade", -1, 0, -1, -2, 0.0D);
		add(map, "garuda_item", 0, -1, 1, 0, 0.0D);
		add(map, "dragon_bone", 0, 1, 1, 1, 0.0D);
		add(map, "knife", -2, 2, -2, -2, 0.0D);
		add(map, "sword_shigemo", -1, 1, -1, -1, 0.0D);
		add(map, "sword_kusakabe", 0, 0, 0, 0, 0.0D);
		add(map, "g_staff", 0, 1, -1, 0, 0.0D);
		add(map, "itadori_arm", -2, 1, 0, -1, 0.0D);
		add(map, "split_soul_katana", 0, 0, 0, 1, 0.0D);
		add(map, "inverted_spear_of_heaven", -2, 0, -2, -2, 0.0D);
		add(map, "black_rope", 2, 1, -2, 1, BLACK_ROPE_WIDTH);
		add(map, "playful_cloud", 1, 1, 2, 3, 0.0D);
		add(map, "sword_of_extermination", -1, 0, 0, -1, 0.0D);
		add(map, "supreme_martial_solution", -2, -1, -1, -1, 0.0D);
		add(map, "hiten", 0, 0, -1, 3, 0.0D);
		add(map, "gavel", -1, 0, 0, -1, 0.0D);
		add(map, "gavel_long", 0, -1, -1, 2, 0.0D);
		add(map, "gavel_big", 0, 0, 0, 3, 0.0D);
		add(map, "executioners_sword", 0, 0, 0, 3, 0.0D);
		add(map, EXTRACTION_ID, -2, -1, -1, -2, 0.0D);
		WeaponProfile fists = map.get(EXTRACTION_ID);
		add(map, MBA_FISTS_ID, 0, fists.damageSteps, 0, fists.cooldownSteps, 0.0D);
		return Collections.unmodifiableMap(map);
	}

	private static void add(Map<String, WeaponProfile> map, String itemPath, int rangeSteps, int damageSteps, int knockbackSteps, int cooldownSteps, double narrowWidth) {
		map.put(itemPath, new WeaponProfile(itemPath, rangeSteps, damageSteps, knockbackSteps, cooldownSteps, narrowWidth));
	}

	/**
	 * Immutable step counts for one weapon; narrowWidth 0 turns the thrust check off.
	 */
	private static final class WeaponProfile {
		private final String itemPath;
		private final int rangeSteps;
		private final int damageSteps;
		private final int knockbackSteps;
		private final int cooldownSteps;
		private final double narrowWidth;

		private WeaponProfile(String itemPath, int rangeSteps, int damageSteps, int knockbackSteps, int cooldownSteps, double narrowWidth) {
			this.itemPath = itemPath;
			this.rangeSteps = rangeSteps;
			this.damageSteps = damageSteps;
			this.knockbackSteps = knockbackSteps;
			this.cooldownSteps = cooldownSteps;
			this.narrowWidth = narrowWidth;
		}
	}

	/**
	 * Jujutsu's base Range and Reach values for one weapon.
	 */
	private static final class NativeRange {
		private final double range;
		private final double reach;

		private NativeRange(double range, double reach) {
			this.range = range;
			this.reach = reach;
		}
	}

	/**
	 * Snapshot of the persistent punch counters, the attack flag and a copy of slowness, taken
	 * before the weak punch procedure runs. Restoring writes the values back, removes whatever
	 * slowness is present, and re-adds the saved copy if there was one.
	 */
	private static final class AttackProcedureState {
		private static final String[] DOUBLE_KEYS = {"cnt1", "cnt2", "cnt4", "cnt5", "cnt6"};
		private final double[] doubleValues = new double[DOUBLE_KEYS.length];
		private final boolean attack;
		private final MobEffectInstance slowness;

		private AttackProcedureState(ServerPlayer player) {
			CompoundTag data = player.getPersistentData();
			for (int i = 0; i < DOUBLE_KEYS.length; i++) doubleValues[i] = data.m_128459_(DOUBLE_KEYS[i]);
			attack = data.m_128471_("attack");
			MobEffectInstance current = player.m_21124_(MobEffects.f_19597_);
			slowness = current == null ? null : new MobEffectInstance(current);
		}

		private void restore(ServerPlayer player) {
			CompoundTag data = player.getPersistentData();
			for (int i = 0; i < DOUBLE_KEYS.length; i++) data.m_128347_(DOUBLE_KEYS[i], doubleValues[i]);
			data.m_128379_("attack", attack);
			player.m_21195_(MobEffects.f_19597_);
			if (slowness != null) {
				player.m_7292_(new MobEffectInstance(slowness));
			}
		}
	}
	/**
	 * Per-player attack and cooldown bookkeeping, shared between event handlers and tasks queued
	 * for later ticks.
	 */
	private static final class AttackState {
		private boolean wasCharging;
		private boolean attackCycleArmed;
		private boolean releasingPhysicalThisTick;
		private long attackToken;
		/**
		 * Long.MIN_VALUE so the first attack never counts as a second start in the same tick.
		 */
		private long lastAttackGameTime = Long.MIN_VALUE;
		private int cooldownAdjustmentTicks;
		private int cooldownAdjustedDuration;
		/**
		 * Set to 1 for tracked cooldowns, which is how the enforcer tells its own instance from
		 * another source's amplifier 0.
		 */
		private int cooldownAdjustmentAmplifier;
		private long cooldownAdjustmentGameTime = Long.MIN_VALUE;
		private boolean weaponCooldownTracked;
		private boolean cooldownPending;
		/**
		 * Default of 10 ticks, used until resolveNativeCooldownTicks runs.
		 */
		private int nativeCooldownTicks = 10;
		/**
		 * Game time at which the tracked cooldown ends; remaining ticks are derived from it each
		 * server tick.
		 */
		private long weaponCooldownEndGameTime;
		private boolean weaponCooldownAmbient;
		private boolean weaponCooldownVisible;
		private boolean weaponCooldownShowIcon;
		private String releaseWeaponPath = "";
		private boolean hitenPointRunning;
		/**
		 * Targets damaged by the Hiten swing; each is removed once when the point strike reaches
		 * it.
		 */
		private final Set<UUID> hitenSwingTargets = new HashSet<>();
		/**
		 * Keyed by the entity object, so restoring the saved values needs no lookup.
		 */
		private final Map<LivingEntity, Integer> hitenPointImmunity = new HashMap<>();
	}

	/**
	 * Link from a target to the attacker, weapon and knockback steps of its latest physical hit,
	 * plus when it happened.
	 */
	private static final class RecentPhysicalHit {
		private final UUID attacker;
		private final String weaponPath;
		private final int knockbackSteps;
		private final long gameTime;

		private RecentPhysicalHit(UUID attacker, String weaponPath, int knockbackSteps, long gameTime) {
			this.attacker = attacker;
			this.weaponPath = weaponPath;
			this.knockbackSteps = knockbackSteps;
			this.gameTime = gameTime;
		}
	}
}
