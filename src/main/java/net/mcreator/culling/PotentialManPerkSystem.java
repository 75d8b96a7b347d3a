/*
 * Applies the potential_man perk on the server. It lowers the domain mastery requirement and
 * domain cooldowns, refunds part of a native technique's cost, tops up fame and grants grade
 * advancements. It also patches another mod's ability costs through reflection. Per-player state
 * lives in the PlayerPersisted/CullingPotentialMan compound of persistent data: data() drops the
 * fame baseline when the perk roll changes, and the compound is copied onto the new entity on
 * clone. Player ticks call updateCosts to rewrite cost and cooldown fields while the perk is held,
 * and to restore them once it is lost. Logout also restores them, as does a change of technique.
 * The in-memory maps keyed by UUID are cleared on clone, logout and server stop.
 */
package net.mcreator.culling;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PotentialManPerkSystem {
	private static final String PERK = "potential_man";
	private static final String PERSISTED = "PlayerPersisted";
	private static final String ROOT = "CullingPotentialMan";
	/**
	 * Last display state pushed for each player, so updateDisplay runs only when the player
	 * object, roll or presence changes.
	 */
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
	/**
	 * Player object and server tick of the last refund, so several effect additions within one
	 * tick refund only once.
	 */
	private static final Map<UUID, NativeRefund> GETO_REFUNDS = new HashMap<>();
	private static final StackWalker CALLERS = StackWalker.getInstance();
	/**
	 * Reflective handles built on the first updateCosts call; if construction throws, this stays
	 * null and the lookup is retried on the next call.
	 */
	private static Access access;
	/**
	 * Limits logging to the first failure; it is static and is not reset on server stop.
	 */
	private static boolean warned;

	private PotentialManPerkSystem() {
	}

	/**
	 * Creates both nested compounds (NBT type 10) when missing. It clears FameTotal whenever the
	 * stored Roll is absent or differs from the current roll, so a new roll restarts fame
	 * accounting. With no perk state, Roll is left untouched.
	 */
	private static CompoundTag data(ServerPlayer player) {
		var persisted = player.getPersistentData();
		if (!persisted.m_128425_(PERSISTED, 10))
			persisted.m_128365_(PERSISTED, new CompoundTag());
		var player_data = persisted.m_128469_(PERSISTED);
		if (!player_data.m_128425_(ROOT, 10))
			player_data.m_128365_(ROOT, new CompoundTag());
		var data = player_data.m_128469_(ROOT);
		var state = CullingPerkSystem.state(player);
		if (state != null && (!data.m_128403_("Roll") || !state.roll().equals(data.m_128342_("Roll")))) {
			data.m_128473_("FameTotal");
			data.m_128362_("Roll", state.roll());
		}
		return data;
	}

	public static double domainMasteryRequired(ServerPlayer player) {
		return CullingPerkSystem.hasPerk(player, PERK) ? 3500.0D : 5000.0D;
	}

	/**
	 * With the perk and a positive cooldown, it subtracts 400 ticks with a floor of 1; for
	 * technique 27 the input is first capped at 2000. Example: 2600 on technique 27 becomes 2000,
	 * then 1600; 300 on any technique becomes max(1, -100) = 1.
	 */
	public static int domainCooldownTicks(ServerPlayer player, int original) {
		if (!CullingPerkSystem.hasPerk(player, PERK) || original <= 0)
			return original;
		int base = BindingVowContext.getTechnique(player) == 27 ? Math.min(original, 2000) : original;
		return Math.max(1, base - 400);
	}

	/**
	 * True when any frame on the current call stack belongs to the native start procedure, meaning
	 * the effect is being added from inside it.
	 */
	private static boolean nativeGetoStart() {
		return CALLERS.walk(frames -> frames
				.anyMatch(frame -> frame.getClassName().equals("net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure")));
	}

	// Refunds a fifth of the selected technique's cost when the native technique start applies the effect.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void nativeGetoDomainStarted(MobEffectEvent.Added event) {
		// Proceeds only for a server player who passes the state checks and has technique 18 with
		// the perk. The persistent skill value must also equal 1820, the added effect must be
		// jujutsucraft:cursed_technique, and the call must come from the native start procedure.
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6084_() || player.m_7500_()
				|| player.m_5833_() || BindingVowContext.getTechnique(player) != 18 || !CullingPerkSystem.hasPerk(player, PERK)
				|| player.getPersistentData().m_128459_("skill") != 1820.0D
				|| !new ResourceLocation("jujutsucraft", "cursed_technique").equals(ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_()))
				|| !nativeGetoStart())
			return;
		// Holding the sword_okkotsu_yuta item in the main hand skips the refund.
		if (new ResourceLocation("jujutsucraft", "sword_okkotsu_yuta").equals(ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_())))
			return;
		int tick = player.f_8924_.m_129921_();
		var old = GETO_REFUNDS.get(player.m_20148_());
		// A repeat for the same player object on the same tick returns early, keeping the 20%
		// refund to one per start.
		if (old != null && old.player() == player && old.tick() == tick)
			return;
		try {
			// Yields NaN when the player has no variables capability. Non-finite or nonpositive
			// costs are skipped before anything is recorded. Example: a cost of 500 grants 100
			// bonus energy.
			double success = NativeGetoCost.read(player);
			if (!Double.isFinite(success) || success <= 0) {
				return;
			}
			GETO_REFUNDS.put(player.m_20148_(), new NativeRefund(player, tick));
			BlackFlashZoneSystem.grantBonusCursedEnergy(player, success * 0.2);
		} catch (ReflectiveOperationException | LinkageError exception) {
			warn(exception);
		}
	}

	private record NativeRefund(ServerPlayer player, int tick) {
	}

	/**
	 * Looks up the capability and field on the first read. selectedCost is assigned before
	 * capability, so if the capability lookup fails the whole lookup repeats on the next call.
	 */
	private static final class NativeGetoCost {
		private static Capability<?> capability;
		private static Field selectedCost;

		private static double read(ServerPlayer player) throws ReflectiveOperationException {
			if (capability == null) {
				Class<?> owner = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
				Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");
				selectedCost = vars.getField("PlayerSelectCurseTechniqueCost");
				capability = (Capability<?>) owner.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			}
			Object vars = player.getCapability(capability).resolve().orElse(null);
			return vars == null ? Double.NaN : selectedCost.getDouble(vars);
		}
	}

	/**
	 * Without the perk, it drops FameTotal and returns visible unchanged. With it, total is
	 * visible plus a nonnegative bank, and any rise above the stored FameTotal is paid out again
	 * and added to the stored total. Example: stored 100, visible 120, bank 0 gives total 120,
	 * paid 20, stored 140, returned 140. The first call only stores the baseline and pays nothing.
	 */
	public static double adjustedFame( ServerPlayer player, double visible, double bank) {
		if (!CullingPerkSystem.hasPerk(player, PERK)) {
			player.getPersistentData().m_128469_(PERSISTED).m_128469_(ROOT).m_128473_("FameTotal");
			return visible;
		}
		var data = data(player);
		// Non-finite input discards the baseline, so the next finite call starts fresh without a
		// payout.
		if (!Double.isFinite(visible) || !Double.isFinite(bank)) {
			data.m_128473_("FameTotal");
			return visible;
		}
		var total = Math.max(0.0D, visible + Math.max(0.0D, bank));
		var paid = data.m_128425_("FameTotal", 6) ? Math.max(0.0D, total - data.m_128459_("FameTotal")) : 0.0D;
		total += paid;
		data.m_128347_("FameTotal", total);
		return visible + paid;
	}

	public static void resetStartingFame(ServerPlayer player) {
		data(player).m_128473_("FameTotal");
	}

	/**
	 * Looks up the advancement under the jujutsucraft namespace; a missing advancement counts as
	 * not done.
	 */
	private static boolean has(ServerPlayer player, String path) {
		var advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("jujutsucraft", path));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	/**
	 * Awards criteria from a copy of their names until the progress reports done; a missing
	 * advancement is ignored.
	 */
	private static void grant(ServerPlayer player, String path) {
		var advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("jujutsucraft", path));
		if (advancement == null)
			return;
		var progress = player.m_8960_().m_135996_(advancement);
		for (String criterion : List.copyOf(advancement.m_138325_().keySet())) {
			if (!progress.m_8193_())
				player.m_8960_().m_135988_(advancement, criterion);
		}
	}

	/**
	 * Grants the highest grade whose fame threshold and visible-rank requirement both hold.
	 * Thresholds are scaled by difficulty, with negatives treated as 0, and capped blocks only the
	 * special grade. Example: difficulty 2, fame 6000, visible 8 fails special (needs rank 10) and
	 * passes grade 1 (5500). Difficulty 0 makes every threshold 0, so any nonnegative fame reaches
	 * at least sorcerer_grade_1_semi.
	 */
	public static void promoteAfterBonus( ServerPlayer player, double fame,
			int difficulty, boolean capped) {
		double multiplier = Math.max(0, difficulty);
		// Visible rank comes from the highest fame advancement held, checked from highest to
		// lowest: 10, 8, 6, 4, otherwise 0.
		int visible = has(player, "fame_special") ? 10
				: has(player, "fame_1") ? 8 : has(player, "fame_2") ? 6 : has(player, "fame_3") ? 4 : 0;
		if (!capped && fame >= 4_000.0D * multiplier && visible >= 10) {
			grant(player, "sorcerer_grade_special");
		} else if (fame >= 2_750.0D * multiplier && visible >= 8) {
			grant(player, "sorcerer_grade_1");
		} else if (fame >= 1_750.0D * multiplier) {
			grant(player, "sorcerer_grade_1_semi");
		} else if (fame >= 1_000.0D * multiplier && visible >= 6) {
			grant(player, "sorcerer_grade_2");
		} else if (fame >= 500.0D * multiplier) {
			grant(player, "sorcerer_grade_2_semi");
		} else if (fame >= 200.0D * multiplier && visible >= 4) {
			grant(player, "sorcerer_grade_3");
		} else if (fame >= 50.0D * multiplier) {
			grant(player, "sorcerer_grade_4");
		}
	}

	/**
	 * Cost patching runs in both tick phases; advancement and display handling run only at END.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer player))
			return;
		boolean active = CullingPerkSystem.hasPerk(player, PERK);
		boolean present = player.m_6084_() && !player.m_213877_() && !player.m_5833_();
		// A non-empty Costs compound means patches are still stored, so costs keep being restored
		// after the perk is lost.
		boolean movement = !player.getPersistentData().m_128469_(PERSISTED).m_128469_(ROOT).m_128469_("Costs").m_128456_();
		try {
			if (active || movement)
				updateCosts(player, active);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			warn(exception);
		}
		if (event.phase != TickEvent.Phase.END)
			return;
		var old = DISPLAYS.get(player.m_20148_());
		// Grants on the first tick seen, for a new player object, and then every 20 ticks.
		if (active && present && (old == null || old.player != player || player.f_19797_ % 20 == 0))
			grant(player, "mastery_falling_blossom_emotion");
		var state = CullingPerkSystem.state(player);
		// Losing the perk or its state clears the display once, when an entry was present.
		if (!active || state == null) {
			if (DISPLAYS.remove(player.m_20148_()) != null)
				CullingPerkSystem.clearDisplay(player, PERK);
			return;
		}
		if (old == null || old.player != player || !old.roll.equals(state.roll()) || old.active != present) {
			CullingPerkSystem.updateDisplay(player, PERK, present, 0, 0, 0);
			DISPLAYS.put(player.m_20148_(), new Display(player, state.roll(), present));
		}
	}

	@SubscribeEvent
	public static void changed(CullingPerkSystem.Changed event) {
		GradeCapCommand.reconcileNow(event.player());
	}

	/**
	 * Identifies an ability by both numbers, for example abilityId 3 and skillId 7 give
	 * "id3skill7".
	 */
	private static String key(JsonObject ability) {
		return "id" + ability.get("abilityId").getAsInt() + "skill" + ability.get("skillId").getAsInt();
	}

	/**
	 * Tolerance of 1e-7 so a value this code wrote earlier is recognised after passing through
	 * JSON.
	 */
	private static boolean same(double left, double right) {
		return Math.abs(left - right) < 0.0000001D;
	}

	/**
	 * If the JSON value still equals the last Applied value, the stored Original is reused, so
	 * repeated ticks don't compound the reduction; any other value becomes the new original. Cost
	 * becomes 80%; a positive cooldown drops by 400 ticks with a floor of 1. Example: cost 50 is
	 * applied as 40, and the next tick reads 40, keeps original 50 and writes 40 again. Missing,
	 * negative or non-finite values are skipped.
	 */
	private static void field(
			JsonObject json, CompoundTag owner, String field, boolean cooldown) {
		if (!json.has(field))
			return;
		var current = json.get(field).getAsDouble();
		if (!Double.isFinite(current) || current < 0.0D)
			return;
		var fields = owner.m_128469_(field);
		var original = fields.m_128425_("Applied", 6) && same(current, fields.m_128459_("Applied"))
				? fields.m_128459_("Original") : current;
		var value = cooldown ? original > 0.0D ? Math.max(1.0D, original - 400.0D) : original : original * 0.8D;
		fields.m_128347_("Original", original);
		fields.m_128347_("Applied", value);
		owner.m_128365_(field, fields);
		json.addProperty(field, value);
	}

	private static void variant(JsonObject json, CompoundTag stored) {
		field(json, stored, "cost", false);
		field(json, stored, "cooldownTicks", true);
	}

	/**
	 * Writes Original back only where the JSON still holds the Applied value; fields changed
	 * elsewhere since are left as they are.
	 */
	private static void restoreVariant(JsonObject json, CompoundTag stored) {
		for (var field : List.of("cost", "cooldownTicks")) {
			var fields = stored.m_128469_(field);
			if (json.has(field) && fields.m_128425_("Applied", 6) && same(json.get(field).getAsDouble(), fields.m_128459_("Applied")))
				json.addProperty(field, fields.m_128459_("Original"));
		}
	}

	/**
	 * Reads the player's current technique data and patches only the abilities whose select index
	 * for that technique is 20, writing an override when anything changed. Without the perk, it
	 * only restores an existing override. An override for a different technique number is restored
	 * first and then re-read.
	 */
	private static void updateCosts( ServerPlayer player, boolean active)
			throws ReflectiveOperationException {
		var api = api();
		var patches = data(player).m_128469_("Costs");
		// Puts the compound back so that one created by the lookup stays in the persistent tree.
		data(player).m_128365_("Costs", patches);
		var override = api.get.invoke(null, player.m_20148_());
		if (!active) {
			if (override != null)
				restoreCosts(player, api, override, patches);
			return;
		}
		int technique = ((Number) api.technique.invoke(null, player)).intValue();
		if (override != null && ((Number) api.number.invoke(override)).intValue() != technique) {
			restoreCosts(player, api, override, patches);
			override = api.get.invoke(null, player.m_20148_());
		}
		var current = api.current.invoke(null, player);
		if (current == null)
			return;
		var json = api.json(current);
		// Edits go into the copy; json stays as the baseline for detecting change.
		var desired = json.deepCopy();
		var owner = patches.m_128469_(Integer.toString(technique));
		var fields = owner.m_128469_("Fields");
		boolean touched = false;
		for (var element : desired.getAsJsonArray("abilities")) {
			var ability = element.getAsJsonObject();
			var select = (Number) api.select.invoke(api.abilityFromJson.invoke(null, ability), technique);
			if (select.intValue() != 20)
				continue;
			touched = true;
			var entry = fields.m_128469_(key(ability));
			var normal = entry.m_128469_("Normal");
			variant(ability, normal);
			entry.m_128365_("Normal", normal);
			if (ability.has("shiftVariant")) {
				var stored = entry.m_128469_("Shift");
				variant(ability.getAsJsonObject("shiftVariant"), stored);
				entry.m_128365_("Shift", stored);
			}
			fields.m_128365_(key(ability), entry);
		}
		// No write happens when no ability matched or the values already hold.
		if (!touched || json.equals(desired))
			return;
		// Stored only on the first patch per technique. MadeOverride records that no override
		// existed before, which lets restoreCosts remove the override rather than rewrite it.
		if (!owner.m_128441_("OriginalJson")) {
			owner.m_128359_("OriginalJson", json.toString());
			owner.m_128379_("MadeOverride", override == null);
		}
		owner.m_128365_("Fields", fields);
		// Built by a fromJson/toJson round trip, so it has the same serialised form that
		// restoreCosts compares against.
		if (owner.m_128461_("AppliedJson").isEmpty())
			owner.m_128359_("AppliedJson", api.json(api.fromJson.invoke(null, desired)).toString());
		patches.m_128365_(Integer.toString(technique), owner);
		api.write(player, desired);
	}

	private static void restoreCosts( ServerPlayer player, Access api,
			Object override, CompoundTag patches) throws ReflectiveOperationException {
		var technique = Integer.toString(((Number) api.number.invoke(override)).intValue());
		var owner = patches.m_128469_(technique);
		var fields = owner.m_128469_("Fields");
		if (!owner.m_128441_("OriginalJson"))
			return;
		var current = api.json(override);
		// When this code created the override and it is unchanged since, the override is removed,
		// the removal is synced, and the technique's records are dropped.
		if (owner.m_128471_("MadeOverride") && current.toString().equals(owner.m_128461_("AppliedJson"))) {
			api.remove.invoke(null, player.m_20148_());
			api.sync.invoke(null, player.m_20148_());
			patches.m_128473_(technique);
			return;
		}
		var json = current.deepCopy();
		for (var element : json.getAsJsonArray("abilities")) {
			var ability = element.getAsJsonObject();
			var entry = fields.m_128469_(key(ability));
			restoreVariant(ability, entry.m_128469_("Normal"));
			if (ability.has("shiftVariant"))
				restoreVariant(ability.getAsJsonObject("shiftVariant"), entry.m_128469_("Shift"));
		}
		// Writes and forgets the records only if at least one ability in the override has a stored
		// entry; otherwise the records are kept.
		boolean stored = false;
		for (var element : json.getAsJsonArray("abilities")) {
			if (fields.m_128425_(key(element.getAsJsonObject()), 10)) {
				stored = true;
				break;
			}
		}
		if (!stored)
			return;
		if (!current.equals(json))
			api.write(player, json);
		patches.m_128473_(technique);
	}

	private static Access api() throws ReflectiveOperationException {
		if (access == null)
			access = new Access();
		return access;
	}

	/**
	 * Resolves every class and method in field initialisers, so construction throws
	 * ReflectiveOperationException when any of them is absent.
	 */
	private static final class Access {
		final Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
		final Class<?> ability = Class.forName("com.jujutsurebalanced.data.AbilityData");
		final Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
		final Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
		final Method get = manager.getMethod("getOverride", UUID.class);
		final Method remove = manager.getMethod("removeOverride", UUID.class);
		final Method current = resolver.getMethod("getCurrentCtForPlayer", Entity.class);
		final Method technique = resolver.getMethod("getCurrentTechniqueNumber", Entity.class);
		final Method number = ct.getMethod("getTechniqueNumber");
		final Method toJson = ct.getMethod("toJson");
		final Method fromJson = ct.getMethod("fromJson", JsonObject.class);
		final Method set = manager.getMethod("setOverride", UUID.class, ct);
		final Method abilityFromJson = ability.getMethod("fromJson", JsonObject.class);
		final Method select = ability.getMethod("getSelectIndex", int.class);
		final Method sync = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket")
				.getMethod("pushToUuidIfOnline", UUID.class);

		Access() throws ReflectiveOperationException {
		}

		JsonObject json(Object value) throws ReflectiveOperationException {
			return (JsonObject) toJson.invoke(value);
		}

		/**
		 * Sets the override and then pushes it to the player if they are online.
		 */
		void write( ServerPlayer player, JsonObject json) throws ReflectiveOperationException {
			set.invoke(null, player.m_20148_(), fromJson.invoke(null, json));
			sync.invoke(null, player.m_20148_());
		}
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		var old = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
		if (old.m_128425_(ROOT, 10)) {
			var entity_data = event.getEntity().getPersistentData();
			if (!entity_data.m_128425_(PERSISTED, 10))
				entity_data.m_128365_(PERSISTED, new CompoundTag());
			entity_data.m_128469_(PERSISTED).m_128365_(ROOT, old.m_128469_(ROOT).m_6426_());
		}
		DISPLAYS.remove(event.getOriginal().m_20148_());
		GETO_REFUNDS.remove(event.getOriginal().m_20148_());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			try {
				updateCosts(player, false);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
				warn(exception);
			}
		}
		DISPLAYS.remove(event.getEntity().m_20148_());
		GETO_REFUNDS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		DISPLAYS.clear();
		GETO_REFUNDS.clear();
	}

	private static void warn(Throwable exception) {
		if (!warned) {
			warned = true;
			LogUtils.getLogger().error("[Culling] Potential Man update failed.", exception);
		}
	}

	private record Display(ServerPlayer player, UUID roll, boolean active) {
	}
}
