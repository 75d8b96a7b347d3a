/*
 * Watches each end-phase server player tick for Higuruma court verdicts and enforces them: JJC
 * confiscation tokens in the inventory are swapped back for the items they record, a fresh native
 * UNSTABLE verdict inside an active court is promoted to the one-minute technique confiscation, a
 * held configured weapon is kept on cooldown while weapon confiscation lasts, and the domain
 * cooldown of technique 27 is capped. The token step runs first and reports a found verdict, so
 * the UNSTABLE step does not promote the same verdict again. LAST_UNSTABLE_DURATION, keyed by
 * player UUID, separates a new UNSTABLE application from one counting down. Three HIGHEST-priority
 * handlers cancel melee hits, right-click use, and JJC combat or curse damage made with a
 * confiscated weapon.
 */
package net.mcreator.culling;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Turns JJC confiscation verdicts into a four-minute weapon confiscation when a configured
 * weapon is involved, or a one-minute technique confiscation otherwise.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaConfiscationBindingVowSystem {
	/**
	 * Compared with BindingVowContext.getTechnique to decide whether the domain cooldown cap
	 * applies.
	 */
	private static final int HIGURUMA_TECHNIQUE = 27;
	/**
	 * 4 * 60 * 20 = 4800 ticks, four minutes at 20 ticks per second; the technique value below is
	 * 1200 ticks.
	 */
	private static final int WEAPON_CONFISCATION_TICKS = 4 * 60 * 20;
	private static final int TECHNIQUE_CONFISCATION_TICKS = 60 * 20;
	// Upper bound for the domain expansion cooldown of Higuruma's technique.
	private static final int HIGURUMA_DOMAIN_COOLDOWN_TICKS = 2_000;
	/**
	 * Renewed on each tick a configured weapon is held during confiscation, so it lapses 5 ticks
	 * after the weapon leaves the hand or confiscation ends.
	 */
	private static final int HELD_ITEM_COOLDOWN_TICKS = 5;
	/**
	 * applyAttackCancelCooldown leaves an existing instance alone while 9 or more ticks remain.
	 */
	private static final int ATTACK_CANCEL_COOLDOWN_TICKS = 10;
	private static final ResourceLocation CONFISCATION_ITEM_ID = new ResourceLocation("jujutsucraft", "confiscation");
	private static final ResourceLocation WEAPON_EFFECT_ID = new ResourceLocation("culling", "weapon_confiscation");
	private static final ResourceLocation UNSTABLE_ID = new ResourceLocation("jujutsucraft", "unstable");
	private static final ResourceLocation COMBAT_COOLDOWN_ID = new ResourceLocation("jujutsucraft", "cooldown_time_combat");
	private static final ResourceLocation DOMAIN_COOLDOWN_ID = new ResourceLocation("culling", "domain_expansion_cooldown");

	// JJC item paths that count as weapons for weapon confiscation.
	private static final Set<String> CONFISCATABLE_WEAPONS = Set.of(
			"hammer", "slaughter_demon", "sword_okkotsu_yuta", "sword_black", "naginata", "weapon_nanami",
			"nyoi_staff", "mei_mei_axe", "sword_ogi", "blazing_courage", "sword_miwa_kasumi",
			"fester_life_blade", "garuda_item", "dragon_bone", "knife", "sword_shigemo", "sword_kusakabe",
			"g_staff", "itadori_arm", "split_soul_katana", "inverted_spear_of_heaven", "black_rope",
			"playful_cloud", "sword_of_extermination", "supreme_martial_solution", "hiten",
			"gavel", "gavel_long", "gavel_big", "executioners_sword");

	// Last seen UNSTABLE duration per player, used to spot a freshly applied verdict.
	private static final Map<UUID, Integer> LAST_UNSTABLE_DURATION = new ConcurrentHashMap<>();

	private HigurumaConfiscationBindingVowSystem() {
	}

	/**
	 * LOWEST priority makes this run after higher-priority handlers of the same event, such as the
	 * Heavy Damage tick handler.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void maintainVerdicts(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;

		// A token found this tick suppresses promotion of the UNSTABLE effect that accompanies the
		// same verdict.
		boolean restoredNativeConfiscation = restoreNativeConfiscationItems(player);
		extendNativeTechniqueVerdict(player, restoredNativeConfiscation);
		enforceWeaponConfiscation(player);
		enforceHigurumaDomainCooldown(player);
	}

	/**
	 * Caps the domain expansion cooldown of players using Higuruma's technique.
	 */
	private static void enforceHigurumaDomainCooldown(ServerPlayer player) {
		if (BindingVowContext.getTechnique(player) != HIGURUMA_TECHNIQUE)
			return;
		MobEffect cooldown = getEffect(DOMAIN_COOLDOWN_ID);
		if (cooldown == null)
			return;
		MobEffectInstance current = player.m_21124_(cooldown);
		// Only shortens: a cooldown at or below 2000 ticks, or none at all, is left as is.
		if (current == null || current.m_19557_() <= HIGURUMA_DOMAIN_COOLDOWN_TICKS)
			return;
		// Removed first so the re-added 2000-tick instance replaces the longer one; m_19564_() and
		// m_19571_() carry over.
		player.m_21195_(cooldown);
		player.m_7292_(new MobEffectInstance(cooldown, HIGURUMA_DOMAIN_COOLDOWN_TICKS, current.m_19564_(), current.m_19571_(), false, false));
	}

	/**
	 * Replaces JJC confiscation tokens in the inventory with the items they hold and applies the
	 * matching weapon or technique confiscation.
	 */
	private static boolean restoreNativeConfiscationItems(ServerPlayer player) {
		Item confiscationItem = ForgeRegistries.ITEMS.getValue(CONFISCATION_ITEM_ID);
		MobEffect weaponEffect = getEffect(WEAPON_EFFECT_ID);
		// If either the JJC token item or the weapon effect is unregistered, nothing is scanned
		// and false is returned.
		if (confiscationItem == null || weaponEffect == null)
			return false;
		boolean foundVerdict = false;
		// At most one weapon confiscation is added: once one is present or just applied, every
		// later token, even for a weapon, falls through to technique confiscation.
		boolean alreadyWeaponConfiscated = player.m_21023_(weaponEffect);
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack token = player.m_150109_().m_8020_(slot);
			if (!token.m_150930_(confiscationItem))
				continue;
			ItemStack restored = restoreOriginalStack(token);
			// Tokens whose original item cannot be rebuilt stay in the slot and do not count as a
			// verdict.
			if (restored.m_41619_())
				continue;
			foundVerdict = true;
			player.m_150109_().m_6836_(slot, restored);
			if (!alreadyWeaponConfiscated && isConfiguredWeapon(restored)) {
				player.m_7292_(new MobEffectInstance(weaponEffect, WEAPON_CONFISCATION_TICKS, 0, false, true, true));
				alreadyWeaponConfiscated = true;
			} else {
				applyTechniqueConfiscation(player);
			}
		}
		// The inventory and menu updates run once after the loop, and only when a slot was
		// replaced.
		if (foundVerdict) {
			player.m_150109_().m_6596_();
			player.f_36096_.m_38946_();
		}
		return foundVerdict;
	}

	/**
	 * Reads the original item id from the token's confiscation_item string, lowercased with
	 * Locale.ENGLISH. An empty id, an unknown item, Items.f_41852_, or a caught
	 * IllegalArgumentException yields ItemStack.f_41583_, which the caller skips. The restored
	 * stack keeps the token's count and a copy of its tag; the saved numbers are then moved back
	 * and the confiscation_item key is dropped.
	 */
	private static ItemStack restoreOriginalStack(ItemStack token) {
		CompoundTag tag = token.m_41784_();
		String originalId = tag.m_128461_("confiscation_item");
		if (originalId.isEmpty())
			return ItemStack.f_41583_;
		try {
			Item original = ForgeRegistries.ITEMS.getValue(new ResourceLocation(originalId.toLowerCase(Locale.ENGLISH)));
			if (original == null || original == Items.f_41852_)
				return ItemStack.f_41583_;
			ItemStack restored = new ItemStack(original, token.m_41613_());
			if (token.m_41783_() != null)
				restored.m_41751_(token.m_41783_().m_6426_());
			CompoundTag restoredTag = restored.m_41784_();
			copyRestoredNumber(restoredTag, "CursePower");
			copyRestoredNumber(restoredTag, "Power");
			copyRestoredNumber(restoredTag, "Reach");
			copyRestoredNumber(restoredTag, "Range");
			copyRestoredNumber(restoredTag, "Knockback");
			restoredTag.m_128473_("confiscation_item");
			return restored;
		} catch (IllegalArgumentException ignored) {
			return ItemStack.f_41583_;
		}
	}

	/**
	 * Moves a value saved under the key plus an underscore back to the key as a double; for
	 * example, Power_ 12.5 becomes Power 12.5. The saved key is always deleted, and when it is
	 * absent or not numeric the original key is left unchanged.
	 */
	private static void copyRestoredNumber(CompoundTag tag, String key) {
		String savedKey = key + "_";
		// 99 matches any numeric tag type
		if (tag.m_128425_(savedKey, 99))
			tag.m_128347_(key, tag.m_128459_(savedKey));
		tag.m_128473_(savedKey);
	}

	/**
	 * Promotes a freshly applied native UNSTABLE verdict inside an active court to the one-minute
	 * technique confiscation.
	 */
	private static void extendNativeTechniqueVerdict(ServerPlayer player, boolean nativeWeaponVerdictObserved) {
		MobEffect unstable = getEffect(UNSTABLE_ID);
		if (unstable == null)
			return;
		MobEffectInstance current = player.m_21124_(unstable);
		// A player with no record reads as 0, which lets a first sighting count as new.
		int previous = LAST_UNSTABLE_DURATION.getOrDefault(player.m_20148_(), 0);
		// Once UNSTABLE is gone the record is dropped, so the next application is treated as new.
		if (current == null) {
			LAST_UNSTABLE_DURATION.remove(player.m_20148_());
			return;
		}
		int duration = current.m_19557_();
		// A native verdict is an UNSTABLE duration of 870 to 920 ticks inside an active court that
		// is either unrecorded or more than 5 ticks above the record. For example, a record of 880
		// with 900 now counts as new, while a countdown from 900 to 899 does not. After promotion,
		// 1200 is recorded instead of the native duration.
		boolean newNativeVerdict = !nativeWeaponVerdictObserved
				&& HigurumaDomainBindingVowSystem.isInsideActiveCourt(player)
				&& duration >= 870 && duration <= 920
				&& (previous == 0 || duration > previous + 5);
		if (newNativeVerdict) {
			applyTechniqueConfiscation(player);
			removeNativeExtraPenalties(player);
			duration = TECHNIQUE_CONFISCATION_TICKS;
		}
		LAST_UNSTABLE_DURATION.put(player.m_20148_(), duration);
	}

	/**
	 * Applies weapon confiscation if the player carries a configured weapon, otherwise technique
	 * confiscation.
	 */
	public static void applyTrialConfiscation(ServerPlayer player) {
		boolean weapon = false;
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			if (isConfiguredWeapon(player.m_150109_().m_8020_(slot))) {
				weapon = true;
				break;
			}
		}
		MobEffect effect = getEffect(WEAPON_EFFECT_ID);
		// Falls back to technique confiscation when no weapon is found, weapon confiscation is
		// already active, or the weapon effect is unregistered.
		if (weapon && !hasWeaponConfiscation(player) && effect != null) {
			player.m_7292_(new MobEffectInstance(effect, WEAPON_CONFISCATION_TICKS, 0, false, true, true));
		} else {
			applyTechniqueConfiscation(player);
		}
	}

	private static void applyTechniqueConfiscation(ServerPlayer player) {
		MobEffect unstable = getEffect(UNSTABLE_ID);
		if (unstable == null)
			return;
		// Removal first lets the one-minute instance replace any existing UNSTABLE, whatever its
		// remaining length.
		player.m_21195_(unstable);
		player.m_7292_(new MobEffectInstance(unstable, TECHNIQUE_CONFISCATION_TICKS, 0, false, true, true));
		// Recording 1200 keeps extendNativeTechniqueVerdict from comparing the next tick against
		// an older native duration.
		LAST_UNSTABLE_DURATION.put(player.m_20148_(), TECHNIQUE_CONFISCATION_TICKS);
	}

	/**
	 * Removes the combat cooldown and weakness that accompany a native verdict.
	 */
	private static void removeNativeExtraPenalties(ServerPlayer player) {
		// Only a combat cooldown at m_19564_() 0 with 870 to 920 ticks left is removed, so the
		// 10-tick level-1 cooldown from applyAttackCancelCooldown survives.
		MobEffect combat = getEffect(COMBAT_COOLDOWN_ID);
		if (combat != null) {
			MobEffectInstance instance = player.m_21124_(combat);
			if (instance != null && instance.m_19564_() == 0
					&& instance.m_19557_() >= 870 && instance.m_19557_() <= 920)
				player.m_21195_(combat);
		}
		MobEffectInstance weakness = player.m_21124_(MobEffects.f_19613_);
		if (weakness != null && weakness.m_19557_() >= 870 && weakness.m_19557_() <= 920)
			player.m_21195_(MobEffects.f_19613_);
	}

	private static void enforceWeaponConfiscation(ServerPlayer player) {
		if (!hasWeaponConfiscation(player))
			return;
		// Only the stack from m_21205_() is checked; a configured weapon elsewhere in the
		// inventory is not blocked here.
		ItemStack held = player.m_21205_();
		if (!isConfiguredWeapon(held))
			return;
		// This runs every tick while the weapon is held, so the cancel path repeats each tick and
		// keeps the JJC charge and input cleared.
		player.m_36335_().m_41524_(held.m_41720_(), HELD_ITEM_COOLDOWN_TICKS);
		cancelConfiscatedWeaponAttack(player);
	}

	/**
	 * Cancels the JJC physical attack charge, applies a short combat cooldown and clears the
	 * physical attack input.
	 */
	private static void cancelConfiscatedWeaponAttack(ServerPlayer player) {
		PhysicalAttackChargeSystem.cancelPhysicalAttackCharge(player);
		applyAttackCancelCooldown(player);
		clearPhysicalAttackInput(player);
	}

	private static void clearPhysicalAttackInput(ServerPlayer player) {
		Boolean physicalAttack = PhysicalAttackChargeSystem.getJjcPhysicalAttackMode(player);
		// The JJC input flags and counters are reset only when the physical attack mode reads
		// TRUE; a null or false mode leaves them untouched.
		if (!Boolean.TRUE.equals(physicalAttack))
			return;
		CompoundTag data = player.getPersistentData();
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
		data.m_128347_("cnt1", 0);
		data.m_128347_("cnt2", 0);
		data.m_128347_("cnt3", 0);
		data.m_128347_("cnt6", 0);
	}

	private static void applyAttackCancelCooldown(ServerPlayer player) {
		MobEffect cooldown = getEffect(COMBAT_COOLDOWN_ID);
		if (cooldown == null)
			return;
		MobEffectInstance current = player.m_21124_(cooldown);
		// ATTACK_CANCEL_COOLDOWN_TICKS - 1 = 9, so an instance with 9 or more ticks left
		// (including any longer cooldown) is kept, and one with 8 or fewer is replaced by a fresh
		// 10-tick instance at amplifier 1.
		if (current != null && current.m_19557_() >= ATTACK_CANCEL_COOLDOWN_TICKS - 1)
			return;
		player.m_7292_(new MobEffectInstance(cooldown, ATTACK_CANCEL_COOLDOWN_TICKS, 1, false, false, false));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockConfiscatedM1(AttackEntityEvent event) {
		// The check uses the stack from m_21205_() at hit time, so switching to a non-weapon lets
		// the attack through.
		if (event.getEntity() instanceof ServerPlayer player
				&& hasWeaponConfiscation(player) && isConfiguredWeapon(player.m_21205_())) {
			event.setCanceled(true);
			cancelConfiscatedWeaponAttack(player);
		}
	}

	/**
	 * Blocks right-click use of a configured weapon while weapon confiscation is active.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockConfiscatedItemUse(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& hasWeaponConfiscation(player) && isConfiguredWeapon(event.getItemStack())) {
			event.setCanceled(true);
			// FAIL is set as the cancellation result, so the cancelled right-click reports failure
			// rather than a pass.
			event.setCancellationResult(InteractionResult.FAIL);
			cancelConfiscatedWeaponAttack(player);
		}
	}

	/**
	 * Cancels JJC physical combat or curse damage dealt with a confiscated weapon.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockConfiscatedJjcAttack(LivingAttackEvent event) {
		// The attacker is taken from the damage source's m_7639_(), so only damage credited to a
		// ServerPlayer holding a configured weapon is cancelled.
		if (event.getSource().m_7639_() instanceof ServerPlayer attacker
				&& hasWeaponConfiscation(attacker)
				&& isConfiguredWeapon(attacker.m_21205_())
				&& isPhysicalDamage(attacker, event.getSource())) {
			event.setCanceled(true);
			cancelConfiscatedWeaponAttack(attacker);
		}
	}

	/**
	 * Requires physical attack mode TRUE and a damage id of damage_combat or damage_curse, either
	 * bare or after any dotted prefix. For example, jujutsucraft.damage_curse and
	 * other.damage_combat match, but damage_combat_x does not.
	 */
	private static boolean isPhysicalDamage(ServerPlayer attacker, DamageSource source) {
		if (!Boolean.TRUE.equals(PhysicalAttackChargeSystem.getJjcPhysicalAttackMode(attacker)))
			return false;
		String id = source.m_19385_();
		return id != null && (id.equals("damage_combat") || id.equals("jujutsucraft.damage_combat") || id.endsWith(".damage_combat")
				|| id.equals("damage_curse") || id.equals("jujutsucraft.damage_curse")
				|| id.endsWith(".damage_curse"));
	}

	public static boolean hasWeaponConfiscation(LivingEntity entity) {
		MobEffect effect = getEffect(WEAPON_EFFECT_ID);
		return effect != null && entity.m_21023_(effect);
	}

	public static boolean isConfiguredWeapon(ItemStack stack) {
		// Only jujutsucraft items can match, because itemPath returns an empty string for any
		// other stack and the set has no empty entry.
		return CONFISCATABLE_WEAPONS.contains(itemPath(stack));
	}

	/**
	 * Registry path of a JJC item, or an empty string for any other stack.
	 */
	private static String itemPath(ItemStack stack) {
		if (stack == null || stack.m_41619_())
			return "";
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && "jujutsucraft".equals(id.m_135827_()) ? id.m_135815_() : "";
	}

	private static MobEffect getEffect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropping the record on logout keeps LAST_UNSTABLE_DURATION from holding entries for
		// players who have left.
		LAST_UNSTABLE_DURATION.remove(event.getEntity().m_20148_());
	}
}
