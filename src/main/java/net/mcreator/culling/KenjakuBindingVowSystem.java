/*
 * Removes certain cursed-spirit entities owned by a player that GetoCompatibilitySystem reports as
 * Kenjaku, except inside the jujutsucraft storage dimension. It catches them at join, where one
 * that already has an owner is cancelled. It also watches new ones for up to 100 ticks in
 * PENDING_CURSES, because the owner tag may be written after spawning. On top of that, every tenth
 * tick it scans the levels that Kenjaku players are in. Each removal shows a red action-bar
 * message to the owner, at most once per 20 ticks through MESSAGE_COOLDOWNS. Both maps are cleared
 * when the server stops.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KenjakuBindingVowSystem {
	/**
	 * Measured in level game time: a curse that joins at time 5000 is watched until time 5100.
	 */
	private static final int OWNER_ASSIGNMENT_GRACE_TICKS = 100;
	private static final int SAFETY_SCAN_INTERVAL = 10;
	private static final String OWNER_UUID = "OWNER_UUID";
	private static final ResourceLocation CURSE_STORAGE_DIMENSION = new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension");
	/**
	 * Keyed by entity UUID; the concurrent map lets entries be removed while the tick loop
	 * iterates it.
	 */
	private static final Map<UUID, PendingCurse> PENDING_CURSES = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> MESSAGE_COOLDOWNS = new ConcurrentHashMap<>();

	private KenjakuBindingVowSystem() {
	}

	/**
	 * LOWEST priority runs this after handlers with higher priority on the same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		Entity entity = event.getEntity();
		if (!isForbiddenCurse(entity) || isCurseStorageDimension(level)) {
			return;
		}
		// Cancelling the join keeps an owned curse from ever entering the level.
		if (removeIfOwnedByKenjaku(entity)) {
			event.setCanceled(true);
			return;
		}
		// The owner tag may be assigned after spawning, so keep watching the curse for a short time.
		PENDING_CURSES.put(entity.m_20148_(), new PendingCurse(level.m_46472_(), level.m_46467_() + OWNER_ASSIGNMENT_GRACE_TICKS));
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return;
		}

		processPendingCurses(server);
		// The scan runs only when this server value is a multiple of SAFETY_SCAN_INTERVAL, for
		// example at 0, 10 and 20.
		if (server.m_129921_() % SAFETY_SCAN_INTERVAL == 0) {
			scanKenjakuWorlds(server);
		}
	}

	private static void processPendingCurses(MinecraftServer server) {
		// Removing entries inside this loop is allowed because ConcurrentHashMap iterators do not
		// throw on concurrent change.
		for (Map.Entry<UUID, PendingCurse> entry : PENDING_CURSES.entrySet()) {
			UUID entityId = entry.getKey();
			PendingCurse pending = entry.getValue();
			ServerLevel level = server.m_129880_(pending.dimension);
			if (level == null) {
				PENDING_CURSES.remove(entityId);
				continue;
			}

			// The recorded dimension is searched first, then every level, since the entity may
			// have changed dimension.
			Entity entity = level.m_8791_(entityId);
			if (entity == null) {
				entity = findEntity(server, entityId);
			}
			if (entity == null || entity.m_213877_()) {
				PENDING_CURSES.remove(entityId);
				continue;
			}
			if (isCurseStorageDimension(entity.m_9236_())) {
				PENDING_CURSES.remove(entityId);
				continue;
			}
			if (!isForbiddenCurse(entity)) {
				PENDING_CURSES.remove(entityId);
				continue;
			}

			// Once any owner appears the entry is finished, whether or not the owner is Kenjaku;
			// later owner changes are left to the periodic scan.
			UUID ownerId = getOwnerUUID(entity);
			if (ownerId != null) {
				removeIfOwnedByKenjaku(entity);
				PENDING_CURSES.remove(entityId);
				continue;
			}

			// The deadline is checked against the time of the level the entity is in now, which
			// may not be the level it joined.
			if (entity.m_9236_().m_46467_() >= pending.expiresAt) {
				PENDING_CURSES.remove(entityId);
			}
		}
	}

	private static void scanKenjakuWorlds(MinecraftServer server) {
		Set<ResourceKey<Level>> checkedDimensions = new HashSet<>();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			// add returns false for a dimension already scanned, so two Kenjaku players in one
			// level cause only one scan.
			if (!isKenjaku(player) || isCurseStorageDimension(player.m_9236_()) || !checkedDimensions.add(player.m_284548_().m_46472_())) {
				continue;
			}

			// Matches are collected first and discarded afterwards, so the level's entity
			// collection is not changed while it is being iterated.
			List<Entity> forbiddenSummons = new ArrayList<>();
			for (Entity entity : player.m_284548_().m_8583_()) {
				if (isForbiddenCurse(entity) && getOwnerUUID(entity) != null) {
					forbiddenSummons.add(entity);
				}
			}
			for (Entity entity : forbiddenSummons) {
				removeIfOwnedByKenjaku(entity);
			}
		}
	}

	/**
	 * Returns true only when the entity is discarded; the owner must be online and Kenjaku, so a
	 * curse whose owner is offline is left alone.
	 */
	private static boolean removeIfOwnedByKenjaku(Entity entity) {
		if (!isForbiddenCurse(entity) || isCurseStorageDimension(entity.m_9236_())) {
			return false;
		}

		UUID ownerId = getOwnerUUID(entity);
		if (ownerId == null) {
			return false;
		}

		MinecraftServer server = entity.m_20194_();
		if (server == null) {
			return false;
		}

		ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
		if (owner == null || !isKenjaku(owner)) {
			return false;
		}

		entity.m_146870_();
		PENDING_CURSES.remove(entity.m_20148_());
		showRestrictionMessage(owner);
		return true;
	}

	/**
	 * Any throwable from the compatibility check counts as not Kenjaku, so a failure never removes
	 * anything.
	 */
	private static boolean isKenjaku(ServerPlayer player) {
		try {
			return GetoCompatibilitySystem.isKenjaku(player);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean isForbiddenCurse(Entity entity) {
		if (entity == null) {
			return false;
		}

		// A match is either by lower-cased simple class name or by a registry path under the
		// jujutsucraft namespace.
		String className = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
		if ("mahitoentity".equals(className)
				|| "jogoentity".equals(className)
				|| "dagonentity".equals(className)
				|| "hanamientity".equals(className)
				|| "zeninnaoyacursedspiritentity".equals(className)
				|| "rikaentity".equals(className)
				|| "rika2entity".equals(className)) {
			return true;
		}

		ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (entityId == null || !"jujutsucraft".equals(entityId.m_135827_())) {
			return false;
		}

		String path = entityId.m_135815_();
		return "mahito".equals(path)
				|| "jogo".equals(path)
				|| "dagon".equals(path)
				|| "hanami".equals(path)
				|| "zenin_naoya_cursed_spirit".equals(path)
				|| "rika".equals(path)
				|| "rika_2".equals(path);
	}

	/**
	 * The string form is read first; if it is empty or cannot be parsed, the UUID-typed tag is
	 * used, and null means neither form is present.
	 */
	private static UUID getOwnerUUID(Entity entity) {
		CompoundTag data = entity.getPersistentData();
		String stringOwner = data.m_128461_(OWNER_UUID);
		if (!stringOwner.isEmpty()) {
			try {
				return UUID.fromString(stringOwner);
			} catch (IllegalArgumentException ignored) {
			}
		}

		if (data.m_128403_(OWNER_UUID)) {
			return data.m_128342_(OWNER_UUID);
		}

		return null;
	}

	private static Entity findEntity(MinecraftServer server, UUID entityId) {
		for (ServerLevel level : server.m_129785_()) {
			Entity entity = level.m_8791_(entityId);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	private static boolean isCurseStorageDimension(Level level) {
		return level != null && CURSE_STORAGE_DIMENSION.equals(level.m_46472_().m_135782_());
	}

	private static void showRestrictionMessage(ServerPlayer player) {
		long now = player.m_284548_().m_46467_();
		long previous = MESSAGE_COOLDOWNS.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
		// Long.MIN_VALUE means no earlier message. After a message at time 1000, one at 1015 is
		// suppressed because 15 < 20, and one at 1020 is shown.
		if (previous != Long.MIN_VALUE && now - previous < 20L) {
			return;
		}

		MESSAGE_COOLDOWNS.put(player.m_20148_(), now);
		player.m_5661_(Component.m_237113_("Binding Vow: Kenjaku cannot summon this curse.").m_130940_(ChatFormatting.RED), true);
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropping the entry at logout stops the map from growing with players who have left.
		MESSAGE_COOLDOWNS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Clearing here keeps entries from one server run out of the next one started in the same
		// process.
		PENDING_CURSES.clear();
		MESSAGE_COOLDOWNS.clear();
	}

	/**
	 * Dimension the curse joined in and the game time at which watching for an owner stops.
	 */
	private static final class PendingCurse {
		private final ResourceKey<Level> dimension;
		private final long expiresAt;

		private PendingCurse(ResourceKey<Level> dimension, long expiresAt) {
			this.dimension = dimension;
			this.expiresAt = expiresAt;
		}
	}
}
