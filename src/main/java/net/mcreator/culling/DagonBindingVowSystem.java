/*
 * Server-side handlers for technique 8. A player using it gets a "sea king" effect while in water
 * or inside their own domain. While that effect is on, cursed damage from the player's technique
 * entities is scaled by 1.5 and those entities' size attribute grows. Fish with skill 807 are
 * tracked in SHOTS, keyed by fish UUID. A fish's first contact is recorded by a per-tick teammate
 * sweep or by an attack event, confirmed by damage in the same server tick, and turned into one
 * carry attempt at the end of the server tick. Teleport, death, logout, clone and dimension
 * changes cancel or drop entries.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DagonBindingVowSystem {
	private static final ResourceLocation SEA_KING = new ResourceLocation("culling", "sea_king");
	/**
	 * Only damage of this type is scaled by seaKingDamage; every other damage type passes through
	 * unchanged.
	 */
	private static final ResourceKey<DamageType> CURSED_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));
	/**
	 * A fixed modifier id lets the size handler test for its own modifier with a lookup and remove
	 * exactly that one.
	 */
	private static final UUID SEA_KING_SIZE = UUID.fromString("bc555d51-38e7-41af-9fd9-d8f4371d67c6");
	/**
	 * Duration in ticks: because the effect is reapplied every tick while conditions hold, it
	 * lingers 60 ticks (3 seconds at 20 ticks per second) after they stop.
	 */
	private static final int SEA_KING_LINGER = 60;
	private static final int FEROCIOUS_FISH = 807;
	private static final String CARRY_SLOT = "dagon_ferocious_fish_first_hit";
	/**
	 * Stored in the fish's persistent data so a FishShot rebuilt by shotFor still knows the first
	 * contact was spent.
	 */
	private static final String FIRST_USED = "CullingDagonFerociousFishFirstContactUsed";
	private static final ResourceLocation FISH_ID = new ResourceLocation("jujutsucraft", "sea_serpent");
	private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
	/**
	 * Live fish entries, created lazily by shotFor and removed by maintainFishRiders or cleanup.
	 */
	private static final Map<UUID, FishShot> SHOTS = new HashMap<>();

	private DagonBindingVowSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void refreshSeaKing(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player) || !player.m_6084_() || BindingVowContext.getTechnique(player) != 8)
			return;
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(SEA_KING);
		if (effect == null)
			return;
		// Counts the player as in water if the body is in water or the block 0.05 below the feet
		// holds water, so standing on a water surface also qualifies.
		boolean water = player.m_20069_() || player.m_9236_().m_6425_(BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.05D, player.m_20189_())).m_205070_(FluidTags.f_13131_);
		if (water || BindingVowContext.isInsideOwnDomain(player))
			player.m_7292_(new MobEffectInstance(effect, SEA_KING_LINGER, 0, false, true, true));
	}

	private static boolean seaKingActive(ServerPlayer owner) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(SEA_KING);
		// Every condition must hold, so a dead, removed or technique-switched owner turns off both
		// the damage multiplier and the size modifier.
		return owner.m_6084_() && !owner.m_213877_() && BindingVowContext.getTechnique(owner) == 8 && effect != null && owner.m_21023_(effect);
	}

	private static boolean dagonTechnique(int skill) {
		// Active skill ids whose entities the sea king bonuses apply to; 807 is also the only id
		// the fish carry logic tracks.
		return skill == 805 || skill == 806 || skill == FEROCIOUS_FISH || skill == 809 || skill == 810 || skill == 820;
	}

	// Follows the OWNER_UUID chain up to the player who cast the technique.
	private static ServerPlayer techniqueOwner(Entity entity) {
		// Client-side or null entities yield null, so the caller never gets a boost.
		if (entity == null || !(entity.m_9236_() instanceof ServerLevel level))
			return null;
		Entity current = entity;
		Set<UUID> visited = new HashSet<>();
		// Follows at most 8 links; a repeated UUID (a cycle), a blank or malformed OWNER_UUID, or
		// an owner not loaded in this level ends the walk with null.
		for (int depth = 0; depth < 8 && current != null; depth++) {
			if (!visited.add(current.m_20148_()))
				return null;
			if (current instanceof ServerPlayer player)
				return player;
			String value = current.getPersistentData().m_128461_("OWNER_UUID");
			if (value.isEmpty())
				return null;
			try {
				current = level.m_8791_(UUID.fromString(value));
			} catch (IllegalArgumentException ignored) {
				return null;
			}
		}
		return null;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void seaKingDamage(LivingHurtEvent event) {
		// Lowest priority so the 1.5 factor applies to the amount left after other listeners, e.g.
		// 10 becomes 15.
		if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0F || !event.getSource().m_276093_(CURSED_DAMAGE))
			return;
		// Prefers the direct entity (the technique entity itself) and falls back to the attacker
		// when there is none.
		Entity source = event.getSource().m_7640_();
		if (source == null)
			source = event.getSource().m_7639_();
		if (source == null)
			return;
		if (!dagonTechnique(BindingVowContext.getActiveSkillId(source)))
			return;
		ServerPlayer owner = techniqueOwner(source);
		if (owner != null && seaKingActive(owner))
			event.setAmount(event.getAmount() * 1.5F);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void seaKingTechniqueSize(LivingEvent.LivingTickEvent event) {
		LivingEntity entity = event.getEntity();
		// Players are skipped so only technique entities are resized.
		if (entity.m_9236_().m_5776_() || entity instanceof ServerPlayer)
			return;
		Attribute attribute = JjcAccess.sizeAttribute();
		AttributeInstance size = attribute == null ? null : entity.m_21051_(attribute);
		if (size == null)
			return;
		boolean eligible = dagonTechnique(BindingVowContext.getActiveSkillId(entity));
		ServerPlayer owner = eligible ? techniqueOwner(entity) : null;
		boolean active = owner != null && seaKingActive(owner);
		boolean applied = size.m_22111_(SEA_KING_SIZE) != null;
		// Acting only when the wanted state differs from the current one means no modifier churn
		// on ordinary ticks.
		if (active == applied)
			return;
		if (active)
			size.m_22118_(new AttributeModifier(SEA_KING_SIZE, "Culling Sea King", 0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL));
		else
			size.m_22120_(SEA_KING_SIZE);
		// Recomputes the hitbox so collision matches the new size.
		entity.m_6210_();
	}

	private static boolean isFerociousFish(Entity entity) {
		return entity != null && entity.m_6084_() && !entity.m_213877_() && entity.m_9236_() instanceof ServerLevel && FISH_ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))
				&& Math.round(entity.getPersistentData().m_128459_("skill")) == FEROCIOUS_FISH;
	}

	private static FishShot shotFor(Entity fish) {
		if (!isFerociousFish(fish))
			return null;
		FishShot existing = SHOTS.get(fish.m_20148_());
		if (existing != null)
			return existing;
		UUID ownerId;
		try {
			ownerId = UUID.fromString(fish.getPersistentData().m_128461_("OWNER_UUID"));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
		Entity entity = ((ServerLevel) fish.m_9236_()).m_8791_(ownerId);
		if (!(entity instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_213877_())
			return null;
		FishShot shot = new FishShot(fish, owner);
		// Restores the spent flag from persistent data so a fish whose entry was rebuilt cannot
		// make a second first contact.
		shot.firstUsed = fish.getPersistentData().m_128471_(FIRST_USED);
		SHOTS.put(fish.m_20148_(), shot);
		return shot;
	}

	private static boolean validTarget(FishShot shot, LivingEntity target) {
		// Excludes the owner, the fish itself, dead, removed or spectating entities, entities in
		// another level, armor stands and ranged-ammo entity types.
		return target != null && target != shot.owner && target != shot.fish && target.m_6084_() && !target.m_213877_() && !target.m_5833_() && target.m_9236_() == shot.fish.m_9236_()
				&& !(target instanceof ArmorStand) && !target.m_6095_().m_204039_(RANGED_AMMO);
	}

	private static boolean teammate(FishShot shot, LivingEntity target) {
		if (BindingVowContext.sameTeam(shot.owner, target))
			return true;
		double friend = shot.fish.getPersistentData().m_128459_("friend_num");
		// A friend_num of 0 means unset, so two entities that both have 0 are not counted as
		// friends.
		return friend != 0.0D && friend == target.getPersistentData().m_128459_("friend_num");
	}

	private static void consumeFirstContact(FishShot shot, LivingEntity target, boolean ally) {
		// Only the first valid contact is recorded; later ones return here.
		if (shot.firstUsed || !validTarget(shot, target))
			return;
		shot.firstUsed = true;
		shot.fish.getPersistentData().m_128379_(FIRST_USED, true);
		shot.target = target;
		// The server tick count is stored so confirmFirstFishDamage can accept damage only from
		// this same tick.
		shot.hitTick = ((ServerLevel) shot.fish.m_9236_()).m_7654_().m_129921_();
		// Only a FALSE result from the guard procedure allows the grab; a failed reflective call
		// returns null and so counts as blocked.
		shot.perfectBlocked = !JjcAccess.canGrabThroughGuard(target);
		// Ally contact is confirmed at once; enemy contact waits for confirmFirstFishDamage.
		shot.confirmed = ally && !shot.perfectBlocked;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void checkFriendlyFishContact(LivingEvent.LivingTickEvent event) {
		LivingEntity fish = event.getEntity();
		FishShot shot = shotFor(fish);
		if (shot == null || shot.firstUsed || fish.getPersistentData().m_128471_("Stop"))
			return;
		ServerLevel level = (ServerLevel) fish.m_9236_();
		// The sweep centre is the body's midpoint pushed forward along the look direction by a
		// quarter of the width.
		Vec3 center = new Vec3(fish.m_20185_(), fish.m_20186_() + fish.m_20206_() * 0.5D, fish.m_20189_()).m_82549_(fish.m_20154_().m_82490_(fish.m_20205_() * 0.25D));
		boolean chargingMovement = fish.getPersistentData().m_128459_("movement") == 1.0D;
		// Worked example: width 3 while charging gives diameter 5 and radius 2.5; otherwise max(4,
		// 2) = 4 and radius 2.
		double diameter = chargingMovement ? 2.0D + fish.m_20205_() : Math.max(1.0D + fish.m_20205_(), 2.0D);
		double radius = diameter * 0.5D;
		// While charging, sweep from the previous position so fast movement doesn't skip targets.
		Vec3 start = center;
		if (chargingMovement && fish.getPersistentData().m_128441_("old_x") && fish.getPersistentData().m_128441_("old_y") && fish.getPersistentData().m_128441_("old_z")) {
			start = new Vec3(fish.getPersistentData().m_128459_("old_x"), fish.getPersistentData().m_128459_("old_y"), fish.getPersistentData().m_128459_("old_z"));
			// 36 is 6 blocks squared: a jump longer than 6 blocks is not swept, and the check uses
			// the current position only.
			if (start.m_82557_(center) > 36.0D)
				start = center;
		}
		AABB search = new AABB(start, center).m_82400_(radius);
		LivingEntity first = null;
		double firstDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search, target -> validTarget(shot, target))) {
			AABB expanded = candidate.m_20191_().m_82400_(radius);
			// Each candidate box is inflated by the radius and the start-to-centre segment is
			// clipped against it; a start already inside the box counts as contact at the start.
			Vec3 contact = expanded.m_82390_(start) ? start : expanded.m_82371_(start, center).orElse(null);
			if (contact == null)
				continue;
			double distance = start.m_82557_(contact);
			if (distance == 0.0D)
				distance = fish.m_20280_(candidate) * 0.000001D;
			if (distance < firstDistance) {
				firstDistance = distance;
				first = candidate;
			}
		}
		// Only the nearest candidate is tested; if it is not a teammate or is out of sight,
		// nothing is recorded this tick.
		if (first != null && teammate(shot, first) && fish.m_142582_(first))
			consumeFirstContact(shot, first, true);
	}

	private static Entity fishSource(DamageSource source) {
		if (isFerociousFish(source.m_7640_()))
			return source.m_7640_();
		return isFerociousFish(source.m_7639_()) ? source.m_7639_() : null;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void rememberFirstFishHit(LivingAttackEvent event) {
		Entity fish = fishSource(event.getSource());
		FishShot shot = fish == null ? null : shotFor(fish);
		if (shot != null && event.getAmount() > 0.0F)
			consumeFirstContact(shot, event.getEntity(), false);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void confirmFirstFishDamage(LivingDamageEvent event) {
		Entity fish = fishSource(event.getSource());
		FishShot shot = fish == null ? null : SHOTS.get(fish.m_20148_());
		if (shot == null || shot.perfectBlocked || shot.pendingCancelled || shot.target != event.getEntity() || event.getAmount() <= 0.0F)
			return;
		if (shot.hitTick == ((ServerLevel) fish.m_9236_()).m_7654_().m_129921_())
			shot.confirmed = true;
	}

	@SubscribeEvent(priority = EventPriority.NORMAL)
	public static void maintainFishRiders(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Iterates a copy because invalid entries are removed inside the loop.
		for (FishShot shot : new ArrayList<>(SHOTS.values())) {
			// Drops the entry when the fish is no longer a live 807 fish, the owner is gone or in
			// another level, or the fish now names a different owner.
			if (!isFerociousFish(shot.fish) || !shot.owner.m_6084_() || shot.owner.m_213877_() || shot.owner.m_9236_() != shot.fish.m_9236_()
					|| !shot.owner.m_20149_().equals(shot.fish.getPersistentData().m_128461_("OWNER_UUID"))) {
				CullingGrabProcedure.releaseCarry(shot.fish, CARRY_SLOT);
				SHOTS.remove(shot.fish.m_20148_());
				continue;
			}
			if (shot.target != null && !shot.attempted) {
				// attempted makes the carry a one-time attempt: a contact that was unconfirmed at
				// this point never carries later.
				shot.attempted = true;
				if (shot.confirmed && !shot.perfectBlocked && !shot.pendingCancelled && validTarget(shot, shot.target))
					CullingGrabProcedure.beginCarry(shot.fish, shot.target, CARRY_SLOT, 0.65D);
			}
			// Called every tick for every remaining entry, whether or not a carry began.
			CullingGrabProcedure.refreshCarry(shot.fish, CARRY_SLOT);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTeleport(EntityTeleportEvent event) {
		Entity entity = event.getEntity();
		for (FishShot shot : SHOTS.values()) {
			if (shot.target == entity || shot.fish == entity || shot.owner == entity) {
				shot.pendingCancelled = true;
				CullingGrabProcedure.releaseCarry(shot.fish, CARRY_SLOT);
			}
		}
	}

	/**
	 * If the owner or fish is gone, first contact is marked spent in the fish's data and the entry
	 * is dropped; if only the target is gone, the carry is cancelled.
	 */
	private static void cleanup(Entity entity) {
		for (FishShot shot : new ArrayList<>(SHOTS.values())) {
			if (shot.owner == entity || shot.fish == entity) {
				shot.fish.getPersistentData().m_128379_(FIRST_USED, true);
				CullingGrabProcedure.releaseCarry(shot.fish, CARRY_SLOT);
				SHOTS.remove(shot.fish.m_20148_());
			} else if (shot.target == entity) {
				shot.pendingCancelled = true;
				CullingGrabProcedure.releaseCarry(shot.fish, CARRY_SLOT);
			}
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		cleanup(event.getEntity());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		cleanup(event.getEntity());
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Both the old and the new player instance are cleaned, since entries may reference
		// either.
		cleanup(event.getOriginal());
		cleanup(event.getEntity());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		cleanup(event.getEntity());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Only empties the map; no carries are released here.
		SHOTS.clear();
	}

	/**
	 * Per-fish state: target, hitTick and the block and confirm flags are set once by
	 * consumeFirstContact, attempted by the server tick, and pendingCancelled by teleport or
	 * target cleanup.
	 */
	private static final class FishShot {
		final Entity fish;
		final ServerPlayer owner;
		LivingEntity target;
		boolean firstUsed;
		boolean perfectBlocked;
		boolean confirmed;
		boolean attempted;
		boolean pendingCancelled;
		int hitTick;

		FishShot(Entity fish, ServerPlayer owner) {
			this.fish = fish;
			this.owner = owner;
		}
	}

	private static final class JjcAccess {
		/**
		 * Resolved methods cached by owner class, name and signature; WARNED limits each failing
		 * procedure name to one printed warning.
		 */
		private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
		private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
		private static final Class<?>[] ENTITY_SIGNATURE = {Entity.class};

		private static Attribute sizeAttribute() {
			return ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft", "size"));
		}

		private static boolean canGrabThroughGuard(Entity entity) {
			Object result = procedure("LogicJustGuardProcedure", ENTITY_SIGNATURE, entity);
			// Returns true only when the guard procedure explicitly returns FALSE.
			return Boolean.FALSE.equals(result);
		}

		private static Object procedure(String name, Class<?>[] signature, Object... arguments) {
			try {
				Method method = method("net.mcreator.jujutsucraft.procedures." + name, "execute", signature);
				return method.invoke(null, arguments);
			} catch (ReflectiveOperationException | LinkageError exception) {
				warn(name, exception);
				return null;
			}
		}

		private static Method method(String owner, String name, Class<?>[] signature) throws ReflectiveOperationException {
			// The key includes the signature's class names so overloads with other parameters are
			// cached separately; failed lookups are not cached and are retried on each call.
			String key = owner + "#" + name + Arrays.toString(signature);
			Method cached = METHODS.get(key);
			if (cached != null)
				return cached;
			Method resolved = Class.forName(owner).getMethod(name, signature);
			METHODS.put(key, resolved);
			return resolved;
		}

		private static void warn(String operation, Throwable exception) {
			// Later failures of the same operation are silent.
			if (!WARNED.add(operation))
				return;
			System.err.println("[Culling] JJC runtime access failed: " + operation);
			exception.printStackTrace();
		}
	}
}
