/*
 * Grants and maintains a permanent Perfect Body augment on Forge server players, keeping its state
 * in a compound under the player's persistent data so it can be carried across cloning. Activation
 * starts either from wearing the Sukuna body chestplate (polled each tick) or from
 * activateFromTrader, and passes a chain of technique, advancement and effect checks before the
 * active flag is written. While active, each tick keeps the effect, chestplate and scale in place,
 * and every 10 ticks the character technique is re-read so a switch deactivates it. Stat changes
 * go through the Jujutsu Rebalanced override API by reflection, with original and applied
 * snapshots stored beside the flag so that later outside edits can be merged and the original
 * stats restored on loss.
 */
package net.mcreator.culling;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handlers are all static and called by Forge on its game event bus; nothing in this class
 * needs an instance.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PerfectBodySystem {
	private static final ResourceLocation PERFECT_BODY_EFFECT_ID = new ResourceLocation("culling", "perfect_body");
	private static final ResourceLocation SIX_EYES_EFFECT_ID = new ResourceLocation("jujutsucraft", "six_eyes");
	private static final ResourceLocation SPECIAL_GRADE_ADVANCEMENT_ID = new ResourceLocation("jujutsucraft", "sorcerer_grade_special");
	private static final ResourceLocation SUKUNA_BODY_ID = new ResourceLocation("jujutsucraft", "sukuna_body_chestplate");
	private static final ResourceLocation WING_KING_ID = new ResourceLocation("jujutsucraft", "wing_king_chestplate");

	/**
	 * Only techniques in A_TIER_TECHNIQUES or S_TIER_TECHNIQUES can activate; Mahoraga, B tier and
	 * Yuki numbers are turned away earlier with their own messages. Number 12 is also
	 * ISHIGORI_TECHNIQUE, which gets special charge handling.
	 */
	private static final Set<Integer> A_TIER_TECHNIQUES = Set.of(12, 39, 7, 4, 23, 10, 20, 27);
	private static final Set<Integer> S_TIER_TECHNIQUES = Set.of(2, 1, 6, 18);
	private static final int YUKI_TECHNIQUE = 9;
	private static final int MAHORAGA_TECHNIQUE = 16;
	private static final Set<Integer> B_TIER_TECHNIQUES = Set.of(19, 13, 38, 24, 8);

	/**
	 * Stored at persistentData → PlayerPersisted → CullingPerfectBody; the keys below live inside
	 * that innermost compound.
	 */
	private static final String DATA_ROOT = "CullingPerfectBody";
	private static final String PERSISTED_PLAYER_DATA = "PlayerPersisted";
	private static final String ACTIVE = "Active";
	private static final String ACTIVATION_TECHNIQUE = "ActivationTechnique";
	private static final String ZERO_TECHNIQUE_TICKS = "ZeroTechniqueTicks";
	/**
	 * Snapshot keys: the stats before Perfect Body, the stats it wrote, and whether an override
	 * already existed, which decides between removing and resetting the override on loss.
	 */
	private static final String HAD_ORIGINAL_OVERRIDE = "HadOriginalJjrbOverride";
	private static final String ORIGINAL_OVERRIDE_JSON = "OriginalJjrbOverrideJson";
	private static final String APPLIED_OVERRIDE_JSON = "AppliedJjrbOverrideJson";
	private static final String OVERRIDE_VERSION = "OverrideVersion";
	/**
	 * Active data whose stored version is lower than this is migrated at the next 10-tick check.
	 */
	private static final int CURRENT_OVERRIDE_VERSION = 5;

	/**
	 * Written to every sorcerer rank, replacing whatever per-rank values the base data had.
	 */
	private static final double PERFECT_BODY_CE_MAX = 4000.0;
	private static final double PERFECT_BODY_SPEED = 1.15;
	private static final double PERFECT_BODY_DAMAGE = 1.15;
	private static final double PERFECT_BODY_CHARGE_SPEED = 1.2;
	private static final int ISHIGORI_TECHNIQUE = 12;
	/**
	 * Floor for reduced charge multipliers, so repeated or legacy reductions never drop below 0.1.
	 */
	private static final double MINIMUM_CHARGE_TIME_MULTIPLIER = 0.1;

	private static final Logger LOGGER = LoggerFactory.getLogger("Culling Perfect Body");
	/**
	 * Static, so only the first JJRB access failure in the server's lifetime is logged.
	 */
	private static boolean jjrbWarningPrinted = false;

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// PlayerTickEvent fires in both START and END phases; handling only END runs the logic
		// once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;

		// Client-side player objects fail this test, so all state changes happen on the server.
		if (event.player instanceof ServerPlayer player) {
			CompoundTag data = getPerfectBodyData(player);

			// Proactive check before early returns so Mahoraga cannot bypass the block
			if (player.f_19797_ % 10 == 0 && data.m_128471_(ACTIVE)) {
				int currentTechnique = getCurrentTechniqueNumber(player);
				if (currentTechnique == MAHORAGA_TECHNIQUE) {
					deactivateForProhibitedCharacter(player, "Perfect Body was removed by Mahoraga's Binding Vow.");
					return;
				}
			}

			// An inactive player wearing the chestplate tries to activate every tick; when
			// rejected, rejectEquippedChestplate takes it off, so the attempt is not repeated next
			// tick.
			if (!data.m_128471_(ACTIVE)) {
				if (isSukunaBody(player.m_6844_(EquipmentSlot.CHEST)))
					attemptActivation(player, false);
				return;
			}

			if (player.f_19797_ % 10 == 0) {
				int currentTechnique = getCurrentTechniqueNumber(player);
				int activationTechnique = data.m_128451_(ACTIVATION_TECHNIQUE);
				// A failed lookup leaves the state alone and also skips the effect, chest and
				// scale upkeep below for this tick.
				if (currentTechnique == Integer.MIN_VALUE)
					return;
				// The counter gains 10 per check, so the first zero reading stores 10 and a second
				// consecutive one reaches 20 and deactivates; any positive reading resets it to 0.
				if (currentTechnique <= 0) {
					int zeroTicks = data.m_128451_(ZERO_TECHNIQUE_TICKS) + 10;
					data.m_128405_(ZERO_TECHNIQUE_TICKS, zeroTicks);
					if (zeroTicks >= 20)
						deactivateForCharacterSwitch(player);
					return;
				}
				data.m_128405_(ZERO_TECHNIQUE_TICKS, 0);
				// The technique must still be the one recorded at activation and still be on an
				// approved tier, otherwise the augment is lost.
				if (currentTechnique != activationTechnique || (!A_TIER_TECHNIQUES.contains(currentTechnique) && !S_TIER_TECHNIQUES.contains(currentTechnique))) {
					deactivateForCharacterSwitch(player);
					return;
				}
				// Technique 18 has no override to migrate, so its version is simply bumped; for
				// others the version is only bumped once migration succeeds, so a failure is
				// retried on the next check.
				if (data.m_128451_(OVERRIDE_VERSION) < CURRENT_OVERRIDE_VERSION) {
					if (activationTechnique == 18 || migratePerfectBodyOverride(player, activationTechnique, data))
						data.m_128405_(OVERRIDE_VERSION, CURRENT_OVERRIDE_VERSION);
				} else if (activationTechnique != 18) {
					// At the current version this re-merges outside edits to the override;
					// applyPerfectBodyJjrbOverride returns early when the stored applied snapshot
					// still matches.
					applyPerfectBodyJjrbOverride(player, activationTechnique, data);
				}
			}

			// Runs every tick while active, so a missing effect or a swapped chestplate is
			// corrected on the next tick.
			maintainPerfectBodyEffect(player);
			enforcePerfectBodyChest(player);
			// The scale command is reapplied every 100 ticks in addition to the call made at
			// activation.
			if (player.f_19797_ % 100 == 0)
				setPehkuiScale(player, 1.4);
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Copies the Perfect Body compound from the old player to the new one so the active flag
		// and snapshots carry over to the replacement entity.
		if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer replacement) {
			CompoundTag oldPersisted = original.getPersistentData().m_128469_(PERSISTED_PLAYER_DATA);
			if (!oldPersisted.m_128425_(DATA_ROOT, Tag.TAG_COMPOUND))
				return;
			CompoundTag newPersisted = replacement.getPersistentData().m_128469_(PERSISTED_PLAYER_DATA);
			newPersisted.m_128365_(DATA_ROOT, oldPersisted.m_128469_(DATA_ROOT).m_6426_());
			// getCompound hands back a detached empty compound when the key is absent, so the
			// compound is put back explicitly to make the copy stick.
			replacement.getPersistentData().m_128365_(PERSISTED_PLAYER_DATA, newPersisted);
		}
	}

	@SubscribeEvent
	public static void onLivingDrops(LivingDropsEvent event) {
		// With Perfect Body active, the chestplate is removed from death drops; the copied data
		// and enforcePerfectBodyChest give the new player a fresh one.
		if (event.getEntity() instanceof ServerPlayer player && hasPerfectBody(player))
			event.getDrops().removeIf(itemEntity -> isSukunaBody(itemEntity.m_32055_()));
	}

	/**
	 * fromTrader true means a rejected attempt leaves the equipped chest alone and a successful
	 * one equips a newly created body.
	 */
	public static boolean activateFromTrader(ServerPlayer player) {
		return attemptActivation(player, true);
	}

	/**
	 * Reading through getPerfectBodyData creates the empty containers if they are missing.
	 */
	public static boolean hasPerfectBody(Player player) {
		return getPerfectBodyData(player).m_128471_(ACTIVE);
	}

	/**
	 * Checks run in a fixed order and the first failure sends its message and returns false; data
	 * is only written after every check and the override have succeeded.
	 */
	private static boolean attemptActivation(ServerPlayer player, boolean fromTrader) {
		CompoundTag data = getPerfectBodyData(player);
		if (data.m_128471_(ACTIVE)) {
			sendError(player, "You already possess Perfect Body.");
			return false;
		}

		int technique = getCurrentTechniqueNumber(player);
		// Integer.MIN_VALUE means the JJRB lookup failed; zero or negative means no character is
		// selected.
		if (technique == Integer.MIN_VALUE || technique <= 0) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "Your character could not be identified.");
			return false;
		}

		if (technique == MAHORAGA_TECHNIQUE) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "Due to a Binding Vow to stay in S tier, Mahoraga cannot use Perfect Body.");
			return false;
		}
		if (B_TIER_TECHNIQUES.contains(technique)) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "This character is bound to Six Eyes and cannot obtain Perfect Body.");
			return false;
		}
		if (technique == YUKI_TECHNIQUE) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "Due to a Binding Vow to stay in S tier, Yuki cannot use Perfect Body.");
			return false;
		}
		if (!A_TIER_TECHNIQUES.contains(technique) && !S_TIER_TECHNIQUES.contains(technique)) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "Only approved A- and S-tier characters can obtain Perfect Body.");
			return false;
		}

		if (!hasSpecialGrade(player)) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "You must reach Special Grade before obtaining an augment.");
			return false;
		}

		// Six Eyes only blocks when that effect is registered; if it is not, this check is
		// skipped.
		MobEffect sixEyes = ForgeRegistries.MOB_EFFECTS.getValue(SIX_EYES_EFFECT_ID);
		if (sixEyes != null && player.m_21023_(sixEyes)) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "Six Eyes prevents you from obtaining Perfect Body.");
			return false;
		}
		// The effect must exist in the registry, because maintainPerfectBodyEffect would otherwise
		// silently do nothing.
		if (ForgeRegistries.MOB_EFFECTS.getValue(PERFECT_BODY_EFFECT_ID) == null) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "Perfect Body is not registered. Create the PerfectBody effect first.");
			return false;
		}

		// Technique 18 runs without a JJRB override
		if (technique != 18 && !applyPerfectBodyJjrbOverride(player, technique, data)) {
			rejectEquippedChestplate(player, fromTrader);
			sendError(player, "Perfect Body could not connect to Jujutsu Rebalanced.");
			return false;
		}

		// These are written only after the override succeeded; on failure ACTIVE stays false and
		// the catch in applyPerfectBodyJjrbOverride has already dropped any partial snapshots.
		data.m_128379_(ACTIVE, true);
		data.m_128405_(ACTIVATION_TECHNIQUE, technique);
		data.m_128405_(ZERO_TECHNIQUE_TICKS, 0);
		data.m_128405_(OVERRIDE_VERSION, CURRENT_OVERRIDE_VERSION);
		// A trader activation equips a fresh body; a worn activation keeps the worn one and only
		// marks it unbreakable.
		if (fromTrader)
			equipTraderBody(player);
		else
			makeEquippedBodyPermanent(player);
		maintainPerfectBodyEffect(player);
		setPehkuiScale(player, 1.4);
		player.m_5661_(Component.m_237113_("Perfect Body has awakened.").m_130940_(ChatFormatting.DARK_RED), false);
		return true;
	}

	private static void deactivateForCharacterSwitch(ServerPlayer player) {
		deactivateForProhibitedCharacter(player, "Perfect Body was lost when you changed characters.");
	}

	/**
	 * The override is restored before clearPerfectBodyData because the restore reads
	 * ACTIVATION_TECHNIQUE and the snapshots from this compound.
	 */
	private static void deactivateForProhibitedCharacter(ServerPlayer player, String message) {
		CompoundTag data = getPerfectBodyData(player);
		// Returns at once when inactive, so calling it again after deactivation sends no second
		// message.
		if (!data.m_128471_(ACTIVE))
			return;
		if (data.m_128451_(ACTIVATION_TECHNIQUE) != 18)
			restoreOriginalJjrbOverride(player, data);
		removePerfectBodyEffect(player);
		removeAllSukunaBodies(player);
		setPehkuiScale(player, 1.0);
		clearPerfectBodyData(player);
		player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), false);
	}

	private static void maintainPerfectBodyEffect(ServerPlayer player) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(PERFECT_BODY_EFFECT_ID);
		if (effect == null)
			return;
		MobEffectInstance current = player.m_21124_(effect);
		// Integer.MAX_VALUE ticks is about 2.1 billion; the effect is reapplied only when missing
		// or when fewer than one billion ticks remain, not on every tick. The instance is
		// non-ambient, hides particles and shows its icon.
		if (current == null || current.m_19557_() < 1_000_000_000)
			player.m_7292_(new MobEffectInstance(effect, Integer.MAX_VALUE, 0, false, false, true));
	}

	private static void removePerfectBodyEffect(ServerPlayer player) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(PERFECT_BODY_EFFECT_ID);
		if (effect != null)
			player.m_21195_(effect);
	}

	/**
	 * Temporary effect armor is left in the chest slot untouched; any other non-body chest item is
	 * moved out and replaced by a new body.
	 */
	private static void enforcePerfectBodyChest(ServerPlayer player) {
		ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
		if (isTemporaryEffectArmor(chest)) {
			removeLooseSukunaBodies(player);
			return;
		}
		if (isSukunaBody(chest)) {
			makeUnbreakable(chest);
			removeLooseSukunaBodies(player);
			return;
		}

		// The old chest item goes to the inventory, or is dropped at the player if the inventory
		// cannot take it.
		if (!chest.m_41619_()) {
			player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
			giveOrDrop(player, chest.m_41777_());
		}
		// If the chestplate item is not registered, the empty stack is skipped and the slot stays
		// empty.
		ItemStack body = createSukunaBody();
		if (!body.m_41619_())
			player.m_8061_(EquipmentSlot.CHEST, body);
		removeLooseSukunaBodies(player);
		// Broadcasts the changed slots to the client.
		player.f_36096_.m_38946_();
	}

	private static void equipTraderBody(ServerPlayer player) {
		ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
		if (isTemporaryEffectArmor(chest)) {
			removeLooseSukunaBodies(player);
			return;
		}
		// Unlike enforcePerfectBodyChest, an equipped body is not moved out, but it is still
		// overwritten with the new one created below.
		if (!chest.m_41619_() && !isSukunaBody(chest)) {
			player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
			giveOrDrop(player, chest.m_41777_());
		}
		ItemStack body = createSukunaBody();
		if (!body.m_41619_())
			player.m_8061_(EquipmentSlot.CHEST, body);
		removeLooseSukunaBodies(player);
		player.f_36096_.m_38946_();
	}

	private static void makeEquippedBodyPermanent(ServerPlayer player) {
		ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
		if (isSukunaBody(chest))
			makeUnbreakable(chest);
	}

	/**
	 * Only for worn activations: the equipped body goes back to the inventory or the ground, which
	 * also stops the per-tick retry in onPlayerTick.
	 */
	private static void rejectEquippedChestplate(ServerPlayer player, boolean fromTrader) {
		if (fromTrader)
			return;

		ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
		if (!isSukunaBody(chest))
			return;
		player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
		giveOrDrop(player, chest.m_41777_());
		player.f_36096_.m_38946_();
	}

	private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
		if (stack.m_41619_())
			return;
		// When the inventory cannot take the stack, it is dropped.
		if (!player.m_150109_().m_36054_(stack))
			player.m_36176_(stack, false);
	}

	/**
	 * Keeps exactly the equipped body: other copies in any inventory slot and one held on the
	 * cursor are deleted.
	 */
	private static void removeLooseSukunaBodies(ServerPlayer player) {
		Inventory inventory = player.m_150109_();
		ItemStack equipped = player.m_6844_(EquipmentSlot.CHEST);
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			// Identity comparison, so only the equipped stack object itself is kept, not equal
			// copies.
			if (stack != equipped && isSukunaBody(stack))
				inventory.m_6836_(slot, ItemStack.f_41583_);
		}
		if (isSukunaBody(player.f_36096_.m_142621_()))
			player.f_36096_.m_142503_(ItemStack.f_41583_);
		inventory.m_6596_();
	}

	/**
	 * Unlike removeLooseSukunaBodies, the equipped chestplate is deleted too.
	 */
	private static void removeAllSukunaBodies(ServerPlayer player) {
		Inventory inventory = player.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			if (isSukunaBody(inventory.m_8020_(slot)))
				inventory.m_6836_(slot, ItemStack.f_41583_);
		}
		if (isSukunaBody(player.f_36096_.m_142621_()))
			player.f_36096_.m_142503_(ItemStack.f_41583_);
		inventory.m_6596_();
		player.f_36096_.m_38946_();
	}

	/**
	 * Counts as temporary effect armor when the item is the Wing King chestplate or the stack
	 * carries a true effect_item tag.
	 */
	private static boolean isTemporaryEffectArmor(ItemStack stack) {
		if (stack.m_41619_())
			return false;
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (WING_KING_ID.equals(itemId))
			return true;
		return stack.m_41782_() && stack.m_41783_().m_128471_("effect_item");
	}

	private static boolean isSukunaBody(ItemStack stack) {
		if (stack == null || stack.m_41619_()) {
			return false;
		}
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return SUKUNA_BODY_ID.equals(itemId);
	}

	private static ItemStack createSukunaBody() {
		Item item = ForgeRegistries.ITEMS.getValue(SUKUNA_BODY_ID);
		// Missing registry entries can come back as null or as air; either way an empty stack is
		// returned.
		if (item == null || item == Items.f_41852_)
			return ItemStack.f_41583_;
		ItemStack stack = new ItemStack(item);
		makeUnbreakable(stack);
		return stack;
	}

	private static void makeUnbreakable(ItemStack stack) {
		if (!stack.m_41619_())
			stack.m_41784_().m_128379_("Unbreakable", true);
	}

	/**
	 * False when the player has no server or the advancement is not loaded, as well as when it is
	 * not done.
	 */
	private static boolean hasSpecialGrade(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return false;
		Advancement advancement = server.m_129889_().m_136041_(SPECIAL_GRADE_ADVANCEMENT_ID);
		if (advancement == null)
			return false;
		return player.m_8960_().m_135996_(advancement).m_8193_();
	}

	private static void setPehkuiScale(ServerPlayer player, double scale) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return;
		// For 1.4 the command is "scale set pehkui:base 1.4 @s"; 1.0 yields "1.0".
		String command = "scale set pehkui:base " + scale + " @s";
		// Runs as the player at permission level 4 with output suppressed, so @s targets the
		// player and no chat feedback appears.
		server.m_129892_().m_230957_(player.m_20203_().m_81325_(4).m_81324_(), command);
	}

	/**
	 * Reflection keeps JJRB an optional dependency; any load, lookup, invoke or cast failure logs
	 * once and returns Integer.MIN_VALUE, which callers treat as "unknown".
	 */
	private static int getCurrentTechniqueNumber(ServerPlayer player) {
		try {
			Class<?> resolverClass = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Object result = resolverClass.getMethod("getCurrentTechniqueNumber", Entity.class).invoke(null, player);
			return YujiSukunaCompatibilitySystem.stabilizeCharacterTechnique(player, ((Number) result).intValue());
		} catch (ReflectiveOperationException | LinkageError | ClassCastException exception) {
			warnAboutJjrb(exception);
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Builds the Perfect Body override from a base snapshot, stores what it applied, installs it
	 * and syncs the client; returns false on any failure.
	 */
	private static boolean applyPerfectBodyJjrbOverride(ServerPlayer player, int technique, CompoundTag data) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
			Class<?> rankClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
			UUID uuid = player.m_20148_();
			Object currentOverride = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, technique);

			Object baseData;
			// First call takes the base snapshot from the player's existing override, or from the
			// config default when there is none, and records which it was.
			if (!data.m_128425_(ORIGINAL_OVERRIDE_JSON, Tag.TAG_STRING)) {
				baseData = currentOverride != null ? currentOverride : configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, technique);
				if (baseData == null)
					throw new IllegalStateException("JJRB returned no CT data for technique " + technique);
				data.m_128379_(HAD_ORIGINAL_OVERRIDE, currentOverride != null);
				data.m_128359_(ORIGINAL_OVERRIDE_JSON, serializeCtData(ctDataClass, baseData));
			} else {
				baseData = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_OVERRIDE_JSON));
				if (baseData == null)
					return false;
				// Later calls compare the live override with what was last applied; a match at the
				// current version means nothing outside has changed it.
				if (currentOverride != null && data.m_128425_(APPLIED_OVERRIDE_JSON, Tag.TAG_STRING)) {
					String currentJson = serializeCtData(ctDataClass, currentOverride);
					if (data.m_128451_(OVERRIDE_VERSION) >= CURRENT_OVERRIDE_VERSION && currentJson.equals(data.m_128461_(APPLIED_OVERRIDE_JSON)))
						return true;

					// The override was changed elsewhere, so the live data becomes the new base,
					// with fields still holding Perfect Body values put back to their old base
					// values, and the base snapshot is replaced.
					Object previousApplied = parseCtData(ctDataClass, data.m_128461_(APPLIED_OVERRIDE_JSON));
					if (previousApplied != null) {
						Object updatedBase = cloneCtData(ctDataClass, currentOverride);
						restorePerfectBodyOwnedFields(ctDataClass, abilityClass, rankClass, updatedBase, baseData, previousApplied);
						baseData = updatedBase;
						data.m_128379_(HAD_ORIGINAL_OVERRIDE, true);
						data.m_128359_(ORIGINAL_OVERRIDE_JSON, serializeCtData(ctDataClass, baseData));
					}
				}
			}

			// Perfect Body values are always applied to a clone of the base, so the stored base
			// keeps the unmodified stats.
			Object perfectBodyData = cloneCtData(ctDataClass, baseData);
			applyPerfectBodyOwnedFields(ctDataClass, abilityClass, rankClass, perfectBodyData, technique, false);
			// The applied snapshot is serialized after JJRB normalizes it, so it can match the
			// override it reads back later.
			configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, perfectBodyData);
			data.m_128359_(APPLIED_OVERRIDE_JSON, serializeCtData(ctDataClass, perfectBodyData));
			managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, perfectBodyData);
			pushJjrbSync(uuid);
			return true;
		} catch (Exception | LinkageError exception) {
			// While active, the snapshots are still needed to restore the original stats later.
			if (!data.m_128471_(ACTIVE)) {
				data.m_128473_(HAD_ORIGINAL_OVERRIDE);
				data.m_128473_(ORIGINAL_OVERRIDE_JSON);
				data.m_128473_(APPLIED_OVERRIDE_JSON);
			}
			warnAboutJjrb(exception);
			return false;
		}
	}

	/**
	 * Example: 1.0 becomes 1.0 / 1.2 ≈ 0.833; 0.1 becomes 0.083 and is raised to 0.1. Non-finite
	 * or non-positive values are returned unchanged.
	 */
	private static double reduceChargeTimeMultiplier(double normalMultiplier) {
		if (!Double.isFinite(normalMultiplier) || normalMultiplier <= 0.0)
			return normalMultiplier;
		return Math.max(MINIMUM_CHARGE_TIME_MULTIPLIER, normalMultiplier / PERFECT_BODY_CHARGE_SPEED);
	}

	/**
	 * Older data may have a base snapshot but no applied one; the legacy values are rebuilt from
	 * the base so the merge and restore can still recognise them.
	 */
	private static boolean migratePerfectBodyOverride(ServerPlayer player, int technique, CompoundTag data) {
		try {
			if (!data.m_128425_(APPLIED_OVERRIDE_JSON, Tag.TAG_STRING) && data.m_128425_(ORIGINAL_OVERRIDE_JSON, Tag.TAG_STRING)) {
				Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
				Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
				Class<?> rankClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
				Object base = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_OVERRIDE_JSON));
				if (base != null) {
					Object oldApplied = cloneCtData(ctDataClass, base);
					applyPerfectBodyOwnedFields(ctDataClass, abilityClass, rankClass, oldApplied, technique, true);
					data.m_128359_(APPLIED_OVERRIDE_JSON, serializeCtData(ctDataClass, oldApplied));
				}
			}
			// After any rebuild, the normal apply path merges and writes the current-format
			// override.
			return applyPerfectBodyJjrbOverride(player, technique, data);
		} catch (Throwable exception) {
			warnAboutJjrb(exception);
			return false;
		}
	}

	/**
	 * Puts back the base values only in fields that still hold what Perfect Body applied, keeping
	 * any outside edits made since.
	 */
	private static void restoreOriginalJjrbOverride(ServerPlayer player, CompoundTag data) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.m_20148_();
			Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
			Class<?> rankClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
			int technique = data.m_128451_(ACTIVATION_TECHNIQUE);
			Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, technique);
			Object base = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_OVERRIDE_JSON));
			Object applied = parseCtData(ctDataClass, data.m_128461_(APPLIED_OVERRIDE_JSON));
			// When the live override or either snapshot is missing, nothing is changed; a missing
			// snapshot reads as an empty string and parses to null.
			if (current == null || base == null || applied == null)
				return;
			Object restored = cloneCtData(ctDataClass, current);
			restorePerfectBodyOwnedFields(ctDataClass, abilityClass, rankClass, restored, base, applied);
			String restoredJson = serializeCtData(ctDataClass, restored);
			String baseJson = serializeCtData(ctDataClass, base);
			// If there was no override before and the restore lands exactly on the base, the
			// override is removed; otherwise the restored data is set.
			if (!data.m_128471_(HAD_ORIGINAL_OVERRIDE) && restoredJson.equals(baseJson))
				managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
			else
				managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
			pushJjrbSync(uuid);
		} catch (Exception | LinkageError exception) {
			warnAboutJjrb(exception);
		}
	}

	/**
	 * Round-trips through JSON with a deep copy, so the clone shares no JSON tree with the source.
	 */
	private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
		JsonObject json = (JsonObject) ctDataClass.getMethod("toJson").invoke(source);
		return ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, json.deepCopy());
	}

	/**
	 * The JSON text is stored in NBT and also compared as a string to detect outside changes.
	 */
	private static String serializeCtData(Class<?> ctDataClass, Object source) throws Exception {
		return ctDataClass.getMethod("toJson").invoke(source).toString();
	}

	/**
	 * Null or empty input gives null rather than an exception; malformed JSON still throws.
	 */
	private static Object parseCtData(Class<?> ctDataClass, String json) throws Exception {
		if (json == null || json.isEmpty())
			return null;
		return ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, JsonParser.parseString(json).getAsJsonObject());
	}

	/**
	 * legacy selects the older format: speed 1.30 and charge times cut by 0.2 (floored at 0.1),
	 * with no Ishigori exception; otherwise speed 1.15 and charge times divided by 1.2.
	 */
	private static void applyPerfectBodyOwnedFields(Class<?> ctDataClass, Class<?> abilityClass, Class<?> rankClass, Object target, int technique, boolean legacy) throws Exception {
		Method setCe = ctDataClass.getMethod("setCeMaxForRank", rankClass, double.class);
		Method setSpeed = ctDataClass.getMethod("setSpeedForRank", rankClass, double.class);
		Method setDamage = ctDataClass.getMethod("setDamageForRank", rankClass, double.class);
		// Every rank constant is overwritten, so per-rank differences in the base are lost in the
		// applied data.
		for (Object rank : rankClass.getEnumConstants()) {
			setCe.invoke(target, rank, PERFECT_BODY_CE_MAX);
			setSpeed.invoke(target, rank, legacy ? 1.30 : PERFECT_BODY_SPEED);
			setDamage.invoke(target, rank, PERFECT_BODY_DAMAGE);
		}

		List<?> abilities = (List<?>) ctDataClass.getMethod("getAbilities").invoke(target);
		Method getCharge = abilityClass.getMethod("getChargeTimeMultiplier");
		Method setCharge = abilityClass.getMethod("setChargeTimeMultiplier", double.class);
		Method getShiftCharge = abilityClass.getMethod("getShiftChargeTimeMultiplier");
		Method setShiftCharge = abilityClass.getMethod("setShiftChargeTimeMultiplier", double.class);
		// Ishigori keeps its normal charge times outside the legacy format
		if (!legacy && technique == ISHIGORI_TECHNIQUE)
			return;
		for (Object ability : abilities) {
			// Only physical abilities, and shift variants that are physical, get faster charge
			// times; the setters act on the abilities returned by getAbilities.
			if ((boolean) abilityClass.getMethod("isPhysical").invoke(ability)) {
				double value = ((Number) getCharge.invoke(ability)).doubleValue();
				setCharge.invoke(ability, legacy ? Math.max(MINIMUM_CHARGE_TIME_MULTIPLIER, value - 0.2) : reduceChargeTimeMultiplier(value));
			}
			if ((boolean) abilityClass.getMethod("hasShiftVariant").invoke(ability) && (boolean) abilityClass.getMethod("isShiftPhysical").invoke(ability)) {
				double value = ((Number) getShiftCharge.invoke(ability)).doubleValue();
				setShiftCharge.invoke(ability, legacy ? Math.max(MINIMUM_CHARGE_TIME_MULTIPLIER, value - 0.2) : reduceChargeTimeMultiplier(value));
			}
		}
	}

	/**
	 * Restores the three rank stats and both charge multipliers, the fields
	 * applyPerfectBodyOwnedFields writes.
	 */
	private static void restorePerfectBodyOwnedFields(Class<?> ctDataClass, Class<?> abilityClass, Class<?> rankClass, Object target, Object base, Object applied) throws Exception {
		restoreOwnedRankStat(ctDataClass, rankClass, target, base, applied, "getCeMaxForRank", "setCeMaxForRank");
		restoreOwnedRankStat(ctDataClass, rankClass, target, base, applied, "getSpeedForRank", "setSpeedForRank");
		restoreOwnedRankStat(ctDataClass, rankClass, target, base, applied, "getDamageForRank", "setDamageForRank");
		restoreOwnedAbilityChargeFields(ctDataClass, abilityClass, target, base, applied);
	}

	/**
	 * Per rank: a target value equal to the applied value is still Perfect Body's and gets the
	 * base value back. Example: base 2000, applied 4000; target 4000 becomes 2000, target 3000
	 * stays 3000.
	 */
	private static void restoreOwnedRankStat(Class<?> ctDataClass, Class<?> rankClass, Object target, Object base, Object applied, String getterName, String setterName) throws Exception {
		Method getter = ctDataClass.getMethod(getterName, rankClass);
		Method setter = ctDataClass.getMethod(setterName, rankClass, double.class);
		for (Object rank : rankClass.getEnumConstants()) {
			double targetValue = ((Number) getter.invoke(target, rank)).doubleValue();
			double appliedValue = ((Number) getter.invoke(applied, rank)).doubleValue();
			if (sameNumber(targetValue, appliedValue))
				setter.invoke(target, rank, ((Number) getter.invoke(base, rank)).doubleValue());
		}
	}

	/**
	 * Abilities are matched by id across the three data sets; a duplicate id keeps the last one
	 * listed.
	 */
	private static void restoreOwnedAbilityChargeFields(Class<?> ctDataClass, Class<?> abilityClass, Object target, Object base, Object applied) throws Exception {
		Method getId = abilityClass.getMethod("getAbilityId");
		Method getCharge = abilityClass.getMethod("getChargeTimeMultiplier");
		Method setCharge = abilityClass.getMethod("setChargeTimeMultiplier", double.class);
		Method getShift = abilityClass.getMethod("getShiftChargeTimeMultiplier");
		Method setShift = abilityClass.getMethod("setShiftChargeTimeMultiplier", double.class);
		Map<Integer, Object> baseById = new HashMap<>();
		Map<Integer, Object> appliedById = new HashMap<>();
		for (Object ability : (List<?>) ctDataClass.getMethod("getAbilities").invoke(base))
			baseById.put(((Number) getId.invoke(ability)).intValue(), ability);
		for (Object ability : (List<?>) ctDataClass.getMethod("getAbilities").invoke(applied))
			appliedById.put(((Number) getId.invoke(ability)).intValue(), ability);

		for (Object ability : (List<?>) ctDataClass.getMethod("getAbilities").invoke(target)) {
			int id = ((Number) getId.invoke(ability)).intValue();
			Object baseAbility = baseById.get(id);
			Object appliedAbility = appliedById.get(id);
			// Abilities missing from either snapshot, such as ones added after activation, are
			// left as they are.
			if (baseAbility == null || appliedAbility == null)
				continue;
			double currentCharge = ((Number) getCharge.invoke(ability)).doubleValue();
			double appliedCharge = ((Number) getCharge.invoke(appliedAbility)).doubleValue();
			if (sameNumber(currentCharge, appliedCharge))
				setCharge.invoke(ability, ((Number) getCharge.invoke(baseAbility)).doubleValue());
			double currentShift = ((Number) getShift.invoke(ability)).doubleValue();
			double appliedShift = ((Number) getShift.invoke(appliedAbility)).doubleValue();
			if (sameNumber(currentShift, appliedShift))
				setShift.invoke(ability, ((Number) getShift.invoke(baseAbility)).doubleValue());
		}
	}

	/**
	 * Uses a tolerance of 1e-7 so values that went through JSON and arithmetic still compare
	 * equal.
	 */
	private static boolean sameNumber(double first, double second) {
		return Math.abs(first - second) < 1.0E-7;
	}

	/**
	 * Asks JJRB to send the updated override to the player if they are online.
	 */
	private static void pushJjrbSync(UUID uuid) throws ReflectiveOperationException {
		Class<?> syncClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
		syncClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
	}

	private static void warnAboutJjrb(Throwable exception) {
		if (!jjrbWarningPrinted) {
			jjrbWarningPrinted = true;
			LOGGER.error("Perfect Body could not access the Jujutsu Rebalanced API.", exception);
		}
	}

	private static void sendError(ServerPlayer player, String message) {
		player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), false);
	}

	/**
	 * Creates and stores any missing container on the way, so writes to the returned compound
	 * persist on the player.
	 */
	private static CompoundTag getPerfectBodyData(Player player) {
		CompoundTag persistentRoot = player.getPersistentData();
		CompoundTag persisted;
		if (persistentRoot.m_128425_(PERSISTED_PLAYER_DATA, Tag.TAG_COMPOUND))
			persisted = persistentRoot.m_128469_(PERSISTED_PLAYER_DATA);
		else {
			persisted = new CompoundTag();
			persistentRoot.m_128365_(PERSISTED_PLAYER_DATA, persisted);
		}
		if (!persisted.m_128425_(DATA_ROOT, Tag.TAG_COMPOUND))
			persisted.m_128365_(DATA_ROOT, new CompoundTag());
		return persisted.m_128469_(DATA_ROOT);
	}

	/**
	 * Removing the whole compound drops the flag, the counters and both snapshots in one step.
	 */
	private static void clearPerfectBodyData(Player player) {
		CompoundTag persistentRoot = player.getPersistentData();
		if (!persistentRoot.m_128425_(PERSISTED_PLAYER_DATA, Tag.TAG_COMPOUND))
			return;
		CompoundTag persisted = persistentRoot.m_128469_(PERSISTED_PLAYER_DATA);
		persisted.m_128473_(DATA_ROOT);
	}
}
