/*
 * Enforces binding-vow limits on the Gojo technique on the server. Unlimited Void may only open
 * inside an enemy domain or through a small per-round Black Flash allowance. Purple's nuke branch
 * is allowed once per game under zone rules and kills its wielder a tick later. Charging Red or
 * Purple grants a short hover. The player tick handler drives per-player state kept under
 * persistent NBT keys, while mob-effect, entity-join and server-tick listeners veto effects, queue
 * purple entities and move released Blues. Domain denial also rewrites an optional technique
 * override through reflection, which is undone on restore, logout and clone.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GojoBindingVowSystem {
	/**
	 * Set on the player only around the self-inflicted nuke damage, so a listener that runs during
	 * that hurt call can see it.
	 */
	private static final String INTENTIONAL_SELF_DEATH = "CullingIntentionalSelfDeath";
	/**
	 * Ids compared against BindingVowContext results; UNLIMITED_VOID_SKILL is also the ability id
	 * whose enabled flag the domain lock toggles.
	 */
	private static final int GOJO_TECHNIQUE = 2;
	private static final int RED_SKILL = 207;
	private static final int HOLLOW_PURPLE_SKILL = 215;
	private static final int UNLIMITED_VOID_SKILL = 220;
	/**
	 * Counted per round through BindingVowState: with 0 or 1 used, a Black Flash window can
	 * authorize a cast; once 2 are used, only an enemy domain can.
	 */
	private static final int MAX_BLACK_FLASH_DOMAINS = 2;
	private static final int LEVITATION_TICKS = 180;
	private static final int TEAM_INFINITY_TICKS = 80;
	/**
	 * Compared with distanceToSqr, so teammates up to 50 blocks away qualify without a square
	 * root.
	 */
	private static final double TEAM_INFINITY_RANGE_SQUARED = 50.0D * 50.0D;
	private static final double DEFAULT_DOMAIN_RADIUS = 22.0D;
	/**
	 * Round-scoped counter key, stored via BindingVowState rather than directly in persistent
	 * data.
	 */
	private static final String BLACK_FLASH_DOMAINS = "GojoBlackFlashDomains";
	/**
	 * Authorization pair: the boolean says a domain cast is allowed and the source says why;
	 * clearDomainAuthorization removes both together.
	 */
	private static final String DOMAIN_CAST_AUTHORIZED = "CullingGojoDomainCastAuthorized";
	private static final String DOMAIN_AUTHORIZATION_SOURCE = "CullingGojoDomainAuthorizationSource";
	/**
	 * Last tick's domain state, used to detect the tick a domain ends so its authorization can be
	 * dropped.
	 */
	private static final String PREVIOUS_DOMAIN_ACTIVE = "CullingGojoPreviousDomainActive";
	private static final String VOID_WAS_CLASHING = "CullingGojoVoidWasClashing";
	private static final String VOID_TIMER_INITIALIZED = "CullingGojoVoidTimerInitialized";
	/**
	 * Absolute game time until which RCT stays blocked; it can outlive the void itself.
	 */
	private static final String VOID_RCT_LOCK_END = "CullingGojoUnlimitedVoidRctLockEnd";
	/**
	 * Zero matches what getInt returns for an absent source key.
	 */
	private static final int AUTHORIZATION_NONE = 0;
	private static final int AUTHORIZATION_ENEMY_DOMAIN = 1;
	private static final int AUTHORIZATION_BLACK_FLASH = 2;
	private static final int AUTHORIZATION_OUTSIDE_VOW = 3;
	/**
	 * Lock bookkeeping: whether a lock is applied, for which technique, whether an override
	 * existed before, the JSON to restore and the JSON this code wrote, so a restore can tell
	 * whether anything else changed the override since.
	 */
	private static final String DOMAIN_LOCK_ACTIVE = "CullingGojoDomainLockActive";
	private static final String DOMAIN_LOCK_TECHNIQUE = "CullingGojoDomainLockTechnique";
	private static final String DOMAIN_LOCK_HAD_OVERRIDE = "CullingGojoDomainLockHadOverride";
	private static final String DOMAIN_LOCK_ORIGINAL_JSON = "CullingGojoDomainLockOriginalJson";
	private static final String DOMAIN_LOCK_APPLIED_JSON = "CullingGojoDomainLockAppliedJson";
	/**
	 * USED survives respawn and resets only with a new game; ARMED marks the current charge as
	 * valid; KILL_AT holds the game time of the scheduled self-kill.
	 */
	private static final String PURPLE_NUKE_USED = "CullingGojoPurpleNukeUsed";
	private static final String PURPLE_NUKE_ARMED = "CullingGojoPurpleNukeArmed";
	private static final String PURPLE_NUKE_KILL_AT = "CullingGojoPurpleNukeKillAt";
	/**
	 * Game time of the last tick with Purple active, letting findNukeGojo match a purple that
	 * spawns just after the skill id changed.
	 */
	private static final String LAST_PURPLE_ACTIVITY = "CullingGojoLastPurpleActivity";
	/**
	 * Technique seen last tick; a switch to Gojo from anything else triggers resetForNewGame.
	 */
	private static final String LAST_TECHNIQUE = "CullingGojoLastTechnique";
	private static final String CHARGE_STARTED = "CullingGojoAirChargeStarted";
	private static final String CHARGE_SKILL = "CullingGojoAirChargeSkill";
	private static final String OWN_LEVITATION = "CullingGojoOwnLevitation";
	/**
	 * Game time of the last overlay message, used by the rate limit in showMessage.
	 */
	private static final String MESSAGE_TIME = "CullingGojoBindingVowMessageTime";
	/**
	 * Registry ids looked up when used; callers check the effect() result for null before using
	 * it.
	 */
	private static final ResourceLocation DOMAIN_EFFECT_ID = id("jujutsucraft", "domain_expansion");
	private static final ResourceLocation SIMPLE_DOMAIN_ID = id("jujutsucraft", "simple_domain");
	private static final ResourceLocation RCT_EFFECT_ID = id("jujutsucraft", "reverse_cursed_technique");
	private static final ResourceLocation CURSED_TECHNIQUE_EFFECT_ID = id("jujutsucraft", "cursed_technique");
	private static final ResourceLocation COMBAT_COOLDOWN_ID = id("jujutsucraft", "cooldown_time_combat");
	private static final ResourceLocation INFINITY_EFFECT_ID = id("jujutsucraft", "infinity_effect");
	private static final ResourceLocation PURPLE_ENTITY_ID = id("jujutsucraft", "purple");
	private static final ResourceLocation UNLIMITED_VOID_ENTITY_ID = id("jujutsucraft", "entity_unlimited_void");
	/**
	 * Purples that joined without the explode flag, offered from the join event and drained at the
	 * end of each server tick.
	 */
	private static final Queue<PendingPurple> PENDING_PURPLES = new ConcurrentLinkedQueue<>();
	/**
	 * Set after the first reflection failure so later failures print nothing.
	 */
	private static boolean warnedAboutJjrb;
	private static final int ACTIVE_DOMAIN_WIN_TICKS = 60;

	private GojoBindingVowSystem() {
	}

	/**
	 * Runs at highest priority in both phases; the two suppression steps run every phase, the rest
	 * only in START so each runs once per tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer player)) {
			return;
		}
		suppressSimpleDomainInsideUnlimitedVoid(player);
		suppressRctWhileUnlimitedVoidStunned(player);
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		// Runs before the technique check, so a switch away from Gojo is still recorded and a
		// later switch back resets the game state.
		updateCharacterState(player);
		// Also before the technique check, so a scheduled kill still lands if the technique
		// changed in between.
		finishScheduledNukeDeath(player);
		if (!(BindingVowContext.getTechnique(player) == GOJO_TECHNIQUE && player.isAlive())) {
			// Non-Gojo or dead players lose all per-cast state and any domain lock.
			clearTransientState(player);
			restoreDomainAbility(player);
			return;
		}
		controlDomainAvailability(player);
		controlPurpleNukeCharge(player);
		controlAirCharge(player);
		controlUnlimitedVoid(player);
	}

	/**
	 * A missing LAST_TECHNIQUE defaults to the current value, so a player first seen already on
	 * Gojo is not reset; only a real change, e.g. 5 then 2, calls resetForNewGame.
	 */
	private static void updateCharacterState(ServerPlayer player) {
		var data = player.getPersistentData();
		int technique = BindingVowContext.getTechnique(player);
		int previous = data.contains(LAST_TECHNIQUE) ? data.getInt(LAST_TECHNIQUE) : technique;
		if (technique == GOJO_TECHNIQUE && previous != GOJO_TECHNIQUE) {
			resetForNewGame(player);
		}
		data.putInt(LAST_TECHNIQUE, technique);
	}

	/**
	 * Keeps authorization flags and the domain lock in step with the vow each tick. Without the
	 * vow, an active domain is recorded as outside-vow authorized and the lock is lifted. With the
	 * vow, an active domain lacking authorization is ended. While no domain is active, the lock is
	 * lifted when an enemy domain or an unused Black Flash window makes a cast eligible, and
	 * applied otherwise.
	 */
	private static void controlDomainAvailability(ServerPlayer player) {
		var data = player.getPersistentData();
		boolean domainActive = hasEffect(player, DOMAIN_EFFECT_ID);
		boolean wasActive = data.getBoolean(PREVIOUS_DOMAIN_ACTIVE);
		boolean vowActive = BindingVowContext.isActive(player);
		int activeSkill = BindingVowContext.getActiveSkillId(player);
		if (!vowActive) {
			restoreDomainAbility(player);
			if (domainActive) {
				// A domain raised while the vow is off counts as authorized, so it is not ended if
				// the vow turns on mid-domain.
				data.putBoolean(DOMAIN_CAST_AUTHORIZED, true);
				data.putInt(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_OUTSIDE_VOW);
			} else if (wasActive) {
				clearDomainAuthorization(data);
			}
			data.putBoolean(PREVIOUS_DOMAIN_ACTIVE, domainActive);
			return;
		}
		if (domainActive) {
			restoreDomainAbility(player);
			// An active domain with no recorded authorization is shut down and stored as inactive
			// for the next tick.
			if (!data.getBoolean(DOMAIN_CAST_AUTHORIZED)) {
				endUnlimitedVoid(player);
				showMessage(player, "Unlimited Void was not properly authorized.");
				domainActive = false;
			}
			data.putBoolean(PREVIOUS_DOMAIN_ACTIVE, domainActive);
			return;
		}
		// The tick after a domain ends clears its authorization, so the next cast must qualify
		// again.
		if (wasActive) {
			clearDomainAuthorization(data);
			data.remove(VOID_WAS_CLASHING);
		}
		boolean enemyDomain = BindingVowContext.isInsideEnemyDomain(player);
		int used = BindingVowState.getRoundInt(player, BLACK_FLASH_DOMAINS);
		// Only checks the window; consuming it happens in validateDomainEffect when the effect is
		// actually applied.
		boolean blackFlashAvailable = used < MAX_BLACK_FLASH_DOMAINS && BindingVowContext.hasBlackFlashWindow(player);
		boolean eligible = enemyDomain || blackFlashAvailable;
		// The skill is in its cast phase but the domain effect has not appeared yet.
		if (activeSkill == UNLIMITED_VOID_SKILL) {
			int source = data.getInt(DOMAIN_AUTHORIZATION_SOURCE);
			if (data.getBoolean(DOMAIN_CAST_AUTHORIZED)) {
				// An enemy-domain authorization holds only while the player stays in that domain;
				// leaving during the windup cancels the cast and relocks.
				if (source == AUTHORIZATION_ENEMY_DOMAIN && !enemyDomain) {
					clearDomainAuthorization(data);
					cancelCurrentSkill(player,
							"You left the active enemy domain before Unlimited Void opened.");
					applyDomainLock(player);
				} else {
					restoreDomainAbility(player);
				}
			} else if (eligible) {
				restoreDomainAbility(player);
			} else {
				cancelCurrentSkill(player, domainDenialMessage(player));
				applyDomainLock(player);
			}
		} else {
			clearDomainAuthorization(data);
			if (eligible) {
				restoreDomainAbility(player);
			} else if (player.tickCount % 5 == 0 || !data.getBoolean(DOMAIN_LOCK_ACTIVE)) {
				applyDomainLock(player);
			}
		}
		data.putBoolean(PREVIOUS_DOMAIN_ACTIVE, false);
	}

	/**
	 * Validates Unlimited Void at highest priority, before other mob-effect
	 * listeners see it. Enemy-domain and Black Flash checks run on the server;
	 * an accepted request records the authorization that the tick handlers check.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void validateDomainEffect(MobEffectEvent.Applicable event) {
		// Only Gojo players receiving the domain effect are checked; everything else passes
		// through.
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| BindingVowContext.getTechnique(player) != GOJO_TECHNIQUE
				|| !isEffect(event.getEffectInstance(), DOMAIN_EFFECT_ID)) {
			return;
		}
		var data = player.getPersistentData();
		// Outside the vow the cast is unrestricted and recorded as such.
		if (!BindingVowContext.isActive(player)) {
			data.putBoolean(DOMAIN_CAST_AUTHORIZED, true);
			data.putInt(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_OUTSIDE_VOW);
			return;
		}
		// Once authorized, repeated applications of the effect are not charged again.
		if (data.getBoolean(DOMAIN_CAST_AUTHORIZED)) return;
		// Enemy domain is checked first, so it never spends a Black Flash use.
		if (BindingVowContext.isInsideEnemyDomain(player)) {
			data.putBoolean(DOMAIN_CAST_AUTHORIZED, true);
			data.putInt(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_ENEMY_DOMAIN);
			data.putBoolean(VOID_WAS_CLASHING, true);
			restoreDomainAbility(player);
			return;
		}
		int used = BindingVowState.getRoundInt(player, BLACK_FLASH_DOMAINS);
		// The window is consumed only when a use remains, so with 2 used it is left untouched;
		// otherwise the counter moves, e.g. from 1 to 2.
		if (used < MAX_BLACK_FLASH_DOMAINS && BindingVowContext.consumeBlackFlashWindow(player)) {
			BindingVowState.setRoundInt(player, BLACK_FLASH_DOMAINS, used + 1);
			data.putBoolean(DOMAIN_CAST_AUTHORIZED, true);
			data.putInt(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_BLACK_FLASH);
			restoreDomainAbility(player);
			return;
		}
		// DENY keeps the effect from applying, and the skill tags are reset so the cast ends.
		event.setResult(Event.Result.DENY);
		clearDomainAuthorization(data);
		cancelCurrentSkill(player, domainDenialMessage(player));
		applyDomainLock(player);
	}

	/**
	 * Depends only on the count: 2 or more used blames the exhausted overrides; anything less
	 * names both ways to qualify.
	 */
	private static String domainDenialMessage(ServerPlayer player) {
		int used = BindingVowState.getRoundInt(player, BLACK_FLASH_DOMAINS);
		if (used >= MAX_BLACK_FLASH_DOMAINS) {
			return "Both Black Flash domain overrides have been used this round.";
		}
		return "Unlimited Void requires an active enemy domain or a Black Flash.";
	}

	private static void clearDomainAuthorization(CompoundTag data) {
		data.remove(DOMAIN_CAST_AUTHORIZED);
		data.remove(DOMAIN_AUTHORIZATION_SOURCE);
	}

	/**
	 * Ends early when no void is active and clears the clash and timer flags. While clashing, the
	 * domain timer is pinned at 60 every tick.
	 */
	private static void controlUnlimitedVoid(ServerPlayer gojo) {
		var data = gojo.getPersistentData();
		if (!isUnlimitedVoidActive(gojo)) {
			data.remove(VOID_WAS_CLASHING);
			data.remove(VOID_TIMER_INITIALIZED);
			return;
		}
		// Either an overlapping enemy domain or standing inside one counts as a clash.
		boolean clashing = isClashingWithEnemyDomain(gojo) || BindingVowContext.isInsideEnemyDomain(gojo);
		if (clashing) {
			data.putBoolean(VOID_WAS_CLASHING, true);
			DomainExpansionCooldownSystem.setDomainTimer(gojo, 60);
			data.putBoolean(VOID_TIMER_INITIALIZED, true);
		} else if (!data.getBoolean(VOID_TIMER_INITIALIZED)) {
			// Outside a clash the 60 tick (three second) timer is set only once.
			DomainExpansionCooldownSystem.setDomainTimer(gojo, 60);
			data.putBoolean(VOID_TIMER_INITIALIZED, true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void denySimpleDomain(MobEffectEvent.Applicable event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& isEffect(event.getEffectInstance(), SIMPLE_DOMAIN_ID)
				&& isInsideAnyActiveUnlimitedVoid(player)) {
			// Simple Domain is not allowed inside an active Unlimited Void.
			event.setResult(Event.Result.DENY);
		}
	}

	/**
	 * Catches a Simple Domain already on the player before the void reached them, which the
	 * Applicable veto cannot.
	 */
	private static void suppressSimpleDomainInsideUnlimitedVoid(ServerPlayer player) {
		MobEffect simpleDomain = effect(SIMPLE_DOMAIN_ID);
		if (simpleDomain != null && player.hasEffect(simpleDomain) && isInsideAnyActiveUnlimitedVoid(player)) {
			player.removeEffect(simpleDomain);
		}
	}

	/**
	 * Strips RCT and clears the PRESS_M flag on every tick of the lock, so RCT cannot be started
	 * again.
	 */
	private static void suppressRctWhileUnlimitedVoidStunned(ServerPlayer player) {
		if (!isUnlimitedVoidRctLocked(player)) return;
		MobEffect rct = effect(RCT_EFFECT_ID);
		if (rct != null && player.hasEffect(rct)) player.removeEffect(rct);
		player.getPersistentData().putBoolean("PRESS_M", false);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void denyRctWhileUnlimitedVoidStunned(MobEffectEvent.Applicable event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& isEffect(event.getEffectInstance(), RCT_EFFECT_ID)
				&& isUnlimitedVoidRctLocked(player)) {
			event.setResult(Event.Result.DENY);
		}
	}

	/**
	 * Keeps a server-time lock that blocks RCT until the observed Unlimited Void
	 * punishment has run out.
	 */
	private static boolean isUnlimitedVoidRctLocked(ServerPlayer player) {
		var data = player.getPersistentData();
		long now = player.serverLevel().getGameTime();
		// The end is pushed out only while inside a non-clashing void. At game time 1000 with 60
		// punishment ticks left, the end becomes 1060 and is never lowered, so the lock holds
		// until 1060 even after leaving.
		if (isInsideAnyActiveUnlimitedVoid(player)) {
			int remaining = getUnlimitedVoidPunishmentTicks(player);
			if (remaining > 0) {
				long observedEnd = now + remaining;
				if (observedEnd > data.getLong(VOID_RCT_LOCK_END)) {
					data.putLong(VOID_RCT_LOCK_END, observedEnd);
				}
			}
		}
		long lockEnd = data.getLong(VOID_RCT_LOCK_END);
		// An expired or absent end (getLong gives 0) removes the key and unlocks.
		if (lockEnd <= now) {
			data.remove(VOID_RCT_LOCK_END);
			return false;
		}
		return true;
	}

	/**
	 * Returns the longest remaining duration among the three punishment effects plus the
	 * cursed-technique and combat-cooldown effects, or 0 when the punishment is absent. For
	 * example, durations 40, 40, 40, 90 and 0 give 90.
	 */
	private static int getUnlimitedVoidPunishmentTicks(ServerPlayer player) {
		MobEffectInstance slowness = player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
		MobEffectInstance blindness = player.getEffect(MobEffects.BLINDNESS);
		MobEffectInstance weakness = player.getEffect(MobEffects.WEAKNESS);
		// The punishment is recognised by slowness, blindness and weakness all at amplifier 99 or above.
		if (!hasUnlimitedVoidAmplifier(slowness) || !hasUnlimitedVoidAmplifier(blindness)
				|| !hasUnlimitedVoidAmplifier(weakness)) {
			return 0;
		}
		int remaining = 0;
		remaining = Math.max(remaining, slowness.getDuration());
		remaining = Math.max(remaining, blindness.getDuration());
		remaining = Math.max(remaining, weakness.getDuration());
		remaining = Math.max(remaining, getEffectDuration(player, CURSED_TECHNIQUE_EFFECT_ID));
		remaining = Math.max(remaining, getEffectDuration(player, COMBAT_COOLDOWN_ID));
		return remaining;
	}

	private static boolean hasUnlimitedVoidAmplifier(MobEffectInstance instance) {
		return instance != null && instance.getAmplifier() >= 99;
	}

	/**
	 * Absent or unregistered effects count as 0 ticks, and negative durations are clamped to 0.
	 */
	private static int getEffectDuration(LivingEntity entity, ResourceLocation effectId) {
		MobEffect mobEffect = effect(effectId);
		if (mobEffect == null) return 0;
		MobEffectInstance instance = entity.getEffect(mobEffect);
		return instance == null ? 0 : Math.max(0, instance.getDuration());
	}

	/**
	 * Scans every online player as a possible void owner. A void that is itself clashing or inside
	 * an enemy domain does not count here, so it neither blocks Simple Domain nor extends the RCT
	 * lock.
	 */
	private static boolean isInsideAnyActiveUnlimitedVoid(ServerPlayer player) {
		for (ServerPlayer gojo : player.server.getPlayerList().getPlayers()) {
			if (isUnlimitedVoidActive(gojo)
					&& !isClashingWithEnemyDomain(gojo)
					&& !BindingVowContext.isInsideEnemyDomain(gojo)
					&& isInsideDomain(player, gojo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records Purple activity on each tick it is active. When cnt2 rounds to 2 the cast is treated
	 * as the nuke branch, and it is either armed or cancelled with the first denial reason.
	 */
	private static void controlPurpleNukeCharge(ServerPlayer player) {
		var data = player.getPersistentData();
		boolean isPurple = BindingVowContext.getActiveSkillId(player) == HOLLOW_PURPLE_SKILL;
		if (isPurple) data.putLong(LAST_PURPLE_ACTIVITY, player.serverLevel().getGameTime());
		boolean isNukeBranch = isPurple && Math.round(data.getDouble("cnt2")) == 2L;
		if (!isNukeBranch) {
			// Stays armed while Purple is active on another branch; only leaving Purple drops the
			// arm.
			if (!isPurple) data.remove(PURPLE_NUKE_ARMED);
			return;
		}
		String denial = getNukeDenial(player);
		if (denial != null) {
			data.remove(PURPLE_NUKE_ARMED);
			cancelCurrentSkill(player, denial);
			return;
		}
		data.putBoolean(PURPLE_NUKE_ARMED, true);
	}

	/**
	 * Checks run in a fixed order, so a spent nuke is reported first even outside the Zone; null
	 * means allowed.
	 */
	private static String getNukeDenial(ServerPlayer player) {
		if (player.getPersistentData().getBoolean(PURPLE_NUKE_USED)) {
			return "Purple Nuke has already been used this game.";
		}
		if (!BindingVowContext.isInZone(player)) {
			return "Purple Nuke can only be released in the Zone.";
		}
		if (BindingVowContext.isAroundClosedDomain(player)) {
			return "Purple Nuke is blocked in or around a closed domain.";
		}
		return null;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPurpleSpawn(EntityJoinLevelEvent event) {
		// Purples are matched by registry id; client-side joins are ignored.
		if (event.getLevel().isClientSide() || !PURPLE_ENTITY_ID.equals(entityId(event.getEntity()))) return;
		Entity purple = event.getEntity();
		// An already exploding purple is checked right away; others are re-checked
		// for a few ticks on the server tick.
		if (purple.getPersistentData().getBoolean("explode")) {
			// Cancelling the join keeps a denied exploding purple from entering the world.
			if (!processPurpleNuke(purple, false)) {
				event.setCanceled(true);
			}
			return;
		}
		if (event.getLevel() instanceof ServerLevel level) {
			// Purples without the explode flag yet are queued with their spawn time for
			// onServerTick.
			PENDING_PURPLES.offer(new PendingPurple(purple.getUUID(), level.dimension(), level.getGameTime()));
		}
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		int count = PENDING_PURPLES.size();
		for (int index = 0; index < count; index++) {
			PendingPurple pending = PENDING_PURPLES.poll();
			if (pending == null) break;
			ServerLevel level = server.getLevel(pending.dimension);
			// A dimension that cannot be resolved drops the entry.
			if (level == null) continue;
			long age = level.getGameTime() - pending.spawnTick;
			Entity purple = level.getEntity(pending.entityId);
			if (purple == null) {
				if (age <= 4L) PENDING_PURPLES.offer(pending);
				continue;
			}
			if (!purple.getPersistentData().getBoolean("explode")) {
				if (age <= 4L) PENDING_PURPLES.offer(pending);
				continue;
			}
			// The entity is already in the world, so a denial here discards it rather than
			// cancelling its join.
			processPurpleNuke(purple, true);
		}
	}

	/**
	 * Returns false only on denial; a purple with no matching Gojo nearby is left alone. On
	 * acceptance the nuke is marked used, disarmed, the kill is scheduled and Infinity is granted.
	 */
	private static boolean processPurpleNuke(Entity purple, boolean delayed) {
		ServerPlayer gojo = findNukeGojo(purple);
		if (gojo == null) return true;
		String denial = getNukeDenial(gojo);
		if (denial != null) {
			gojo.getPersistentData().remove(PURPLE_NUKE_ARMED);
			cancelCurrentSkill(gojo, denial);
			if (delayed) purple.discard();
			return false;
		}
		var data = gojo.getPersistentData();
		data.putBoolean(PURPLE_NUKE_USED, true);
		data.remove(PURPLE_NUKE_ARMED);
		// The wielder dies one tick after the release; teammates get Infinity now.
		data.putLong(PURPLE_NUKE_KILL_AT, gojo.serverLevel().getGameTime() + 1L);
		grantTeamInfinity(gojo);
		return true;
	}

	/**
	 * Picks the closest living Gojo in the same level within 32 blocks (1024 squared) whose nuke
	 * is armed, who is using Purple, or who used it within the last 5 ticks. Players at 10 and 20
	 * blocks give the one at 10; the strict comparison keeps a player at exactly 32 out.
	 */
	private static ServerPlayer findNukeGojo(Entity purple) {
		if (purple.getServer() == null) return null;
		ServerPlayer best = null;
		double bestDistance = 32.0D * 32.0D;
		long now = purple.level().getGameTime();
		for (ServerPlayer player : purple.getServer().getPlayerList().getPlayers()) {
			var data = player.getPersistentData();
			boolean armed = data.getBoolean(PURPLE_NUKE_ARMED);
			boolean usingPurple = BindingVowContext.getActiveSkillId(player) == HOLLOW_PURPLE_SKILL;
			boolean recentlyUsedPurple = data.contains(LAST_PURPLE_ACTIVITY)
					&& now - data.getLong(LAST_PURPLE_ACTIVITY) <= 5L;
			if (player.level() == purple.level()
					&& player.isAlive()
					&& BindingVowContext.getTechnique(player) == GOJO_TECHNIQUE
					&& (armed || usingPurple || recentlyUsedPurple)) {
				double distance = player.distanceToSqr(purple);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = player;
				}
			}
		}
		return best;
	}

	/**
	 * While Red or Purple charges (cnt1 above 0), a Gojo in the Zone and off the ground hovers for
	 * up to 180 ticks from charge start; switching skill restarts that timer.
	 */
	private static void controlAirCharge(ServerPlayer player) {
		var data = player.getPersistentData();
		int skill = BindingVowContext.getActiveSkillId(player);
		boolean charging = (skill == RED_SKILL || skill == HOLLOW_PURPLE_SKILL) && data.getDouble("cnt1") > 0.0D;
		if (!charging) {
			stopOwnLevitation(player);
			data.remove(CHARGE_STARTED);
			data.remove(CHARGE_SKILL);
			return;
		}
		long now = player.serverLevel().getGameTime();
		if (!data.contains(CHARGE_STARTED) || data.getInt(CHARGE_SKILL) != skill) {
			// Hovering starts only while charging Red or Purple.
			stopOwnLevitation(player);
			data.putLong(CHARGE_STARTED, now);
			data.putInt(CHARGE_SKILL, skill);
		}
		boolean allowed = BindingVowContext.isInZone(player)
				&& !player.onGround()
				&& now - data.getLong(CHARGE_STARTED) < LEVITATION_TICKS;
		if (!allowed) {
			stopOwnLevitation(player);
			return;
		}
		// Refreshes only levitation this code added: a 5 tick effect is renewed once 3 or fewer
		// ticks remain, and levitation from another source is left alone.
		MobEffectInstance current = player.getEffect(MobEffects.LEVITATION);
		if (current == null || (data.getBoolean(OWN_LEVITATION) && current.getDuration() <= 3)) {
			player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 5, 0, false, false, true));
			data.putBoolean(OWN_LEVITATION, true);
		}
	}

	/**
	 * Removes levitation only when OWN_LEVITATION shows this code added it.
	 */
	private static void stopOwnLevitation(ServerPlayer player) {
		var data = player.getPersistentData();
		if (data.getBoolean(OWN_LEVITATION)) {
			player.removeEffect(MobEffects.LEVITATION);
			data.remove(OWN_LEVITATION);
		}
	}

	/**
	 * Teammates in the same level, alive and within 50 blocks get 80 ticks of Infinity; nothing
	 * happens if that effect is not registered.
	 */
	private static void grantTeamInfinity(ServerPlayer gojo) {
		MobEffect infinity = effect(INFINITY_EFFECT_ID);
		if (infinity == null) return;
		for (ServerPlayer teammate : gojo.server.getPlayerList().getPlayers()) {
			if (teammate == gojo || teammate.level() != gojo.level() || !teammate.isAlive()) continue;
			if (!BindingVowContext.sameTeam(gojo, teammate)) continue;
			if (teammate.distanceToSqr(gojo) > TEAM_INFINITY_RANGE_SQUARED) continue;
			teammate.addEffect(new MobEffectInstance(infinity, TEAM_INFINITY_TICKS, 0, false, false, true));
		}
	}

	/**
	 * Fires on the first tick at or after the scheduled time; the key is removed before the alive
	 * check, so a dead player is not retried.
	 */
	private static void finishScheduledNukeDeath(ServerPlayer player) {
		var data = player.getPersistentData();
		if (!data.contains(PURPLE_NUKE_KILL_AT) || player.serverLevel().getGameTime() < data.getLong(PURPLE_NUKE_KILL_AT)) {
			return;
		}
		data.remove(PURPLE_NUKE_KILL_AT);
		if (!player.isAlive()) return;
		// The combat context is set before the damage, so the death happens inside that context.
		forceCullingDeathContext(player);
		// Marks this death as an intentional self-release only while the damage is applied.
		data.putBoolean(INTENTIONAL_SELF_DEATH, true);
		// The finally block removes the flag even if hurt throws.
		try {
			player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
		} finally {
			data.remove(INTENTIONAL_SELF_DEATH);
		}
	}

	/**
	 * Reaches the player-variables capability by reflection, sets InCombat true and InDanger false
	 * when those fields exist, then syncs. Any failure, including a missing class, is ignored.
	 */
	private static void forceCullingDeathContext(ServerPlayer player) {
		try {
			Class<?> variables = Class.forName("net.mcreator.culling.network.CullingModVariables");
			Object capability = variables.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Object data = player.getCapability((Capability<?>) capability).resolve().orElse(null);
			if (data == null) return;
			data.getClass().getField("InCombat").setBoolean(data, true);
			try {
				data.getClass().getField("InDanger").setBoolean(data, false);
			} catch (ReflectiveOperationException ignored) {
			}
			data.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(data, player);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Removes the domain effect, resets the skill tags so the cast stops, and clears void and
	 * authorization flags. It then discards void entities owned by this player, or with no
	 * readable owner, within twice the domain radius; with radius 22 the box reaches 44 blocks
	 * out.
	 */
	private static void endUnlimitedVoid(ServerPlayer gojo) {
		MobEffect domain = effect(DOMAIN_EFFECT_ID);
		if (domain != null) gojo.removeEffect(domain);
		var data = gojo.getPersistentData();
		data.putDouble("skill", -49.0D);
		data.putDouble("cnt1", 0.0D);
		data.putDouble("cnt2", 0.0D);
		data.putDouble("cnt6", 0.0D);
		data.putBoolean("PRESS_Z", false);
		data.putBoolean("attack", false);
		data.remove(VOID_WAS_CLASHING);
		data.remove(VOID_TIMER_INITIALIZED);
		clearDomainAuthorization(data);
		double radius = getDomainRadius(gojo.serverLevel()) * 2.0D;
		var search = gojo.getBoundingBox().inflate(radius);
		for (Entity entity : gojo.serverLevel().getEntities(gojo, search)) {
			if (!UNLIMITED_VOID_ENTITY_ID.equals(entityId(entity))) continue;
			UUID owner = readOwnerUuid(entity);
			if (owner == null || owner.equals(gojo.getUUID())) entity.discard();
		}
	}

	private static boolean isUnlimitedVoidActive(ServerPlayer player) {
		return player.isAlive()
				&& BindingVowContext.getTechnique(player) == GOJO_TECHNIQUE
				&& hasEffect(player, DOMAIN_EFFECT_ID);
	}

	/**
	 * Uses the stored domain centre when present, otherwise the owner's position. With radius 22,
	 * a target 22 blocks away is inside and one 22.1 away is not.
	 */
	private static boolean isInsideDomain(Entity target, ServerPlayer owner) {
		if (!target.level().dimension().equals(owner.level().dimension())) return false;
		var data = owner.getPersistentData();
		double x = data.contains("x_pos_doma") ? data.getDouble("x_pos_doma") : owner.getX();
		double y = data.contains("y_pos_doma") ? data.getDouble("y_pos_doma") : owner.getY();
		double z = data.contains("z_pos_doma") ? data.getDouble("z_pos_doma") : owner.getZ();
		double radius = getDomainRadius(owner.serverLevel());
		return target.distanceToSqr(x, y, z) <= radius * radius;
	}

	/**
	 * Searches a cube of twice Gojo's radius around his domain centre for living entities holding
	 * the domain effect; players not on an enemy team are skipped, but non-player mobs always
	 * count. Two centres clash when their distance is at most the summed radii, e.g. 44 with the
	 * default 22.
	 */
	private static boolean isClashingWithEnemyDomain(ServerPlayer gojo) {
		var gojoData = gojo.getPersistentData();
		double gx = gojoData.contains("x_pos_doma") ? gojoData.getDouble("x_pos_doma") : gojo.getX();
		double gy = gojoData.contains("y_pos_doma") ? gojoData.getDouble("y_pos_doma") : gojo.getY();
		double gz = gojoData.contains("z_pos_doma") ? gojoData.getDouble("z_pos_doma") : gojo.getZ();
		double gojoRadius = getDomainRadius(gojo.serverLevel());
		MobEffect domain = effect(DOMAIN_EFFECT_ID);
		if (domain == null) return false;
		double searchRadius = gojoRadius * 2.0D;
		AABB search = new AABB(gx - searchRadius, gy - searchRadius, gz - searchRadius,
				gx + searchRadius, gy + searchRadius, gz + searchRadius);
		for (Entity entity : gojo.serverLevel().getEntities(gojo, search)) {
			if (!(entity instanceof LivingEntity enemy) || !enemy.isAlive()
					|| !enemy.level().dimension().equals(gojo.level().dimension())
					|| !enemy.hasEffect(domain)) continue;
			if (enemy instanceof ServerPlayer enemyPlayer && !BindingVowContext.enemyTeams(gojo, enemyPlayer)) continue;
			CompoundTag enemyData = enemy.getPersistentData();
			double ex = enemyData.contains("x_pos_doma") ? enemyData.getDouble("x_pos_doma") : enemy.getX();
			double ey = enemyData.contains("y_pos_doma") ? enemyData.getDouble("y_pos_doma") : enemy.getY();
			double ez = enemyData.contains("z_pos_doma") ? enemyData.getDouble("z_pos_doma") : enemy.getZ();
			double totalRadius = gojoRadius + getDomainRadius(gojo.serverLevel());
			double dx = gx - ex;
			double dy = gy - ey;
			double dz = gz - ez;
			if (dx * dx + dy * dy + dz * dz <= totalRadius * totalRadius) return true;
		}
		return false;
	}

	/**
	 * Writes a per-player override that disables the Unlimited Void ability, all by reflection.
	 * The first lock stores the prior override, or the base config, as JSON. Later calls return
	 * early while the live override still matches the JSON this code applied. If something else
	 * changed it, that change is kept, its Unlimited Void flag is reset to the stored baseline,
	 * and the result becomes the new baseline before relocking.
	 */
	private static void applyDomainLock(ServerPlayer player) {
		try {
			Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configManager = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			var tags = player.getPersistentData();
			int technique = GOJO_TECHNIQUE;
			// A lock recorded under another technique number is restored first.
			if (tags.getBoolean(DOMAIN_LOCK_ACTIVE)
					&& tags.getInt(DOMAIN_LOCK_TECHNIQUE) != technique) {
				restoreDomainAbility(player);
			}
			UUID uuid = player.getUUID();
			Object current = manager.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, technique);
			boolean tracking = tags.getBoolean(DOMAIN_LOCK_ACTIVE)
					&& tags.getInt(DOMAIN_LOCK_TECHNIQUE) == technique;
			if (tracking && current != null) {
				String currentJson = serializeCtData(ctDataClass, current);
				String appliedJson = tags.getString(DOMAIN_LOCK_APPLIED_JSON);
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
					return;
				}
				Object baseline = parseCtData(ctDataClass, tags.getString(DOMAIN_LOCK_ORIGINAL_JSON));
				Object updated = cloneCtData(ctDataClass, current);
				restoreDomainEnabledState(updated, baseline);
				tags.putBoolean(DOMAIN_LOCK_HAD_OVERRIDE, true);
				tags.putString(DOMAIN_LOCK_ORIGINAL_JSON, serializeCtData(ctDataClass, updated));
				current = updated;
			}
			if (current == null) {
				// With no override at all, the base config becomes the baseline, and HAD_OVERRIDE
				// false makes restore remove the override instead of writing one back.
				Object base = configManager.getMethod("getCtByTechniqueNumber", int.class).invoke(null, technique);
				if (base == null) return;
				tags.putBoolean(DOMAIN_LOCK_HAD_OVERRIDE, false);
				tags.putString(DOMAIN_LOCK_ORIGINAL_JSON, serializeCtData(ctDataClass, base));
				current = base;
			} else if (!tracking) {
				tags.putBoolean(DOMAIN_LOCK_HAD_OVERRIDE, true);
				tags.putString(DOMAIN_LOCK_ORIGINAL_JSON, serializeCtData(ctDataClass, current));
			}
			Object updated = cloneCtData(ctDataClass, current);
			// If the technique has no Unlimited Void ability, nothing is written and the lock tags
			// are dropped.
			if (!setDomainEnabled(updated, false)) {
				clearDomainLockTags(tags);
				return;
			}
			// The applied JSON is recorded after normalizing, so the next comparison sees the same
			// text the manager holds.
			configManager.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, updated);
			manager.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, updated);
			tags.putBoolean(DOMAIN_LOCK_ACTIVE, true);
			tags.putInt(DOMAIN_LOCK_TECHNIQUE, technique);
			tags.putString(DOMAIN_LOCK_APPLIED_JSON, serializeCtData(ctDataClass, updated));
			// Pushes the new override to the player if online.
			syncJjrbOverride(uuid);
		} catch (ClassNotFoundException ignored) {
			// JJRB is optional.
		} catch (Throwable exception) {
			warnJjrbOnce("Could not disable Gojo's Domain Expansion.", exception);
		}
	}

	/**
	 * Does nothing without an active lock, and with no live override only clears the tags. If the
	 * live override is still exactly what the lock wrote, the prior override is put back, or
	 * removed when there was none. If it changed since, only the Unlimited Void enabled flag is
	 * copied back from the baseline. The finally block drops the lock tags even when reflection
	 * fails, so a failed restore is not retried.
	 */
	private static void restoreDomainAbility(ServerPlayer player) {
		var tags = player.getPersistentData();
		if (!tags.getBoolean(DOMAIN_LOCK_ACTIVE)) return;
		try {
			Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configManager = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.getUUID();
			int technique = tags.getInt(DOMAIN_LOCK_TECHNIQUE);
			Object current = manager.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, technique);
			String originalJson = tags.getString(DOMAIN_LOCK_ORIGINAL_JSON);
			String appliedJson = tags.getString(DOMAIN_LOCK_APPLIED_JSON);
			boolean hadOverride = tags.getBoolean(DOMAIN_LOCK_HAD_OVERRIDE);
			if (current != null) {
				String currentJson = serializeCtData(ctDataClass, current);
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
					if (hadOverride && !originalJson.isEmpty()) {
						Object restored = parseCtData(ctDataClass, originalJson);
						manager.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
					} else {
						manager.getMethod("removeOverride", UUID.class).invoke(null, uuid);
					}
				} else {
					Object baseline = parseCtData(ctDataClass, originalJson);
					Object restored = cloneCtData(ctDataClass, current);
					restoreDomainEnabledState(restored, baseline);
					configManager.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, restored);
					manager.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
				}
				syncJjrbOverride(uuid);
			}
		} catch (ClassNotFoundException ignored) {
		} catch (Throwable exception) {
			warnJjrbOnce("Could not restore Gojo's Domain Expansion.", exception);
		} finally {
			clearDomainLockTags(tags);
		}
	}

	/**
	 * Sets the enabled flag on every ability with the Unlimited Void id and reports whether any
	 * was found.
	 */
	private static boolean setDomainEnabled(Object ctData, boolean enabled) throws Exception {
		Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
		Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
		List<?> abilities = (List<?>) ctDataClass.getMethod("getAbilities").invoke(ctData);
		Method getAbilityId = abilityClass.getMethod("getAbilityId");
		Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
		boolean found = false;
		for (Object ability : abilities) {
			int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
			if (abilityId == UNLIMITED_VOID_SKILL) {
				setEnabled.invoke(ability, enabled);
				found = true;
			}
		}
		return found;
	}

	/**
	 * Copies the enabled flag of the first Unlimited Void ability in baseline onto every matching
	 * ability in target; a null argument or a baseline without that ability leaves target
	 * unchanged.
	 */
	private static void restoreDomainEnabledState(Object target, Object baseline) throws Exception {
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
			if (abilityId == UNLIMITED_VOID_SKILL) {
				originalEnabled = (Boolean) isEnabled.invoke(ability);
				break;
			}
		}
		if (originalEnabled == null) return;
		for (Object ability : destination) {
			int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
			if (abilityId == UNLIMITED_VOID_SKILL) setEnabled.invoke(ability, originalEnabled.booleanValue());
		}
	}

	/**
	 * Copies by a round trip through toJson and fromJson, so the edits that follow work on a
	 * separate object.
	 */
	private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
		Object json = ctDataClass.getMethod("toJson").invoke(source);
		Class<?> jsonObject = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObject).invoke(null, json);
	}

	private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
		return ctDataClass.getMethod("toJson").invoke(ctData).toString();
	}

	/**
	 * Empty or null text yields null, which restoreDomainEnabledState treats as no baseline.
	 */
	private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
		if (jsonText == null || jsonText.isEmpty()) return null;
		Class<?> jsonParser = Class.forName("com.google.gson.JsonParser");
		Object jsonElement = jsonParser.getMethod("parseString", String.class).invoke(null, jsonText);
		Object jsonObject = jsonElement.getClass().getMethod("getAsJsonObject").invoke(jsonElement);
		Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, jsonObject);
	}

	private static void syncJjrbOverride(UUID uuid) throws Exception {
		Class<?> sync = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
		sync.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
	}

	private static void clearDomainLockTags(CompoundTag tags) {
		tags.remove(DOMAIN_LOCK_ACTIVE);
		tags.remove(DOMAIN_LOCK_TECHNIQUE);
		tags.remove(DOMAIN_LOCK_HAD_OVERRIDE);
		tags.remove(DOMAIN_LOCK_ORIGINAL_JSON);
		tags.remove(DOMAIN_LOCK_APPLIED_JSON);
	}

	/**
	 * Only the first failure is printed; the static flag is never reset.
	 */
	private static void warnJjrbOnce(String message, Throwable exception) {
		if (warnedAboutJjrb) return;
		warnedAboutJjrb = true;
		System.err.println("[Culling] " + message);
		exception.printStackTrace();
	}

	/**
	 * Tries, in order, the causing entity, the direct entity, a projectile's owner, then an owner
	 * UUID tag on the direct or causing entity looked up among online players.
	 */
	private static ServerPlayer resolveAttackingPlayer(DamageSource source) {
		Entity causing = source.getEntity();
		if (causing instanceof ServerPlayer player) return player;
		Entity direct = source.getDirectEntity();
		if (direct instanceof ServerPlayer directPlayer) return directPlayer;
		if (direct instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer ownerPlayer) return ownerPlayer;
		UUID owner = readOwnerUuid(direct);
		if (owner == null) owner = readOwnerUuid(causing);
		MinecraftServer server = direct != null ? direct.getServer() : causing != null ? causing.getServer() : null;
		return owner != null && server != null ? server.getPlayerList().getPlayer(owner) : null;
	}

	/**
	 * Tries three key spellings in order, each holding either an int-array UUID or a UUID string.
	 * An empty string moves on to the next key, a malformed one is skipped through the caught
	 * IllegalArgumentException, and null results when none match.
	 */
	private static UUID readOwnerUuid(Entity entity) {
		if (entity == null) return null;
		var data = entity.getPersistentData();
		for (String key : new String[] { "OWNER_UUID", "OwnerUUID", "owner_uuid" }) {
			try {
				if (data.hasUUID(key)) return data.getUUID(key);
				String value = data.getString(key);
				if (value.isEmpty()) continue;
				return UUID.fromString(value);
			} catch (IllegalArgumentException ignored) {
			}
		}
		return null;
	}

	/**
	 * Resets the skill tag to -49, zeroes the counters and clears the input flags so the active
	 * skill stops, then shows the reason.
	 */
	private static void cancelCurrentSkill(ServerPlayer player, String message) {
		var data = player.getPersistentData();
		data.putDouble("skill", -49.0D);
		data.putDouble("cnt1", 0.0D);
		data.putDouble("cnt2", 0.0D);
		data.putDouble("cnt3", 0.0D);
		data.putDouble("cnt6", 0.0D);
		data.putBoolean("PRESS_Z", false);
		data.putBoolean("attack", false);
		data.putBoolean("flag_attack", false);
		showMessage(player, message);
	}

	/**
	 * A message at game time 100 suppresses those at 101 to 119, and the next can show at 120. The
	 * true flag puts it on the action bar rather than in chat.
	 */
	private static void showMessage(ServerPlayer player, String message) {
		long now = player.serverLevel().getGameTime();
		long previous = player.getPersistentData().getLong(MESSAGE_TIME);
		if (now - previous < 20L) {
			// At most one overlay message per second.
			return;
		}
		player.getPersistentData().putLong(MESSAGE_TIME, now);
		player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
	}

	/**
	 * Clears per-cast flags and the hover, but keeps round counters, nuke usage and the domain
	 * lock.
	 */
	private static void clearTransientState(ServerPlayer player) {
		var data = player.getPersistentData();
		clearDomainAuthorization(data);
		data.remove(PURPLE_NUKE_ARMED);
		data.remove(VOID_WAS_CLASHING);
		data.remove(VOID_TIMER_INITIALIZED);
		data.remove(CHARGE_STARTED);
		data.remove(CHARGE_SKILL);
		stopOwnLevitation(player);
	}

	/**
	 * Public entry point for a new game: re-enables the nuke, zeroes the Black Flash count, clears
	 * transient state and lifts the lock.
	 */
	public static void resetForNewGame(ServerPlayer player) {
		var data = player.getPersistentData();
		data.remove(PURPLE_NUKE_USED);
		data.remove(PURPLE_NUKE_ARMED);
		data.remove(PURPLE_NUKE_KILL_AT);
		data.remove(LAST_PURPLE_ACTIVITY);
		BindingVowState.setRoundInt(player, BLACK_FLASH_DOMAINS, 0);
		clearTransientState(player);
		restoreDomainAbility(player);
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayer original) {
			restoreDomainAbility(original);
		}
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		CompoundTag oldData = event.getOriginal().getPersistentData();
		CompoundTag newData = player.getPersistentData();
		// These values deliberately survive death/respawn.
		copyInt(oldData, newData, LAST_TECHNIQUE);
		copyBoolean(oldData, newData, PURPLE_NUKE_USED);
		clearDomainLockTags(newData);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Undo an active domain lock before the player leaves.
		if (event.getEntity() instanceof ServerPlayer player) {
			restoreDomainAbility(player);
		}
	}

	private static void copyInt(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) to.putInt(key, from.getInt(key));
	}

	private static void copyBoolean(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) to.putBoolean(key, from.getBoolean(key));
	}

	/**
	 * Reads the configured radius by reflection; a non-positive value or any failure gives the
	 * default 22.
	 */
	private static double getDomainRadius(ServerLevel level) {
		try {
			Class<?> mapVars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
			Object vars = mapVars.getMethod("get", LevelAccessor.class).invoke(null, level);
			double radius = mapVars.getField("DomainExpansionRadius").getDouble(vars);
			return radius > 0.0D ? radius : DEFAULT_DOMAIN_RADIUS;
		} catch (Throwable ignored) {
			return DEFAULT_DOMAIN_RADIUS;
		}
	}

	private static boolean hasEffect(LivingEntity entity, ResourceLocation id) {
		MobEffect effect = effect(id);
		return effect != null && entity.hasEffect(effect);
	}

	/**
	 * Compares by registry key, so no effect object needs to be looked up.
	 */
	private static boolean isEffect(MobEffectInstance instance, ResourceLocation expected) {
		if (instance == null) return false;
		return expected.equals(ForgeRegistries.MOB_EFFECTS.getKey(instance.getEffect()));
	}

	private static MobEffect effect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}

	private static ResourceLocation entityId(Entity entity) {
		return ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
	}

	private static ResourceLocation id(String namespace, String path) {
		return new ResourceLocation(namespace, path);
	}

	/**
	 * Queue entry for a purple awaiting its explode flag: entity UUID, its dimension and the game
	 * time it joined.
	 */
	private static final class PendingPurple {
		private final UUID entityId;
		private final ResourceKey<Level> dimension;
		private final long spawnTick;

		private PendingPurple(UUID entityId, ResourceKey<Level> dimension, long spawnTick) {
			this.entityId = entityId;
			this.dimension = dimension;
			this.spawnTick = spawnTick;
		}
	}
	/**
	 * Moves a released Blue forward along the release direction, up to fourteen
	 * blocks over its lifetime, stopping at solid blocks and domain walls.
	 */
	private static final String BLUE_TRAVEL = "CullingGojoBlueTravel";
	/**
	 * The BLUE_TRAVEL compound holds Direction, Last, Lifetime, Distance, Stopped and Blocked; the
	 * core radius pads both the sweep and each block box by 0.15.
	 */
	private static final double BLUE_TRAVEL_DISTANCE = 14.0D;
	private static final double BLUE_CORE_RADIUS = 0.15D;
	/**
	 * Blues tracked by entity UUID, recent release directions by owner UUID, and reflected data
	 * accessors cached by field name, all filled and drained by the handlers below.
	 */
	private static final Map<UUID, Entity> TRAVELLING_BLUES = new HashMap<>();
	private static final Map<UUID, BlueRelease> BLUE_RELEASES = new HashMap<>();
	private static final Map<String, EntityDataAccessor<?>> BLUE_FLAGS = new HashMap<>();

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void rememberBlueRelease(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
				|| BindingVowContext.getTechnique(player) != GOJO_TECHNIQUE) return;
		CompoundTag tag = player.getPersistentData();
		if (tag.getDouble("skill") == 205D && tag.getDouble("cnt6") >= 5D
				&& tag.getDouble("cnt1") == 1D && !tag.getBoolean("PRESS_Z")) {
			BLUE_RELEASES.put(player.getUUID(), new BlueRelease(player.getLookAngle(),
					player.server.getTickCount()));
		}
	}

	@SubscribeEvent
	public static void trackReleasedBlue(EntityJoinLevelEvent event) {
		if (!event.getLevel().isClientSide()
				&& id("jujutsucraft", "blue").equals(entityId(event.getEntity()))) {
			TRAVELLING_BLUES.put(event.getEntity().getUUID(), event.getEntity());
		}
	}

	@SubscribeEvent
	public static void forgetReleasedBlue(EntityLeaveLevelEvent event) {
		if (!event.getLevel().isClientSide()) TRAVELLING_BLUES.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void moveReleasedBlues(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Iterator<Entity> iterator = TRAVELLING_BLUES.values().iterator();
		while (iterator.hasNext()) {
			Entity blue = iterator.next();
			if (blue.isRemoved() || !blue.isAlive()
					|| !(blue.level() instanceof ServerLevel level)) {
				iterator.remove();
				continue;
			}
			CompoundTag nativeData = blue.getPersistentData();
			// A blue with no owner tag yet gets its first 2 ticks to receive one before travel
			// setup is tried.
			if (nativeData.getString("OWNER_UUID").isEmpty() && blue.tickCount <= 2) continue;
			CompoundTag travel = nativeData.getCompound(BLUE_TRAVEL);
			// Type 10 is the compound tag type; getCompound returned a fresh empty tag when
			// absent, so travel is replaced by the new one.
			if (!nativeData.contains(BLUE_TRAVEL, 10)) {
				travel = beginBlueTravel(blue, level);
				if (travel == null) {
					iterator.remove();
					continue;
				}
				nativeData.put(BLUE_TRAVEL, travel);
			}
			if (travel.getBoolean("Stopped")) {
				iterator.remove();
				continue;
			}
			try {
				// Once the purple flag is set, the blue is never moved again.
				if (blueFlag(blue, "DATA_flag_purple")) {
					travel.putBoolean("Stopped", true);
					iterator.remove();
					continue;
				}
				if (!blueFlag(blue, "DATA_flag_start")) continue;
			} catch (ReflectiveOperationException | LinkageError ignored) {
				travel.putBoolean("Stopped", true);
				iterator.remove();
				continue;
			}
			double age = nativeData.getDouble("cnt1");
			double lifetime = travel.getDouble("Lifetime");
			if (!Double.isFinite(age) || !Double.isFinite(lifetime) || lifetime <= 0.0D) {
				iterator.remove();
				continue;
			}
			Vec3 previous = readBlueVector(travel, "Last");
			// 4.0 is a squared distance, so a jump of more than 2 blocks since the last write
			// stops travel for good.
			if (previous.distanceToSqr(blue.position()) > 4.0D) {
				travel.putBoolean("Stopped", true);
				iterator.remove();
				continue;
			}
			double progressed = travel.getDouble("Distance");
			// Follows the blue's own age counter. With lifetime 45 and age 9 it wants 14 × 9 / 45
			// = 2.8 blocks; with 2.5 done, the step is 0.3, under the per-tick cap of 14 / 45 ≈
			// 0.311.
			double wanted = blueTravelAtAge(age, lifetime);
			double step = Math.min(Math.max(0.0D, wanted - progressed),
					BLUE_TRAVEL_DISTANCE / lifetime);
			// Nothing left to move this tick, e.g. when age has not advanced.
			if (step <= 1.0E-6D) continue;
			Vec3 start = blue.position();
			Vec3 delta = readBlueVector(travel, "Direction").scale(step);
			// Only the free fraction of the step is taken; Distance records what was actually
			// moved and is capped at 14.
			double allowed = blueClearFraction(level, blue, start, start.add(delta));
			Vec3 next = start.add(delta.scale(allowed));
			blue.setPos(next.x, next.y, next.z);
			writeBlueVector(travel, "Last", next);
			travel.putDouble("Distance", Math.min(BLUE_TRAVEL_DISTANCE,
					progressed + step * allowed));
			travel.putBoolean("Blocked", allowed < 1.0D);
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Release directions older than 10 server ticks are discarded, matching the freshness
		// check in beginBlueTravel.
		if (server != null) BLUE_RELEASES.entrySet().removeIf(entry ->
				server.getTickCount() - entry.getValue().tick() > 10);
	}

	/**
	 * Returns null unless cnt6 is finite and at least 5, circle is off, cnt1 is at most 2, the
	 * owner tag parses, and the owner is an online Gojo in the same level. Direction prefers a
	 * release recorded within 10 ticks, then the owner's eye-to-blue vector, then the look angle.
	 */
	private static CompoundTag beginBlueTravel(Entity blue, ServerLevel level) {
		CompoundTag tag = blue.getPersistentData();
		if (!Double.isFinite(tag.getDouble("cnt6")) || tag.getDouble("cnt6") < 5.0D
				|| tag.getBoolean("circle") || tag.getDouble("cnt1") > 2.0D) return null;
		UUID ownerId;
		try {
			ownerId = UUID.fromString(tag.getString("OWNER_UUID"));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
		if (owner == null || owner.level() != level
				|| BindingVowContext.getTechnique(owner) != GOJO_TECHNIQUE) return null;
		BlueRelease release = BLUE_RELEASES.get(ownerId);
		Vec3 direction = release != null && level.getServer().getTickCount() - release.tick() <= 10
				? release.direction() : blue.position().subtract(owner.getEyePosition());
		if (!finiteBlueVector(direction) || direction.lengthSqr() < 1.0E-6D) {
			direction = owner.getLookAngle();
		}
		if (!finiteBlueVector(direction) || direction.lengthSqr() < 1.0E-6D) return null;
		CompoundTag result = new CompoundTag();
		writeBlueVector(result, "Direction", direction.normalize());
		writeBlueVector(result, "Last", blue.position());
		// Lifetime grows with cnt6: cnt6 of 5 gives ceil(30 × 1.5) = 45 ticks, and 10 gives 60.
		result.putDouble("Lifetime", Math.ceil(30.0D * (1.0D + tag.getDouble("cnt6") * 0.1D)));
		result.putDouble("Distance", 0.0D);
		return result;
	}

	/**
	 * Distance along the path grows linearly and is clamped to 0 to 14 blocks; age 45 or more of
	 * 45 gives 14.
	 */
	private static double blueTravelAtAge(double age, double lifetime) {
		return BLUE_TRAVEL_DISTANCE * Math.max(0.0D, Math.min(1.0D, age / lifetime));
	}

	/**
	 * Returns the free fraction of the move. It is 1 when nothing is hit and 0 when a block is
	 * unloaded, outside the world border, or already overlaps the core. Barrier-tagged and
	 * domain-hole blocks count as full cubes, others use their collision shapes. The earliest hit
	 * is backed off by 0.001 blocks, so a hit 0.5 along a 1.0 move gives 0.499.
	 */
	private static double blueClearFraction(ServerLevel level, Entity blue, Vec3 from, Vec3 to) {
		AABB sweep = new AABB(from, to).inflate(BLUE_CORE_RADIUS);
		double first = 1.0D;
		TagKey<Block> barrier = BlockTags.create(id("jujutsucraft", "barrier"));
		for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(sweep.minX), Mth.floor(sweep.minY), Mth.floor(sweep.minZ),
				Mth.floor(sweep.maxX), Mth.floor(sweep.maxY), Mth.floor(sweep.maxZ))) {
			if (!level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)) return 0.0D;
			BlockState block = level.getBlockState(pos);
			ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block.getBlock());
			boolean domainWall = block.is(barrier) || id("jujutsucraft", "domain_hole").equals(blockId);
			List<AABB> shapes = domainWall ? List.of(new AABB(pos))
					: block.getCollisionShape(level, pos, CollisionContext.of(blue)).toAabbs()
							.stream().map(box -> box.move(pos)).toList();
			for (AABB shape : shapes) {
				AABB core = shape.inflate(BLUE_CORE_RADIUS);
				if (core.contains(from)) return 0.0D;
				Optional<Vec3> hit = core.clip(from, to);
				if (hit.isPresent()) {
					double distance = from.distanceTo(to);
					first = Math.min(first, Math.max(0.0D,
							(from.distanceTo(hit.get()) - 1.0E-3D) / distance));
				}
			}
		}
		return first;
	}

	/**
	 * Looks the accessor up once by static field name on the entity's class and caches it by name;
	 * true only when the synced value is Boolean true.
	 */
	private static boolean blueFlag(Entity entity, String name) throws ReflectiveOperationException {
		EntityDataAccessor<?> accessor = BLUE_FLAGS.get(name);
		if (accessor == null) {
			accessor = (EntityDataAccessor<?>) entity.getClass().getField(name).get(null);
			BLUE_FLAGS.put(name, accessor);
		}
		return Boolean.TRUE.equals(entity.getEntityData().get(accessor));
	}

	private static boolean finiteBlueVector(Vec3 value) {
		return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
	}

	/**
	 * Stores a vector as three doubles with X, Y and Z suffixes; readBlueVector gets 0 for missing
	 * keys.
	 */
	private static void writeBlueVector(CompoundTag tag, String prefix, Vec3 value) {
		tag.putDouble(prefix + "X", value.x);
		tag.putDouble(prefix + "Y", value.y);
		tag.putDouble(prefix + "Z", value.z);
	}

	private static Vec3 readBlueVector(CompoundTag tag, String prefix) {
		return new Vec3(tag.getDouble(prefix + "X"), tag.getDouble(prefix + "Y"),
				tag.getDouble(prefix + "Z"));
	}

	@SubscribeEvent
	public static void clearBlueTravelOnStop(ServerStoppedEvent event) {
		TRAVELLING_BLUES.clear();
		BLUE_RELEASES.clear();
		BLUE_FLAGS.clear();
	}

	@SubscribeEvent
	public static void clearBlueReleaseOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		BLUE_RELEASES.remove(event.getEntity().getUUID());
	}

	/**
	 * Look direction and server tick count at the moment the release was detected.
	 */
	private record BlueRelease(Vec3 direction, int tick) {
	}
}
