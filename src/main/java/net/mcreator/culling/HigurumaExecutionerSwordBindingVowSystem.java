/*
 * Makes the jujutsucraft executioner's sword deal a fixed share of the victim's max health to
 * entities whose UUIDs are stored on the sword. It first moves the native "TARGET<n>" tags to this
 * mod's own keys. The attack handler migrates tags and records a pending hit, keyed by victim,
 * with the attacker and game tick. The hurt handler raises the amount, and the damage handler sets
 * the final amount; it can recover a missing attacker from the pending hit and then clears it.
 * Other handlers return dropped owned swords, strip swords when an enemy player dies, and convert
 * or grant swords.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaExecutionerSwordBindingVowSystem {
	/**
	 * Compared with BindingVowContext.getTechnique in the death handler; only online players
	 * reporting this value lose their swords.
	 */
	private static final int HIGURUMA_TECHNIQUE = 27;
	/**
	 * Worked example: a victim with 20 max health is set to take 20 * 0.80 = 16 damage.
	 */
	private static final float MAX_HEALTH_DAMAGE_FRACTION = 0.80F;
	/**
	 * Target indices run from 1 to 200 in migration, lookup and grantTrialSword, so any key with a
	 * higher index is never read.
	 */
	private static final int MAX_EXECUTION_TARGETS = 200;
	private static final String JJC_TARGET_PREFIX = "TARGET";
	private static final String CULLING_TARGET_PREFIX = "CullingExecutionTarget";
	private static final ResourceLocation SWORD_ID = new ResourceLocation("jujutsucraft", "executioners_sword");
	private static final ResourceLocation GAVEL_ID = new ResourceLocation("jujutsucraft", "gavel");
	/**
	 * A later attack on the same victim overwrites its entry. Entries leave only when the damage
	 * handler applies a hit or when the victim or attacker logs out.
	 */
	private static final Map<UUID, PendingExecutionHit> PENDING_EXECUTION_HITS = new ConcurrentHashMap<>();

	private HigurumaExecutionerSwordBindingVowSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void disableNativeExecutionKill(LivingAttackEvent event) {
		ServerPlayer attacker = resolveAttackingPlayer(event.getSource());
		if (attacker == null)
			return;
		ItemStack mainHand = attacker.m_21205_();
		migrateExecutionTargets(mainHand);
		migrateExecutionTargets(attacker.m_21206_());
		if (event.getAmount() > 0.0F && isPhysicalSwordSource(attacker, event.getSource()) && isSword(mainHand)
				&& isCullingExecutionTarget(mainHand, event.getEntity())) {
			PENDING_EXECUTION_HITS.put(event.getEntity().m_20148_(),
					new PendingExecutionHit(attacker.m_20148_(), attacker.m_284548_().m_46467_()));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void prepareExecutionDamage(LivingHurtEvent event) {
		// Runs only on the server side and only for positive damage, so healing or zero hits are
		// never raised.
		if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0F)
			return;
		ServerPlayer attacker = resolveAttackingPlayer(event.getSource());
		if (attacker == null || !isPhysicalSwordSource(attacker, event.getSource())
				|| !isSword(attacker.m_21205_())
				|| !isCullingExecutionTarget(attacker.m_21205_(), event.getEntity())
				|| event.getEntity() == attacker
				|| event.getEntity() instanceof ServerPlayer victim && !BindingVowContext.enemyTeams(attacker, victim))
			return;
		// Math.max keeps larger hits: with 20 max health a 5 hit becomes 16 and a 30 hit stays 30
		// here, although capExecutionerDamage later sets it to exactly 16.
		event.setAmount(Math.max(event.getAmount(), event.getEntity().m_21233_() * MAX_HEALTH_DAMAGE_FRACTION));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void capExecutionerDamage(LivingDamageEvent event) {
		if (event.getAmount() <= 0.0F || !(event.getEntity().m_9236_() instanceof ServerLevel level))
			return;
		ServerPlayer attacker = resolveAttackingPlayer(event.getSource());
		UUID victimId = event.getEntity().m_20148_();
		PendingExecutionHit pending = PENDING_EXECUTION_HITS.get(victimId);
		// Combat damage without an attacker, dealt by WhenEntityAttacked2Procedure in the same tick, belongs to the pending hit
		if (attacker == null && pending != null && level.m_46467_() == pending.gameTime
				&& isCombatDamage(event.getSource()) && StackWalker.getInstance()
						.walk(frames -> frames.anyMatch(frame -> frame.getClassName()
								.equals("net.mcreator.jujutsucraft.procedures.WhenEntityAttacked2Procedure")))) {
			// The attacker is looked up among online players; if they are offline this yields null
			// and the next check ends the handler.
			attacker = level.m_7654_().m_6846_().m_11259_(pending.attackerId);
		}
		if (attacker == null || !isPhysicalSwordSource(attacker, event.getSource())
				|| !isSword(attacker.m_21205_())
				|| !isCullingExecutionTarget(attacker.m_21205_(), event.getEntity())
				|| event.getEntity() == attacker
				|| event.getEntity() instanceof ServerPlayer victim && !BindingVowContext.enemyTeams(attacker, victim))
			return;
		// The entry is removed only after every check passes, so damage that fails them leaves it
		// for another event in the same tick.
		PENDING_EXECUTION_HITS.remove(victimId);
		// The incoming amount is discarded, so the final hit always equals 80% of max health;
		// Math.max keeps it from going below zero.
		event.setAmount(Math.max(0.0F, event.getEntity().m_21233_() * MAX_HEALTH_DAMAGE_FRACTION));
		HigurumaExecutionerBladeEffects.playSuccessfulHit(level, event.getEntity());
	}

	/**
	 * Accepts the bare id or any namespaced id ending in ".damage_combat", for example
	 * "jujutsucraft.damage_combat".
	 */
	private static boolean isCombatDamage(DamageSource source) {
		String id = source.m_19385_();
		return id != null && (id.equals("damage_combat") || id.endsWith(".damage_combat"));
	}

	/**
	 * Requires a combat or curse damage id plus the attacker's persistent data: "attack" set,
	 * "effect" equal to 5 and "projectile_type" equal to 1. The doubles are compared within 0.001
	 * rather than with ==.
	 */
	private static boolean isPhysicalSwordSource(ServerPlayer attacker, DamageSource source) {
		String id = source.m_19385_();
		if (id == null || !(isCombatDamage(source) || id.equals("damage_curse") || id.endsWith(".damage_curse")))
			return false;
		CompoundTag n = attacker.getPersistentData();
		return n.m_128471_("attack") && Math.abs(n.m_128459_("effect") - 5.0D) < 0.001D
				&& Math.abs(n.m_128459_("projectile_type") - 1.0D) < 0.001D;
	}

	/**
	 * Public form of the handler checks that also requires both entities to be in the same level;
	 * only the main hand is migrated, through isCullingExecutionTarget.
	 */
	public static boolean isExecutionAttack(ServerPlayer attacker, LivingEntity victim, DamageSource source) {
		return attacker != null && victim != attacker && attacker.m_9236_() == victim.m_9236_()
				&& isSword(attacker.m_21205_()) && isPhysicalSwordSource(attacker, source)
				&& isCullingExecutionTarget(attacker.m_21205_(), victim)
				&& (!(victim instanceof ServerPlayer player) || BindingVowContext.enemyTeams(attacker, player));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void replaceNativeExecutionTargets(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
			return;
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
			migrateExecutionTargets(player.m_150109_().m_8020_(slot));
	}

	/**
	 * For example, TARGET3="abc" becomes CullingExecutionTarget3="abc" and TARGET3 is deleted. An
	 * empty native value is deleted without copying, and an existing culling value at the same
	 * index is overwritten. A second run finds no native keys and changes nothing.
	 */
	private static void migrateExecutionTargets(ItemStack sword) {
		// Stacks without a tag are skipped, so m_41784_ never creates an empty tag on a plain
		// sword.
		if (!isSword(sword) || !sword.m_41782_())
			return;
		CompoundTag tag = sword.m_41784_();
		for (int index = 1; index <= MAX_EXECUTION_TARGETS; index++) {
			String nativeKey = JJC_TARGET_PREFIX + index;
			if (!tag.m_128441_(nativeKey))
				continue;
			String targetUuid = tag.m_128461_(nativeKey);
			if (!targetUuid.isEmpty())
				tag.m_128359_(CULLING_TARGET_PREFIX + index, targetUuid);
			tag.m_128473_(nativeKey);
		}
	}

	private static boolean isCullingExecutionTarget(ItemStack sword, LivingEntity victim) {
		migrateExecutionTargets(sword);
		if (!isSword(sword) || !sword.m_41782_())
			return false;
		CompoundTag tag = sword.m_41784_();
		String victimUuid = victim.m_20149_();
		// All 200 indices are scanned, so gaps in the numbering do not end the search early.
		for (int index = 1; index <= MAX_EXECUTION_TARGETS; index++) {
			String stored = tag.m_128461_(CULLING_TARGET_PREFIX + index);
			if (victimUuid.equals(stored))
				return true;
		}
		return false;
	}

	/**
	 * Tries in order: the causing entity, the direct entity, a projectile's owner, then an owner
	 * UUID stored in the direct or causing entity's data, resolved against the online player list.
	 * Returns null if every step fails.
	 */
	private static ServerPlayer resolveAttackingPlayer(DamageSource source) {
		if (source.m_7639_() instanceof ServerPlayer player)
			return player;
		Entity direct = source.m_7640_();
		if (direct instanceof ServerPlayer player)
			return player;
		if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer player)
			return player;
		UUID ownerId = readOwnerUuid(direct);
		if (ownerId == null)
			ownerId = readOwnerUuid(source.m_7639_());
		// The server is taken from the causing entity when there is one, otherwise from the direct
		// entity.
		MinecraftServer server = source.m_7639_() == null ? null : source.m_7639_().m_20194_();
		if (server == null && direct != null)
			server = direct.m_20194_();
		return ownerId == null || server == null ? null : server.m_6846_().m_11259_(ownerId);
	}

	private static UUID readOwnerUuid(Entity entity) {
		if (entity == null)
			return null;
		CompoundTag data = entity.getPersistentData();
		// Each key is tried in order, accepting either the int-array UUID form or a UUID string; a
		// malformed string throws, is ignored and moves on to the next key.
		for (String key : new String[] { "OWNER_UUID", "OwnerUUID", "owner_uuid" }) {
			try {
				if (data.m_128403_(key))
					return data.m_128342_(key);
				String text = data.m_128461_(key);
				if (!text.isEmpty())
					return UUID.fromString(text);
			} catch (IllegalArgumentException ignored) {
			}
		}
		return null;
	}

	@SubscribeEvent
	public static void removeSwordAfterEnemyDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer dead) || dead.m_20194_() == null)
			return;
		for (ServerPlayer higuruma : dead.m_20194_().m_6846_().m_11314_())
			if (higuruma != dead && BindingVowContext.getTechnique(higuruma) == HIGURUMA_TECHNIQUE
					&& !BindingVowContext.sameTeam(higuruma, dead))
				removeAllOwnedSwords(higuruma);
	}

	@SubscribeEvent
	public static void returnDroppedSword(EntityJoinLevelEvent event) {
		// The persistent flag stops a second return attempt for an item entity that already failed
		// one and joins a level again.
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ItemEntity itemEntity)
				|| !isSword(itemEntity.m_32055_())
				|| itemEntity.getPersistentData().m_128471_("CullingSwordReturnAttempted"))
			return;
		// m_41784_ adds an empty tag to the stack if it has none, in which case the owner text is
		// empty and nothing is scheduled.
		String ownerText = itemEntity.m_32055_().m_41784_().m_128461_("OWNER_UUID");
		if (ownerText.isEmpty())
			return;
		try {
			UUID ownerId = UUID.fromString(ownerText);
			// The return runs one tick later, so returnSwordToOwner rechecks whether the entity
			// was removed in the meantime.
			CullingMod
					.queueServerWork(1,
							() -> returnSwordToOwner(itemEntity, ownerId));
		} catch (IllegalArgumentException ignored) {
		}
	}

	private static void returnSwordToOwner(ItemEntity itemEntity, UUID ownerId) {
		if (itemEntity.m_213877_() || !(itemEntity.m_9236_() instanceof ServerLevel level))
			return;
		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
		if (owner == null || !owner.m_6084_())
			return;
		// Works on a copy because adding to the inventory can consume the stack it is given, which
		// would leave the item entity's own stack changed.
		ItemStack returned = itemEntity.m_32055_().m_41777_();
		if (owner.m_150109_().m_36054_(returned)) {
			itemEntity.m_146870_();
			owner.m_150109_().m_6596_();
			owner.f_36096_.m_38946_();
		} else {
			// When the inventory is full, the item is flagged, moved to the owner's position and
			// made immediately pickable instead of being deleted.
			itemEntity.getPersistentData().m_128379_("CullingSwordReturnAttempted", true);
			itemEntity.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
			itemEntity.m_32061_();
		}
	}

	public static void convertAllSwordsToGavels(ServerPlayer player) {
		// Inventory swords and every dropped sword this player owns in any loaded level become
		// gavels with the same count; an unregistered gavel yields an empty stack.
		convertInventorySwordsToGavels(player);
		for (ServerLevel level : player.m_20194_().m_129785_())
			for (Entity entity : level.m_8583_())
				if (entity instanceof ItemEntity item && isOwnedSword(item, player.m_20148_()))
					item.m_32045_(createGavel(item.m_32055_().m_41613_()));
	}

	private static void convertInventorySwordsToGavels(ServerPlayer player) {
		boolean changed = false;
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (isSword(stack)) {
				player.m_150109_().m_6836_(slot, createGavel(stack.m_41613_()));
				changed = true;
			}
		}
		if (changed) {
			player.m_150109_().m_6596_();
			player.f_36096_.m_38946_();
		}
	}

	/**
	 * Clears every sword in the inventory regardless of owner. Dropped swords are matched by owner
	 * and collected first, then discarded after the level entity iteration ends.
	 */
	private static void removeAllOwnedSwords(ServerPlayer player) {
		boolean changed = false;
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (isSword(stack)) {
				player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
				changed = true;
			}
		}
		List<Entity> swords = new ArrayList<>();
		for (ServerLevel level : player.m_20194_().m_129785_())
			for (Entity entity : level.m_8583_())
				if (entity instanceof ItemEntity item && isOwnedSword(item, player.m_20148_()))
					swords.add(item);
		swords.forEach(Entity::m_146870_);
		if (changed) {
			player.m_150109_().m_6596_();
			player.f_36096_.m_38946_();
		}
	}

	private static boolean isOwnedSword(ItemEntity entity, UUID ownerId) {
		// Ownership is a string comparison between the player's UUID and the stack's OWNER_UUID
		// tag.
		return isSword(entity.m_32055_()) && ownerId.toString().equals(entity.m_32055_().m_41784_().m_128461_("OWNER_UUID"));
	}

	private static ItemStack createGavel(int count) {
		Item item = ForgeRegistries.ITEMS.getValue(GAVEL_ID);
		return item == null ? ItemStack.f_41583_ : new ItemStack(item, count);
	}

	/**
	 * Grants the Executioner's Sword owned by the given player, bound to the given
	 * execution targets. It replaces the first sword or gavel in the inventory.
	 */
	public static void grantTrialSword(ServerPlayer player, Collection<UUID> targets) {
		// Both failure checks throw before the inventory is touched, and targets are numbered 1..n
		// in the collection's iteration order.
		Item item = ForgeRegistries.ITEMS.getValue(SWORD_ID);
		if (item == null)
			throw new IllegalStateException("Executioner's Sword is not registered");
		ItemStack sword = new ItemStack(item);
		sword.m_41784_().m_128359_("OWNER_UUID", player.m_20149_());
		int index = 0;
		for (UUID target : targets) {
			if (index >= MAX_EXECUTION_TARGETS)
				throw new IllegalArgumentException("Too many execution targets");
			sword.m_41784_().m_128359_(CULLING_TARGET_PREFIX + (++index), target.toString());
		}
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack held = player.m_150109_().m_8020_(slot);
			String path = String.valueOf(ForgeRegistries.ITEMS.getKey(held.m_41720_()));
			// The first slot holding this sword or any of the three gavel ids is overwritten, and
			// the method returns after that single replacement.
			if (isSword(held) || path.equals("jujutsucraft:gavel")
					|| path.equals("jujutsucraft:gavel_long")
					|| path.equals("jujutsucraft:gavel_big")) {
				player.m_150109_().m_6836_(slot, sword);
				player.m_150109_().m_6596_();
				player.f_36096_.m_38946_();
				return;
			}
		}
		// With nothing to replace, the sword is added to the inventory or, if that fails, dropped
		// at the player.
		if (!player.m_150109_().m_36054_(sword))
			player.m_36176_(sword, false);
		player.m_150109_().m_6596_();
		player.f_36096_.m_38946_();
	}

	private static boolean isSword(ItemStack stack) {
		return stack != null && !stack.m_41619_() && SWORD_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID uuid = event.getEntity().m_20148_();
		// Drops entries where the leaving player is either the victim or the attacker, so no stale
		// pending hit names them.
		PENDING_EXECUTION_HITS.entrySet()
				.removeIf(entry -> entry.getKey().equals(uuid) || entry.getValue().attackerId.equals(uuid));
	}

	/**
	 * The game tick is compared for exact equality in capExecutionerDamage, so a pending hit can
	 * attribute damage only during the tick its attack was recorded.
	 */
	private static final class PendingExecutionHit {
		private final UUID attackerId;
		private final long gameTime;

		private PendingExecutionHit(UUID attackerId, long gameTime) {
			this.attackerId = attackerId;
			this.gameTime = gameTime;
		}
	}
}
