/*
 * Enforces Sukuna's binding vow on the server through Forge event handlers. A start-of-tick player
 * handler tracks technique changes, grants two mastery advancements, keeps the three Dismantle
 * combo abilities enabled and decides each tick whether Domain Expansion (skill 120) may be cast.
 * When it may not, the domain ability is disabled by writing a per-player technique override into
 * the jujutsurebalanced library through reflection. The override in place before that is kept as
 * JSON in the player's persistent data, so restoreDomainAbility can put it back on unlock, clone
 * or logout. A separate effect handler authorizes or denies the domain effect itself, spending up
 * to two Black Flash overrides, and two item handlers stop Sukuna from using the finger item.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side Sukuna gates for Malevolent Shrine (Domain Expansion) and the Finger item.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SukunaBindingVowSystem {
	/**
	 * Compared with BindingVowContext.getTechnique, and also passed as the technique number when
	 * reading and writing overrides.
	 */
	private static final int SUKUNA_TECHNIQUE = 1;
	/**
	 * Matched against the active skill id and, inside override data, only against each ability's
	 * getAbilityId.
	 */
	private static final int DOMAIN_SKILL = 120;
	/**
	 * Combo ids are matched against either the ability id or the skill id of each ability entry.
	 */
	public static final int DISMANTLE_COMBO_1 = 111;
	public static final int DISMANTLE_COMBO_2 = 112;
	public static final int DISMANTLE_COMBO_3 = 113;
	private static final String DISMANTLE_COMBO_REQUIREMENT = "jujutsucraft:skill_sukuna";
	/**
	 * Cap on the BLACK_FLASH_DOMAIN_USES counter: once it reaches 2, a Black Flash window no
	 * longer authorizes a domain.
	 */
	private static final int MAX_BLACK_FLASH_DOMAINS = 2;
	private static final String BLACK_FLASH_DOMAIN_USES = "SukunaBlackFlashDomainUses";
	/**
	 * Set when a domain cast is allowed and removed when the domain ends or the cast lapses; a
	 * running domain without it is ended while the vow is active.
	 */
	private static final String DOMAIN_CAST_AUTHORIZED = "CullingSukunaDomainCastAuthorized";
	private static final String DOMAIN_AUTHORIZATION_SOURCE = "CullingSukunaDomainAuthorizationSource";
	private static final String PREVIOUS_DOMAIN_ACTIVE = "CullingSukunaPreviousDomainActive";
	private static final String MESSAGE_TIME = "CullingSukunaBindingVowMessageTime";
	private static final String COMBOS_INSTALLED = "CullingSukunaDismantleCombosInstalled";
	private static final String LAST_TECHNIQUE = "CullingSukunaLastTechnique";
	/**
	 * Values stored under DOMAIN_AUTHORIZATION_SOURCE; only the enemy-domain source is rechecked
	 * before the domain opens.
	 */
	private static final int AUTHORIZATION_ENEMY_DOMAIN = 1;
	private static final int AUTHORIZATION_BLACK_FLASH = 2;
	private static final int AUTHORIZATION_OUTSIDE_VOW = 3;
	/**
	 * Lock tags are written together by applyDomainLock and removed together by
	 * clearDomainLockTags; ORIGINAL_JSON is the baseline to restore and APPLIED_JSON is the exact
	 * locked override, used to detect changes made elsewhere.
	 */
	private static final String DOMAIN_LOCK_ACTIVE = "CullingSukunaDomainLockActive";
	private static final String DOMAIN_LOCK_TECHNIQUE = "CullingSukunaDomainLockTechnique";
	private static final String DOMAIN_LOCK_HAD_OVERRIDE = "CullingSukunaDomainLockHadOverride";
	private static final String DOMAIN_LOCK_ORIGINAL_JSON = "CullingSukunaDomainLockOriginalJson";
	private static final String DOMAIN_LOCK_APPLIED_JSON = "CullingSukunaDomainLockAppliedJson";
	private static final ResourceLocation DOMAIN_EFFECT_ID = id("jujutsucraft", "domain_expansion");
	private static final ResourceLocation FINGER_ITEM_ID = id("jujutsucraft", "sukuna_finger");
	private static final ResourceLocation DOMAIN_MASTERY_ID = id("jujutsucraft", "mastery_domain_expansion");
	private static final ResourceLocation OPEN_DOMAIN_MASTERY_ID = id("jujutsucraft", "mastery_open_barrier_type_domain");
	private static final ResourceLocation MALEVOLENT_SHRINE_ID = id("jujutsucraft", "entity_malevolent_shrine");
	private static final ResourceLocation MALEVOLENT_SHRINE_2_ID = id("jujutsucraft", "entity_malevolent_shrine_2");

	/**
	 * Static and shared by all players, so only the first reflection failure of any lock, unlock
	 * or combo call is logged.
	 */
	private static boolean warnedAboutJjrb;

	private SukunaBindingVowSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the start phase on the server side is handled, so each player is processed once per
		// tick.
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
			return;

		// Runs before the Sukuna check so a switch into the Sukuna technique resets the counters
		// on the first tick it is seen.
		updateCharacterState(player);

		// A player who is not Sukuna, or who fails the m_6084_ check, loses any authorization and
		// has any domain lock undone, so a disabled domain is not left behind.
		if (!isSukuna(player) || !player.m_6084_()) {
			clearTransientState(player);
			restoreDomainAbility(player);
			return;
		}

		// Runs once every 20 values of f_19797_.
		if (player.f_19797_ % 20 == 0)
			grantPermanentAdvancements(player);

		// Combos are re-applied every 20 ticks, or at once while not yet installed, but not during
		// a lock, because the locked override already carries enabled combos.
		if (!player.getPersistentData().m_128471_(DOMAIN_LOCK_ACTIVE)
				&& (player.f_19797_ % 20 == 0 || !player.getPersistentData().m_128471_(COMBOS_INSTALLED)))
			ensureDismantleCombos(player);

		controlDomainAvailability(player);
	}

	private static boolean isSukuna(Entity entity) {
		return BindingVowContext.getTechnique(entity) == SUKUNA_TECHNIQUE;
	}

	private static void updateCharacterState(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		int technique = BindingVowContext.getTechnique(player);
		// With no stored technique the current one counts as previous, so a first tick is not
		// treated as a switch; a stored 3 followed by a current 1 resets the Black Flash count to
		// 0.
		int previous = data.m_128441_(LAST_TECHNIQUE) ? data.m_128451_(LAST_TECHNIQUE) : technique;
		if (technique == SUKUNA_TECHNIQUE && previous != SUKUNA_TECHNIQUE) {
			BindingVowState.setRoundInt(player, BLACK_FLASH_DOMAIN_USES, 0);
			clearDomainAuthorization(data);
			data.m_128473_(PREVIOUS_DOMAIN_ACTIVE);
		}
		data.m_128405_(LAST_TECHNIQUE, technique);
	}

	/**
	 * Locks or unlocks Domain Expansion each tick depending on the binding vow, an enemy domain
	 * and the remaining Black Flash overrides, and ends domains that were opened without authorization.
	 */
	private static void controlDomainAvailability(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		boolean domainActive = hasDomainEffect(player);
		boolean wasActive = data.m_128471_(PREVIOUS_DOMAIN_ACTIVE);
		boolean vowActive = BindingVowContext.isActive(player);
		int activeSkill = BindingVowContext.getActiveSkillId(player);

		// With the vow off, Domain is always unlocked and any domain cast counts as authorized.
		if (!vowActive) {
			unlockDomainAbility(player);
			if (domainActive) {
				// The domain is marked authorized while the vow is off. Then, if the vow becomes
				// active mid-domain, the authorization check below does not end it.
				data.m_128379_(DOMAIN_CAST_AUTHORIZED, true);
				data.m_128405_(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_OUTSIDE_VOW);
			} else if (wasActive) {
				clearDomainAuthorization(data);
			}
			data.m_128379_(PREVIOUS_DOMAIN_ACTIVE, domainActive);
			return;
		}

		// While a domain runs it is kept unlocked; an unauthorized one is ended and treated as
		// inactive for the next tick.
		if (domainActive) {
			unlockDomainAbility(player);
			if (!data.m_128471_(DOMAIN_CAST_AUTHORIZED)) {
				endDomain(player);
				showMessage(player, "Malevolent Shrine was not properly authorized.");
				domainActive = false;
			}
			data.m_128379_(PREVIOUS_DOMAIN_ACTIVE, domainActive);
			return;
		}

		// The domain ended since the last tick, so the next cast needs new authorization.
		if (wasActive)
			clearDomainAuthorization(data);

		boolean enemyDomain = BindingVowContext.isInsideEnemyDomain(player);
		int used = BindingVowState.getRoundInt(player, BLACK_FLASH_DOMAIN_USES);
		// The Black Flash window is only checked here; it is consumed in validateDomainEffect when
		// the effect is actually applied.
		boolean blackFlashAvailable = used < MAX_BLACK_FLASH_DOMAINS && BindingVowContext.hasBlackFlashWindow(player);
		boolean eligible = enemyDomain || blackFlashAvailable;

		// The domain skill is being cast but its effect is not yet applied. Enemy-domain
		// authorization lapses if the player leaves that domain first: source 1 with enemyDomain
		// false cancels and locks, while source 2 (Black Flash) stays unlocked.
		if (activeSkill == DOMAIN_SKILL) {
			int source = data.m_128451_(DOMAIN_AUTHORIZATION_SOURCE);
			if (data.m_128471_(DOMAIN_CAST_AUTHORIZED)) {
				if (source == AUTHORIZATION_ENEMY_DOMAIN && !enemyDomain) {
					clearDomainAuthorization(data);
					cancelCurrentSkill(player, "You left the active enemy domain before Malevolent Shrine opened.");
					applyDomainLock(player);
				} else {
					unlockDomainAbility(player);
				}
			} else if (eligible) {
				unlockDomainAbility(player);
			} else {
				cancelCurrentSkill(player, domainDenialMessage(player));
				applyDomainLock(player);
			}
		} else {
			// No domain cast is in progress, so stale authorization is dropped. An ineligible
			// player has the lock reapplied every 5 ticks, which lets applyDomainLock notice
			// outside override changes; it returns early when nothing changed.
			clearDomainAuthorization(data);
			if (eligible)
				unlockDomainAbility(player);
			else if (player.f_19797_ % 5 == 0 || !data.m_128471_(DOMAIN_LOCK_ACTIVE))
				applyDomainLock(player);
		}

		// Reached only when no domain is active.
		data.m_128379_(PREVIOUS_DOMAIN_ACTIVE, false);
	}

	/**
	 * Decides whether the domain effect may land on a Sukuna player. With the vow off it is
	 * allowed and marked outside-vow. An existing authorization passes, and inside an enemy domain
	 * it is authorized with source 1. Otherwise a Black Flash window is consumed and the counter
	 * is raised, for example from 1 to 2; failing all of these, the effect is denied, the skill is
	 * cancelled and Domain is locked.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void validateDomainEffect(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isSukuna(player)
				|| !isEffect(event.getEffectInstance(), DOMAIN_EFFECT_ID))
			return;

		CompoundTag data = player.getPersistentData();
		if (!BindingVowContext.isActive(player)) {
			data.m_128379_(DOMAIN_CAST_AUTHORIZED, true);
			data.m_128405_(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_OUTSIDE_VOW);
			return;
		}

		if (data.m_128471_(DOMAIN_CAST_AUTHORIZED))
			return;

		if (BindingVowContext.isInsideEnemyDomain(player)) {
			data.m_128379_(DOMAIN_CAST_AUTHORIZED, true);
			data.m_128405_(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_ENEMY_DOMAIN);
			unlockDomainAbility(player);
			return;
		}

		int used = BindingVowState.getRoundInt(player, BLACK_FLASH_DOMAIN_USES);
		// The count is checked first, so a window is not consumed once both overrides are spent.
		if (used < MAX_BLACK_FLASH_DOMAINS && BindingVowContext.consumeBlackFlashWindow(player)) {
			BindingVowState.setRoundInt(player, BLACK_FLASH_DOMAIN_USES, used + 1);
			data.m_128379_(DOMAIN_CAST_AUTHORIZED, true);
			data.m_128405_(DOMAIN_AUTHORIZATION_SOURCE, AUTHORIZATION_BLACK_FLASH);
			unlockDomainAbility(player);
			return;
		}

		event.setResult(Event.Result.DENY);
		clearDomainAuthorization(data);
		cancelCurrentSkill(player, domainDenialMessage(player));
		applyDomainLock(player);
	}

	/**
	 * Picks the reason from the counter: with 2 uses spent the overrides message is shown,
	 * otherwise the eligibility message.
	 */
	private static String domainDenialMessage(ServerPlayer player) {
		int used = BindingVowState.getRoundInt(player, BLACK_FLASH_DOMAIN_USES);
		if (used >= MAX_BLACK_FLASH_DOMAINS)
			return "Both Black Flash domain overrides have been used this round.";
		return "Malevolent Shrine requires an active enemy domain or a Black Flash.";
	}

	private static void clearDomainAuthorization(CompoundTag data) {
		data.m_128473_(DOMAIN_CAST_AUTHORIZED);
		data.m_128473_(DOMAIN_AUTHORIZATION_SOURCE);
	}

	/**
	 * Removes the effect if present, zeroes the skill and counter tags and clears the input flags;
	 * PREVIOUS_DOMAIN_ACTIVE and the authorization are also cleared, so the next tick does not see
	 * a domain that just ended.
	 */
	private static void endDomain(ServerPlayer player) {
		MobEffect domain = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT_ID);
		if (domain != null && player.m_21023_(domain))
			player.m_21195_(domain);

		CompoundTag data = player.getPersistentData();
		data.m_128347_("skill", 0.0D);
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt6", 0.0D);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_(PREVIOUS_DOMAIN_ACTIVE, false);
		clearDomainAuthorization(data);
	}

	private static boolean hasDomainEffect(ServerPlayer player) {
		MobEffect domain = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT_ID);
		return domain != null && player.m_21023_(domain);
	}

	private static void grantPermanentAdvancements(ServerPlayer player) {
		grantAdvancement(player, DOMAIN_MASTERY_ID);
		grantAdvancement(player, OPEN_DOMAIN_MASTERY_ID);
	}

	/**
	 * Awards every remaining criterion of the advancement; it does nothing if the advancement is
	 * not found or is already done.
	 */
	private static void grantAdvancement(ServerPlayer player, ResourceLocation id) {
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
		if (advancement == null)
			return;

		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		if (progress.m_8193_())
			return;

		// The criteria are copied into a list first, so the loop runs over a fixed snapshot while
		// each award updates the progress.
		List<String> remaining = new ArrayList<>();
		progress.m_8219_().forEach(remaining::add);
		for (String criterion : remaining)
			player.m_8960_().m_135988_(advancement, criterion);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockFingerRightClick(PlayerInteractEvent.RightClickItem event) {
		// Returns early when m_5776_ is true, so only the server cancels the click and shows the
		// message.
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player) || !isSukuna(player)
				|| !isFinger(event.getItemStack()))
			return;

		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.FAIL);
		showFingerMessage(player);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockFingerUse(LivingEntityUseItemEvent.Start event) {
		// Blocks the use-start path as well as the right-click path, so a use that starts without
		// a right-click event is still stopped.
		if (!(event.getEntity() instanceof ServerPlayer player) || !isSukuna(player) || !isFinger(event.getItem()))
			return;

		event.setCanceled(true);
		showFingerMessage(player);
	}

	private static boolean isFinger(ItemStack stack) {
		// Empty stacks are rejected before the registry lookup.
		return !stack.m_41619_() && FINGER_ITEM_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
	}

	private static void showFingerMessage(ServerPlayer player) {
		showMessage(player, "Sukuna cannot consume fingers.");
	}

	/**
	 * Uses the player's own override when one exists, otherwise the configured data, and edits a
	 * clone. If any of the three combos is missing nothing is written. When the library classes
	 * are absent the call silently does nothing, and COMBOS_INSTALLED is set only after a
	 * successful write.
	 */
	private static void ensureDismantleCombos(ServerPlayer player) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.m_20148_();

			Object source = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
					.invoke(null, uuid, SUKUNA_TECHNIQUE);
			if (source == null)
				source = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, SUKUNA_TECHNIQUE);
			if (source == null)
				return;

			Object changed = cloneCtData(ctDataClass, source);
			boolean found = setDismantleCombosEnabled(changed, true);
			if (!found)
				return;
			configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, changed);
			managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, changed);
			player.getPersistentData().m_128379_(COMBOS_INSTALLED, true);
			syncJjrbOverride(uuid);
		} catch (ClassNotFoundException ignored) {
		} catch (Throwable throwable) {
			warnJjrbOnce("Could not enable Sukuna's Dismantle combos.", throwable);
		}
	}

	private static void unlockDomainAbility(ServerPlayer player) {
		// Read before restoreDomainAbility, which clears the lock tag, so the combos are
		// re-applied right after a lock is lifted.
		boolean wasLocked = player.getPersistentData().m_128471_(DOMAIN_LOCK_ACTIVE);
		restoreDomainAbility(player);
		if (wasLocked || !player.getPersistentData().m_128471_(COMBOS_INSTALLED))
			ensureDismantleCombos(player);
	}

	/**
	 * Disables Domain through a live JJRB override while the Dismantle combos stay enabled in the
	 * same sync. The override in place before the lock is remembered so it can be restored later.
	 */
	private static void applyDomainLock(ServerPlayer player) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			CompoundTag data = player.getPersistentData();
			int technique = SUKUNA_TECHNIQUE;

			// A lock recorded under a different technique number is undone before a new one is
			// taken.
			if (data.m_128471_(DOMAIN_LOCK_ACTIVE)
					&& data.m_128451_(DOMAIN_LOCK_TECHNIQUE) != technique)
				restoreDomainAbility(player);

			UUID uuid = player.m_20148_();
			Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
					.invoke(null, uuid, technique);
			// True when a lock is already held for this technique, so the stored baseline is
			// reused rather than rebuilt.
			boolean tracking = data.m_128471_(DOMAIN_LOCK_ACTIVE)
					&& data.m_128451_(DOMAIN_LOCK_TECHNIQUE) == technique;

			if (tracking && currentOverride != null) {
				String currentJson = serializeCtData(ctDataClass, currentOverride);
				String appliedJson = data.m_128461_(DOMAIN_LOCK_APPLIED_JSON);
				// The override is exactly what the last lock wrote, so nothing needs rewriting;
				// this keeps the 5-tick reapply cheap.
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson))
					return;

				// The override was changed elsewhere: take it as the new baseline, but keep the
				// Domain state that was recorded before the lock.
				Object previousBaseline = parseCtData(ctDataClass, data.m_128461_(DOMAIN_LOCK_ORIGINAL_JSON));
				Object updatedBaseline = cloneCtData(ctDataClass, currentOverride);
				restoreDomainEnabledState(updatedBaseline, previousBaseline);
				setDismantleCombosEnabled(updatedBaseline, true);
				data.m_128379_(DOMAIN_LOCK_HAD_OVERRIDE, true);
				data.m_128359_(DOMAIN_LOCK_ORIGINAL_JSON, serializeCtData(ctDataClass, updatedBaseline));
				currentOverride = updatedBaseline;
			}

			// With no override, the configured data becomes the baseline and HAD_OVERRIDE is
			// false, also when the override was removed elsewhere while tracking.
			if (currentOverride == null) {
				Object configured = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, technique);
				if (configured == null)
					return;
				Object baseline = cloneCtData(ctDataClass, configured);
				setDismantleCombosEnabled(baseline, true);
				data.m_128379_(DOMAIN_LOCK_HAD_OVERRIDE, false);
				data.m_128359_(DOMAIN_LOCK_ORIGINAL_JSON, serializeCtData(ctDataClass, baseline));
				currentOverride = baseline;
			} else if (!tracking) {
				setDismantleCombosEnabled(currentOverride, true);
				data.m_128379_(DOMAIN_LOCK_HAD_OVERRIDE, true);
				data.m_128359_(DOMAIN_LOCK_ORIGINAL_JSON, serializeCtData(ctDataClass, currentOverride));
			}

			// The locked copy is edited, not the baseline. If it has no ability with id 120, the
			// lock tags are cleared and nothing is written, so no later restore acts on it.
			Object lockedOverride = cloneCtData(ctDataClass, currentOverride);
			boolean combosInstalled = setDismantleCombosEnabled(lockedOverride, true);
			if (!setAbilityEnabled(lockedOverride, DOMAIN_SKILL, false)) {
				clearDomainLockTags(data);
				return;
			}
			configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, lockedOverride);
			managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, lockedOverride);

			// Tags are written only after setOverride succeeds; APPLIED_JSON is serialized after
			// normalizeOverrideAbilityIds, so it reflects the object that was passed to
			// setOverride.
			data.m_128379_(DOMAIN_LOCK_ACTIVE, true);
			data.m_128405_(DOMAIN_LOCK_TECHNIQUE, technique);
			data.m_128359_(DOMAIN_LOCK_APPLIED_JSON, serializeCtData(ctDataClass, lockedOverride));
			data.m_128379_(COMBOS_INSTALLED, combosInstalled);
			syncJjrbOverride(uuid);
		} catch (ClassNotFoundException ignored) {
		} catch (Throwable throwable) {
			warnJjrbOnce("Could not disable Sukuna's Domain Expansion.", throwable);
		}
	}

	/**
	 * Does nothing without an active lock. If the override is still the one the lock wrote, the
	 * baseline replaces it, or the override is removed when no baseline parses. If it was changed
	 * elsewhere, those changes are kept and only Domain's enabled flag is copied back. If it is
	 * gone, nothing is written. The finally block clears the lock tags even after a failure, so a
	 * failed restore is not retried.
	 */
	private static void restoreDomainAbility(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128471_(DOMAIN_LOCK_ACTIVE))
			return;

		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.m_20148_();
			int technique = data.m_128451_(DOMAIN_LOCK_TECHNIQUE);
			Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
					.invoke(null, uuid, technique);
			String originalJson = data.m_128461_(DOMAIN_LOCK_ORIGINAL_JSON);
			String appliedJson = data.m_128461_(DOMAIN_LOCK_APPLIED_JSON);
			boolean hadOverride = data.m_128471_(DOMAIN_LOCK_HAD_OVERRIDE);

			// A null override means it was removed elsewhere, so there is nothing to restore or
			// sync.
			if (currentOverride != null) {
				String currentJson = serializeCtData(ctDataClass, currentOverride);
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
					if (hadOverride && !originalJson.isEmpty()) {
						Object restored = parseCtData(ctDataClass, originalJson);
						setDismantleCombosEnabled(restored, true);
						managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
					} else {
						Object restored = parseCtData(ctDataClass, originalJson);
						if (restored != null) {
							setDismantleCombosEnabled(restored, true);
							managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
						} else {
							managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
						}
					}
				} else {
					Object baseline = parseCtData(ctDataClass, originalJson);
					Object restored = cloneCtData(ctDataClass, currentOverride);
					restoreDomainEnabledState(restored, baseline);
					setDismantleCombosEnabled(restored, true);
					configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, restored);
					managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
				}
				syncJjrbOverride(uuid);
			}
		} catch (ClassNotFoundException ignored) {
		} catch (Throwable throwable) {
			warnJjrbOnce("Could not restore Sukuna's Domain Expansion.", throwable);
		} finally {
			clearDomainLockTags(data);
		}
	}

	/**
	 * All three calls always run, so every combo present is updated; the result is true only if
	 * each of the three was found.
	 */
	private static boolean setDismantleCombosEnabled(Object ctData, boolean enabled) throws Exception {
		boolean first = configureDismantleCombo(ctData, DISMANTLE_COMBO_1, enabled);
		boolean second = configureDismantleCombo(ctData, DISMANTLE_COMBO_2, enabled);
		boolean third = configureDismantleCombo(ctData, DISMANTLE_COMBO_3, enabled);
		return first && second && third;
	}

	/**
	 * Every ability whose ability id or skill id equals skillId is updated, duplicates included,
	 * and each gets the Sukuna skill advancement as its requirement.
	 */
	private static boolean configureDismantleCombo(Object ctData, int skillId, boolean enabled) throws Exception {
		Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
		Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
		@SuppressWarnings("unchecked")
		List<Object> abilities = (List<Object>) ctDataClass.getMethod("getAbilities").invoke(ctData);
		Method getAbilityId = abilityClass.getMethod("getAbilityId");
		Method getSkillId = abilityClass.getMethod("getSkillId");
		Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
		Method setRequiredAdvancement = abilityClass.getMethod("setRequiredAdvancement", String.class);
		boolean found = false;
		for (Object ability : abilities) {
			int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
			int resolvedSkillId = ((Number) getSkillId.invoke(ability)).intValue();
			if (abilityId != skillId && resolvedSkillId != skillId)
				continue;
			setEnabled.invoke(ability, enabled);
			setRequiredAdvancement.invoke(ability, DISMANTLE_COMBO_REQUIREMENT);
			found = true;
		}
		return found;
	}

	/**
	 * Matches only on ability id and updates every matching entry; false when none matches, which
	 * callers take as no Domain entry.
	 */
	private static boolean setAbilityEnabled(Object ctData, int skillId, boolean enabled) throws Exception {
		Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
		Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
		@SuppressWarnings("unchecked")
		List<Object> abilities = (List<Object>) ctDataClass.getMethod("getAbilities").invoke(ctData);
		Method getAbilityId = abilityClass.getMethod("getAbilityId");
		Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
		boolean found = false;
		for (Object ability : abilities) {
			if (((Number) getAbilityId.invoke(ability)).intValue() == skillId) {
				setEnabled.invoke(ability, enabled);
				found = true;
			}
		}
		return found;
	}

	/**
	 * Copies the enabled flag of the first Domain entry in baseline onto every Domain entry in
	 * target. Null inputs, or a baseline without a Domain entry, leave target unchanged.
	 */
	private static void restoreDomainEnabledState(Object target, Object baseline) throws Exception {
		if (target == null || baseline == null)
			return;
		Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
		Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
		Method getAbilityId = abilityClass.getMethod("getAbilityId");
		Method isEnabled = abilityClass.getMethod("isEnabled");
		Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
		@SuppressWarnings("unchecked")
		List<Object> source = (List<Object>) ctDataClass.getMethod("getAbilities").invoke(baseline);
		@SuppressWarnings("unchecked")
		List<Object> destination = (List<Object>) ctDataClass.getMethod("getAbilities").invoke(target);
		Boolean originalEnabled = null;
		for (Object ability : source) {
			if (((Number) getAbilityId.invoke(ability)).intValue() == DOMAIN_SKILL) {
				originalEnabled = (Boolean) isEnabled.invoke(ability);
				break;
			}
		}
		if (originalEnabled == null)
			return;
		for (Object ability : destination) {
			if (((Number) getAbilityId.invoke(ability)).intValue() == DOMAIN_SKILL)
				setEnabled.invoke(ability, originalEnabled);
		}
	}

	/**
	 * Round-trips through toJson and fromJson, producing the object that is edited instead of
	 * source.
	 */
	private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
		Object json = ctDataClass.getMethod("toJson").invoke(source);
		Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
	}

	/**
	 * The JSON text is used both for equality checks against APPLIED_JSON and for storage in the
	 * lock tags.
	 */
	private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
		return ctDataClass.getMethod("toJson").invoke(ctData).toString();
	}

	/**
	 * Null or empty text yields null, which callers treat as having no baseline.
	 */
	private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
		if (jsonText == null || jsonText.isEmpty())
			return null;
		Class<?> parserClass = Class.forName("com.google.gson.JsonParser");
		Object jsonElement = parserClass.getMethod("parseString", String.class).invoke(null, jsonText);
		Object jsonObject = jsonElement.getClass().getMethod("getAsJsonObject").invoke(jsonElement);
		Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
		return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, jsonObject);
	}

	/**
	 * Pushes the player's current override to their client through pushToUuidIfOnline after each
	 * write.
	 */
	private static void syncJjrbOverride(UUID uuid) throws Exception {
		Class<?> packetClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
		packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
	}

	private static void clearDomainLockTags(CompoundTag data) {
		data.m_128473_(DOMAIN_LOCK_ACTIVE);
		data.m_128473_(DOMAIN_LOCK_TECHNIQUE);
		data.m_128473_(DOMAIN_LOCK_HAD_OVERRIDE);
		data.m_128473_(DOMAIN_LOCK_ORIGINAL_JSON);
		data.m_128473_(DOMAIN_LOCK_APPLIED_JSON);
	}

	private static void warnJjrbOnce(String message, Throwable throwable) {
		if (warnedAboutJjrb)
			return;
		warnedAboutJjrb = true;
		System.err.println("[Culling] " + message);
		throwable.printStackTrace();
	}

	/**
	 * Overwrites the player's skill tag with -49, zeroes the counter tags and clears the input and
	 * attack flags, then shows the reason.
	 */
	private static void cancelCurrentSkill(ServerPlayer player, String message) {
		CompoundTag data = player.getPersistentData();
		data.m_128347_("skill", -49.0D);
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt3", 0.0D);
		data.m_128347_("cnt6", 0.0D);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
		showMessage(player, message);
	}

	/**
	 * Throttles action-bar messages: one shown at time 100 suppresses another at 115, and the next
	 * is shown at 120.
	 */
	private static void showMessage(ServerPlayer player, String message) {
		long now = player.m_284548_().m_46467_();
		long previous = player.getPersistentData().m_128454_(MESSAGE_TIME);
		if (now - previous < 20)
			return;
		player.getPersistentData().m_128356_(MESSAGE_TIME, now);
		// Shown as red text, with true passed as the second argument of m_5661_.
		player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
	}

	/**
	 * Leaves the lock tags alone; undoing a lock is done by restoreDomainAbility.
	 */
	private static void clearTransientState(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		clearDomainAuthorization(data);
		data.m_128473_(PREVIOUS_DOMAIN_ACTIVE);
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// The original's lock is undone so the library override is restored, and the replacement's
		// lock tags are dropped so it does not start out believing a lock is in place.
		if (event.getOriginal() instanceof ServerPlayer original)
			restoreDomainAbility(original);
		if (event.getEntity() instanceof ServerPlayer replacement)
			clearDomainLockTags(replacement.getPersistentData());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Undoes any lock at logout, so the locked override is not left in the library while the
		// player is away.
		if (event.getEntity() instanceof ServerPlayer player)
			restoreDomainAbility(player);
	}

	private static UUID readOwnerUuid(Entity entity) {
		CompoundTag data = entity.getPersistentData();
		for (String key : new String[]{"OWNER_UUID", "OwnerUUID", "owner_uuid"}) {
			try {
				if (data.m_128403_(key))
					return data.m_128342_(key);
				String value = data.m_128461_(key);
				if (!value.isEmpty())
					return UUID.fromString(value);
			} catch (IllegalArgumentException ignored) {
			}
		}
		return null;
	}

	private static double getDomainRadius(ServerLevel level) {
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
			Object variables = variablesClass.getMethod("get", LevelAccessor.class).invoke(null, level);
			double radius = variablesClass.getField("DomainExpansionRadius").getDouble(variables);
			return radius > 0.0D ? radius : 22.0D;
		} catch (Throwable ignored) {
			return 22.0D;
		}
	}


	private static boolean isEffect(MobEffectInstance instance, ResourceLocation expected) {
		// A null instance never matches.
		if (instance == null)
			return false;
		return expected.equals(ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_()));
	}

	private static ResourceLocation id(String namespace, String path) {
		return new ResourceLocation(namespace, path);
	}
}
