/*
 * Runs a two-round courtroom trial between a Higuruma player and an enemy inside their domain, and
 * manages the court's witness stands. The per-tick hooks onPlayerStart and playerEnd detect a
 * Judgment request and start a Trial. While the trial runs, each side gets a temporary
 * three-ability override through the Jjc reflection bridge. serverTick then moves each stored
 * Trial through its stages: preparation, choices, dialogue, result and native sentencing, ending
 * with sentence or close. Trials and deferred sentences persist in TrialData, and static
 * UUID-keyed maps hold per-session state that logout and server stop clear. Other event handlers
 * block attacks, item use, damage and judgeman commands for trial participants.
 */
package net.mcreator.culling;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaTrialSystem {
	/**
	 * JUDGMENT is the value written into the persistent "skill" slot to mark a Judgment cast,
	 * compared everywhere the slot is read. RESULT_TICKS is how long stage 3 shows a round's
	 * result: 60 ticks, or three seconds at 20 ticks per second.
	 */
	private static final int JUDGMENT = 2_719, RESULT_TICKS = 60;
	/**
	 * Persistent-data flag keys. REQUEST is set by applicable() and read then cleared by
	 * onPlayerStart in the same tick. IDLE_GUARD marks a skill value written by
	 * maintainNativeCourt, so that releaseIdleGuard undoes only that write.
	 */
	private static final String PIN = "CullingTrialNativeCourtPinned", REQUEST = "CullingTrialJudgmentRequested", IDLE_GUARD = "CullingTrialNativeIdleGuard";
	/**
	 * Last tick's PRESS_Z value per player, so a held key counts as one press: only a
	 * false-to-true change triggers an answer or a start.
	 */
	private static final Map<UUID, Boolean> LAST_PRESS = new HashMap<>();
	/**
	 * FINISHING holds owners whose trial has just been sentenced and stops a new start until their
	 * domain effect ends or they log out. DISCONNECTING holds players mid-logout, so sentence()
	 * stores a pending confiscation for them instead of applying it.
	 */
	private static final Set<UUID> FINISHING = new HashSet<>(), DISCONNECTING = new HashSet<>();
	/**
	 * For each owner, the live stand for each target player, in insertion order;
	 * maintainCourtStands fills it and releaseCourtStands discards it.
	 */
	private static final Map<UUID, Map<UUID, Entity>> COURT_STANDS = new HashMap<>();
	private static final ResourceLocation STAND_TYPE = new ResourceLocation("jujutsucraft", "entity_witness_stand");
	/**
	 * Looked up lazily the first time a stand is created, then reused.
	 */
	private static Method SET_RANGED_AMMO;
	/**
	 * One-time flag so that stand and radius failures print only once per server process.
	 */
	private static boolean warnedStands;
	/**
	 * Effects denied to any trial participant by applicable(); domain_expansion is handled
	 * separately there.
	 */
	private static final Set<String> BLOCKED_EFFECTS = Set.of("cursed_technique", "reverse_cursed_technique",
			"simple_domain", "domain_amplification", "falling_blossom_emotion");
	/**
	 * One-time flag for the outer warn().
	 */
	private static boolean warned;

	/**
	 * Fetches, or creates and registers, the TrialData stored under this key in the main level's
	 * data storage; every lookup and change of trials and pending sentences goes through this one
	 * instance.
	 */
	private static TrialData data(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(TrialData::load, TrialData::new, "culling_higuruma_trials_v1");
	}
	/**
	 * Linear scan in insertion order. A player matches only as owner or defendant, not as a mere
	 * target, and the first match wins; null means the player is in no trial.
	 */
	private static Trial trial(ServerPlayer player) {
		for (Trial candidate : data(player.m_20194_()).trials.values())
			if (candidate.owner.equals(player.m_20148_()) || candidate.defendant.equals(player.m_20148_())) return candidate;
		return null;
	}
	public static boolean isRunning(ServerPlayer player) { return trial(player) != null; }
	private static MobEffect effect(String path) { return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path)); }
	/**
	 * False when the effect is not registered as well as when the player lacks it.
	 */
	private static boolean hasDomain(ServerPlayer player) {
		MobEffect domain = effect("domain_expansion");
		return domain != null && player.m_21023_(domain);
	}
	/**
	 * A player holds their own court only with technique 27, an active domain_expansion effect,
	 * and either skill_domain or select equal to 27 in persistent data.
	 */
	private static boolean ownCourt(ServerPlayer player) {
		if (BindingVowContext.getTechnique(player) != 27 || !hasDomain(player)) return false;
		CompoundTag data = player.getPersistentData();
		return data.m_128459_("skill_domain") == 27 || data.m_128459_("select") == 27;
	}

	/**
	 * Per-tick entry for one player. Order matters: pending sentences, then dropping last tick's
	 * idle guard, then press edge detection, then installing or restoring abilities, then starting
	 * or maintaining the court, and finally clearing inputs. For example, PRESS_Z true now and
	 * false last tick gives one answer, and the next tick's true/true gives none.
	 */
	public static void onPlayerStart(ServerPlayer player) {
		// Uses the player's own tick count, so a pending sentence is retried once per second.
		if (player.f_19797_ % 20 == 0) applyPending(player);
		// Runs before the skill slot is read, so the guard value written last tick is never taken
		// for a real Judgment cast.
		releaseIdleGuard(player);
		boolean press = player.getPersistentData().m_128471_("PRESS_Z"), previous = LAST_PRESS.getOrDefault(player.m_20148_(), false);
		LAST_PRESS.put(player.m_20148_(), press);
		Trial running = trial(player);
		// With no trial, restore() returns at once when no backup tag exists, so calling it every
		// tick is cheap.
		if (running == null) Jjc.restore(player);
		else {
			try {
				// install() returns early for the same session id and throws if the override was
				// replaced; any failure here ends the trial with a refund.
				Jjc.install(player, running.id);
				Jjc.reconcile(player);
				// Only the rising edge of the key submits the current cursor as the answer for the
				// trial's current round.
				if (press && !previous) answer(player, running.id, running.round, Jjc.cursor(player));
			} catch (ReflectiveOperationException | RuntimeException ex) {
				warn(ex);
				close(player.m_20194_(), running, true, "Trial ended: normal abilities are being restored.");
			}
		}
		if (ownCourt(player)) {
			// The request is cleared in the same tick it is read, so one denied native cast starts
			// at most one trial.
			boolean requested = player.getPersistentData().m_128471_(REQUEST);
			player.getPersistentData().m_128473_(REQUEST);
			// A start needs no running trial and no just-finished one, plus either a pending
			// request or a fresh key press while the selection rounds to 19.
			if (trial(player) == null && !FINISHING.contains(player.m_20148_())
					&& (requested || (press && !previous && selectedJudgment(player)))) start(player);
			maintainNativeCourt(player);
		} else {
			// Outside one's own court, the stands, the idle guard and any pin are all dropped.
			releaseCourtStands(player.m_20148_());
			releaseIdleGuard(player);
			if (player.getPersistentData().m_128471_(PIN)) unpin(player);
		}
		// Checked again because start() may have created a trial earlier in this tick.
		if (isRunning(player)) clearInputs(player);
	}
	private static boolean selectedJudgment(ServerPlayer player) {
		// Rounding means a selection of 18.6 counts as 19; a reflection failure counts as not
		// selected.
		try { return Math.round(Jjc.selection(player)) == 19; }
		catch (ReflectiveOperationException ex) { warn(ex); return false; }
	}
	/**
	 * Keeps the native domain from running Judgment by itself, then updates the stands.
	 */
	private static void maintainNativeCourt(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// A pin is dropped and both counters are zeroed before the skill slot is examined.
		if (data.m_128471_(PIN)) {
			unpin(player);
			data.m_128347_("cnt1", 0);
			data.m_128347_("cnt2", 0);
		}
		// Clear a leftover Judgment cast so the native technique does not run it.
		if (data.m_128459_("skill") == JUDGMENT) {
			MobEffect cast = effect("cursed_technique");
			if (cast != null && player.m_21023_(cast)) player.m_21195_(cast);
			data.m_128347_("skill", 0);
			data.m_128347_("cnt1", 0);
			data.m_128347_("cnt2", 0);
			data.m_128347_("cnt3", 0);
		}
		MobEffect domain = effect("domain_expansion");
		MobEffectInstance state = domain == null ? null : player.m_21124_(domain);
		// Near the end of the domain, hold the idle skill slot with the Judgment marker;
		// releaseIdleGuard clears it again on the next tick.
		if (state != null && state.m_19557_() >= 0 && state.m_19557_() < 220
				&& data.m_128459_("skill") == 0) {
			// The guard flag is set only when the slot was idle (0), so releaseIdleGuard never
			// clears a cast the player started. The window is the last 219 ticks of the effect's
			// duration.
			data.m_128379_(IDLE_GUARD, true);
			data.m_128347_("skill", JUDGMENT);
			data.m_128347_("cnt3", 0);
		}
		// Called every tick, and again from playerEnd, so the stands follow participants as they
		// come and go.
		maintainCourtStands(player);
	}

	// Keeps one JJC witness stand per courtroom participant, arranged in a ring around the domain centre.
	private static void maintainCourtStands(ServerPlayer owner) {
		// If the owner is dead, spectating or out of their own court, all of their stands are
		// discarded.
		if (!owner.m_6084_() || owner.m_5833_() || !ownCourt(owner)) {
			releaseCourtStands(owner.m_20148_());
			return;
		}
		CompoundTag data = owner.getPersistentData();
		// With no stored domain centre nothing is changed this tick: existing stands stay and none
		// are created.
		if (!data.m_128441_("x_pos_doma") || !data.m_128441_("y_pos_doma") || !data.m_128441_("z_pos_doma")) return;
		ServerLevel level = owner.m_284548_();
		Vec3 center = new Vec3(data.m_128459_("x_pos_doma"), data.m_128459_("y_pos_doma"), data.m_128459_("z_pos_doma"));
		// The default of 22 is kept when the reflective lookup fails or the configured value is
		// not a finite positive number.
		double radius = 22;
		try {
			Class<?> variables = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
			Object map = variables.getMethod("get", LevelAccessor.class).invoke(null, level);
			double configured = variables.getField("DomainExpansionRadius").getDouble(map);
			if (Double.isFinite(configured) && configured > 0) radius = configured;
		} catch (ReflectiveOperationException ex) {
			if (!warnedStands) {
				warnedStands = true;
				System.err.println("[Culling Court] Radius lookup failed: " + ex);
			}
		}
		Map<UUID, Entity> byTarget = COURT_STANDS.computeIfAbsent(owner.m_20148_(), id -> new LinkedHashMap<>());
		// Scans a cube of half-width radius around the centre for stands of the stand type. Only
		// stands whose OWNER_UUID matches this owner are adopted, one per target; later duplicates
		// are discarded. Stands for offline targets are skipped, and a TARGET value that is not a
		// UUID is caught and skipped.
		for (Entity candidate : level.m_6249_(null, new AABB(center, center).m_82400_(radius),
				entity -> STAND_TYPE.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())))) {
			CompoundTag standData = candidate.getPersistentData();
			if (!owner.m_20148_().toString().equals(standData.m_128461_("OWNER_UUID"))) continue;
			try {
				UUID targetId = UUID.fromString(standData.m_128461_("TARGET"));
				ServerPlayer target = owner.m_20194_().m_6846_().m_11259_(targetId);
				if (target == null) continue;
				Entity convention = byTarget.get(targetId);
				// An entry is replaced when missing or already removed; an identical entity seen
				// again is left alone.
				if (convention == null || convention.m_213877_()) byTarget.put(targetId, candidate);
				else if (convention != candidate) candidate.m_146870_();
			} catch (IllegalArgumentException ignored) {}
		}
		// Iterates over a copy because entries are removed inside the loop. A stand is discarded
		// when its target is offline, dead, spectating or in another level.
		for (Map.Entry<UUID, Entity> entry : new ArrayList<>(byTarget.entrySet())) {
			ServerPlayer target = owner.m_20194_().m_6846_().m_11259_(entry.getKey());
			if (target == null || !target.m_6084_() || target.m_5833_() || target.m_284548_() != level) {
				entry.getValue().m_146870_();
				byTarget.remove(entry.getKey());
			}
		}
		// Participants are the owner, anyone who already has a stand, and any live non-spectator
		// whose box centre lies within the sphere. The check compares squared distance, so radius
		// 22 means under 484.
		List<ServerPlayer> participants = new ArrayList<>();
		for (ServerPlayer candidate : level.m_6907_()) {
			if (candidate.m_6084_() && !candidate.m_5833_() && (candidate == owner || byTarget.containsKey(candidate.m_20148_())
					|| candidate.m_20191_().m_82399_().m_82557_(center) < radius * radius)) participants.add(candidate);
		}
		// false sorts before true, so the owner comes first; the UUID string then gives a stable
		// order between ticks.
		participants.sort(Comparator.comparing((ServerPlayer candidate) -> candidate != owner)
				.thenComparing(candidate -> candidate.m_20148_().toString()));
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(STAND_TYPE);
		// Without the stand type, only the adoption and removal passes run this tick.
		if (type == null) {
			if (!warnedStands) {
				warnedStands = true;
				System.err.println("[Culling Court] JJC witness-stand entity is missing.");
			}
			return;
		}
		Trial active = trial(owner);
		// During a trial the order becomes owner, defendant, then everyone else by UUID string, so
		// the first two fixed angles go to the two parties.
		if (active != null) participants.sort(Comparator.comparingInt((ServerPlayer candidate) -> candidate == owner ? 0
				: candidate.m_20148_().equals(active.defendant) ? 1 : 2)
				.thenComparing(candidate -> candidate.m_20148_().toString()));
		// Ring radius grows by 0.3 per participant from 4 and is capped at half the domain radius.
		// Five participants give 5.5; with a domain radius of 8 the cap is 4.
		double ring = Math.min(4.0 + participants.size() * 0.3, radius * 0.5);
		Entity ownStand = byTarget.get(owner.m_20148_());
		// The owner's existing stand sets the base angle, so the ring keeps its orientation. A
		// missing stand, or one within 0.1 blocks horizontally of the centre, falls back to the
		// owner's yaw minus 90 degrees.
		double baseAngle = ownStand != null && ownStand.m_20182_().m_82546_(center).m_165925_() > 0.01
				? Math.atan2(ownStand.m_20189_() - center.f_82481_, ownStand.m_20185_() - center.f_82479_)
				: Math.toRadians(owner.m_146908_() - 90);
		List<Double> angles = courtAngles(participants.size());
		// The layout key combines the participant order, centre and ring radius; existing stands
		// move only when this key differs from the one they store.
		String layout = participants.stream().map(candidate -> candidate.m_20148_().toString())
				.collect(Collectors.joining(",")) + ":" + center + ":" + ring;
		for (int index = 0; index < participants.size(); index++) {
			ServerPlayer target = participants.get(index);
			Entity stand = byTarget.get(target.m_20148_());
			// A stand counts as created when none is tracked or the tracked one has been removed.
			boolean created = stand == null || stand.m_213877_();
			if (created) {
				stand = type.m_20615_(level);
				if (stand == null) continue;
				try {
					// The native procedure runs with the owner and the new stand; if it fails, the
					// stand is discarded and this participant gets none this tick.
					if (SET_RANGED_AMMO == null)
						SET_RANGED_AMMO = Class.forName("net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure")
								.getMethod("execute", Entity.class, Entity.class);
					SET_RANGED_AMMO.invoke(null, owner, stand);
				} catch (ReflectiveOperationException ex) {
					stand.m_146870_();
					if (!warnedStands) {
						warnedStands = true;
						System.err.println("[Culling Court] Native stand initialization failed: " + ex);
					}
					continue;
				}
				// The TARGET tag lets the adoption scan on later ticks match the stand to its
				// player again.
				stand.getPersistentData().m_128359_("TARGET", target.m_20148_().toString());
				// Made invulnerable, and a mob stand also has its AI turned off, so the stand
				// stays where it is placed.
				stand.m_20331_(true);
				if (stand instanceof Mob mob) mob.m_21557_(true);
			}
			if (created || !layout.equals(stand.getPersistentData().m_128461_("CullingCourtLayout"))) {
				// Each stand sits at its slot angle on the ring and is turned to face the centre;
				// the -90 shifts atan2 into the entity yaw convention. A stand on the +x side
				// gives atan2(0, -ring) = 180 degrees, so yaw is 90.
				double angle = baseAngle + angles.get(index);
				Vec3 position = center.m_82520_(Math.cos(angle) * ring, 0, Math.sin(angle) * ring);
				float yaw = (float) Math.toDegrees(Math.atan2(center.f_82481_ - position.f_82481_,
						center.f_82479_ - position.f_82479_)) - 90.0F;
				stand.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
				if (stand instanceof LivingEntity living) {
					living.m_5618_(yaw);
					living.m_5616_(yaw);
				}
				stand.getPersistentData().m_128359_("CullingCourtLayout", layout);
			}
			// A new stand is tracked only if the level accepted it; otherwise it is retried on the
			// next tick.
			if (created && level.m_7967_(stand)) byTarget.put(target.m_20148_(), stand);
		}
	}
	/**
	 * Index 0 gets angle 0 and index 1 the opposite side (pi), so the first two participants face
	 * each other. The rest fill an even number of equal slots, skipping the half-way slot already
	 * used. For count 5: 6 slots, slot 3 skipped, giving 0, pi, pi/3, 2pi/3, 4pi/3. For count 3: 4
	 * slots, adding only pi/2.
	 */
	private static List<Double> courtAngles(int count) {
		List<Double> angles = new ArrayList<>();
		if (count <= 0) return angles;
		angles.add(0.0);
		if (count == 1) return angles;
		angles.add(Math.PI);
		int slots = (count & 1) == 0 ? count : count + 1;
		for (int slot = 1; slot < slots && angles.size() < count; slot++)
			if (slot != slots / 2) angles.add(2 * Math.PI * slot / slots);
		return angles;
	}

	/**
	 * Clears the flag, and resets the skill slot only if it still holds the Judgment marker, so a
	 * cast started since is kept.
	 */
	private static void releaseIdleGuard(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128471_(IDLE_GUARD)) return;
		data.m_128473_(IDLE_GUARD);
		if (data.m_128459_("skill") == JUDGMENT) {
			data.m_128347_("skill", 0);
			data.m_128347_("cnt3", 0);
		}
	}

	/**
	 * The owner's entry is removed before its stands are discarded, so later calls find nothing
	 * and do nothing.
	 */
	private static void releaseCourtStands(UUID owner) {
		Map<UUID, Entity> stands = COURT_STANDS.remove(owner);
		if (stands != null) for (Entity stand : stands.values()) if (!stand.m_213877_()) stand.m_146870_();
	}

	/**
	 * Also resets both the PRESS_Z flag and its edge state, so a key still held after unpinning
	 * does not count as a fresh press.
	 */
	private static void unpin(ServerPlayer player) {
		releaseIdleGuard(player);
		CompoundTag data = player.getPersistentData();
		data.m_128473_(PIN);
		if (data.m_128459_("skill") == JUDGMENT) {
			data.m_128347_("skill", 0);
			data.m_128347_("cnt1", 0);
			data.m_128347_("cnt2", 0);
			data.m_128347_("cnt3", 0);
		}
		data.m_128379_("PRESS_Z", false);
		LAST_PRESS.put(player.m_20148_(), false);
	}
	/**
	 * Runs every tick while a trial is active, so attack and key inputs set by other code never
	 * take effect.
	 */
	private static void clearInputs(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("PRESS_M", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
		PhysicalAttackChargeSystem.cancelPhysicalAttackCharge(player);
	}
	/**
	 * Filters jujutsucraft effects for players. During a trial a cursed_technique cast is always
	 * denied; if Z is held it is turned into an answer with the current cursor. Blocked effects,
	 * and a domain_expansion the player does not already have, are also denied. Outside a trial, a
	 * technique-27 Judgment cast is denied and, in one's own court, recorded as a start request.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void applicable(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getEffectInstance() == null) return;
		ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
		// Effects from other namespaces, and those with no registry id, pass through untouched.
		if (id == null || !id.m_135827_().equals("jujutsucraft")) return;
		Trial running = trial(player);
		if (running != null && id.m_135815_().equals("cursed_technique")) {
			if (player.getPersistentData().m_128471_("PRESS_Z")) {
				try { Jjc.reconcile(player); answer(player, running.id, running.round, Jjc.cursor(player)); }
				catch (ReflectiveOperationException | RuntimeException ex) { warn(ex); }
			}
			// The skill slot is reset in every case here, so the denied cast leaves no value
			// behind for the native technique.
			player.getPersistentData().m_128347_("skill", 0.0D);
			event.setResult(Event.Result.DENY);
			return;
		}
		if (running != null && (BLOCKED_EFFECTS.contains(id.m_135815_())
				|| (id.m_135815_().equals("domain_expansion") && !player.m_21023_(event.getEffectInstance().m_19544_())))) {
			event.setResult(Event.Result.DENY);
			return;
		}
		// A native Judgment cast is denied and turned into a trial request for onPlayerStart.
		if (id.m_135815_().equals("cursed_technique") && BindingVowContext.getTechnique(player) == 27
				&& player.getPersistentData().m_128459_("skill") == JUDGMENT) {
			event.setResult(Event.Result.DENY);
			player.getPersistentData().m_128347_("skill", 0.0D);
			if (ownCourt(player)) player.getPersistentData().m_128379_(REQUEST, true);
		}
	}

	/**
	 * Refuses silently when the owner is dead, spectating, in a clash, or flagged Failed or Cover.
	 * Defendants are every other live enemy player inside the domain who is in no trial. One is
	 * chosen at random, but all of them become targets, which matters for sentencing and chat.
	 */
	private static void start(ServerPlayer owner) {
		if (!owner.m_6084_() || owner.m_5833_() || HigurumaDomainBindingVowSystem.isCourtClashing(owner)
				|| owner.getPersistentData().m_128471_("Failed") || owner.getPersistentData().m_128471_("Cover")) return;
		List<ServerPlayer> defendants = new ArrayList<>();
		for (ServerPlayer candidate : owner.m_20194_().m_6846_().m_11314_())
			if (candidate != owner && candidate.m_6084_() && !candidate.m_5833_()
					&& BindingVowContext.enemyTeams(owner, candidate)
					&& HigurumaDomainBindingVowSystem.containsPlayer(owner, candidate)
					&& trial(candidate) == null) defendants.add(candidate);
		if (defendants.isEmpty()) {
			owner.m_5661_(Component.m_237113_("Judgment needs an enemy player inside your uncontested domain."), true);
			return;
		}
		// A negative receipt means no Judgment is left this round; the receipt is kept so close()
		// can refund exactly that spend.
		int receipt = HigurumaJudgmentBindingVowSystem.spendForTrial(owner);
		if (receipt < 0) {
			owner.m_5661_(Component.m_237113_("You have used both Judgments this round.").m_130940_(ChatFormatting.RED), true);
			return;
		}
		ServerPlayer defendant = defendants.get(owner.m_217043_().m_188503_(defendants.size()));
		Trial trial = new Trial();
		trial.id = UUID.randomUUID();
		trial.owner = owner.m_20148_();
		trial.defendant = defendant.m_20148_();
		trial.ownerName = owner.m_36316_().getName();
		trial.defendantName = defendant.m_36316_().getName();
		// Stored as an empty string when the owner has no team; applyPending compares it when the
		// owner is offline.
		trial.ownerTeam = owner.m_5647_() == null ? "" : owner.m_5647_().m_5758_();
		// Game and round serials are recorded so serverTick ends the trial as soon as either
		// changes.
		trial.game = BindingVowState.getGameSerial(owner.m_20194_());
		trial.serial = BindingVowState.getRoundSerial(owner.m_20194_());
		trial.receipt = receipt;
		for (ServerPlayer enemy : defendants) trial.targets.add(enemy.m_20148_());
		TrialData data = data(owner.m_20194_());
		// The trial is saved before install, so if install fails close() can find it, remove it
		// and refund.
		data.trials.put(trial.id, trial);
		data.m_77762_();
		try { Jjc.install(owner, trial.id); Jjc.install(defendant, trial.id); }
		catch (ReflectiveOperationException | RuntimeException ex) {
			warn(ex);
			close(owner.m_20194_(), trial, true, "Trial could not start; Judgment refunded.");
			return;
		}
		clearInputs(owner);
		clearInputs(defendant);
		cancelCurrentMove(defendant);
		// The gavel strike runs only after both installs succeed.
		NativeCourt.strike(owner);
		say(owner.m_20194_(), trial, Component.m_237113_("Judgment: " + trial.defendantName + " has been selected as the defendant.").m_130940_(ChatFormatting.GOLD));
		sync(owner.m_20194_(), trial);
	}
	/**
	 * Removes an in-progress cast effect, resets the skill slot and clears inputs, so the
	 * defendant enters the trial idle.
	 */
	private static void cancelCurrentMove(ServerPlayer player) {
		MobEffect cast = effect("cursed_technique");
		if (cast != null && player.m_21023_(cast)) player.m_21195_(cast);
		player.getPersistentData().m_128347_("skill", 0.0D);
		clearInputs(player);
	}

	/**
	 * Only moves the cursor for a player in the matching trial with a valid index; it does not
	 * lock an answer.
	 */
	public static void select(ServerPlayer player, UUID id, int index) {
		Trial trial = trial(player);
		if (trial == null || !trial.id.equals(id) || !HigurumaTrialRules.valid(index)) return;
		try { Jjc.choose(player, index); }
		catch (ReflectiveOperationException | RuntimeException ex) { warn(ex); }
	}
	/**
	 * An answer counts only in stage 1 with time left, while not paused, for the matching id and
	 * round, and while the owner is online, in court and not clashing. Each side locks its first
	 * valid answer; later ones are ignored.
	 */
	public static void answer(ServerPlayer player, UUID id, int round, int index) {
		Trial trial = trial(player);
		if (trial == null || !trial.id.equals(id) || trial.round != round || trial.stage != 1 || trial.time <= 0
				|| trial.paused || !HigurumaTrialRules.valid(index)) return;
		ServerPlayer owner = player.m_20194_().m_6846_().m_11259_(trial.owner);
		if (owner == null || !ownCourt(owner) || clashing(owner)) return;
		if (trial.owner.equals(player.m_20148_())) {
			if (trial.ownerChoice != -1) return;
			trial.ownerChoice = index;
		} else {
			if (trial.defendantChoice != -1) return;
			trial.defendantChoice = index;
		}
		data(player.m_20194_()).m_77762_();
		sync(player.m_20194_(), trial);
	}

	private static boolean clashing(ServerPlayer player) {
		return HigurumaDomainBindingVowSystem.isCourtClashing(player)
				|| player.getPersistentData().m_128471_("Failed") || player.getPersistentData().m_128471_("Cover");
	}
	/**
	 * Runs once per server tick, at the START phase. It iterates over a copy because close() and
	 * sentence() remove trials. Ending checks come first, then pausing, then the stage machine: 0
	 * counts down preparation, 1 collects choices, 2 plays dialogue, 3 shows the result, and 4
	 * drives the native sentence.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void serverTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.START) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		TrialData data = data(server);
		for (Trial trial : new ArrayList<>(data.trials.values())) {
			ServerPlayer owner = server.m_6846_().m_11259_(trial.owner), defendant = server.m_6846_().m_11259_(trial.defendant);
			// A changed game or round ends the trial without refund.
			if (trial.game != BindingVowState.getGameSerial(server) || trial.serial != BindingVowState.getRoundSerial(server)) {
				close(server, trial, false, "The round changed. Trial ended."); continue;
			}
			if (owner == null || !owner.m_6084_() || owner.m_5833_() || BindingVowContext.getTechnique(owner) != 27) {
				close(server, trial, false, "Trial ended: Higuruma is no longer available."); continue;
			}
			// An offline defendant is sentenced at once with verdict 2.
			if (defendant == null) { sentence(server, trial, 2); continue; }
			if (!defendant.m_6084_() || defendant.m_5833_()) {
				close(server, trial, true, "The defendant died. Judgment refunded."); continue;
			}
			if (!ownCourt(owner)) { close(server, trial, false, "The domain ended. Judgment spent."); continue; }
			boolean paused = clashing(owner);
			// The pause flag is synced only when it changes. While paused, no timer moves and the
			// view refreshes every 20 server ticks.
			if (paused != trial.paused) { trial.paused = paused; sync(server, trial); data.m_77762_(); }
			if (paused) {
				if (server.m_129921_() % 20 == 0) sync(server, trial);
				continue;
			}
			if (!HigurumaDomainBindingVowSystem.containsPlayer(owner, defendant)) {
				close(server, trial, false, "The defendant left the courtroom. Trial ended."); continue;
			}
			if (trial.stage == 0) {
				if (--trial.time <= 0) { trial.stage = 1; trial.time = HigurumaTrialRules.CHOICE_TICKS; sync(server, trial); }
			} else if (trial.stage == 1) {
				// The round resolves when both have answered or time runs out; a missing answer
				// defaults to choice 0, and equal choices add one match.
				if ((trial.ownerChoice != -1 && trial.defendantChoice != -1) || --trial.time <= 0) {
					if (trial.ownerChoice == -1) trial.ownerChoice = 0;
					if (trial.defendantChoice == -1) trial.defendantChoice = 0;
					if (trial.ownerChoice == trial.defendantChoice) trial.matches++;
					trial.stage = 2; trial.line = 0; trial.time = 20; sync(server, trial);
				}
			} else if (trial.stage == 2 && --trial.time <= 0) {
				String[][] lines = HigurumaTrialRules.dialogue(trial.ownerChoice, trial.defendantChoice);
				if (trial.line < lines.length) {
					String[] line = lines[trial.line++];
					// The first entry of a dialogue line names the speaker: H is the owner, D the
					// defendant, anything else the Judgeman, whose lines are gold.
					String who = line[0].equals("H") ? trial.ownerName : line[0].equals("D") ? trial.defendantName : "Judgeman";
					say(server, trial, Component.m_237113_(who + ": " + line[1]).m_130940_(line[0].equals("J") ? ChatFormatting.GOLD : ChatFormatting.WHITE));
				}
				if (trial.line >= lines.length) {
					say(server, trial, Component.m_237113_("ROUND " + trial.round + " — HIGURUMA: "
							+ HigurumaTrialRules.name(trial.ownerChoice).toUpperCase(Locale.ROOT) + " | DEFENDANT: "
							+ HigurumaTrialRules.name(trial.defendantChoice).toUpperCase(Locale.ROOT)).m_130944_(new ChatFormatting[]{ChatFormatting.BOLD, ChatFormatting.GOLD}));
					NativeCourt.strike(owner);
					trial.previousGuilt = trial.guilt;
					// Guilt is 100 for an immediate death penalty, else (round - matches) * 50.
					// Round 1 with a match gives 0; round 1 without gives 50; round 2 with one
					// match gives 50; round 2 with none gives 100.
					trial.guilt = HigurumaTrialRules.immediateDeathPenalty(trial.ownerChoice, trial.defendantChoice)
						? 100 : (trial.round - trial.matches) * 50;
					trial.stage = 3; trial.time = RESULT_TICKS; sync(server, trial);
					// The guillotine sound plays at the defendant only when the two choices
					// differ.
					if (trial.ownerChoice != trial.defendantChoice) {
						var guillotine = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("culling", "guillotine"));
						if (guillotine != null) defendant.m_284548_().m_6263_(null, defendant.m_20185_(),
								defendant.m_20186_(), defendant.m_20189_(), guillotine, SoundSource.PLAYERS, 1, 1);
					}
				} else trial.time = 20;
			} else if (trial.stage == 3 && --trial.time <= 0) {
				// After the result, an immediate death penalty gives verdict 2; after round 2 the
				// verdict comes from the match count. Otherwise round 2 starts fresh, with both
				// cursors reset to choice 0.
				if (HigurumaTrialRules.immediateDeathPenalty(trial.ownerChoice, trial.defendantChoice)) {
					beginNativeSentence(server, trial, 2);
				} else if (trial.round == 2) {
					beginNativeSentence(server, trial, HigurumaTrialRules.finalVerdict(trial.matches));
				} else {
					trial.round = 2; trial.previousGuilt = trial.guilt; trial.ownerChoice = -1; trial.defendantChoice = -1;
					trial.stage = 1; trial.time = HigurumaTrialRules.CHOICE_TICKS; select(owner, trial.id, 0); select(defendant, trial.id, 0); sync(server, trial);
				}
			}
			// Checked after the stage chain, so a trial that just entered stage 4 makes its first
			// attempt in the same tick. verdictStep succeeds at most once per second; verdicts 0,
			// 1 and 2 need 1, 2 and 3 successful steps before sentence() runs.
			if (trial.stage == 4) {
				if (NativeCourt.verdictStep(owner, trial.verdict, trial.nativeStep)) {
					trial.nativeStep++;
					int steps = trial.verdict == 0 ? 1 : trial.verdict == 1 ? 2 : 3;
					if (trial.nativeStep >= steps) sentence(server, trial, trial.verdict);
				}
			}
			// Skipped once sentence() or close() has removed the trial, so no view is sent for a
			// finished trial.
			if (server.m_129921_() % 20 == 0 && data.trials.containsKey(trial.id)) sync(server, trial);
			// Marked dirty on every pass because the timer usually changes each tick.
			data.m_77762_();
		}
	}

	/**
	 * Chat goes to the owner, every target and anyone inside the owner's domain; when the owner is
	 * offline, only online owner and targets receive it.
	 */
	private static void say(MinecraftServer server, Trial trial, Component message) {
		ServerPlayer owner = server.m_6846_().m_11259_(trial.owner);
		for (ServerPlayer candidate : server.m_6846_().m_11314_())
			if (candidate.m_20148_().equals(trial.owner) || trial.targets.contains(candidate.m_20148_())
					|| (owner != null && HigurumaDomainBindingVowSystem.containsPlayer(owner, candidate)))
				candidate.m_213846_(message);
	}
	/**
	 * Builds the viewer set from targets, owner and players in the domain; the set removes
	 * duplicates, so each player gets one packet. The mode maps paused to 4, stage 4 to 6, stage 3
	 * to 5, and otherwise to stage + 1. The cursor is sent only to the owner and defendant.
	 */
	private static void sync(MinecraftServer server, Trial trial) {
		ServerPlayer owner = server.m_6846_().m_11259_(trial.owner);
		Set<UUID> ids = new LinkedHashSet<>(trial.targets); ids.add(trial.owner);
		if (owner != null) for (ServerPlayer candidate : server.m_6846_().m_11314_())
			if (HigurumaDomainBindingVowSystem.containsPlayer(owner, candidate)) ids.add(candidate.m_20148_());
		for (UUID id : ids) {
			ServerPlayer player = server.m_6846_().m_11259_(id);
			if (player == null) continue;
			boolean viewer = id.equals(trial.owner) || id.equals(trial.defendant);
			int mode = trial.paused ? 4 : (trial.stage == 4 ? 6 : (trial.stage == 3 ? 5 : trial.stage + 1));
			HigurumaTrialNetwork.send(player, new HigurumaTrialNetwork.View(trial.id, trial.round, mode,
					Math.max(0, trial.time), id.equals(trial.owner) ? trial.ownerChoice != -1
					: (id.equals(trial.defendant) && trial.defendantChoice != -1), viewer, id.equals(trial.owner),
					trial.guilt, trial.previousGuilt, viewer ? Jjc.cursor(player) : 0,
					// Choices stay hidden until the round is being resolved.
					trial.stage >= 2 ? trial.ownerChoice : -1, trial.stage >= 2 ? trial.defendantChoice : -1,
					trial.stage >= 3));
		}
	}
	/**
	 * Time is zeroed because stage 4 is driven by verdictStep rather than by the countdown.
	 */
	private static void beginNativeSentence(MinecraftServer server, Trial trial, int verdict) {
		trial.stage = 4; trial.verdict = verdict; trial.nativeStep = 0; trial.time = 0;
		sync(server, trial);
	}

	/** Drives JJC's own court procedures (gavel strike, sentencing) through reflection. */
	private static final class NativeCourt {
		/**
		 * Procedure methods cached by class name alone, so each name must always be looked up with
		 * the same parameter types.
		 */
		private static final Map<String, Method> METHODS = new HashMap<>();
		/**
		 * The current strike token per owner. A new strike replaces it, so queued steps of an
		 * older strike see a mismatch and do nothing.
		 */
		private static final Map<UUID, UUID> STRIKE_ANIMATIONS = new HashMap<>();
		private static boolean warned;
		private static Method method(String name, Class<?>... parameters) throws ReflectiveOperationException {
			Method method = METHODS.get(name);
			if (method == null) {
				method = Class.forName("net.mcreator.jujutsucraft.procedures." + name).getMethod("execute", parameters);
				METHODS.put(name, method);
			}
			return method;
		}
		/**
		 * Calls a native procedure with the player's level, position and the player.
		 */
		private static void invokeWorld(String name, ServerPlayer player) throws ReflectiveOperationException {
			method(name, LevelAccessor.class, double.class, double.class, double.class, Entity.class)
					.invoke(null, player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		}
		/**
		 * Sets both animation attributes, triggers the native animation procedure through a damage
		 * source of type start_animation, and always resets both attributes to 0 in finally, even
		 * if the call throws. Missing attributes throw, so the caller stops the strike.
		 */
		private static void animation(ServerPlayer player, double major, double minor) throws ReflectiveOperationException {
			var majorAttribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft", "animation_1"));
			var minorAttribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft", "animation_2"));
			if (majorAttribute == null || minorAttribute == null || player.m_21051_(majorAttribute) == null || player.m_21051_(minorAttribute) == null)
				throw new IllegalStateException("JJC animation attributes are missing");
			var source = new DamageSource(player.m_284548_().m_9598_()
					.m_175515_(Registries.f_268580_)
					.m_246971_(ResourceKey.m_135785_(
					Registries.f_268580_, new ResourceLocation("jujutsucraft", "start_animation"))));
			player.m_21051_(majorAttribute).m_22100_(major); player.m_21051_(minorAttribute).m_22100_(minor);
			try { method("PlayAnimationIfPossibleProcedure", LevelAccessor.class, DamageSource.class, Entity.class)
					.invoke(null, player.m_284548_(), source, player); }
			finally { player.m_21051_(majorAttribute).m_22100_(0); player.m_21051_(minorAttribute).m_22100_(0); }
		}
		/**
		 * Poses at once, then queues steps 1, 5, 6 and 10 ticks ahead: strike, re-pose, strike,
		 * stop. The round serial taken now cancels the remaining steps if the round changes.
		 */
		static void strike(ServerPlayer owner) {
			UUID animation = UUID.randomUUID();
			STRIKE_ANIMATIONS.put(owner.m_20148_(), animation);
			try {
				animation(owner, -49.0, 0.0);
				int probe = BindingVowState.getRoundSerial(owner.m_20194_());
				queueStrikeStep(owner, animation, probe, 1, true, false);
				queueStrikeStep(owner, animation, probe, 5, false, false);
				queueStrikeStep(owner, animation, probe, 6, true, false);
				queueStrikeStep(owner, animation, probe, 10, false, true);
			} catch (ReflectiveOperationException | RuntimeException ex) {
				stopStrike(owner);
				warn(ex);
			}
		}
		/**
		 * Each queued step first checks that its token is current, the owner is present, alive and
		 * in court, the round is unchanged, and the skill slot is idle or Judgment. If not, the
		 * strike stops, so a native move is never overridden.
		 */
		private static void queueStrikeStep(ServerPlayer owner, UUID animation, int probe, int delay,
				boolean play, boolean stop) {
			CullingMod.queueServerWork(delay, () -> {
				if (!animation.equals(STRIKE_ANIMATIONS.get(owner.m_20148_()))) return;
				double skill = owner.getPersistentData().m_128459_("skill");
				if (owner.m_213877_() || !owner.m_6084_() || !ownCourt(owner)
						|| probe != BindingVowState.getRoundSerial(owner.m_20194_())
						|| (skill != 0 && skill != JUDGMENT)) {
					stopStrike(owner); return;
				}
				try {
					if (stop) { stopStrike(owner); return; }
					if (!play) { animation(owner, -49.0, 0.0); return; }
					invokeWorld("GetGavelProcedure", owner);
					var gavel = new ResourceLocation("jujutsucraft", "gavel");
					// Up to five tries of the right-click procedure to get the gavel into the main
					// hand; if it is still not held, the strike stops instead of swinging
					// empty-handed.
					for (int i = 0; i < 5 && !gavel.equals(ForgeRegistries.ITEMS.getKey(owner.m_21205_().m_41720_())); i++)
						invokeWorld("GavelRightClicked2Procedure", owner);
					if (!gavel.equals(ForgeRegistries.ITEMS.getKey(owner.m_21205_().m_41720_()))) {
						stopStrike(owner); return;
					}
					owner.m_21011_(InteractionHand.MAIN_HAND, true);
					SoundEvent gavelSound = ForgeRegistries.SOUND_EVENTS
							.getValue(new ResourceLocation("jujutsucraft", "gavel"));
					if (gavelSound != null) owner.m_284548_().m_6263_(null, owner.m_20185_(),
							owner.m_20186_(), owner.m_20189_(), gavelSound, SoundSource.NEUTRAL, 1.5F, 1.25F);
					animation(owner, 4.0, 4.0);
				} catch (ReflectiveOperationException | RuntimeException ex) {
					stopStrike(owner);
					warn(ex);
				}
			});
		}
		/**
		 * Does nothing unless a strike was registered. The pose is reset only when the skill slot
		 * is idle or Judgment, so another move's animation is left alone.
		 */
		static void stopStrike(ServerPlayer owner) {
			if (STRIKE_ANIMATIONS.remove(owner.m_20148_()) == null || owner.m_213877_() || !owner.m_6084_()) return;
			double skill = owner.getPersistentData().m_128459_("skill");
			if (skill != 0 && skill != JUDGMENT) return;
			try { animation(owner, -49.0, 0.0); }
			catch (ReflectiveOperationException | RuntimeException ex) { warn(ex); }
		}
		/**
		 * Runs only when the domain effect's remaining duration modulo 20 is 10, at most once a
		 * second. The six keys are saved, overwritten with the Judgment setup for this verdict and
		 * step, the sentencing procedure is invoked, and finally each key is copied back or
		 * removed if it was absent. Verdict 2, step 1 writes skill JUDGMENT, cnt3 20, cnt1 1,
		 * x_power 201 and cnt2 2.
		 */
		static boolean verdictStep(ServerPlayer owner, int verdict, int step) {
			MobEffect domain = effect("domain_expansion");
			MobEffectInstance state = domain == null ? null : owner.m_21124_(domain);
			if (state == null || state.m_19557_() % 20 != 10) return false;
			CompoundTag data = owner.getPersistentData();
			CompoundTag saved = new CompoundTag();
			List<String> names = List.of("skill", "cnt1", "cnt2", "cnt3", "x_power", "DomainAttack");
			for (String name : names) if (data.m_128441_(name)) saved.m_128365_(name, data.m_128423_(name).m_6426_());
			try {
				data.m_128347_("skill", JUDGMENT);
				data.m_128347_("cnt3", 20);
				data.m_128347_("cnt1", step);
				data.m_128347_("x_power", verdict == 0 ? 0 : verdict == 1 ? 100 : 201);
				data.m_128347_("cnt2", verdict == 0 ? -1 : verdict == 1 ? 0 : 2);
				invokeWorld("DeadlySentencingActiveProcedure", owner);
				return true;
			} catch (ReflectiveOperationException | RuntimeException ex) {
				warn(ex);
				return false;
			} finally {
				for (String name : names) {
					if (saved.m_128441_(name)) data.m_128365_(name, saved.m_128423_(name).m_6426_());
					else data.m_128473_(name);
				}
			}
		}
		private static void warn(Exception ex) {
			if (!warned) { warned = true; System.err.println("[Culling Court] Native presentation unavailable: " + ex); }
		}
	}
	/**
	 * Sentences every target except those the online owner does not count as enemies; offline
	 * targets are always included. A positive verdict confiscates at once from live,
	 * non-spectating, connected targets and stores a Pending for the rest. Verdict 2 also grants
	 * the sword for the sentenced set. The finally block closes the trial without refund, marks
	 * the owner as finishing and ends the court, even if a grant throws.
	 */
	private static void sentence(MinecraftServer server, Trial trial, int verdict) {
		TrialData data = data(server);
		ServerPlayer owner = server.m_6846_().m_11259_(trial.owner);
		try {
			Set<UUID> sentenced = new LinkedHashSet<>();
			for (UUID id : trial.targets) {
				ServerPlayer candidate = server.m_6846_().m_11259_(id);
				if (candidate != null && (owner == null || !BindingVowContext.enemyTeams(owner, candidate))) continue;
				sentenced.add(id);
				if (verdict > 0) {
					if (candidate != null && candidate.m_6084_() && !candidate.m_5833_() && !DISCONNECTING.contains(id))
						HigurumaConfiscationBindingVowSystem.applyTrialConfiscation(candidate);
					else data.pending.put(id, new Pending(trial.game, trial.serial, trial.owner, verdict, trial.ownerTeam));
				}
			}
			if (verdict == 2 && owner != null) HigurumaExecutionerSwordBindingVowSystem.grantTrialSword(owner, sentenced);
			data.m_77762_();
		} finally {
			close(server, trial, false, null);
			if (owner != null) {
				FINISHING.add(owner.m_20148_());
				HigurumaDomainBindingVowSystem.endCourtAfterJudgment(owner);
			}
		}
	}
	/**
	 * Returns at once when the trial was already removed, so repeated closes do nothing. A refund
	 * is given only within the same round serial. The owner and defendant get their strike
	 * stopped, inputs cleared and abilities restored. Every online player receives an empty view
	 * for this id, and any pinned player is unpinned.
	 */
	private static void close(MinecraftServer server, Trial trial, boolean refund, String reason) {
		TrialData data = data(server);
		if (data.trials.remove(trial.id) == null) return;
		data.m_77762_();
		ServerPlayer owner = server.m_6846_().m_11259_(trial.owner);
		if (refund && owner != null && trial.serial == BindingVowState.getRoundSerial(server))
			HigurumaJudgmentBindingVowSystem.refundTrial(owner, trial.receipt);
		if (reason != null) say(server, trial, Component.m_237113_(reason).m_130940_(ChatFormatting.GRAY));
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (player.m_20148_().equals(trial.owner) || player.m_20148_().equals(trial.defendant)) {
				NativeCourt.stopStrike(player);
				clearInputs(player);
				Jjc.restore(player);
			}
			HigurumaTrialNetwork.send(player, new HigurumaTrialNetwork.View(trial.id, trial.round,
				0, 0, false, false, false, 0, 0, 0));
			if (player.getPersistentData().m_128471_(PIN)) unpin(player);
		}
	}
	/**
	 * Drops the entry if the game changed, or if the sentencer is now an ally: online and not an
	 * enemy, or offline with a recorded team equal to this player's. A dead or spectating player
	 * keeps the entry for a later retry. Otherwise the confiscation is applied, and verdict 2 adds
	 * the death-penalty wording.
	 */
	private static void applyPending(ServerPlayer player) {
		TrialData data = data(player.m_20194_());
		Pending saved = data.pending.get(player.m_20148_());
		if (saved == null) return;
		if (saved.game != BindingVowState.getGameSerial(player.m_20194_())) { data.pending.remove(player.m_20148_()); data.m_77762_(); return; }
		ServerPlayer owner = player.m_20194_().m_6846_().m_11259_(saved.owner);
		if ((owner != null && !BindingVowContext.enemyTeams(owner, player))
				|| (owner == null && !saved.ownerTeam.isEmpty() && player.m_5647_() != null
				&& player.m_5647_().m_5758_().equals(saved.ownerTeam))) {
			data.pending.remove(player.m_20148_());
			data.m_77762_();
			return;
		}
		if (!player.m_6084_() || player.m_5833_()) return;
		HigurumaConfiscationBindingVowSystem.applyTrialConfiscation(player);
		player.m_213846_(Component.m_237113_("Judgeman: Your saved sentence is CONFISCATION"
				+ (saved.verdict == 2 ? " + DEATH PENALTY." : ".")).m_130940_(ChatFormatting.RED));
		data.pending.remove(player.m_20148_());
		data.m_77762_();
	}

	/**
	 * A defendant who leaves is sentenced with verdict 2, and DISCONNECTING makes that
	 * confiscation pending rather than applied to a leaving player. An owner who leaves ends the
	 * trial without refund. Per-player state is then cleared either way.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Trial running = trial(player);
		if (running != null) {
			DISCONNECTING.add(player.m_20148_());
			try {
				if (running.defendant.equals(player.m_20148_())) sentence(player.m_20194_(), running, 2);
				else close(player.m_20194_(), running, false, "Higuruma disconnected. Trial ended.");
			} finally {
				DISCONNECTING.remove(player.m_20148_());
			}
		}
		NativeCourt.stopStrike(player);
		Jjc.restore(player); unpin(player); releaseCourtStands(player.m_20148_());
		LAST_PRESS.remove(player.m_20148_()); FINISHING.remove(player.m_20148_());
	}

	@SubscribeEvent
	public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// An empty view with the all-zero id resets the client's trial display on join.
		HigurumaTrialNetwork.send(player, new HigurumaTrialNetwork.View(new UUID(0, 0), 0, 0, 0,
				false, false, false, 0, 0, 0));
		// Pending sentences are applied 10 ticks later, and only if the player is still present.
		unpin(player); Jjc.restore(player); CullingMod.queueServerWork(10, () -> {
			if (!player.m_213877_()) applyPending(player);
		});
	}

	/**
	 * Cancels melee attacks made by any owner or defendant during a trial.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockM1(AttackEntityEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isRunning(player)) event.setCanceled(true);
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockUse(PlayerInteractEvent event) {
		if (event.isCancelable() && event.getEntity() instanceof ServerPlayer player && isRunning(player)) event.setCanceled(true);
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void blockDamage(LivingAttackEvent event) {
		if (event.getSource().m_7639_() instanceof ServerPlayer player && isRunning(player)) event.setCanceled(true);
	}
	/**
	 * A player is managed if in a trial or in their own court, or if JUDGE_ENTITY names an online
	 * player in their own court. A JUDGE_ENTITY value that is not a UUID is caught and ignored.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void command(CommandEvent event) {
		Entity source = event.getParseResults().getContext().getSource().m_81373_();
		if (!(source instanceof ServerPlayer player)) return;
		boolean managed = isRunning(player) || ownCourt(player);
		try {
			ServerPlayer linked = player.m_20194_().m_6846_().m_11259_(UUID.fromString(
					player.getPersistentData().m_128461_("JUDGE_ENTITY")));
			managed |= linked != null && ownCourt(linked);
		} catch (IllegalArgumentException ignored) {}
		// Block JJC's own judgeman answer commands, and tellraw buttons that issue them,
		// while Culling runs the court.
		if (managed || HigurumaDomainBindingVowSystem.isInsideActiveCourt(player)) {
			// The text is normalized before matching: "  /Judgeman_Answer 2" becomes
			// "judgeman_answer 2". A tellraw is blocked only when it embeds the slash form.
			String command = event.getParseResults().getReader().getString().stripLeading().toLowerCase(Locale.ROOT);
			if (command.startsWith("/")) command = command.substring(1);
			if (command.startsWith("judgeman_answer ")
					|| command.startsWith("jujutsucraft:judgeman_answer ")
					|| (command.startsWith("tellraw ") && command.contains("/judgeman_answer ")))
				event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void cloned(PlayerEvent.Clone event) {
		// The backup compound (NBT type 10) is copied to the respawned player, so restore() can
		// still return the saved abilities.
		if (event.getOriginal().getPersistentData().m_128425_(Jjc.BACKUP, 10))
			event.getEntity().getPersistentData().m_128365_(Jjc.BACKUP,
					event.getOriginal().getPersistentData().m_128469_(Jjc.BACKUP).m_6426_());
		// A death ends the trial; only the defendant's death refunds Judgment.
		if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
			Trial running = trial(player);
			if (running != null) close(player.m_20194_(), running, running.defendant.equals(player.m_20148_()),
				running.defendant.equals(player.m_20148_())
					? "The defendant died. Judgment refunded." : "Higuruma died. Trial ended.");
		}
	}

	@SubscribeEvent
	public static void serverStopped(ServerStoppedEvent event) {
		for (UUID owner : new ArrayList<>(COURT_STANDS.keySet())) releaseCourtStands(owner);
		LAST_PRESS.clear(); FINISHING.clear(); DISCONNECTING.clear(); NativeCourt.STRIKE_ANIMATIONS.clear();
	}

	/**
	 * Runs at the END of each player tick. Without a domain, strike, guard, stands, finishing
	 * state and pin are all cleared. In one's own court the stands are maintained a second time. A
	 * participant whose owner is offline or has no domain ends the trial without refund.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void playerEnd(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		if (!hasDomain(player)) {
			NativeCourt.stopStrike(player);
			releaseIdleGuard(player); releaseCourtStands(player.m_20148_());
			FINISHING.remove(player.m_20148_());
			if (player.getPersistentData().m_128471_(PIN)) unpin(player);
		} else if (ownCourt(player)) maintainCourtStands(player);
		Trial running = trial(player);
		if (running == null) { Jjc.restore(player); return; }
		ServerPlayer owner = player.m_20194_().m_6846_().m_11259_(running.owner);
		if (owner == null || !hasDomain(owner)) close(player.m_20194_(), running, false, "The domain ended. Judgment spent.");
	}

	/**
	 * Prints only the first failure, for the selection and ability-swap reflection.
	 */
	private static void warn(Exception ex) {
		if (!warned) { warned = true; System.err.println("[Culling Trial] JJC selection lookup failed: " + ex); }
	}

	/**
	 * Reflection bridge to the other mods' per-player variables and technique override manager.
	 * install() saves a BACKUP tag and replaces the override with three trial abilities; choose()
	 * and reconcile() keep the selection on one of them; restore() reverses install() from the
	 * tag.
	 */
	private static final class Jjc {
		static final String BACKUP = "CullingHigurumaTrialAbilityBackup";
		/**
		 * Cached after the first successful lookup of the capability field.
		 */
		private static Capability<Object> capability;
		/**
		 * Field cache keyed by name only, taken from the class of the first value seen.
		 */
		private static final Map<String, Field> fields = new HashMap<>();
		private static Class<?> ctType, manager, ability, config;

		private static Object vars(ServerPlayer player) throws ReflectiveOperationException {
			if (capability == null) {
				Class<?> owner = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
				@SuppressWarnings("unchecked")
				Capability<Object> value = (Capability<Object>) owner.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
				capability = value;
			}
			Object value = player.getCapability(capability).orElse(null);
			if (value == null) throw new IllegalStateException("JJC capability is not ready");
			return value;
		}
		private static Field field(Object value, String name) throws ReflectiveOperationException {
			Field field = fields.get(name);
			if (field == null) { field = value.getClass().getField(name); fields.put(name, field); }
			return field;
		}
		/**
		 * ctType is assigned last, so if any class lookup fails, later calls retry all of them.
		 */
		private static void init() throws ReflectiveOperationException {
			if (ctType != null) return;
			Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
			manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			ability = Class.forName("com.jujutsurebalanced.data.AbilityData");
			config = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			ctType = ct;
		}
		static double selection(ServerPlayer player) throws ReflectiveOperationException {
			Object value = vars(player); return field(value, "PlayerSelectCurseTechnique").getDouble(value);
		}
		private static void sync(ServerPlayer player, Object value) throws ReflectiveOperationException {
			value.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(value, player);
		}
		private static Object override(ServerPlayer player) throws ReflectiveOperationException {
			return manager.getMethod("getOverride", UUID.class).invoke(null, player.m_20148_());
		}
		/**
		 * Builds a fresh object from JSON through the static fromJson.
		 */
		private static Object parse(String json) throws ReflectiveOperationException {
			JsonObject object = JsonParser.parseString(json).getAsJsonObject();
			return ctType.getMethod("fromJson", JsonObject.class).invoke(null, object);
		}
		@SuppressWarnings("unchecked")
		private static List<Object> abilities(Object ct) throws ReflectiveOperationException {
			return (List<Object>) ctType.getMethod("getAbilities").invoke(ct);
		}
		/**
		 * True only when the override has, for each index 0 to 2, an ability whose id minus
		 * technique * 100 equals the index and whose name matches that choice. The three set bits
		 * make 7. With technique 27 the ids are 2700, 2701 and 2702; extra abilities do not
		 * matter.
		 */
		private static boolean ours(Object ct) throws ReflectiveOperationException {
			if (ct == null) return false;
			int mask = 0;
			for (Object value : abilities(ct)) {
				int index = ((Number) ability.getMethod("getSkillId").invoke(value)).intValue()
						- ((Number) ctType.getMethod("getTechniqueNumber").invoke(ct)).intValue() * 100;
				if (index >= 0 && index < 3 && HigurumaTrialRules.name(index).equals(ability.getMethod("getName").invoke(value)))
					mask |= 1 << index;
			}
			return mask == 7;
		}
		private static void push(ServerPlayer player) throws ReflectiveOperationException {
			Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket")
					.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, player.m_20148_());
		}
		/**
		 * The same session only checks that the override is still ours. Another session's backup
		 * must restore first, or install throws. Otherwise it snapshots the variables and any
		 * previous override as JSON, copies the base technique, swaps its abilities for three
		 * zero-cost physical ones, sets the override, pushes it and selects choice 0.
		 */
		static void install(ServerPlayer player, UUID id) throws ReflectiveOperationException {
			init();
			Object value = vars(player);
			CompoundTag data = player.getPersistentData();
			if (data.m_128425_(BACKUP, 10)) {
				CompoundTag old = data.m_128469_(BACKUP);
				if (old.m_128403_("Session") && old.m_128342_("Session").equals(id)) {
					// Throwing here makes the caller end the trial with a refund.
					if (!ours(override(player))) throw new IllegalStateException("Trial override was replaced");
					return;
				}
				if (!restore(player)) throw new IllegalStateException("Previous trial abilities have not restored");
			}
			boolean second = field(value, "SecondTechnique").getBoolean(value);
			int technique = (int) field(value, second ? "PlayerCurseTechnique2" : "PlayerCurseTechnique").getDouble(value);
			Object base = Class.forName("com.jujutsurebalanced.data.CTResolver")
					.getMethod("getCtForPlayer", Entity.class, int.class).invoke(null, player, technique);
			// A technique without base configuration throws before any state is changed.
			if (base == null) throw new IllegalStateException("JJRB has no configuration for technique " + technique);
			Object previous = override(player);
			CompoundTag backup = new CompoundTag();
			backup.m_128362_("Session", id); backup.m_128405_("Technique", technique);
			backup.m_128379_("HadOverride", previous != null);
			if (previous != null) backup.m_128359_("OriginalJson", ctType.getMethod("toJson").invoke(previous).toString());
			for (String name : List.of("PlayerSelectCurseTechnique", "PlayerSelectCurseTechniqueCost", "PlayerSelectCurseTechniqueCostOrgin"))
				backup.m_128347_(name, field(value, name).getDouble(value));
			for (String name : List.of("SecondTechnique", "PassiveTechnique", "PhysicalAttack", "noChangeTechnique"))
				backup.m_128379_(name, field(value, name).getBoolean(value));
			backup.m_128359_("PlayerSelectCurseTechniqueName", (String) field(value, "PlayerSelectCurseTechniqueName").get(value));
			backup.m_128405_("Cursor", 0);
			// The JSON round trip gives an independent copy, so clearing its ability list cannot
			// change the base configuration.
			Object temporary = parse(ctType.getMethod("toJson").invoke(base).toString());
			List<Object> replacement = abilities(temporary); replacement.clear();
			ctType.getMethod("setBaseAttacksEnabled", boolean.class).invoke(temporary, false);
			for (int index = 0; index < 3; index++) {
				Object itemValue = ability.getConstructor(int.class, String.class, double.class)
						.newInstance(technique * 100 + index, HigurumaTrialRules.name(index), 0.0);
				ability.getMethod("setCooldownTicks", int.class).invoke(itemValue, 0);
				ability.getMethod("setPhysical", boolean.class).invoke(itemValue, true);
				ability.getMethod("setRequiredAdvancement", String.class).invoke(itemValue, "");
				replacement.add(itemValue);
			}
			config.getMethod("normalizeOverrideAbilityIds", ctType).invoke(null, temporary);
			// The backup is written before the override is set, so a later restore can undo even a
			// half-finished install.
			data.m_128365_(BACKUP, backup);
			manager.getMethod("setOverride", UUID.class, ctType).invoke(null, player.m_20148_(), temporary);
			push(player); choose(player, 0);
		}
		/**
		 * Rewrites every selection field the native code reads, with zero cost and the trial
		 * choice's name, then stores the cursor and syncs to the client.
		 */
		static void choose(ServerPlayer player, int cursor) throws ReflectiveOperationException {
			if (!HigurumaTrialRules.valid(cursor)) return;
			Object value = vars(player);
			CompoundTag backup = player.getPersistentData().m_128469_(BACKUP);
			field(value, "SecondTechnique").setBoolean(value, backup.m_128471_("SecondTechnique"));
			field(value, "PlayerSelectCurseTechnique").setDouble(value, cursor);
			field(value, "PlayerSelectCurseTechniqueName").set(value, HigurumaTrialRules.name(cursor));
			field(value, "PlayerSelectCurseTechniqueCost").setDouble(value, 0.0);
			field(value, "PlayerSelectCurseTechniqueCostOrgin").setDouble(value, 0.0);
			field(value, "PhysicalAttack").setBoolean(value, true);
			field(value, "PassiveTechnique").setBoolean(value, false);
			field(value, "noChangeTechnique").setBoolean(value, false);
			backup.m_128405_("Cursor", cursor); sync(player, value);
		}
		/**
		 * Keeps a valid raw selection. An out-of-range one steps the stored cursor by one,
		 * backwards while sneaking, wrapping modulo 3. Cursor 2 with raw 3 gives 0, or 1 while
		 * sneaking. A full rewrite happens only when the second-technique flag, the selection or
		 * the name has drifted.
		 */
		static void reconcile(ServerPlayer player) throws ReflectiveOperationException {
			Object value = vars(player);
			CompoundTag backup = player.getPersistentData().m_128469_(BACKUP);
			int raw = (int) Math.round(selection(player));
			int cursor = backup.m_128451_("Cursor");
			int normalized = HigurumaTrialRules.valid(raw) ? raw : Math.floorMod(cursor + (player.m_6144_() ? -1 : 1), 3);
			boolean repair = field(value, "SecondTechnique").getBoolean(value) != backup.m_128471_("SecondTechnique")
					|| raw != normalized || !HigurumaTrialRules.name(normalized).equals(field(value, "PlayerSelectCurseTechniqueName").get(value));
			if (repair) choose(player, normalized);
			else backup.m_128405_("Cursor", normalized);
		}
		/**
		 * Returns 0 when no backup tag exists.
		 */
		static int cursor(ServerPlayer player) {
			return player.getPersistentData().m_128469_(BACKUP).m_128451_("Cursor");
		}
		/**
		 * True when there is nothing to restore. The override is put back or removed only if it is
		 * still ours, so someone else's replacement is kept. Saved fields are written back and the
		 * tag is removed. Any failure returns false and keeps the tag, and install then refuses to
		 * start.
		 */
		static boolean restore(ServerPlayer player) {
			CompoundTag data = player.getPersistentData();
			if (!data.m_128425_(BACKUP, 10)) return true;
			try {
				init();
				Object value = vars(player);
				CompoundTag backup = data.m_128469_(BACKUP);
				Object current = override(player);
				if (ours(current)) {
					if (backup.m_128471_("HadOverride")) manager.getMethod("setOverride", UUID.class, ctType)
							.invoke(null, player.m_20148_(), parse(backup.m_128461_("OriginalJson")));
					else manager.getMethod("removeOverride", UUID.class).invoke(null, player.m_20148_());
				}
				push(player);
				for (String name : List.of("PlayerSelectCurseTechnique", "PlayerSelectCurseTechniqueCost", "PlayerSelectCurseTechniqueCostOrgin"))
					field(value, name).setDouble(value, backup.m_128459_(name));
				for (String name : List.of("SecondTechnique", "PassiveTechnique", "PhysicalAttack", "noChangeTechnique"))
					field(value, name).setBoolean(value, backup.m_128471_(name));
				field(value, "PlayerSelectCurseTechniqueName").set(value, backup.m_128461_("PlayerSelectCurseTechniqueName"));
				sync(player, value); data.m_128473_(BACKUP); return true;
			} catch (ReflectiveOperationException | RuntimeException ex) {
				warn(ex); return false;
			}
		}
	}

	/**
	 * Mutable state of one trial. The field defaults are those of a new trial: round 1, stage 0, a
	 * preparation countdown and no choices (-1).
	 */
	private static final class Trial {
		UUID id, owner, defendant;
		String ownerName, defendantName, ownerTeam = "";
		int game, serial, receipt, round = 1, matches, stage = 0, time = HigurumaTrialRules.PREPARATION_TICKS, ownerChoice = -1, defendantChoice = -1, line, guilt, previousGuilt, verdict, nativeStep;
		boolean paused;
		Set<UUID> targets = new LinkedHashSet<>();
		/**
		 * Targets are stored as the keys of a compound tag, each with the value true, and load()
		 * reads them back from the keys.
		 */
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("Id", id); tag.m_128362_("Owner", owner); tag.m_128362_("Defendant", defendant); tag.m_128359_("OwnerTeam", ownerTeam);
			tag.m_128359_("OwnerName", ownerName); tag.m_128359_("DefendantName", defendantName);
			tag.m_128405_("Game", game); tag.m_128405_("Serial", serial); tag.m_128405_("Receipt", receipt); tag.m_128405_("Guilt", guilt); tag.m_128405_("PreviousGuilt", previousGuilt);
			tag.m_128405_("Round", round); tag.m_128405_("Matches", matches); tag.m_128405_("Stage", stage); tag.m_128405_("Time", time);
			tag.m_128405_("H", ownerChoice); tag.m_128405_("D", defendantChoice); tag.m_128405_("Line", line); tag.m_128379_("Paused", paused); tag.m_128405_("Verdict", verdict);
			tag.m_128405_("NativeStep", nativeStep);
			CompoundTag list = new CompoundTag(); for (UUID next : targets) list.m_128379_(next.toString(), true); tag.m_128365_("Targets", list);
			return tag;
		}
		static Trial load(CompoundTag tag) {
			Trial trial = new Trial(); trial.id = tag.m_128342_("Id"); trial.owner = tag.m_128342_("Owner"); trial.defendant = tag.m_128342_("Defendant");
			trial.ownerTeam = tag.m_128461_("OwnerTeam");
			trial.ownerName = tag.m_128461_("OwnerName"); trial.defendantName = tag.m_128461_("DefendantName");
			trial.game = tag.m_128451_("Game"); trial.serial = tag.m_128451_("Serial"); trial.receipt = tag.m_128451_("Receipt"); trial.guilt = tag.m_128451_("Guilt"); trial.previousGuilt = tag.m_128451_("PreviousGuilt");
			trial.round = tag.m_128451_("Round"); trial.matches = tag.m_128451_("Matches"); trial.stage = tag.m_128451_("Stage"); trial.time = tag.m_128451_("Time");
			trial.ownerChoice = tag.m_128451_("H"); trial.defendantChoice = tag.m_128451_("D"); trial.line = tag.m_128451_("Line"); trial.paused = tag.m_128471_("Paused");
			trial.verdict = tag.m_128451_("Verdict"); trial.nativeStep = tag.m_128451_("NativeStep");
			CompoundTag list = tag.m_128469_("Targets"); for (String key : list.m_128431_()) trial.targets.add(UUID.fromString(key));
			return trial;
		}
	}
	/**
	 * The round value is saved and loaded, but applyPending checks only the game.
	 */
	private record Pending(int game, int round, UUID owner, int verdict, String ownerTeam) {}
	/**
	 * Persistent store for all running trials by id and all deferred sentences by player UUID;
	 * callers must mark it dirty after each change for it to be saved.
	 */
	public static final class TrialData extends SavedData {
		final Map<UUID, Trial> trials = new LinkedHashMap<>(); final Map<UUID, Pending> pending = new HashMap<>();
		public static TrialData load(CompoundTag nbt) {
			TrialData data = new TrialData(); CompoundTag tList = nbt.m_128469_("Trials");
			for (String key : tList.m_128431_()) { Trial trial = Trial.load(tList.m_128469_(key)); data.trials.put(trial.id, trial); }
			CompoundTag pList = nbt.m_128469_("Pending");
			for (String key : pList.m_128431_()) { CompoundTag tag = pList.m_128469_(key); data.pending.put(UUID.fromString(key),
				new Pending(tag.m_128451_("Game"), tag.m_128451_("Round"), tag.m_128342_("Owner"), tag.m_128451_("Verdict"), tag.m_128461_("OwnerTeam"))); }
			return data;
		}
		@Override
		public CompoundTag m_7176_(CompoundTag nbt) {
			CompoundTag tList = new CompoundTag(); for (Trial trial : this.trials.values()) tList.m_128365_(trial.id.toString(), trial.save());
			nbt.m_128365_("Trials", tList);
			CompoundTag pList = new CompoundTag(); for (Map.Entry<UUID, Pending> entry : this.pending.entrySet()) {
				Pending pending = entry.getValue(); CompoundTag tag = new CompoundTag();
				tag.m_128405_("Game", pending.game); tag.m_128405_("Round", pending.round); tag.m_128362_("Owner", pending.owner); tag.m_128405_("Verdict", pending.verdict); tag.m_128359_("OwnerTeam", pending.ownerTeam);
				pList.m_128365_(entry.getKey().toString(), tag);
			}
			nbt.m_128365_("Pending", pList);
			return nbt;
		}
	}

	/**
	 * Only static members, so no instance is ever made.
	 */
	private HigurumaTrialSystem() {}
}
