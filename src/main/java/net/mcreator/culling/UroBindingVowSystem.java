/*
 * Gives players whose technique number is URO three Binding Vow behaviours, driven by tick and
 * event handlers that share static per-player maps and persistent-data keys. While the
 * domain_expansion effect is active, applyFreeCost reflectively rewrites the player's override in
 * the JJRB data classes so the THIN_ICE ability and its shift variant cost zero, and it records
 * enough JSON for restoreCost to undo this later. The THIN_ICE hold is counted at the end of each
 * player tick and forced off after MAX_HOLD ticks; while the ability charges, a forward grab runs
 * and ThinWallBreaking clears thin walls ahead of the bodies. While perfect-guarding, nearby
 * projectiles are queued in RETURN_SHOTS and sent back at their owners at the end of the server
 * tick, and direct hits are cancelled and dealt back to the attacker. Death, logout, clone,
 * dimension change and server shutdown restore the cost and clear the static state.
 */
package net.mcreator.culling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/// Binding Vow layer for Uro's Thin Ice Breaker: free cost during domain
/// expansion, a limited hold with a forward grab that breaks thin walls, and
/// reflection of attacks and projectiles while perfectly guarding.
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UroBindingVowSystem {
	/**
	 * Technique number matched against BindingVowContext.getTechnique and passed to the config
	 * lookup; hasUro compares the player variables against the same value written as 38.0.
	 */
	private static final int URO = 38;

	/**
	 * Skill id matched against the active skill and against the "skillId" or "abilityId" entries
	 * in the override JSON.
	 */
	private static final int THIN_ICE = 3810;
	/**
	 * Counted in end-of-tick increments while PRESS_Z stays set, so the 60th consecutive held tick
	 * triggers the forced release.
	 */
	private static final int MAX_HOLD = 60;
	/**
	 * Identifies this grab to CullingGrabProcedure so release and executeForward act only on the
	 * grab this class owns.
	 */
	private static final String GRAB_KEY = "uro_thin_ice_breaker";
	/**
	 * Used both for the grab itself and for the shifted body box in breakThinWalls, so the wall
	 * check covers the spot where the carried body is held.
	 */
	private static final double GRAB_FRONT_DISTANCE = 4.75;

	// Persistent-data keys tracking the free-cost override.
	private static final String LOCK = "CullingUroFreeThinIceActive";
	/**
	 * True when some override existed before ours; decides whether restoreCost puts ORIGINAL back
	 * or removes the override.
	 */
	private static final String HAD_OVERRIDE = "CullingUroFreeThinIceHadOverride";
	/**
	 * JSON to restore; empty when no override existed, which sends restoreCost to removeOverride.
	 */
	private static final String ORIGINAL = "CullingUroFreeThinIceOriginalJson";
	/**
	 * The URO technique JSON with its real costs, before zeroing; restoreNativeCosts copies costs
	 * back from it.
	 */
	private static final String BASELINE = "CullingUroFreeThinIceBaselineJson";
	/**
	 * JSON of the override as read back after normalization, so sameJson can tell whether our
	 * override is still the one in place.
	 */
	private static final String APPLIED = "CullingUroFreeThinIceAppliedJson";
	/**
	 * Set before set and sync and cleared after them; if sync throws it stays true and the next
	 * applyFreeCost call finishes the sync.
	 */
	private static final String SYNC_PENDING = "CullingUroFreeThinIceSyncPending";

	private static final TagKey<Block> BARRIER = BlockTags.create(new ResourceLocation("jujutsucraft", "barrier"));
	/**
	 * Entity types in this tag count as projectiles even when they are not Projectile instances.
	 */
	private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
	/**
	 * Excludes entities from being moved; onAttack also ignores hits whose direct entity has this
	 * tag.
	 */
	private static final TagKey<EntityType<?>> NO_MOVE = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo_no_move"));
	/**
	 * Damage with this tag is never reflected.
	 */
	private static final TagKey<DamageType> ANIMATION = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge", "animation"));
	/**
	 * Consecutive held ticks per player; removed as soon as the key is released, so the limit
	 * applies to one continuous hold.
	 */
	private static final Map<UUID, Integer> HOLD_TICKS = new HashMap<>();
	/**
	 * Players whose hold hit MAX_HOLD; they stay here until the skill is no longer active, so
	 * pressing again during the same use has no effect.
	 */
	private static final Set<UUID> FORCED_RELEASE = new HashSet<>();
	/**
	 * Per guarding player, projectile UUID to the shot to return; putIfAbsent keeps the owner seen
	 * at first capture.
	 */
	private static final Map<UUID, Map<UUID, ReturnShot>> RETURN_SHOTS = new HashMap<>();
	// Set while reflected damage is dealt so onAttack does not handle it again.
	private static final ThreadLocal<Boolean> REFLECTING = ThreadLocal.withInitial(() -> false);
	/**
	 * Only the first JJRB failure is logged; onServerStopped resets this.
	 */
	private static boolean warnedJjrb;

	private UroBindingVowSystem() {
	}

	/// Makes Thin Ice Breaker free while Uro's domain expansion is active and
	/// restores the cost afterwards; also enforces a forced release of the hold.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerStart(TickEvent.PlayerTickEvent event) {
		// Only the START phase on the server side; this handler runs at HIGHEST priority, ahead of
		// other START handlers of the same event.
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
			return;

		// Free cost needs the player's technique to be URO, the domain_expansion effect present
		// and the "Failed" flag unset.
		boolean free = player.m_6084_() && BindingVowContext.getTechnique(player) == URO
				&& JjcAccess.hasEffect(player, "domain_expansion") && !player.getPersistentData().m_128471_("Failed");
		if (free) {
			// Reassert the override every five ticks in case it was changed elsewhere.
			if (!player.getPersistentData().m_128471_(LOCK) || player.f_19797_ % 5 == 0)
				applyFreeCost(player);
		} else {
			// Returns at once when LOCK is unset, so calling it every non-free tick costs little.
			restoreCost(player);
		}

		// The hold is controlled only while THIN_ICE is the active skill and BindingVowContext
		// reports it active.
		if (player.m_6084_() && BindingVowContext.getActiveSkillId(player) == THIN_ICE
				&& BindingVowContext.isActive(player)) {
			// Clearing PRESS_Z here as well as at tick end keeps a forced release in effect for
			// handlers that run later in this tick.
			if (FORCED_RELEASE.contains(player.m_20148_()))
				player.getPersistentData().m_128379_("PRESS_Z", false);
		} else {
			// Once the skill stops, the count and forced release are forgotten so the next use
			// starts fresh.
			clearHold(player.m_20148_());
		}

		// Re-run every tick while the perfect guard lasts so projectiles arriving later are also
		// queued.
		if (canReflect(player))
			captureOwners(player);
	}

	/// Limits how long Thin Ice Breaker can be held and drives the forward grab
	/// while it is charging.
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerEnd(TickEvent.PlayerTickEvent event) {
		// END phase at LOWEST priority, so the hold count sees PRESS_Z after other handlers have
		// run.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;

		UUID id = player.m_20148_();
		CompoundTag data = player.getPersistentData();
		boolean controlledHold = player.m_6084_() && BindingVowContext.getActiveSkillId(player) == THIN_ICE
				&& BindingVowContext.isActive(player);
		if (controlledHold) {
			// A forced release keeps clearing the key every tick while the skill stays active.
			if (FORCED_RELEASE.contains(id)) {
				data.m_128379_("PRESS_Z", false);
			} else if (!data.m_128471_("PRESS_Z")) {
				HOLD_TICKS.remove(id);
			} else if (HOLD_TICKS.merge(id, 1, Integer::sum) >= MAX_HOLD) {
				FORCED_RELEASE.add(id);
				data.m_128379_("PRESS_Z", false);
			}
		} else {
			clearHold(id);
		}

		// Read after the hold logic, so a forced release on this tick also ends the grab; charging
		// also needs cnt1 to be at most 10.
		boolean charging = player.m_6084_() && !player.m_5833_()
				&& BindingVowContext.getActiveSkillId(player) == THIN_ICE && data.m_128471_("PRESS_Z")
				&& data.m_128459_("cnt1") <= 10;
		if (!charging) {
			// Called on every non-charging tick, so a grab never outlives the charge.
			CullingGrabProcedure.release(player, GRAB_KEY);
			return;
		}

		// Uro uses the stored command vector; others use their current motion.
		Vec3 velocity = hasUro(player)
				? new Vec3(data.m_128459_("x_power"), data.m_128459_("y_power"), data.m_128459_("z_power"))
				: player.m_20184_();
		// Returns the carried entity or null; the block predicate lets the grab pass only blocks
		// canPhaseGrabBlock allows.
		LivingEntity target = CullingGrabProcedure.executeForward(player, velocity, GRAB_KEY, GRAB_FRONT_DISTANCE,
				(pos, block) -> canPhaseGrabBlock(player, pos, block));
		// Walls are broken only while something is actually carried.
		if (target != null)
			breakThinWalls(player, target, velocity);
	}

	private static boolean hasUro(ServerPlayer player) {
		// NaN as the fallback never equals 38.0, so unreadable player variables mean no URO in
		// either slot.
		return JjcAccess.playerNumber(player, "PlayerCurseTechnique", Double.NaN) == 38.0
				|| JjcAccess.playerNumber(player, "PlayerCurseTechnique2", Double.NaN) == 38.0;
	}

	private static void applyFreeCost(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		try {
			Jjrb api = new Jjrb();
			// getOverride result for this player, or null when there is none.
			Object current = api.current(player.m_20148_());
			JsonObject currentJson = current == null ? null : api.json(current);
			// True when our zero-cost override was applied earlier and not yet restored.
			boolean tracking = data.m_128471_(LOCK);

			// Already applied: only finish a pending sync.
			if (tracking && currentJson != null && sameJson(currentJson, data.m_128461_(APPLIED))) {
				// Completes a sync left pending by an earlier call that threw after setting the
				// override.
				if (data.m_128471_(SYNC_PENDING)) {
					api.sync(player.m_20148_());
					data.m_128379_(SYNC_PENDING, false);
				}
				// Returns without touching ORIGINAL or BASELINE, so they keep the values from the
				// first application.
				return;
			}

			// restored becomes the URO JSON with real costs: the current override when it is a URO
			// one, else the config default.
			JsonObject restored;
			if (current != null && api.technique(current) == URO) {
				restored = currentJson.deepCopy();
			} else {
				// Static config lookup by technique number; a null result means there is nothing
				// to make free, so nothing is written.
				Object config = api.config.getMethod("getCtByTechniqueNumber", int.class).invoke(null, URO);
				if (config == null)
					return;
				restored = api.json(config).deepCopy();
			}

			// Without a THIN_ICE ability there is no cost to zero, so tracking keys are left as
			// they were.
			if (nativeAbility(restored) == null)
				return;

			// Tracking while the current override differs from APPLIED means another override
			// replaced ours.
			if (tracking && current != null) {
				// The override was replaced while tracking; remember the replacement.
				if (current != null && api.technique(current) == URO) {
					// A URO replacement may still carry our zeros, so costs are restored from
					// BASELINE before it is kept as ORIGINAL; a zeroed cost with baseline 50 is
					// stored as 50.
					restoreNativeCosts(restored, parse(data.m_128461_(BASELINE)));
					data.m_128379_(HAD_OVERRIDE, true);
					data.m_128359_(ORIGINAL, restored.toString());
				} else {
					data.m_128379_(HAD_OVERRIDE, true);
					// A replacement for another technique is stored unchanged.
					data.m_128359_(ORIGINAL, currentJson.toString());
				}
			} else {
				// First application, or tracking with no override left: HAD_OVERRIDE false and
				// ORIGINAL empty make restoreCost remove the override later.
				data.m_128379_(HAD_OVERRIDE, current != null);
				data.m_128359_(ORIGINAL, currentJson == null ? "" : currentJson.toString());
			}
			// Rewritten on every application so a later restore uses the latest real costs.
			data.m_128359_(BASELINE, restored.toString());

			// Zero the cost of the ability and of its shift variant.
			JsonObject free = restored.deepCopy();
			// Cannot be null: restored passed the nativeAbility check and free is a deep copy of
			// it; addProperty replaces any existing cost.
			JsonObject ability = nativeAbility(free);
			ability.addProperty("cost", 0.0);
			JsonObject shift = shiftVariant(ability);
			if (shift != null)
				shift.addProperty("cost", 0.0);
			// The override object is built from the zeroed JSON and normalized before APPLIED is
			// taken from it, so later comparisons match what getOverride returns.
			Object override = api.fromJson(free);
			api.config.getMethod("normalizeOverrideAbilityIds", api.ct).invoke(null, override);

			// Tracking keys are written before set and sync, so a throw later in this block still
			// leaves state that the next tick can recognize.
			data.m_128379_(LOCK, true);
			data.m_128359_(APPLIED, api.json(override).toString());
			data.m_128379_(SYNC_PENDING, true);
			api.set(player.m_20148_(), override);
			api.sync(player.m_20148_());
			data.m_128379_(SYNC_PENDING, false);
			// Re-runs JJC's technique selection if URO is currently selected.
			refreshSelection(player);
		} catch (Throwable exception) {
			// Catches Throwable, including missing JJRB classes; the player's data stays as it was
			// at the throw.
			warnJjrb(exception);
		}
	}

	private static void restoreCost(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// Nothing to undo unless applyFreeCost set LOCK.
		if (!data.m_128471_(LOCK))
			return;
		try {
			Jjrb api = new Jjrb();
			Object current = api.current(player.m_20148_());

			// Our override is still in place: put back the original or remove it.
			if (current != null && sameJson(api.json(current), data.m_128461_(APPLIED))) {
				// Puts back the recorded override when one existed, otherwise removes the override
				// entirely.
				if (data.m_128471_(HAD_OVERRIDE) && !data.m_128461_(ORIGINAL).isEmpty()) {
					api.set(player.m_20148_(), api.fromJson(parse(data.m_128461_(ORIGINAL))));
				} else {
					api.manager.getMethod("removeOverride", UUID.class).invoke(null, player.m_20148_());
				}
			} else if (current != null && api.technique(current) == URO) {
				// Replaced by another override: only undo the zeroed costs.
				JsonObject restored = api.json(current).deepCopy();
				// Only costs that are zero are replaced from BASELINE; other changes in the
				// replacement are kept. Any other current override is left untouched.
				restoreNativeCosts(restored, parse(data.m_128461_(BASELINE)));
				api.set(player.m_20148_(), api.fromJson(restored));
			}
			// Synced on every restore path, including the one that changes nothing.
			api.sync(player.m_20148_());
			// Tracking is cleared only after the restore succeeded; a throw leaves LOCK set so the
			// next tick tries again.
			clearCostTracking(data);
			refreshSelection(player);
		} catch (Throwable exception) {
			warnJjrb(exception);
		}
	}

	/**
	 * Returns the first ability object whose skillId or abilityId equals THIN_ICE, skipping
	 * non-object entries; it is a live reference, so edits change ct itself.
	 */
	private static JsonObject nativeAbility(JsonObject ct) {
		if (ct == null || !ct.has("abilities") || !ct.get("abilities").isJsonArray())
			return null;
		for (JsonElement element : ct.getAsJsonArray("abilities")) {
			if (!element.isJsonObject())
				continue;
			JsonObject a = element.getAsJsonObject();
			// A non-numeric id throws here, which the callers' Throwable catch handles.
			if (a.has("skillId") && a.get("skillId").getAsInt() == THIN_ICE
					|| a.has("abilityId") && a.get("abilityId").getAsInt() == THIN_ICE)
				return a;
		}
		return null;
	}

	private static JsonObject shiftVariant(JsonObject ability) {
		// Also a live reference into the ability, so setting its cost edits the enclosing JSON.
		return ability != null && ability.has("shiftVariant") && ability.get("shiftVariant").isJsonObject()
				? ability.getAsJsonObject("shiftVariant") : null;
	}

	private static void restoreNativeCosts(JsonObject target, JsonObject baseline) {
		// Both sides must contain the THIN_ICE ability; the shift variant is restored only when
		// both sides have one.
		JsonObject targetAbility = nativeAbility(target);
		JsonObject originalAbility = nativeAbility(baseline);
		if (targetAbility == null || originalAbility == null)
			return;
		restoreZeroCost(targetAbility, originalAbility);
		JsonObject targetShift = shiftVariant(targetAbility);
		JsonObject originalShift = shiftVariant(originalAbility);
		if (targetShift != null && originalShift != null)
			restoreZeroCost(targetShift, originalShift);
	}

	private static void restoreZeroCost(JsonObject target, JsonObject original) {
		// Only zero costs are touched: target 0 with original 50 becomes 50, while a target cost
		// of 30 is kept.
		if (target.has("cost") && target.get("cost").getAsDouble() == 0.0) {
			if (original.has("cost"))
				target.add("cost", original.get("cost").deepCopy());
			else
				target.remove("cost");
		}
	}

	private static JsonObject parse(String text) {
		// Null or empty text gives null; text that is not a JSON object throws.
		return text == null || text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
	}

	private static boolean sameJson(JsonObject object, String text) {
		// Empty stored text never matches, so an unset APPLIED always counts as different.
		return text != null && !text.isEmpty() && object.equals(parse(text));
	}

	private static void clearCostTracking(CompoundTag data) {
		// Removes all six tracking keys.
		for (String key : new String[]{LOCK, HAD_OVERRIDE, ORIGINAL, BASELINE, APPLIED, SYNC_PENDING})
			data.m_128473_(key);
	}

	private static void refreshSelection(ServerPlayer player) {
		JjcAccess.refreshSelection(player, URO);
	}

	private static void warnJjrb(Throwable error) {
		// Logs only once until the server stops.
		if (warnedJjrb)
			return;
		warnedJjrb = true;
		System.err.println("[Culling] Could not apply or restore Uro's JJRB cost override.");
		error.printStackTrace();
	}

	/**
	 * Resolves the three JJRB classes on construction, throwing ClassNotFoundException when they
	 * are absent; each helper looks up its method on every call and invokes static methods with a
	 * null receiver.
	 */
	private static final class Jjrb {
		final Class<?> manager;
		final Class<?> config;
		final Class<?> ct;

		Jjrb() throws ClassNotFoundException {
			manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			config = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			ct = Class.forName("com.jujutsurebalanced.data.CTData");
		}

		Object current(UUID id) throws Exception {
			// Null when the player has no override.
			return manager.getMethod("getOverride", UUID.class).invoke(null, id);
		}

		int technique(Object value) throws Exception {
			return ((Number) ct.getMethod("getTechniqueNumber").invoke(value)).intValue();
		}

		JsonObject json(Object value) throws Exception {
			return (JsonObject) ct.getMethod("toJson").invoke(value);
		}

		Object fromJson(JsonObject value) throws Exception {
			return ct.getMethod("fromJson", JsonObject.class).invoke(null, value);
		}

		void set(UUID id, Object value) throws Exception {
			manager.getMethod("setOverride", UUID.class, ct).invoke(null, id, value);
		}

		void sync(UUID id) throws Exception {
			// Pushes the player's override to the client only if that player is online, as the
			// method name states.
			Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket")
					.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, id);
		}
	}

	/// Breaks thin walls in front of the player, the carried body, and the
	/// carried body moved to the forward grab point.
	private static void breakThinWalls(ServerPlayer player, LivingEntity carried, Vec3 velocity) {
		// Skips carried bodies that fail the check, sit in another level, or when the squared
		// velocity is below 1e-8.
		if (!carried.m_6084_() || carried.m_9236_() != player.m_9236_() || velocity.m_82556_() < 0.00000001)
			return;
		// Checks the player's box, the carried body where it is, and the carried body moved to the
		// grab point.
		List<AABB> bodies = new ArrayList<>();
		bodies.add(player.m_20191_());
		bodies.add(carried.m_20191_());
		// The carried body shifted to the point in front of the player.
		Vec3 front = player.m_20182_().m_82549_(player.m_20154_().m_82541_().m_82490_(GRAB_FRONT_DISTANCE));
		// The offset front minus the body's position moves its box so that position lands on the
		// grab point.
		bodies.add(carried.m_20191_().m_82383_(front.m_82546_(carried.m_20182_())));
		// cnt6 is passed as the charge that raises breaking power.
		ThinWallBreaking.clear(player, player, bodies, velocity, player.getPersistentData().m_128459_("cnt6"));
	}

	/// Whether the grab may break a block, using power from Strength and charge.
	private static boolean canPhaseGrabBlock(ServerPlayer player, BlockPos pos, BlockState block) {
		ServerLevel level = player.m_284548_();
		// Breaking needs the player-side check, the f_46132_ game rule and a mob griefing event
		// that allows it.
		if (!player.m_36326_() || !level.m_46469_().m_46207_(GameRules.f_46132_)
				|| !ForgeEventFactory.getMobGriefingEvent(level, player)) {
			return false;
		}
		MobEffectInstance strength = player.m_21124_(MobEffects.f_19600_);
		// Amplifier is clamped to 0..50 and cnt6 to 0..5; with no Strength and no charge power is
		// 4.0, with amplifier 16 and charge 5 it is (4 + 1) * 2 = 10.
		int amplifier = strength == null ? 0 : Mth.m_14045_(strength.m_19564_(), 0, 50);
		double power = (4.0 + amplifier / 16.0) * (1.0 + Mth.m_14008_(player.getPersistentData().m_128459_("cnt6"), 0.0, 5.0) * 0.2);
		// The block must pass ThinWallBreaking.canBreak and the destroy event, and the BreakEvent
		// must not be cancelled, since post returns true on cancel.
		return ThinWallBreaking.canBreak(player, player, level, pos, block, power)
				&& ForgeEventFactory.onEntityDestroyBlock(player, pos, block)
				&& !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, block, player));
	}

	private static boolean reflectionAllowed(ServerPlayer player) {
		// No guard requirement here; capturing at guard start and returning queued shots rely on
		// this alone.
		return player.m_6084_() && hasUro(player)
				&& JjcAccess.canStartPassive(player)
				&& !JjcAccess.hasEffect(player, "unstable") && !JjcAccess.hasEffect(player, "neutralization");
	}

	private static boolean canReflect(ServerPlayer player) {
		// Adds JJC's perfect-guard check, needed for per-tick capture and direct reflection.
		return reflectionAllowed(player) && JjcAccess.isPerfectGuard(player);
	}

	// Projectiles and forge:ranged_ammo entities, except forge:ranged_ammo_no_move.
	private static boolean movableProjectile(Entity entity) {
		// The no-move tag wins even for Projectile instances.
		return !entity.m_213877_()
				&& (entity instanceof Projectile || entity.m_6095_().m_204039_(RANGED_AMMO))
				&& !entity.m_6095_().m_204039_(NO_MOVE);
	}

	private static boolean allowedSize(ServerPlayer player, Entity projectile) {
		// Compares width squared plus height against eight times the player's value; if the
		// player's value is 2.16 the limit is 17.28, and a 0.25 by 0.25 projectile scores 0.3125.
		return projectile.m_20205_() * projectile.m_20205_() + projectile.m_20206_()
				<= (player.m_20205_() * player.m_20205_() + player.m_20206_()) * 8.0;
	}

	private static Entity owner(Entity projectile, ServerLevel level) {
		// OWNER_UUID in persistent data is preferred; malformed text is ignored and an unknown
		// UUID falls through.
		String text = projectile.getPersistentData().m_128461_("OWNER_UUID");
		if (!text.isEmpty()) {
			try {
				Entity result = level.m_8791_(UUID.fromString(text));
				if (result != null)
					return result;
			} catch (IllegalArgumentException ignored) {
			}
		}
		// Falls back to m_19749_ for Projectile instances, otherwise null.
		return projectile instanceof Projectile vanilla ? vanilla.m_19749_() : null;
	}

	/// Queues nearby projectiles with their owners so they can be returned at
	/// the end of the server tick.
	private static void captureOwners(ServerPlayer player) {
		// Radius is 6 plus twice the larger of width and height; a width of 0.6 and height of 1.8
		// give 9.6.
		double radius = 6.0 + Math.max(player.m_20205_() * 2.0, player.m_20206_() * 2.0);
		// Creates the batch even when nothing is found; onServerTick drains all batches each tick.
		Map<UUID, ReturnShot> shots = RETURN_SHOTS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
		for (Entity projectile : player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(radius),
				UroBindingVowSystem::movableProjectile)) {
			Entity attacker = owner(projectile, player.m_284548_());
			// Skips oversized projectiles and those without a valid owner in the same level; the
			// player's own projectiles are never queued.
			if (allowedSize(player, projectile) && attacker != null && attacker != player && attacker.m_6084_()
					&& attacker.m_9236_() == player.m_9236_())
				shots.putIfAbsent(projectile.m_20148_(), new ReturnShot(player, projectile, attacker));
		}
	}

	/// Captures projectile owners when a guard starts and applies the free cost
	/// when Uro's domain expansion starts.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEffectAdded(MobEffectEvent.Added event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			MobEffectInstance effect = event.getEffectInstance();
			// Only guard effects with amplifier above 0, checked with reflectionAllowed, without
			// the perfect-guard test.
			if (JjcAccess.isEffect(effect.m_19544_(), "guard") && effect.m_19564_() > 0
					&& reflectionAllowed(player))
				captureOwners(player);
			// Applies the free cost right away instead of waiting for the next player tick.
			if (JjcAccess.isEffect(effect.m_19544_(), "domain_expansion")
					&& BindingVowContext.getTechnique(player) == URO
					&& !player.getPersistentData().m_128471_("Failed"))
				applyFreeCost(player);
		}
	}

	/**
	 * Handles an incoming attack while perfect-guarding: projectiles are turned back at their
	 * owner, and other hits from a living attacker are cancelled and returned. Without the
	 * REFLECTING guard, damage dealt to a guarding player as the attacker could bounce back and
	 * forth.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event) {
		if (REFLECTING.get() || !(event.getEntity() instanceof ServerPlayer player)
				|| !canReflect(player) || event.getAmount() <= 0.0F) {
			return;
		}
		DamageSource source = event.getSource();
		// Damage tagged ANIMATION or f_268738_ is left alone.
		if (source.m_269533_(ANIMATION) || source.m_269533_(DamageTypeTags.f_268738_))
			return;

		Entity direct = source.m_7640_();
		Entity attacker = source.m_7639_();
		// Prefer the owner recorded when the projectile was queued.
		if (direct != null && movableProjectile(direct)) {
			// A queued shot supplies the owner recorded at capture, which stays valid after
			// OWNER_UUID has changed.
			Map<UUID, ReturnShot> shots = RETURN_SHOTS.get(player.m_20148_());
			ReturnShot shot = shots == null ? null : shots.get(direct.m_20148_());
			Entity owner = shot == null ? owner(direct, player.m_284548_()) : shot.attacker;
			if (owner == null || owner == player || !owner.m_6084_() || owner.m_9236_() != player.m_9236_()
					|| !allowedSize(player, direct)) {
				return;
			}
			// The hit is cancelled only when the projectile is actually returned; when it is
			// centred on its owner's box the hit goes through.
			if (returnProjectile(player, direct, owner)) {
				event.setCanceled(true);
				JjcAccess.justGuard(player);
			}
			// A projectile hit never falls through to the melee reflection below.
			return;
		}
		// Hits from no-move entities are neither moved nor reflected.
		if (direct != null && direct.m_6095_().m_204039_(NO_MOVE))
			return;

		// Only living attackers in the same level, other than the player, get damage reflected.
		if (!(attacker instanceof LivingEntity living) || attacker == player || !attacker.m_6084_()
				|| attacker.m_9236_() != player.m_9236_()) {
			return;
		}

		// Cancel the hit and deal the same damage back to the attacker.
		event.setCanceled(true);
		JjcAccess.justGuard(player);
		// Set before dealing damage and removed in finally, so a throw cannot leave reflection
		// switched off on this thread.
		REFLECTING.set(true);
		try {
			// Keeps the incoming damage type and amount, with the player as both direct and
			// causing entity.
			living.m_6469_(new DamageSource(source.m_269150_(), player, player), event.getAmount());
		} finally {
			REFLECTING.remove();
		}
	}

	/**
	 * At the end of each server tick, returns every queued projectile whose player may still
	 * reflect and whose owner is valid, then triggers the guard once for each player who returned
	 * something.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Drain the queues first so entries added while processing wait for the next tick.
		List<Map<UUID, ReturnShot>> batches = new ArrayList<>(RETURN_SHOTS.values());
		// Clearing before processing means captures made during this loop go into new batches for
		// the next tick.
		RETURN_SHOTS.clear();
		for (Map<UUID, ReturnShot> batch : batches) {
			ServerPlayer reflectedBy = null;
			for (ReturnShot shot : batch.values()) {
				// Rechecked because state may have changed since capture; reflectionAllowed is
				// used, so a shot queued during a perfect guard is still returned if only the
				// perfect guard ended.
				if (reflectionAllowed(shot.player) && movableProjectile(shot.projectile) && shot.attacker.m_6084_()
						&& shot.projectile.m_9236_() == shot.player.m_9236_()
						&& shot.attacker.m_9236_() == shot.player.m_9236_()
						&& returnProjectile(shot.player, shot.projectile, shot.attacker)) {
					reflectedBy = shot.player;
				}
			}
			// Trigger the guard once per batch when something was returned.
			if (reflectedBy != null)
				JjcAccess.justGuard(reflectedBy);
		}
	}

	private static boolean returnProjectile(ServerPlayer player, Entity projectile, Entity attacker) {
		// Aims from the projectile's box centre at the attacker's box centre; coincident centres
		// give no direction and return false.
		Vec3 difference = attacker.m_20191_().m_82399_().m_82546_(projectile.m_20191_().m_82399_());
		if (difference.m_82556_() < 0.00000001)
			return false;
		Vec3 direction = difference.m_82541_();
		// Speed is fixed at 3.0 along the unit direction, whatever the projectile's earlier speed.
		Vec3 velocity = direction.m_82490_(3.0);
		CompoundTag data = projectile.getPersistentData();
		// Sets the betrayal flag and makes OWNER_UUID name the player, so a later owner lookup
		// resolves to the reflector; the power fields get the new velocity.
		data.m_128379_("betrayal", true);
		data.m_128359_("OWNER_UUID", player.m_20149_());
		data.m_128347_("x_power", velocity.f_82479_);
		data.m_128347_("y_power", velocity.f_82480_);
		data.m_128347_("z_power", velocity.f_82481_);
		if (projectile instanceof Projectile vanilla)
			vanilla.m_5602_(player);
		// Point the projectile along its new direction.
		float yaw = (float) (Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0);
		float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_,
				Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)));
		projectile.m_146922_(yaw);
		projectile.m_146926_(pitch);
		// f_19859_ and f_19860_ get the same angles as the current rotation.
		projectile.f_19859_ = yaw;
		projectile.f_19860_ = pitch;
		// Living projectiles also get both head and body yaw set.
		if (projectile instanceof LivingEntity living) {
			living.m_5616_(yaw);
			living.m_5618_(yaw);
		}
		projectile.m_20256_(velocity);
		// Make sure the new motion is sent to clients.
		projectile.f_19812_ = true;
		projectile.f_19864_ = true;
		return true;
	}

	private static void clearHold(UUID id) {
		// Removes both the count and the forced release.
		HOLD_TICKS.remove(id);
		FORCED_RELEASE.remove(id);
	}

	private static void cleanup(ServerPlayer player) {
		// Restores the cost first, then drops hold state, queued shots and any grab this player
		// holds.
		restoreCost(player);
		clearHold(player.m_20148_());
		RETURN_SHOTS.remove(player.m_20148_());
		CullingGrabProcedure.releaseFor(player);
	}

	/**
	 * Cleans up when a server player dies.
	 */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			cleanup(player);
	}

	/**
	 * Cleans up when a server player logs out.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			cleanup(player);
	}

	/**
	 * Cleans up the original entity when a player is cloned, then decides whether the new entity
	 * keeps cost tracking.
	 */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayer player)
			cleanup(player);
		// Checked after cleanup: when restoreCost succeeded the original's LOCK is gone and
		// tracking keys on the new entity are removed; when it failed they stay so the new
		// entity's ticks can retry.
		if (!event.getOriginal().getPersistentData().m_128471_(LOCK))
			clearCostTracking(event.getEntity().getPersistentData());
		// Hold state keyed by the new entity's UUID is cleared too.
		clearHold(event.getEntity().m_20148_());
	}

	/**
	 * Cleans up when a server player changes dimension.
	 */
	@SubscribeEvent
	public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			cleanup(player);
	}

	/**
	 * Restores the cost for every online player before the server stops.
	 */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_())
			restoreCost(player);
	}

	/**
	 * Clears all static state after the server stops; resetting warnedJjrb lets a later server in
	 * the same process log its first failure again.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		HOLD_TICKS.clear();
		FORCED_RELEASE.clear();
		RETURN_SHOTS.clear();
		REFLECTING.remove();
		warnedJjrb = false;
	}

	/**
	 * A captured projectile with the player who caught it and the owner it will be sent back to.
	 */
	private static final class ReturnShot {
		final ServerPlayer player;
		final Entity projectile;
		final Entity attacker;

		ReturnShot(ServerPlayer player, Entity projectile, Entity attacker) {
			this.player = player;
			this.projectile = projectile;
			this.attacker = attacker;
		}
	}

	/// Breaks walls up to two blocks thick in the direction of movement.
	private static final class ThinWallBreaking {
		/**
		 * Blocks with this tag are never open and never breakable.
		 */
		private static final TagKey<Block> BARRIER_TAG = BlockTags.create(new ResourceLocation("jujutsucraft", "barrier"));
		/**
		 * A column holds at most this many blocks; a wall of this thickness or more counts as
		 * blocked.
		 */
		private static final int MAX_DEPTH = 2;
		/**
		 * Extra width added on each side of the swept box so blocks just beside the path are
		 * included.
		 */
		private static final double SIDE_CLEARANCE = 0.35;

		/**
		 * Returns true when any wall could not be cleared, whether too thick, unloaded, refused or
		 * changed; clearing something does not by itself make the result false.
		 */
		private static boolean clear(ServerPlayer owner, Entity carrier, List<AABB> bodies,
				Vec3 velocity, double charge) {
			if (!(carrier.m_9236_() instanceof ServerLevel level) || owner.m_9236_() != level || !owner.m_6084_()
					|| !Double.isFinite(velocity.m_82556_()) || velocity.m_82556_() < 0.00000001)
				return false;

			List<List<BlockPos>> columns = new ArrayList<>();
			boolean blocked = false;
			// Directions are kept only when their component has the direction's sign and at least
			// 35% of the strongest component: velocity (1, 0, 0.3) checks only +X, while (1, 0,
			// 0.5) checks +X and +Z.
			double strongest = Math.max(Math.abs(velocity.f_82479_), Math.max(Math.abs(velocity.f_82480_), Math.abs(velocity.f_82481_)));
			for (Direction direction : Direction.values()) {
				double component = switch (direction.m_122434_()) {
					case X -> velocity.f_82479_;
					case Y -> velocity.f_82480_;
					case Z -> velocity.f_82481_;
				};
				int sign = direction.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : -1;
				// Only directions carrying a significant share of the movement.
				if (component * sign <= 0.0 || Math.abs(component) < strongest * 0.35)
					continue;
				// Every body adds columns to one list, so the same block can appear more than
				// once; the permission map below handles the repeats.
				for (AABB body : bodies)
					blocked |= collect(level, body, direction, velocity, columns);
			}

			if (!owner.m_36326_() || !level.m_46469_().m_46207_(GameRules.f_46132_)
					|| !ForgeEventFactory.getMobGriefingEvent(level, owner)
					|| carrier != owner && !ForgeEventFactory.getMobGriefingEvent(level, carrier)) {
				// When breaking is not permitted nothing is destroyed, but any wall found still
				// counts as blocked.
				return blocked || !columns.isEmpty();
			}

			// Breaking power grows with Strength and charge.
			MobEffectInstance strength = owner.m_21124_(MobEffects.f_19600_);
			int amplifier = strength == null ? 0 : Mth.m_14045_(strength.m_19564_(), 0, 50);
			// The same formula as canPhaseGrabBlock: charge 0 and no Strength give 4.0.
			double power = (4.0 + amplifier / 16.0) * (1.0 + Mth.m_14008_(charge, 0.0, 5.0) * 0.2);

			// approved keeps insertion order for destruction; permission caches each position's
			// event result so shared blocks fire their events once.
			Map<BlockPos, BlockState> approved = new LinkedHashMap<>();
			Map<BlockPos, Boolean> permission = new HashMap<>();
			// Each column is all-or-nothing: one unbreakable block skips the whole column, so a
			// wall is only cleared through its full thickness.
			for (List<BlockPos> column : columns) {
				Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
				boolean allowed = true;
				for (BlockPos pos : column) {
					BlockState state = level.m_8055_(pos);
					if (!canBreak(owner, carrier, level, pos, state, power)) {
						allowed = false;
						break;
					}
					snapshot.put(pos, state);
				}
				if (allowed) {
					for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
						Boolean decision = permission.get(entry.getKey());
						if (decision == null) {
							// The owner's destroy event, then the carrier's when it is a different
							// living entity, then a BreakEvent that must not be cancelled.
							decision = ForgeEventFactory.onEntityDestroyBlock(owner, entry.getKey(), entry.getValue())
									&& (carrier == owner || !(carrier instanceof LivingEntity livingCarrier)
											|| ForgeEventFactory.onEntityDestroyBlock(livingCarrier, entry.getKey(), entry.getValue()))
									&& !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, entry.getKey(),
									entry.getValue(), owner));
							permission.put(entry.getKey(), decision);
						}
						if (!decision) {
							allowed = false;
							break;
						}
					}
				}
				// States are read again because the events may have changed the world.
				if (allowed)
					for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet())
						if (!level.m_8055_(entry.getKey()).equals(entry.getValue())) {
							allowed = false;
							break;
						}
				if (allowed) {
					approved.putAll(snapshot);
				} else {
					blocked = true;
				}
			}

			boolean destroyed = false;
			Vec3 direction = velocity.m_82541_();
			for (Map.Entry<BlockPos, BlockState> entry : approved.entrySet()) {
				BlockPos pos = entry.getKey();
				BlockState state = entry.getValue();
				// Checked again just before removal; a block that changed, became unbreakable or
				// failed to be replaced is counted as blocked and skipped.
				if (!level.m_8055_(pos).equals(state) || !canBreak(owner, carrier, level, pos, state, power)
						|| !level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) {
					blocked = true;
					continue;
				}
				destroyed = true;
				// Particles start at the block centre and move one unit along the normalized
				// velocity.
				double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
				// Blocks in the f_13049_ tag get the small broken-glass particle, everything else
				// big smoke.
				String dust = state.m_204336_(BlockTags.f_13049_)
						? "jujutsucraft:particle_broken_glass_small" : "jujutsucraft:particle_big_smoke";
				JjcAccess.particles(level, 1.0, 1.0, 10.0, 0.10 + level.f_46441_.m_188500_() * 0.9,
						x, x + direction.f_82479_, y, y + direction.f_82480_, z, z + direction.f_82481_, dust);
				level.m_46796_(2001, pos, Block.m_49956_(state));
			}
			// One sound per call, only when something was destroyed; a missing sound event is
			// skipped.
			if (destroyed) {
				SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(
						new ResourceLocation("jujutsucraft", "stone_crash"));
				if (sound != null)
					level.m_5594_(null, carrier.m_20183_(), sound, SoundSource.PLAYERS, 0.7F,
							0.9F + level.f_46441_.m_188501_() * 0.2F);
			}
			return blocked;
		}

		private static boolean collect(ServerLevel level, AABB body, Direction direction,
				Vec3 velocity, List<List<BlockPos>> columns) {
			Direction.Axis axis = direction.m_122434_();
			int sign = direction.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : -1;
			// swept covers the body along its path; the widened box is raised 0.02 at the bottom
			// and 0.25 at the top.
			AABB swept = body.m_82369_(velocity);
			swept = new AABB(swept.f_82288_ - SIDE_CLEARANCE, swept.f_82289_ + 0.02,
					swept.f_82290_ - SIDE_CLEARANCE, swept.f_82291_ + SIDE_CLEARANCE,
					swept.f_82292_ + 0.25, swept.f_82293_ + SIDE_CLEARANCE);
			// edge is the body's leading face along this direction.
			double edge = switch (axis) {
				case X -> sign > 0 ? body.f_82291_ : body.f_82288_;
				case Y -> sign > 0 ? body.f_82292_ : body.f_82289_;
				case Z -> sign > 0 ? body.f_82293_ : body.f_82290_;
			};
			double speed = Math.abs(switch (axis) {
				case X -> velocity.f_82479_;
				case Y -> velocity.f_82480_;
				case Z -> velocity.f_82481_;
			});
			// start is the first layer at or just behind the face: edge 10.0 moving positive gives
			// floor(9.98) = 9, and edge 5.0 moving negative gives floor(5.02) = 5.
			int start = Mth.m_14107_(edge - sign * 0.02);
			// Speed 1.0 gives ceil(1.8) = 2, scanning layers 0 to 2; reach never exceeds 16.
			int reach = Math.min(16, Mth.m_14165_(speed + 0.8));
			double minU, maxU, minV, maxV;
			// u and v are the two axes across the direction of travel.
			switch (axis) {
				case X -> {
					minU = swept.f_82289_;
					maxU = swept.f_82292_;
					minV = swept.f_82290_;
					maxV = swept.f_82293_;
				}
				case Y -> {
					minU = swept.f_82288_;
					maxU = swept.f_82291_;
					minV = swept.f_82290_;
					maxV = swept.f_82293_;
				}
				case Z -> {
					minU = swept.f_82288_;
					maxU = swept.f_82291_;
					minV = swept.f_82289_;
					maxV = swept.f_82292_;
				}
				// Unreachable with three axes; required for definite assignment.
				default -> throw new IllegalStateException("Unknown axis");
			}

			boolean blocked = false;
			// The 0.01 margin keeps a face lying exactly on a block boundary from adding the next
			// row: maxU 3.0 gives floor(2.99) = 2.
			for (int u = Mth.m_14107_(minU); u <= Mth.m_14107_(maxU - 0.01); ++u) {
				for (int v = Mth.m_14107_(minV); v <= Mth.m_14107_(maxV - 0.01); ++v) {
					// Each lane stops at its first solid block, so it yields at most one column.
					for (int step = 0; step <= reach; ++step) {
						BlockPos first = position(axis, start + step * sign, u, v);
						// Positions that fail the loaded or in-bounds checks count as blocked.
						if (!level.m_46805_(first) || !level.m_46739_(first)) {
							blocked = true;
							break;
						}
						if (open(level, first))
							continue;
						// The cell on the near side must be open; otherwise the solid block
						// continues back toward the body and is not a thin wall.
						BlockPos behind = first.m_121945_(direction.m_122424_());
						if (!level.m_46805_(behind) || !open(level, behind)) {
							blocked = true;
							break;
						}
						List<BlockPos> column = new ArrayList<>(MAX_DEPTH);
						boolean exit = false;
						// One solid block then open space gives a column of one; two then open
						// gives two; three solid in a row hits MAX_DEPTH without an exit and
						// counts as blocked.
						for (int depth = 0; depth <= MAX_DEPTH; ++depth) {
							BlockPos pos = first.m_5484_(direction, depth);
							if (!level.m_46805_(pos) || !level.m_46739_(pos))
								break;
							if (open(level, pos)) {
								exit = true;
								break;
							}
							if (depth == MAX_DEPTH)
								break;
							column.add(pos.m_7949_());
						}
						if (!exit || column.isEmpty()) {
							blocked = true;
						} else {
							columns.add(column);
						}
						// Ends the lane after its first wall.
						break;
					}
				}
			}
			return blocked;
		}

		/**
		 * Puts the scan coordinate on the travel axis and u, v on the other two.
		 */
		private static BlockPos position(Direction.Axis axis, int depth, int u, int v) {
			return switch (axis) {
				case X -> new BlockPos(depth, u, v);
				case Y -> new BlockPos(u, depth, v);
				case Z -> new BlockPos(u, v, depth);
			};
		}

		private static boolean open(ServerLevel level, BlockPos pos) {
			BlockState state = level.m_8055_(pos);
			// Open means not barrier-tagged and passing both the fluid-state check and the
			// collision-shape check.
			return !state.m_204336_(BARRIER_TAG)
					&& state.m_60819_().m_76178_()
					&& state.m_60812_(level, pos).m_83281_();
		}

		private static boolean canBreak(ServerPlayer owner, Entity carrier, ServerLevel level, BlockPos pos,
				BlockState state, double power) {
			// Rejects positions that fail the level, border or permission checks, barrier blocks,
			// blocks failing the fluid check, and blocks either entity may not destroy.
			if (!level.m_46805_(pos) || !level.m_46739_(pos) || !level.m_6857_().m_61937_(pos)
					|| !level.m_7966_(owner, pos) || state.m_60795_() || state.m_204336_(BARRIER_TAG)
					|| !state.m_60819_().m_76178_() || !state.canEntityDestroy(level, pos, owner)
					|| carrier != owner && !state.canEntityDestroy(level, pos, carrier))
				return false;
			double hardness = state.m_60800_(level, pos);
			// Non-finite or negative hardness is never breakable.
			if (!Double.isFinite(hardness) || hardness < 0.0)
				return false;
			// Blocks in the f_13106_ or f_13090_ tags count at half hardness: 6.0 becomes 3.0,
			// which is below a power of 4.0.
			if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13090_))
				hardness *= 0.5;
			// Strictly below: hardness exactly equal to power is not broken.
			return hardness < power;
		}
	}

	/// Reflective access to JJC's player variables, effects and procedures.
	private static final class JjcAccess {
		/**
		 * Resolved methods keyed by owner, name and parameter types.
		 */
		private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
		/**
		 * Operation names already logged; each is reported only once.
		 */
		private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
		/**
		 * Parameter types for JJC procedures that take a single entity.
		 */
		private static final Class<?>[] ENTITY_SIGNATURE = {Entity.class};
		/**
		 * Parameter types for procedures taking a world, three coordinates and an entity.
		 */
		private static final Class<?>[] POSITION_SIGNATURE = {LevelAccessor.class, double.class,
				double.class, double.class, Entity.class};
		/**
		 * Parameter types for the particle procedure.
		 */
		private static final Class<?>[] PARTICLE_SIGNATURE = {LevelAccessor.class, double.class,
				double.class, double.class, double.class, double.class, double.class, double.class,
				double.class, double.class, double.class, String.class};

		private static MobEffect effect(String path) {
			// Null when JJC has no effect registered under that path.
			return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
		}

		private static boolean hasEffect(LivingEntity entity, String path) {
			MobEffect effect = effect(path);
			// False when the effect is not registered.
			return effect != null && entity.m_21023_(effect);
		}

		private static boolean isEffect(MobEffect actual, String path) {
			MobEffect expected = effect(path);
			// Compared by identity against the registered effect.
			return expected != null && actual == expected;
		}

		private static Object playerVariables(Entity entity) {
			try {
				Class<?> variables = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
				// The capability is read reflectively on every call; a missing class or field
				// gives null and a one-time warning.
				Capability capability = (Capability) variables.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
				return entity.getCapability(capability).resolve().orElse(null);
			} catch (ReflectiveOperationException | LinkageError exception) {
				warn("player variables", exception);
				return null;
			}
		}

		private static double playerNumber(Entity entity, String field, double fallback) {
			Object variables = playerVariables(entity);
			if (variables == null)
				return fallback;
			try {
				// Reads a public double field by name; a missing field gives the fallback.
				return variables.getClass().getField(field).getDouble(variables);
			} catch (ReflectiveOperationException exception) {
				warn("player field " + field, exception);
				return fallback;
			}
		}

		// False when the procedure is missing or fails.
		private static boolean isPerfectGuard(Entity entity) {
			return Boolean.TRUE.equals(procedure("LogicJustGuardProcedure", ENTITY_SIGNATURE, entity));
		}

		private static boolean canStartPassive(Entity entity) {
			// True only when the procedure returns Boolean.TRUE.
			return Boolean.TRUE.equals(procedure("LogicStartPassiveProcedure", ENTITY_SIGNATURE, entity));
		}

		private static void justGuard(Entity entity) {
			// The procedure's return value is ignored.
			procedure("JustGuardProcedure", ENTITY_SIGNATURE, entity);
		}

		// Re-runs JJC's technique selection if the given technique is currently selected.
		private static void refreshSelection(ServerPlayer player, int technique) {
			Object variables = playerVariables(player);
			if (variables == null)
				return;
			try {
				Class<?> type = variables.getClass();
				// SecondTechnique chooses which slot counts as the selected technique.
				boolean second = type.getField("SecondTechnique").getBoolean(variables);
				double selected = type.getField(second ? "PlayerCurseTechnique2" : "PlayerCurseTechnique")
						.getDouble(variables);
				if (selected != (double) technique)
					return;
				// noChangeTechnique is set true while the procedure runs and restored in finally,
				// even if the call throws.
				Field flag = type.getField("noChangeTechnique");
				boolean previous = flag.getBoolean(variables);
				try {
					flag.setBoolean(variables, true);
					procedure("KeyChangeTechniqueOnKeyPressedProcedure", POSITION_SIGNATURE,
							player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
				} finally {
					flag.setBoolean(variables, previous);
				}
			} catch (ReflectiveOperationException | LinkageError exception) {
				warn("refresh selection", exception);
			}
		}

		private static void particles(LevelAccessor world, double range, double amount, double angle,
				double speed, double x1, double x2, double y1, double y2, double z1, double z2, String particle) {
			procedure("ParticleGeneratorProcedure", PARTICLE_SIGNATURE, world, range, amount, angle,
					speed, x1, x2, y1, y2, z1, z2, particle);
		}

		private static Object procedure(String name, Class<?>[] signature, Object... arguments) {
			try {
				// Every procedure is a static execute method; exceptions thrown inside it also end
				// here and give null.
				return method("net.mcreator.jujutsucraft.procedures." + name, "execute", signature)
						.invoke(null, arguments);
			} catch (ReflectiveOperationException | LinkageError exception) {
				warn(name, exception);
				return null;
			}
		}

		private static Method method(String owner, String name, Class<?>[] signature) throws ReflectiveOperationException {
			// Two concurrent callers may both resolve the method; the later put stores the same
			// Method.
			String key = owner + "#" + name + Arrays.toString(signature);
			Method cached = METHODS.get(key);
			if (cached != null)
				return cached;
			Method resolved = Class.forName(owner).getMethod(name, signature);
			METHODS.put(key, resolved);
			return resolved;
		}

		private static void warn(String operation, Throwable exception) {
			// add returns false for an operation already reported, which keeps the log to one
			// entry per operation.
			if (!WARNED.add(operation))
				return;
			System.err.println("[Culling] JJC runtime access failed: " + operation);
			exception.printStackTrace();
		}
	}
}
