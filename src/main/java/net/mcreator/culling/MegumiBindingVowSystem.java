/*
 * Runs server-side tick logic for players whose technique id is 6. It blocks the Mahoraga skill
 * (id 618) for players who lack the special-grade advancement, and it grants the domain
 * advancement. It also runs an adaptation countdown that is tied to combat. Entering combat, as
 * reported by BindingVowContext, stores an absolute end time 12,000 ticks ahead and mirrors it
 * with the adapting effect. Leaving combat clears the countdown, and a confirmed black flash
 * shortens it. Reaching the end while still in combat marks the player adapted with an endless
 * effect and turns on the world-slash flags of Mahoraga entities whose OWNER_UUID matches the
 * player.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MegumiBindingVowSystem {
	/**
	 * Technique id that isMegumi compares against; both tick handlers, the finger guard and
	 * onConfirmedBlackFlash exit early for any other value.
	 */
	private static final int MEGUMI_TECHNIQUE = 6;
	private static final int MAHORAGA_SKILL = 618;
	/**
	 * Full countdown length, ten minutes at 20 ticks per second.
	 */
	private static final int ADAPTATION_TICKS = 12_000;
	/**
	 * Amount one black flash cuts from the end time; five of them cover the whole 12,000-tick
	 * wait.
	 */
	private static final int BLACK_FLASH_REDUCTION = 2_400;
	/**
	 * Every key here starts with CullingMegumi, so clearJjcAdaptationData keeps ADAPTATION_END and
	 * LEGITIMATELY_ADAPTED even though both contain "adapt".
	 */
	private static final String COMBAT_ACTIVE = "CullingMegumiCombatActive";
	private static final String ADAPTATION_END = "CullingMegumiAdaptationEnd";
	private static final String LEGITIMATELY_ADAPTED = "CullingMegumiLegitimatelyAdapted";
	private static final String MAHORAGA_SLASH_ALLOWED = "CullingMegumiMahoragaWorldSlashAllowed";
	private static final String MAHORAGA_GRADE_MESSAGE_TIME = "CullingMegumiMahoragaGradeMessageTime";
	private static final ResourceLocation ADAPTING_EFFECT_ID = new ResourceLocation("culling", "adapting");
	private static final ResourceLocation ADAPTED_EFFECT_ID = new ResourceLocation("culling", "adapted");
	private static final ResourceLocation WHEEL_SOUND_ID = new ResourceLocation("culling", "wheel");
	private static final ResourceLocation MAHORAGA_WHEEL_ID = new ResourceLocation("jujutsucraft", "mahoraga_wheel_helmet");
	private static final ResourceLocation SUKUNA_FINGER_ID = new ResourceLocation("jujutsucraft", "sukuna_finger");
	private static final ResourceLocation DOMAIN_ADVANCEMENT_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
	private static final ResourceLocation SPECIAL_GRADE_ADVANCEMENT_ID =
			new ResourceLocation("jujutsucraft", "sorcerer_grade_special");

	private MegumiBindingVowSystem() {
	}

	/**
	 * Runs in the START phase, ahead of controlMegumi's END phase. While a Megumi player without
	 * special grade has skill 618 active and m_6144_ is false, the skill keys are overwritten
	 * again on every such tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void enforceMahoragaGradeRequirement(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		if (!isMegumi(player) || hasSpecialGrade(player) || player.m_6144_()
				|| BindingVowContext.getActiveSkillId(player) != MAHORAGA_SKILL) {
			return;
		}

		cancelCurrentSkill(player);
		showMahoragaGradeMessage(player);
	}

	/**
	 * Per-tick driver. Order matters: a non-Megumi player has stale state cleared, Mahoraga are
	 * purged without special grade, and then a change in combat state either starts or clears the
	 * countdown before the countdown is maintained.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void controlMegumi(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		if (!isMegumi(player)) {
			// Cleans up a player whose technique changed away mid-combat, removing effects and
			// slash flags left from before.
			if (player.getPersistentData().m_128471_(COMBAT_ACTIVE)) clearProgress(player);
			return;
		}

		if (!hasSpecialGrade(player)) {
			removeUnauthorizedOwnedMahoraga(player);
		}

		// Domain grant is attempted once every 20 ticks rather than every tick.
		if (player.f_19797_ % 20 == 0) {
			grantDomain(player);
		}

		boolean inCombat = BindingVowContext.isInCombat(player);
		CompoundTag data = player.getPersistentData();
		boolean combatWasActive = data.m_128471_(COMBAT_ACTIVE);

		if (inCombat && !combatWasActive) {
			beginAdaptation(player);
		} else if (!inCombat && combatWasActive) {
			clearProgress(player);
		}

		// Out of combat, the effects and the adapted flag are dropped on every tick, so nothing
		// carries over into the next fight.
		if (!inCombat) {
			removeEffect(player, ADAPTING_EFFECT_ID);
			removeEffect(player, ADAPTED_EFFECT_ID);
			data.m_128379_(LEGITIMATELY_ADAPTED, false);
			disableOwnedMahoragaSlash(player);
			return;
		}

		maintainAdaptation(player);

		// Slash flags are re-synced every tick, so a Mahoraga summoned after adaptation receives
		// the flag on the next tick.
		if (isLegitimatelyAdapted(player)) {
			enableOwnedMahoragaSlash(player);
		} else {
			disableOwnedMahoragaSlash(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void preventFingerConsumption(PlayerInteractEvent.RightClickItem event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isMegumi(player)
				|| !isSukunaFinger(event.getItemStack())) {
			return;
		}

		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.FAIL);
		player.m_5661_(Component.m_237113_("Megumi cannot consume Sukuna Fingers.")
				.m_130940_(ChatFormatting.RED), true);
	}

	private static boolean isMegumi(ServerPlayer player) {
		return BindingVowContext.getTechnique(player) == MEGUMI_TECHNIQUE;
	}

	private static boolean hasSpecialGrade(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) {
			return false;
		}
		Advancement advancement = server.m_129889_().m_136041_(SPECIAL_GRADE_ADVANCEMENT_ID);
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	private static void cancelCurrentSkill(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// Writes -49 into skill and zeroes the cnt counters and input flags.
		data.m_128347_("skill", -49D);
		data.m_128347_("cnt1", 0D);
		data.m_128347_("cnt2", 0D);
		data.m_128347_("cnt3", 0D);
		data.m_128347_("cnt6", 0D);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
	}

	private static void showMahoragaGradeMessage(ServerPlayer player) {
		long now = player.m_284548_().m_46467_();
		CompoundTag data = player.getPersistentData();
		// Throttles the message to once per 20 game ticks. A missing timestamp reads as 0, so the
		// first message appears once game time is past 20.
		if (now - data.m_128454_(MAHORAGA_GRADE_MESSAGE_TIME) < 20L) {
			return;
		}

		data.m_128356_(MAHORAGA_GRADE_MESSAGE_TIME, now);
		player.m_5661_(Component.m_237113_("Mahoraga requires Special Grade.")
				.m_130940_(ChatFormatting.RED), true);
	}

	private static void removeUnauthorizedOwnedMahoraga(ServerPlayer player) {
		List<Entity> owned = new ArrayList<>();
		// Collects the entities first and discards them afterwards, so no entity is removed while
		// the level's entity list is being iterated.
		forEachOwnedMahoraga(player, owned::add);
		owned.forEach(Entity::m_146870_);
	}

	private static void beginAdaptation(ServerPlayer player) {
		// Resets wheel item data, clears adapt keys kept elsewhere and revokes slash access before
		// storing the new end time. For example, game time 1,000 gives an end time of 13,000.
		resetWheelAdaptations(player);
		clearJjcAdaptationData(player);
		disableOwnedMahoragaSlash(player);

		CompoundTag data = player.getPersistentData();
		long currentTime = player.m_284548_().m_46467_();
		data.m_128379_(COMBAT_ACTIVE, true);
		data.m_128379_(LEGITIMATELY_ADAPTED, false);
		data.m_128356_(ADAPTATION_END, currentTime + ADAPTATION_TICKS);

		removeEffect(player, ADAPTED_EFFECT_ID);
		applyEffect(player, ADAPTING_EFFECT_ID, ADAPTATION_TICKS);
	}

	private static void maintainAdaptation(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// Covers the case where COMBAT_ACTIVE was cleared while the player is still in combat: the
		// countdown is restarted instead of read.
		if (!data.m_128471_(COMBAT_ACTIVE)) {
			beginAdaptation(player);
			return;
		}

		if (data.m_128471_(LEGITIMATELY_ADAPTED)) {
			removeEffect(player, ADAPTING_EFFECT_ID);
			maintainInfiniteAdaptedEffect(player);
			return;
		}

		long currentTime = player.m_284548_().m_46467_();
		long adaptationEnd = data.m_128454_(ADAPTATION_END);
		// A missing end time reads as 0, so it is replaced with a fresh full countdown rather than
		// completing at once.
		if (adaptationEnd <= 0L) {
			adaptationEnd = currentTime + ADAPTATION_TICKS;
			data.m_128356_(ADAPTATION_END, adaptationEnd);
		}

		long remaining = adaptationEnd - currentTime;
		if (remaining <= 0L) {
			completeAdaptation(player);
			return;
		}

		// Only re-apply the effect when its shown duration drifts from the stored end time
		int expectedDuration = (int) Math.min(Integer.MAX_VALUE, remaining);
		MobEffectInstance current = getEffect(player, ADAPTING_EFFECT_ID);
		// Reapplies only outside a 10-tick tolerance. For example, with end 13,000 and now 5,000
		// the expected duration is 8,000; an effect showing 7,985 is off by 15 and gets replaced.
		if (current == null || Math.abs(current.m_19557_() - expectedDuration) > 10) {
			applyEffect(player, ADAPTING_EFFECT_ID, expectedDuration);
		}
		if (hasEffect(player, ADAPTED_EFFECT_ID) && !data.m_128471_(LEGITIMATELY_ADAPTED)) {
			removeEffect(player, ADAPTED_EFFECT_ID);
		}
	}

	private static void completeAdaptation(ServerPlayer player) {
		// Re-checks combat, because onConfirmedBlackFlash can also reach this method.
		if (!BindingVowContext.isInCombat(player)) {
			clearProgress(player);
			return;
		}

		CompoundTag data = player.getPersistentData();
		data.m_128379_(LEGITIMATELY_ADAPTED, true);
		// The end time is dropped because maintainAdaptation returns early once
		// LEGITIMATELY_ADAPTED is set.
		data.m_128473_(ADAPTATION_END);

		removeEffect(player, ADAPTING_EFFECT_ID);
		maintainInfiniteAdaptedEffect(player);

		// The sound is skipped if it is not registered; adaptation still completes.
		SoundEvent wheelSound = ForgeRegistries.SOUND_EVENTS.getValue(WHEEL_SOUND_ID);
		if (wheelSound != null) {
			player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), wheelSound,
					SoundSource.PLAYERS, 1.0F, 1.0F);
		}

		enableOwnedMahoragaSlash(player);
		player.m_5661_(Component.m_237113_("Mahoraga has completed its adaptation.")
				.m_130940_(ChatFormatting.GOLD), true);
	}

	/**
	 * Entry point called on a confirmed black flash. For example, with end 13,000 and now 12,000
	 * the reduced end is 10,600, which is at or before now, so adaptation completes at once.
	 * Otherwise the adapting effect is reset to the new remaining time.
	 */
	public static void onConfirmedBlackFlash(ServerPlayer player) {
		if (!isMegumi(player) || !BindingVowContext.isInCombat(player) || isLegitimatelyAdapted(player)) {
			return;
		}

		CompoundTag data = player.getPersistentData();
		// Starts the countdown first if combat was not yet recorded, so the cut applies to a fresh
		// end time.
		if (!data.m_128471_(COMBAT_ACTIVE)) {
			beginAdaptation(player);
		}
		long currentTime = player.m_284548_().m_46467_();
		long adaptationEnd = data.m_128454_(ADAPTATION_END);
		if (adaptationEnd <= 0L) {
			adaptationEnd = currentTime + ADAPTATION_TICKS;
		}

		long reducedEnd = adaptationEnd - BLACK_FLASH_REDUCTION;
		data.m_128356_(ADAPTATION_END, reducedEnd);
		if (reducedEnd <= currentTime) {
			completeAdaptation(player);
		} else {
			applyEffect(player, ADAPTING_EFFECT_ID, (int) Math.min(Integer.MAX_VALUE, reducedEnd - currentTime));
		}
	}

	/**
	 * All four must hold. Removing the adapted effect by any other means therefore revokes adapted
	 * status, even with the flag still set.
	 */
	public static boolean isLegitimatelyAdapted(ServerPlayer player) {
		return isMegumi(player)
				&& BindingVowContext.isInCombat(player)
				&& player.getPersistentData().m_128471_(LEGITIMATELY_ADAPTED)
				&& hasEffect(player, ADAPTED_EFFECT_ID);
	}

	/**
	 * Returns false if the OWNER_UUID is empty or malformed, if there is no server, or if the
	 * owner is offline. Otherwise both the owner's adapted status and the entity's own flag are
	 * required.
	 */
	public static boolean canOwnedMahoragaUseWorldCuttingSlash(Entity mahoraga) {
		if (!isMahoragaEntity(mahoraga)) {
			return false;
		}

		String ownerText = mahoraga.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerText.isEmpty()) {
			return false;
		}

		UUID ownerId;
		try {
			ownerId = UUID.fromString(ownerText);
		} catch (IllegalArgumentException ignored) {
			return false;
		}

		MinecraftServer server = mahoraga.m_20194_();
		if (server == null) {
			return false;
		}

		ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
		return owner != null
				&& isLegitimatelyAdapted(owner)
				&& mahoraga.getPersistentData().m_128471_(MAHORAGA_SLASH_ALLOWED);
	}

	/**
	 * Sets the entity flag and writes skill205 = 1000 into the head item's tag.
	 */
	private static void enableOwnedMahoragaSlash(ServerPlayer player) {
		forEachOwnedMahoraga(player, mahoraga -> {
			mahoraga.getPersistentData().m_128379_(MAHORAGA_SLASH_ALLOWED, true);
			setMahoragaWorldSlashCounter(mahoraga, true);
		});
	}

	/**
	 * Removes the flag key and skill205; this runs every tick for non-adapted Megumi players, even
	 * when nothing is set.
	 */
	private static void disableOwnedMahoragaSlash(ServerPlayer player) {
		forEachOwnedMahoraga(player, mahoraga -> {
			mahoraga.getPersistentData().m_128473_(MAHORAGA_SLASH_ALLOWED);
			setMahoragaWorldSlashCounter(mahoraga, false);
		});
	}

	private static void setMahoragaWorldSlashCounter(Entity mahoraga, boolean enabled) {
		if (!(mahoraga instanceof LivingEntity living)) {
			return;
		}

		// An entity with an empty head slot gets only the flag and no counter.
		ItemStack wheel = living.m_6844_(EquipmentSlot.HEAD);
		if (wheel.m_41619_()) {
			return;
		}

		if (enabled) {
			wheel.m_41784_().m_128347_("skill205", 1000D);
		} else if (wheel.m_41782_()) {
			wheel.m_41783_().m_128473_("skill205");
		}
	}

	/**
	 * Scans every loaded entity in every level on each call. controlMegumi reaches it at least
	 * once per tick for each Megumi player.
	 */
	private static void forEachOwnedMahoraga(ServerPlayer player, Consumer<Entity> action) {
		MinecraftServer server = player.m_20194_();
		if (server == null) {
			return;
		}

		String ownerId = player.m_20148_().toString();
		for (ServerLevel level : server.m_129785_()) {
			for (Entity entity : level.m_8583_()) {
				if (isMahoragaEntity(entity) && ownerId.equals(entity.getPersistentData().m_128461_("OWNER_UUID"))) {
					action.accept(entity);
				}
			}
		}
	}

	/**
	 * Matches by runtime class simple name containing "mahoraga", ignoring case, not by entity
	 * type id.
	 */
	private static boolean isMahoragaEntity(Entity entity) {
		String className = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
		return className.contains("mahoraga");
	}

	private static boolean isSukunaFinger(ItemStack stack) {
		if (stack == null || stack.m_41619_()) {
			return false;
		}

		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return SUKUNA_FINGER_ID.equals(itemId);
	}

	/**
	 * Awards each remaining criterion of the domain advancement; returns early once it is complete
	 * or if it is not registered.
	 */
	private static void grantDomain(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) {
			return;
		}

		Advancement advancement = server.m_129889_().m_136041_(DOMAIN_ADVANCEMENT_ID);
		if (advancement == null) {
			return;
		}

		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		if (progress.m_8193_()) {
			return;
		}

		for (String criterion : progress.m_8219_()) {
			player.m_8960_().m_135988_(advancement, criterion);
		}
	}

	/**
	 * Removes all three keys and both effects, then revokes slash access and clears adapt keys on
	 * the player and on owned Mahoraga.
	 */
	private static void clearProgress(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_(COMBAT_ACTIVE);
		data.m_128473_(ADAPTATION_END);
		data.m_128473_(LEGITIMATELY_ADAPTED);

		removeEffect(player, ADAPTING_EFFECT_ID);
		removeEffect(player, ADAPTED_EFFECT_ID);
		disableOwnedMahoragaSlash(player);
		clearJjcAdaptationData(player);
	}

	private static void clearJjcAdaptationData(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		List<String> keysToRemove = new ArrayList<>();
		// Keys are collected first and removed after the loop, so the tag is not changed while its
		// key set is iterated.
		for (String key : data.m_128431_()) {
			String lower = key.toLowerCase(Locale.ROOT);
			if (lower.contains("adapt")) {
				keysToRemove.add(key);
			}
		}
		for (String key : keysToRemove) {
			// The prefix check is case-sensitive, while the "adapt" match above ignores case.
			if (!key.startsWith("CullingMegumi")) {
				data.m_128473_(key);
			}
		}

		// On owned Mahoraga, every key containing "adapt" is removed with no prefix exception, and
		// then the slash flag is removed.
		forEachOwnedMahoraga(player, mahoraga -> {
			List<String> entityKeys = new ArrayList<>();
			for (String entityKey : mahoraga.getPersistentData().m_128431_()) {
				if (entityKey.toLowerCase(Locale.ROOT).contains("adapt")) {
					entityKeys.add(entityKey);
				}
			}
			for (String entityKey : entityKeys) {
				mahoraga.getPersistentData().m_128473_(entityKey);
			}
			mahoraga.getPersistentData().m_128473_(MAHORAGA_SLASH_ALLOWED);
		});
	}

	private static void resetWheelAdaptations(ServerPlayer player) {
		Item wheel = ForgeRegistries.ITEMS.getValue(MAHORAGA_WHEEL_ID);
		if (wheel == null) {
			return;
		}

		// Checks the head and offhand slots, then main inventory slots 0 to 35.
		resetWheelStack(player.m_6844_(EquipmentSlot.HEAD), wheel);
		resetWheelStack(player.m_6844_(EquipmentSlot.OFFHAND), wheel);
		Inventory inventory = player.m_150109_();
		for (int slot = 0; slot < 36; slot++) {
			resetWheelStack(inventory.m_8020_(slot), wheel);
		}
		inventory.m_6596_();
	}

	private static void resetWheelStack(ItemStack stack, Item wheel) {
		if (stack.m_41619_() || !stack.m_150930_(wheel)) {
			return;
		}

		CompoundTag tag = stack.m_41783_();
		if (tag == null) {
			return;
		}

		// A set is used so a key that is both referenced by a DATA entry and matched by a pattern
		// is collected only once. For example, DATA1 holding "skill205" removes both keys.
		Set<String> keysToRemove = new HashSet<>();
		for (String key : tag.m_128431_()) {
			if (key.startsWith("DATA")) {
				// DATA entries hold the name of another key; both are removed
				String referencedKey = tag.m_128461_(key);
				if (!referencedKey.isEmpty()) {
					keysToRemove.add(referencedKey);
				}
				keysToRemove.add(key);
			} else if (key.equals("cnt_adaptation")
					|| key.equals("cnt_heal")
					|| key.equals("toLiving")
					|| key.matches("skill\\d+")
					|| key.matches("domain\\d+")) {
				keysToRemove.add(key);
			}
		}

		for (String key : keysToRemove) {
			tag.m_128473_(key);
		}
	}

	/**
	 * Removes the effect before adding it, so the new duration replaces a longer one. A zero or
	 * negative duration or an unregistered effect does nothing.
	 */
	private static void applyEffect(ServerPlayer player, ResourceLocation effectId, int duration) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		if (effect == null || duration <= 0) {
			return;
		}

		player.m_21195_(effect);
		player.m_7292_(new MobEffectInstance(effect, duration, 0, false, false, true));
	}

	/**
	 * Leaves an existing instance alone if m_267577_ is true and its amplifier is 0. Otherwise it
	 * replaces the instance with a -1 duration, amplifier 0 instance.
	 */
	private static void maintainInfiniteAdaptedEffect(ServerPlayer player) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ADAPTED_EFFECT_ID);
		if (effect == null) {
			return;
		}

		MobEffectInstance current = player.m_21124_(effect);
		if (current != null && current.m_267577_() && current.m_19564_() == 0) {
			return;
		}

		if (current != null) {
			player.m_21195_(effect);
		}
		player.m_7292_(new MobEffectInstance(effect, -1, 0, false, false, true));
	}

	private static void removeEffect(ServerPlayer player, ResourceLocation effectId) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		if (effect != null && player.m_21023_(effect)) {
			player.m_21195_(effect);
		}
	}

	private static boolean hasEffect(ServerPlayer player, ResourceLocation effectId) {
		return getEffect(player, effectId) != null;
	}

	/**
	 * Returns null when the effect id is unregistered, so hasEffect then reports false.
	 */
	private static MobEffectInstance getEffect(ServerPlayer player, ResourceLocation effectId) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		return effect == null ? null : player.m_21124_(effect);
	}
}
