/*
 * Lets holders of the "max_volume" perk hit targets under the guard effect by zeroing the target's
 * persisted "Damage" value while each attack event is handled. A highest-priority attack handler
 * finds the attacking player, changes the tag, and pushes a GuardFrame onto a per-target stack; it
 * also records the frame against the event object. The lowest-priority handler, which also
 * receives canceled events, takes the frame back and restores the old tag. Frames left over are
 * unwound at the end of every server tick and when the server stops. A separate player tick keeps
 * each player's perk display in step with the perk state.
 */
package net.mcreator.culling;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MaxVolumePerkSystem {
	private static final String PERK = "max_volume";
	private static final ResourceLocation GUARD = new ResourceLocation("jujutsucraft", "guard");
	private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo"));
	private static final TagKey<EntityType<?>> STATIONARY_AMMO = TagKey.m_203882_(Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo_no_move"));
	/**
	 * Last display state sent per player UUID, so the display is only rewritten when something
	 * changes.
	 */
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
	/**
	 * Keyed by event identity so afterAttack finds exactly the frame that beforeAttack made for
	 * the same event object.
	 */
	private static final Map<LivingAttackEvent, GuardFrame> EVENTS = new IdentityHashMap<>();
	// Nested attack handling per target; each frame remembers the "Damage" tag to put back afterwards
	private static final Map<LivingEntity, ArrayDeque<GuardFrame>> GUARD_SCOPES = new IdentityHashMap<>();

	private MaxVolumePerkSystem() {
	}

	/**
	 * Perk only counts while these three player checks pass, so an attacker failing any of them
	 * gets no bypass.
	 */
	public static boolean hasZoneFloor(ServerPlayer player) {
		return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
				&& CullingPerkSystem.hasPerk(player, PERK);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Only the server-side END phase updates displays, so each player is handled once per
		// tick.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		boolean active = hasZoneFloor(player);
		CullingPerkRules.State state = CullingPerkSystem.state(player);
		Display old = DISPLAYS.get(player.m_20148_());
		// Losing the perk or its state drops the cache entry, and the display is cleared only if
		// one was recorded.
		if (!CullingPerkSystem.hasPerk(player, PERK) || state == null) {
			if (DISPLAYS.remove(player.m_20148_()) != null)
				CullingPerkSystem.clearDisplay(player, PERK);
		} else if (old == null || old.player != player || old.active != active || !old.roll.equals(state.roll())) {
			// A new ServerPlayer object after respawn, a changed active flag or a different roll
			// all force a resend.
			CullingPerkSystem.updateDisplay(player, PERK, active, 0, 0, 0);
			DISPLAYS.put(player.m_20148_(), new Display(player, state.roll(), active));
		}
	}

	private static MobEffectInstance guard(LivingEntity target) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(GUARD);
		return effect == null ? null : target.m_21124_(effect);
	}

	/**
	 * Needs a guard instance whose m_19564_ is 0, a server-side target, a source outside the
	 * excluded tag and damage type, and a different attacking player who currently has the perk.
	 */
	public static boolean bypassesGuard(DamageSource source, LivingEntity target) {
		MobEffectInstance instance = guard(target);
		if (target.m_9236_().m_5776_() || instance == null || instance.m_19564_() != 0
				|| source.m_269533_(DamageTypeTags.f_268738_)
				|| source.m_276093_(DamageTypes.f_268440_))
			return false;
		ServerPlayer attacker = attacker(source);
		return attacker != null && attacker != target && hasZoneFloor(attacker);
	}

	/**
	 * Tries the source's m_7639_ entity first and falls back to m_7640_.
	 */
	private static ServerPlayer attacker(DamageSource source) {
		ServerPlayer owner = playerOwner(source.m_7639_());
		return owner != null ? owner : playerOwner(source.m_7640_());
	}

	// Follows projectile / ranged-ammo owners up to a player, at most 8 links deep
	private static ServerPlayer playerOwner(Entity entity) {
		Set<UUID> visited = new HashSet<>();
		// The visited set ends owner loops early even before the depth cap of 8.
		for (int depth = 0; entity != null && depth < 8 && visited.add(entity.m_20148_()); depth++) {
			if (entity instanceof ServerPlayer player)
				return player;
			if (entity.m_213877_())
				return null;
			boolean projectile = entity instanceof Projectile;
			if (!projectile && !entity.m_6095_().m_204039_(RANGED_AMMO) && !entity.m_6095_().m_204039_(STATIONARY_AMMO))
				return null;
			// Projectiles use their own owner link; other ranged ammo falls through to the
			// "OWNER_UUID" entry in persistent data.
			Entity parent = projectile ? ((Projectile) entity).m_19749_() : null;
			if (parent == null) {
				CompoundTag tag = entity.getPersistentData();
				UUID id;
				try {
					// The owner may be stored either as a UUID tag or as a string; a malformed
					// string ends the search with null.
					id = tag.m_128403_("OWNER_UUID") ? tag.m_128342_("OWNER_UUID")
							: UUID.fromString(tag.m_128461_("OWNER_UUID"));
				} catch (IllegalArgumentException invalidOwner) {
					return null;
				}
				MinecraftServer server = entity.m_20194_();
				if (server == null)
					return null;
				// Online players are looked up first, then any entity in the entity's own server
				// level.
				parent = server.m_6846_().m_11259_(id);
				if (parent == null && entity.m_9236_() instanceof ServerLevel level)
					parent = level.m_8791_(id);
			}
			entity = parent;
		}
		return null;
	}

	// Zeroes the guarded target's "Damage" tag for a bypassing attacker until the attack event finishes
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void beforeAttack(LivingAttackEvent event) {
		LivingEntity target = event.getEntity();
		if (target.m_9236_().m_5776_() || event.getAmount() <= 0.0F)
			return;
		MobEffectInstance instance = guard(target);
		if (instance == null || instance.m_19564_() != 0)
			return;
		ArrayDeque<GuardFrame> scopes = GUARD_SCOPES.get(target);
		// The top frame belongs to an attack on the same target that is still being handled.
		GuardFrame parent = scopes == null ? null : scopes.peek();
		boolean bypass = bypassesGuard(event.getSource(), target);
		// A non-bypassing attack only needs handling when nested inside another, so it does not
		// inherit the zero.
		if (!bypass && parent == null)
			return;
		CompoundTag data = target.getPersistentData();
		Tag previous = copy(data.m_128423_("Damage"));
		// Example: outer bypass with Damage 5 stores natural 5 and sets 0; a nested plain attack
		// sees previous 0, puts 5 back and records applied 5.
		Tag natural = parent != null && parent.ownsCurrent() ? copy(parent.natural) : copy(previous);
		// Without a known natural value there is nothing to restore for a nested plain attack.
		if (!bypass && natural == null)
			return;
		if (scopes == null) {
			scopes = new ArrayDeque<>();
			GUARD_SCOPES.put(target, scopes);
		}
		if (bypass) {
			data.m_128347_("Damage", 0.0D);
		} else {
			data.m_128365_("Damage", copy(natural));
		}
		// Applied and skill are snapshotted so restore can tell whether anything else rewrote the
		// tag later.
		GuardFrame frame = new GuardFrame(target, instance, previous, natural,
				copy(data.m_128423_("Damage")), data.m_128459_("skill"));
		scopes.push(frame);
		EVENTS.put(event, frame);
	}

	/**
	 * Runs even for canceled events so no frame is left behind.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void afterAttack(LivingAttackEvent event) {
		GuardFrame frame = EVENTS.remove(event);
		if (frame == null)
			return;
		// Continuing the example: the inner frame restores 0 and the outer one restores 5, because
		// each tag still matches its applied value.
		frame.restore();
		ArrayDeque<GuardFrame> scopes = GUARD_SCOPES.get(frame.target);
		if (scopes != null) {
			// Removes by identity from anywhere in the stack, since events need not finish in push
			// order.
			scopes.remove(frame);
			if (scopes.isEmpty())
				GUARD_SCOPES.remove(frame.target);
		}
	}

	private static Tag copy(Tag tag) {
		return tag == null ? null : tag.m_6426_();
	}

	/**
	 * One level of Damage-tag override for one attack event on one target.
	 */
	private static final class GuardFrame {
		final LivingEntity target;
		final MobEffectInstance instance;
		final Tag previous;
		final Tag natural;
		final Tag applied;
		final double skill;

		GuardFrame(LivingEntity target, MobEffectInstance instance, Tag previous, Tag natural, Tag applied,
				double skill) {
			this.target = target;
			this.instance = instance;
			this.previous = previous;
			this.natural = natural;
			this.applied = applied;
			this.skill = skill;
		}

		// True while the target's guard, skill and "Damage" tag are still the ones this frame set up
		boolean ownsCurrent() {
			return guard(target) == instance && instance.m_19564_() == 0
					&& Double.compare(target.getPersistentData().m_128459_("skill"), skill) == 0
					&& Objects.equals(target.getPersistentData().m_128423_("Damage"), applied);
		}

		/**
		 * Leaves the tag alone if the guard instance, skill value or tag changed since the frame
		 * was made, so later writes are not undone.
		 */
		void restore() {
			if (!ownsCurrent())
				return;
			if (previous == null)
				target.getPersistentData().m_128473_("Damage");
			else
				target.getPersistentData().m_128365_("Damage", copy(previous));
		}
	}

	@SubscribeEvent
	public static void endServerTick(TickEvent.ServerTickEvent event) {
		// Frames still open at tick end are restored as a safety net.
		if (event.phase == TickEvent.Phase.END && !GUARD_SCOPES.isEmpty())
			restoreScopes();
	}

	/**
	 * Pops each stack top-first so nested frames restore before their parents.
	 */
	private static void restoreScopes() {
		for (ArrayDeque<GuardFrame> scopes : GUARD_SCOPES.values())
			while (!scopes.isEmpty())
				scopes.pop().restore();
		GUARD_SCOPES.clear();
		EVENTS.clear();
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	/**
	 * The old player's entry is dropped so the clone gets a fresh display on its next tick.
	 */
	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		DISPLAYS.remove(event.getOriginal().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		restoreScopes();
		DISPLAYS.clear();
	}

	/**
	 * Holds the player object too, because a respawned player keeps its UUID but is a new object.
	 */
	private record Display(ServerPlayer player, UUID roll, boolean active) {
	}
}
