/*
 * Keeps Kashimo's binding-vow rules on the server by reading and writing the jujutsucraft player
 * capability through reflection. Each end-phase player tick passes through two handlers. The
 * highest-priority one lets cursed energy above the maximum survive by lifting the maximum and
 * recording the base. The lowest-priority one puts that base back, then tracks when Mythical Beast
 * Amber starts and ends, the Turn Up the Volume grant and the combat latch. While the MBA effect
 * is on, attack, right-click and damage events for blocked weapons are cancelled, and the MBA hand
 * item is kept out of the world as an entity.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side rules for the Kashimo binding vow: cursed energy overflow, Mythical Beast Amber
 * weapon restrictions and the combat latch while the effect is active.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KashimoBindingVowSystem {
	/**
	 * Compared with the technique id from BindingVowContext; with any other value,
	 * maintainKashimoRules only clears the MBA state and the skill memory.
	 */
	private static final int KASHIMO_TECHNIQUE = 7;
	private static final int TURN_UP_THE_VOLUME_SKILL = 710;
	/**
	 * Cursed energy granted once when MBA starts, through grantTemporaryOvercapCe, so the result
	 * may exceed the maximum.
	 */
	private static final double MBA_ACTIVATION_CE = 1000.0;
	private static final double TURN_UP_THE_VOLUME_CE = 600.0;
	/**
	 * Subtracted from the capability's change field when MBA starts.
	 */
	private static final double NATIVE_MBA_ACTIVATION_CHANGE = 500.0;
	/**
	 * Added to the change field on every tenth tick while the player has both MBA and Six Eyes.
	 */
	private static final double NATIVE_MBA_DRAIN = 10.0;
	private static final int HELD_ITEM_COOLDOWN_TICKS = 5;
	/**
	 * Duration of the combat cooldown effect applied on each cancelled weapon action; the
	 * held-item cooldown above is set on the weapon itself.
	 */
	private static final int ATTACK_CANCEL_COOLDOWN_TICKS = 10;
	/**
	 * Item paths matched only under the jujutsucraft namespace; items not listed here can still be
	 * blocked through the Higuruma system's isConfiguredWeapon.
	 */
	private static final Set<String> REWORKED_WEAPON_IDS = Set.of(
			"hammer", "slaughter_demon", "sword_okkotsu_yuta", "sword_black", "naginata",
			"weapon_nanami", "nyoi_staff", "mei_mei_axe", "sword_ogi", "blazing_courage",
			"sword_miwa_kasumi", "fester_life_blade", "garuda_item", "dragon_bone", "knife",
			"sword_shigemo", "sword_kusakabe", "g_staff", "itadori_arm", "split_soul_katana",
			"inverted_spear_of_heaven", "black_rope", "playful_cloud", "sword_of_extermination",
			"supreme_martial_solution", "hiten", "gavel", "gavel_long", "gavel_big",
			"executioners_sword");
	/**
	 * Root of this system's own flags, nested inside PlayerPersisted.
	 */
	private static final String STATE_ROOT = "CullingKashimoBindingVow";
	private static final String MBA_WAS_ACTIVE = "MbaWasActive";
	private static final String COMBAT_LATCHED = "CombatLatched";
	private static final String LAST_ACTIVE_SKILL = "LastActiveSkill";
	/**
	 * The maximum to put back after prepareCeAccounting lifted it; only read while the flag below
	 * is true.
	 */
	private static final String PROTECTED_BASE_MAXIMUM = "ProtectedBaseMaximum";
	private static final String MAXIMUM_WAS_PROTECTED = "MaximumWasProtected";
	/**
	 * Holds the overflow record under three keys: active flag, base maximum and remaining excess.
	 */
	private static final String BLACK_FLASH_DATA_ROOT = "CullingBlackFlashZone";
	private static final String TEMPORARY_CE_ACTIVE = "TemporaryCeActive";
	private static final String BASE_CE_MAXIMUM = "BaseCeMaximum";
	private static final String TEMPORARY_CE_REMAINING = "TemporaryCeRemaining";
	private static final ResourceLocation MBA_EFFECT_ID =
			new ResourceLocation("jujutsucraft", "mythical_beast_amber_effect");
	private static final ResourceLocation MBA_ITEM_ID =
			new ResourceLocation("jujutsucraft", "mythical_beast_amber_helmet");
	private static final ResourceLocation CURSED_ENERGY_FISTS_ID =
			new ResourceLocation("jujutsucraft", "cursed_technique_starter");
	private static final ResourceLocation COMBAT_COOLDOWN_ID =
			new ResourceLocation("jujutsucraft", "cooldown_time_combat");
	private static final ResourceLocation FALLING_BLOSSOM_ADVANCEMENT =
			new ResourceLocation("jujutsucraft", "mastery_falling_blossom_emotion");

	private KashimoBindingVowSystem() {
	}

	/**
	 * Runs before other tick handlers: records cursed energy above the maximum as temporary overflow and
	 * raises the maximum until {@link #maintainKashimoRules} restores it, and applies the Six Eyes MBA bonus.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void prepareCeAccounting(TickEvent.PlayerTickEvent event) {
		// Only end-phase server ticks are handled, the same filter as maintainKashimoRules, so
		// both handlers run on the same tick.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		if (BindingVowContext.getTechnique(player) != KASHIMO_TECHNIQUE
				|| !player.m_6084_() || player.m_5833_())
			return;
		CurseData curseData = getCurseData(player);
		if (curseData == null)
			return;
		CompoundTag state = state(player);
		CompoundTag temporaryData = getBlackFlashData(player);
		// When an overflow is already recorded, the stored base is used instead of the live
		// maximum, which may still be lifted; a stored base of 0 or less falls back to the live
		// value.
		double baseMaximum = temporaryData.m_128471_(TEMPORARY_CE_ACTIVE)
				? temporaryData.m_128459_(BASE_CE_MAXIMUM)
				: curseData.maximum;
		if (baseMaximum <= 0.0)
			baseMaximum = curseData.maximum;
		// Example: current 1300 with base 1000 gives an excess of 300; the base and flag are
		// stored in both tags and the maximum is raised to 1300, so nothing clamps the 300 before
		// maintainKashimoRules puts 1000 back.
		double excess = Math.max(0.0, curseData.current - baseMaximum);
		if (excess > 0.0) {
			temporaryData.m_128379_(TEMPORARY_CE_ACTIVE, true);
			temporaryData.m_128347_(BASE_CE_MAXIMUM, baseMaximum);
			temporaryData.m_128347_(TEMPORARY_CE_REMAINING,
					Math.min(Math.max(temporaryData.m_128459_(TEMPORARY_CE_REMAINING), excess), excess));
			state.m_128347_(PROTECTED_BASE_MAXIMUM, baseMaximum);
			state.m_128379_(MAXIMUM_WAS_PROTECTED, true);
			// Raise the maximum so the overflow is not clamped away during this tick.
			setCurseData(player, curseData.current, curseData.change,
					Math.max(curseData.current, baseMaximum));
			// Re-read because setCurseData fetched and wrote the capability on its own, so the old
			// snapshot still holds the old maximum.
			curseData = getCurseData(player);
			if (curseData == null)
				return;
		}
		// Uses the refreshed snapshot so the drain is added to the current change value, only on
		// ticks where the tick counter is a multiple of 10.
		if (hasMbaEffect(player) && hasSixEyes(player) && player.f_19797_ % 10 == 0)
			setCurseData(player, curseData.current, curseData.change + NATIVE_MBA_DRAIN, curseData.maximum);
	}

	/** Runs after other tick handlers: restores the protected maximum and applies the vow's rules. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void maintainKashimoRules(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		CompoundTag state = state(player);
		// Done before the technique check, so a maximum lifted earlier in this tick is put back
		// even if the player no longer passes the checks below.
		restoreProtectedMaximum(player, state);
		boolean isKashimo = BindingVowContext.getTechnique(player) == KASHIMO_TECHNIQUE;
		// Leaving the vow clears the MBA flags and the skill memory, so on a later return beginMba
		// and the skill grant can fire again.
		if (!isKashimo || !player.m_6084_() || player.m_5833_()) {
			finishMbaState(player, state);
			state.m_128405_(LAST_ACTIVE_SKILL, 0);
			return;
		}

		if (player.f_19797_ % 20 == 0)
			grantFallingBlossomEmotion(player);
		boolean mbaActive = hasMbaEffect(player);
		boolean mbaWasActive = state.m_128471_(MBA_WAS_ACTIVE);

		// Edge detection on the stored flag makes beginMba run once per MBA activation, not every
		// tick.
		if (mbaActive && !mbaWasActive) {
			beginMba(player, state);
		} else if (!mbaActive && mbaWasActive) {
			finishMbaState(player, state);
		}

		int activeSkill = BindingVowContext.getActiveSkillId(player);
		int previousSkill = state.m_128451_(LAST_ACTIVE_SKILL);
		// The 600 CE is granted only on the tick the active skill changes to 710. Example: 0 then
		// 710 grants; 710 then 710 does not.
		if (activeSkill == TURN_UP_THE_VOLUME_SKILL && previousSkill != TURN_UP_THE_VOLUME_SKILL)
			grantTemporaryOvercapCe(player, TURN_UP_THE_VOLUME_CE);
		state.m_128405_(LAST_ACTIVE_SKILL, activeSkill);
		if (!mbaActive)
			return;

		// Once combat is seen during MBA the latch stays set until MBA ends, and each tick
		// refreshes the combat variables.
		if (BindingVowContext.isInCombat(player))
			state.m_128379_(COMBAT_LATCHED, true);
		if (state.m_128471_(COMBAT_LATCHED))
			maintainCombatLatch(player);
		// Runs every MBA tick, so a blocked weapon that is merely held still gets its cooldown and
		// its charge cancelled.
		enforceMbaWeaponRestriction(player);
	}

	private static void beginMba(ServerPlayer player, CompoundTag state) {
		state.m_128379_(MBA_WAS_ACTIVE, true);
		// Latches at once if the player is already in combat when MBA starts.
		state.m_128379_(COMBAT_LATCHED, BindingVowContext.isInCombat(player));
		Object variables = getJjcVariables(player);
		if (variables != null) {
			try {
				Field changeField = variables.getClass().getField("PlayerCursePowerChange");
				// Example: a change of 520 becomes 20 and is synced before the 1000 CE grant,
				// which re-reads the capability.
				double baseline = changeField.getDouble(variables) - NATIVE_MBA_ACTIVATION_CHANGE;
				changeField.setDouble(variables, baseline);
				syncJjcVariables(variables, player);
			} catch (Throwable ignored) {
				// Skip the activation adjustment if the field is unavailable.
			}
		}
		grantTemporaryOvercapCe(player, MBA_ACTIVATION_CE);
	}

	private static void finishMbaState(ServerPlayer player, CompoundTag state) {
		state.m_128379_(MBA_WAS_ACTIVE, false);
		state.m_128379_(COMBAT_LATCHED, false);
	}

	private static void enforceMbaWeaponRestriction(ServerPlayer player) {
		ItemStack held = player.m_21205_();
		if (!isBlockedMbaWeapon(held))
			return;
		// Puts the held item on a 5-tick cooldown, then cancels any charged attack and stored
		// input.
		player.m_36335_().m_41524_(held.m_41720_(), HELD_ITEM_COOLDOWN_TICKS);
		cancelMbaWeaponAttack(player);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockMbaWeaponM1(AttackEntityEvent event) {
		// Highest priority cancels the melee hit before lower-priority listeners handle it.
		if (event.getEntity() instanceof ServerPlayer player && hasMbaEffect(player)
				&& isBlockedMbaWeapon(player.m_21205_())) {
			event.setCanceled(true);
			cancelMbaWeaponAttack(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockMbaWeaponUse(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer player && hasMbaEffect(player)
				&& isBlockedMbaWeapon(event.getItemStack())) {
			event.setCanceled(true);
			// FAIL is set as the interaction result so the item use does not proceed.
			event.setCancellationResult(InteractionResult.FAIL);
			cancelMbaWeaponAttack(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockMbaWeaponDamage(LivingAttackEvent event) {
		if (event.getSource().m_7639_() instanceof ServerPlayer attacker && hasMbaEffect(attacker)
				&& isBlockedMbaWeapon(attacker.m_21205_())) {
			String id = event.getSource().m_19385_();
			// Only damage types whose id contains damage_combat or damage_curse are stopped; other
			// damage from the same attacker, and a null id, pass through.
			if (id != null && (id.contains("damage_combat") || id.contains("damage_curse"))) {
				event.setCanceled(true);
				cancelMbaWeaponAttack(attacker);
			}
		}
	}

	// The MBA hand item must never exist as a dropped item entity.
	@SubscribeEvent
	public static void deleteTossedMbaHandItem(ItemTossEvent event) {
		// Discards the tossed entity; deleteSpawnedMbaHandItem covers item entities that join the
		// world by other routes.
		ItemEntity item = event.getEntity();
		if (isNativeMbaHandItem(item.m_32055_()))
			item.m_146870_();
	}

	@SubscribeEvent
	public static void deleteSpawnedMbaHandItem(EntityJoinLevelEvent event) {
		// Cancelling the join keeps the entity from being added at all.
		if (event.getEntity() instanceof ItemEntity item && isNativeMbaHandItem(item.m_32055_()))
			event.setCanceled(true);
	}

	private static boolean isBlockedMbaWeapon(ItemStack stack) {
		// Fists and the MBA hand item are always allowed, even if the configured-weapon check
		// would match them.
		return !isCursedEnergyFists(stack) && !isNativeMbaHandItem(stack) && isConfiguredWeapon(stack);
	}

	private static boolean isCursedEnergyFists(ItemStack stack) {
		return CURSED_ENERGY_FISTS_ID.equals(itemId(stack));
	}

	private static boolean isNativeMbaHandItem(ItemStack stack) {
		// Requires the helmet id plus a tag with both effect_item and hand set to true; an MBA
		// helmet without these flags counts as an ordinary item.
		if (!MBA_ITEM_ID.equals(itemId(stack)) || !stack.m_41782_())
			return false;
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128471_("effect_item") && tag.m_128471_("hand");
	}

	private static ResourceLocation itemId(ItemStack stack) {
		// Null or empty stacks give null, which matches none of the id constants.
		return stack == null || stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
	}

	private static void cancelMbaWeaponAttack(ServerPlayer player) {
		// Three steps: drop any charge in progress, apply the combat cooldown, then clear the
		// stored attack inputs.
		PhysicalAttackChargeSystem.cancelPhysicalAttackCharge(player);
		applyAttackCancelCooldown(player);
		clearPhysicalAttackInput(player);
	}

	private static void clearPhysicalAttackInput(ServerPlayer player) {
		Boolean physicalAttack = PhysicalAttackChargeSystem.getJjcPhysicalAttackMode(player);
		// Null or false leaves the inputs untouched; only a definite TRUE clears them.
		if (!Boolean.TRUE.equals(physicalAttack))
			return;
		CompoundTag data = player.getPersistentData();
		// Resets the press flags and counters so a queued physical attack is not carried into the
		// next tick.
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
		data.m_128347_("cnt1", 0.0);
		data.m_128347_("cnt2", 0.0);
		data.m_128347_("cnt3", 0.0);
		data.m_128347_("cnt6", 0.0);
	}

	private static void applyAttackCancelCooldown(ServerPlayer player) {
		MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
		if (cooldown == null)
			return;
		MobEffectInstance current = player.m_21124_(cooldown);
		// Skips when the effect is already present with a duration of at least 9 ticks, so
		// repeated cancels don't keep replacing it. Otherwise it applies 10 ticks at amplifier 1,
		// with the ambient, visible and icon flags off.
		if (current != null && current.m_19557_() >= ATTACK_CANCEL_COOLDOWN_TICKS - 1)
			return;
		player.m_7292_(new MobEffectInstance(cooldown, ATTACK_CANCEL_COOLDOWN_TICKS, 1, false, false, false));
	}

	private static void maintainCombatLatch(ServerPlayer player) {
		try {
			// Reads the culling mod's own capability here, not the jujutsucraft one.
			Class<?> variablesClass = Class.forName("net.mcreator.culling.network.CullingModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Capability capability = (Capability) capabilityObject;
			Object variables = player.getCapability(capability).resolve().orElse(null);
			if (variables == null)
				return;
			variables.getClass().getField("InCombat").setBoolean(variables, true);
			// The combat timer is pinned at 2.0 and danger is cleared each tick, so combat does
			// not time out while latched.
			variables.getClass().getField("CombatTimer").setDouble(variables, 2.0);
			variables.getClass().getField("InDanger").setBoolean(variables, false);
			variables.getClass().getField("DangerTimer").setDouble(variables, 0.0);
			variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
		} catch (Throwable ignored) {
			// Combat variables unavailable; the latch is skipped.
		}
	}

	private static void grantFallingBlossomEmotion(ServerPlayer player) {
		// Null when the server has no advancement with this id, in which case nothing is granted.
		Advancement advancement = player.m_284548_().m_7654_().m_129889_()
				.m_136041_(FALLING_BLOSSOM_ADVANCEMENT);
		if (advancement == null)
			return;
		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		if (progress.m_8193_())
			return;
		// Awards each criterion not yet obtained; maintainKashimoRules calls this every 20 ticks.
		for (String criterion : progress.m_8219_())
			player.m_8960_().m_135988_(advancement, criterion);
	}

	private static boolean hasMbaEffect(LivingEntity entity) {
		// Looked up in the registry on each call; if the effect isn't registered, the player
		// counts as not having MBA and no restriction applies.
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(MBA_EFFECT_ID);
		return effect != null && entity.m_21023_(effect);
	}

	private static boolean hasSixEyes(ServerPlayer player) {
		try {
			Class<?> system = Class.forName("net.mcreator.culling.SixEyesSystem");
			// Prefers SixEyesSystem's hasLegitimateSixEyes; any failure to find or call it falls
			// back to checking the six_eyes effect.
			Object result = system.getMethod("hasLegitimateSixEyes", Player.class).invoke(null, player);
			return result instanceof Boolean && (Boolean) result;
		} catch (Throwable ignored) {
			MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
					new ResourceLocation("jujutsucraft", "six_eyes"));
			return effect != null && player.m_21023_(effect);
		}
	}

	private static boolean isJjcPhysicalAttackMode(ServerPlayer player) {
		try {
			Class<?> system = Class.forName("net.mcreator.culling.PhysicalAttackChargeSystem");
			Object result = system.getMethod("getJjcPhysicalAttackMode", Player.class).invoke(null, player);
			return result instanceof Boolean && (Boolean) result;
		} catch (Throwable ignored) {
			CompoundTag data = player.getPersistentData();
			return data.m_128471_("attack") || data.m_128459_("cnt6") > 0.0;
		}
	}

	private static boolean isConfiguredWeapon(ItemStack stack) {
		ResourceLocation id = itemId(stack);
		// Example: jujutsucraft:knife matches directly; a knife path under another namespace goes
		// to the Higuruma check.
		if (id != null && "jujutsucraft".equals(id.m_135827_()) && REWORKED_WEAPON_IDS.contains(id.m_135815_()))
			return true;
		try {
			Class<?> system = Class.forName("net.mcreator.culling.HigurumaConfiscationBindingVowSystem");
			Object result = system.getMethod("isConfiguredWeapon", ItemStack.class).invoke(null, stack);
			return result instanceof Boolean && (Boolean) result;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void restoreProtectedMaximum(ServerPlayer player, CompoundTag state) {
		// Clears the flag and stored base after restoring, so each lift is undone once. Example:
		// stored base 1000 with current 1300 leaves current at 1300 and the maximum at 1000; a
		// negative base is written as 0.
		if (!state.m_128471_(MAXIMUM_WAS_PROTECTED))
			return;
		CurseData curseData = getCurseData(player);
		if (curseData != null)
			setCurseData(player, curseData.current, curseData.change,
					Math.max(0.0, state.m_128459_(PROTECTED_BASE_MAXIMUM)));
		state.m_128379_(MAXIMUM_WAS_PROTECTED, false);
		state.m_128473_(PROTECTED_BASE_MAXIMUM);
	}

	private static void grantTemporaryOvercapCe(ServerPlayer player, double amount) {
		// Zero or negative amounts are ignored.
		if (amount <= 0.0)
			return;
		CurseData curseData = getCurseData(player);
		if (curseData == null)
			return;
		CompoundTag temporaryData = getBlackFlashData(player);
		// Same base choice as prepareCeAccounting, so a grant during an active overflow stacks on
		// the original maximum, not a lifted one.
		double baseMaximum = temporaryData.m_128471_(TEMPORARY_CE_ACTIVE)
				? temporaryData.m_128459_(BASE_CE_MAXIMUM)
				: curseData.maximum;
		if (baseMaximum <= 0.0)
			baseMaximum = curseData.maximum;
		// Example: current 800, base 1000 and amount 600 give a current of 1400 and an excess of
		// 400 recorded as remaining; the maximum is written as 1000, leaving current above it.
		double rewardedCurrent = Math.max(0.0, curseData.current + amount);
		double temporaryExcess = Math.max(0.0, rewardedCurrent - baseMaximum);
		if (temporaryExcess > 0.0) {
			temporaryData.m_128379_(TEMPORARY_CE_ACTIVE, true);
			temporaryData.m_128347_(BASE_CE_MAXIMUM, baseMaximum);
			temporaryData.m_128347_(TEMPORARY_CE_REMAINING, temporaryExcess);
		}
		setCurseData(player, rewardedCurrent, curseData.change, baseMaximum);
	}

	/**
	 * Returns a snapshot with the reflected fields, or null if the capability or any of the three
	 * fields can't be read.
	 */
	private static CurseData getCurseData(Entity entity) {
		Object variables = getJjcVariables(entity);
		if (variables == null)
			return null;
		try {
			Field currentField = variables.getClass().getField("PlayerCursePower");
			Field changeField = variables.getClass().getField("PlayerCursePowerChange");
			Field maximumField = variables.getClass().getField("PlayerCursePowerMAX");
			return new CurseData(variables, currentField, changeField, maximumField,
					currentField.getDouble(variables), changeField.getDouble(variables),
					maximumField.getDouble(variables));
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static void setCurseData(ServerPlayer player, double current, double change, double maximum) {
		// Fetches a fresh snapshot only to get the fields, whose values are then overwritten.
		// Current and maximum are floored at 0, change is written as given, and the capability is
		// synced.
		CurseData data = getCurseData(player);
		if (data == null)
			return;
		try {
			data.currentField.setDouble(data.variables, Math.max(0.0, current));
			data.changeField.setDouble(data.variables, change);
			data.maximumField.setDouble(data.variables, Math.max(0.0, maximum));
			syncJjcVariables(data.variables, player);
		} catch (Throwable ignored) {
			// Fields not writable; leave the values as they are.
		}
	}

	private static Object getJjcVariables(Entity entity) {
		try {
			// Any failure, including the jujutsucraft classes being absent, yields null, and each
			// caller then skips its work.
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Capability capability = (Capability) capabilityObject;
			return entity.getCapability(capability).resolve().orElse(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static void syncJjcVariables(Object variables, Entity entity) {
		try {
			variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, entity);
		} catch (Throwable ignored) {
			// Sync method unavailable; skip synchronization.
		}
	}

	/**
	 * Type 10 is the NBT compound id: when no compound exists under the key, the empty tag
	 * returned by the lookup is stored so later writes to it persist.
	 */
	private static CompoundTag state(ServerPlayer player) {
		CompoundTag persisted = getPersistedData(player);
		CompoundTag state = persisted.m_128469_(STATE_ROOT);
		if (!persisted.m_128425_(STATE_ROOT, 10))
			persisted.m_128365_(STATE_ROOT, state);
		return state;
	}

	/**
	 * Same fetch-or-attach pattern as state, for the overflow tag.
	 */
	private static CompoundTag getBlackFlashData(Player player) {
		CompoundTag persisted = getPersistedData(player);
		CompoundTag data = persisted.m_128469_(BLACK_FLASH_DATA_ROOT);
		if (!persisted.m_128425_(BLACK_FLASH_DATA_ROOT, 10))
			persisted.m_128365_(BLACK_FLASH_DATA_ROOT, data);
		return data;
	}

	/**
	 * Everything this class stores sits under PlayerPersisted in the entity's persistent data.
	 */
	private static CompoundTag getPersistedData(Player player) {
		CompoundTag root = player.getPersistentData();
		CompoundTag persisted = root.m_128469_("PlayerPersisted");
		if (!root.m_128425_("PlayerPersisted", 10))
			root.m_128365_("PlayerPersisted", persisted);
		return persisted;
	}

	/**
	 * Snapshot of current, change and maximum with the fields needed to write them back; its
	 * values go stale once setCurseData runs.
	 */
	private static final class CurseData {
		private final Object variables;
		private final Field currentField;
		private final Field changeField;
		private final Field maximumField;
		private final double current;
		private final double change;
		private final double maximum;

		private CurseData(Object variables, Field currentField, Field changeField, Field maximumField,
				double current, double change, double maximum) {
			this.variables = variables;
			this.currentField = currentField;
			this.changeField = changeField;
			this.maximumField = maximumField;
			this.current = current;
			this.change = change;
			this.maximum = maximum;
		}
	}
}
