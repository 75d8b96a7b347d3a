package net.mcreator.culling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/// Gates Todo's native Plus Ultra ability on being inside the player's own domain.
/// The zone check uses JJC's own `skill_domain`, coordinates and radius.
/// Only the player's effective JJRB CT override is edited.
///
/// @see BindingVowContext
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TodoBindingVowSystem {
	/**
	 * The technique number and skill id are matched against JJRB data; select index 15 is paired
	 * with this technique elsewhere in the class.
	 */
	private static final int TODO_TECHNIQUE = 20, PLUS_ULTRA = 2015;
	/**
	 * ROOT names this class's compound inside PlayerPersisted, INJECTED_RANKS maps a skill key to
	 * the rank string written here, and FOREIGN_BACKUP holds the replaced override as a JSON
	 * string.
	 */
	private static final String ZONE_BLOCK = "BLOCKED_BY_ZONE", ROOT = "CullingTodoDomainPlusUltra", INJECTED_RANKS = "InjectedRanks",
			FOREIGN_BACKUP = "PreviousOtherTechniqueOverride";
	/**
	 * Last seen inside-domain result per player, used only to throttle full syncs; entries are
	 * dropped on clone and logout and cleared when the server stops.
	 */
	private static final Map<UUID, Boolean> DOMAIN_STATE = new HashMap<>();
	/// Native templates whose zone restriction was removed here, so it can be put back when the server stops.
	private static final Map<Object, Boolean> NATIVE_TEMPLATES = new IdentityHashMap<>();
	/**
	 * Shared by server and client handlers, so only the first failure of either is printed and
	 * later ones are silent.
	 */
	private static boolean warningPrinted;

	private TodoBindingVowSystem() {}

	/// Runs at LOWEST priority so these edits are applied after other handlers.
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the START phase of server players is handled; the client's copy of the template is
		// handled by ClientEvents.
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
			return;
		try {
			// Bridge's fields load JJRB classes, so without JJRB this throws
			// ClassNotFoundException and the whole tick is skipped by the catch below.
			Bridge bridge = new Bridge();
			// Runs every tick, but once the flag has been removed the scan finds nothing and
			// returns without writing.
			removeNativeZoneFlag();
			int technique = BindingVowContext.getTechnique(player);
			if (technique != TODO_TECHNIQUE)
				restoreDisplacedOverride(player, bridge);
			boolean inside = technique == TODO_TECHNIQUE && insideOwnTodoDomain(player);
			Boolean previous = DOMAIN_STATE.put(player.m_20148_(), inside);
			// A full sync runs on the first tick seen for a player, whenever the inside result
			// flips, and otherwise only when the counter is a multiple of 10; with inside steady,
			// 13 skips and 20 syncs.
			if (previous != null && previous == inside && player.f_19797_ % 10 != 0)
				return;
			synchronizePlayer(player, technique, inside, bridge);
		} catch (ClassNotFoundException ignored) {
			// JJRB is optional.
		} catch (ReflectiveOperationException | RuntimeException exception) {
			warn(exception);
		}
	}

	private static boolean insideOwnTodoDomain(Entity entity) {
		// A player counts as inside only while alive and holding JJC's domain_expansion effect.
		if (!(entity instanceof LivingEntity living) || !living.m_6084_() || !JjcAccess.hasEffect(living, "domain_expansion"))
			return false;
		CompoundTag data = entity.getPersistentData();
		if (Math.round(data.m_128459_("skill_domain")) != TODO_TECHNIQUE || !data.m_128441_("x_pos_doma") || !data.m_128441_("y_pos_doma") || !data.m_128441_("z_pos_doma"))
			return false;
		double radius = JjcAccess.domainRadius(entity.m_9236_());
		// A failed radius lookup yields NaN, and NaN or a non-positive radius means never inside.
		if (!Double.isFinite(radius) || radius <= 0)
			return false;
		Vec3 centre = new Vec3(data.m_128459_("x_pos_doma"), data.m_128459_("y_pos_doma"), data.m_128459_("z_pos_doma"));
		// Squared distance from the bounding box centre is compared with the squared radius;
		// radius 16 with an offset of (9, 0, 12) gives 81 + 144 = 225, at most 256, so inside.
		return entity.m_20191_().m_82399_().m_82557_(centre) <= radius * radius;
	}

	/**
	 * Synchronized on the class because both client and server ticks call it and onServerStopped
	 * restores templates under the same monitor.
	 */
	private static synchronized void removeNativeZoneFlag() throws ReflectiveOperationException {
		Class<?> registry = Class.forName("com.jujutsurebalanced.data.CTRegistry");
		Object ability = registry.getMethod("getNativeAbilityByTechnique", int.class, int.class).invoke(null, TODO_TECHNIQUE, 15);
		if (ability == null)
			return;
		Class<?> abilityType = Class.forName("com.jujutsurebalanced.data.AbilityData");
		@SuppressWarnings("unchecked")
		Collection<Object> restrictions = (Collection<Object>) abilityType.getMethod("getRestrictions").invoke(ability);
		boolean changed = false;
		// A new collection is built and written back through setRestrictions, and only when at
		// least one zone flag was found.
		Collection<Object> updated = new ArrayList<>();
		for (Object flag : restrictions) {
			if (ZONE_BLOCK.equals(((Enum<?>) flag).name()))
				changed = true;
			else
				updated.add(flag);
		}
		if (!changed)
			return;
		// Identity keys keep the exact template instance that was altered, so the restore reaches
		// that same object.
		NATIVE_TEMPLATES.put(ability, Boolean.TRUE);
		abilityType.getMethod("setRestrictions", Collection.class).invoke(ability, updated);
	}

	private static void synchronizePlayer(ServerPlayer player, int technique, boolean inside, Bridge bridge) throws ReflectiveOperationException {
		if (technique <= 0)
			return;
		Object manual = bridge.get(player.m_20148_());
		// Conflicting means the stored override belongs to a different technique than the player's
		// current one.
		boolean conflicting = manual != null && bridge.technique(manual) != technique;
		// An override for another technique is only replaced, and backed up first, while Todo's technique is active.
		if (conflicting && technique != TODO_TECHNIQUE)
			return;
		Object source = manual != null && !conflicting ? manual : bridge.base(technique);
		if (source == null)
			return;
		JsonObject data = bridge.json(source);
		if (!data.has("abilities") || !data.get("abilities").isJsonArray())
			return;
		CompoundTag persisted = state(player), injected = persisted.m_128469_(INJECTED_RANKS);
		boolean changed = false;
		for (JsonElement element : data.getAsJsonArray("abilities")) {
			if (!element.isJsonObject())
				continue;
			JsonObject skill = element.getAsJsonObject();
			if (isPlusUltra(skill)) {
				boolean nativeTodoPlusUltra = technique == TODO_TECHNIQUE && skillId(skill) == PLUS_ULTRA;
				boolean permitted = nativeTodoPlusUltra && inside;
				changed |= setZoneRestriction(skill, !permitted);
				// The bookkeeping key prefers abilityId, then skillId, and is -1 when neither
				// exists.
				String skillKey = Integer.toString(skill.has("abilityId") ? skill.get("abilityId").getAsInt() : skillId(skill));
				// A permitted entry with no rank, advancement or item requirement gets the first
				// SorcererRank constant as requiredRank, recorded so it can be removed later.
				if (permitted && !hasCustomRequirement(skill)) {
					String lowest = bridge.lowestRank();
					skill.addProperty("requiredRank", lowest);
					injected.m_128359_(skillKey, lowest);
					changed = true;
				} else if (!permitted && injected.m_128441_(skillKey)) {
					// requiredRank is removed only while it still equals the injected value, so a
					// rank set since is kept; the record is dropped either way.
					if (skill.has("requiredRank") && !skill.get("requiredRank").isJsonNull()
							&& injected.m_128461_(skillKey).equals(skill.get("requiredRank").getAsString())) {
						skill.remove("requiredRank");
						changed = true;
					}
					injected.m_128473_(skillKey);
				}
			}
		}
		// With nothing changed there is no write, no backup and no packet.
		if (!changed)
			return;
		// The backup is written only once, so later replacements never overwrite the original
		// foreign override.
		if (conflicting && !persisted.m_128441_(FOREIGN_BACKUP))
			persisted.m_128359_(FOREIGN_BACKUP, bridge.json(manual).toString());
		bridge.set(player.m_20148_(), data);
		persisted.m_128365_(INJECTED_RANKS, injected);
		bridge.sync(player.m_20148_());
	}

	private static boolean isPlusUltra(JsonObject skill) {
		if (skillId(skill) == PLUS_ULTRA)
			return true;
		// A non-numeric field makes getAsInt throw, which the tick handler catches as a
		// RuntimeException and reports through warn.
		return skill.has("sourceTechniqueNumber") && skill.has("sourceSelectIndex") && skill.get("sourceTechniqueNumber").getAsInt() == TODO_TECHNIQUE
				&& skill.get("sourceSelectIndex").getAsInt() == 15;
	}

	private static int skillId(JsonObject skill) {
		return skill.has("skillId") ? skill.get("skillId").getAsInt() : skill.has("abilityId") ? skill.get("abilityId").getAsInt() : -1;
	}

	private static boolean hasCustomRequirement(JsonObject skill) {
		// Null or empty strings count as no requirement; a non-string value makes getAsString
		// throw.
		for (String field : new String[]{"requiredRank", "requiredAdvancement", "requiredItem"})
			if (skill.has(field) && !skill.get(field).isJsonNull() && !skill.get(field).getAsString().isEmpty())
				return true;
		return false;
	}

	/**
	 * Returns whether the array changed: ["BLOCKED_BY_ZONE","A"] with present true becomes
	 * ["A","BLOCKED_BY_ZONE"] and returns true, while ["A","BLOCKED_BY_ZONE"] is left as is and
	 * returns false.
	 */
	private static boolean setZoneRestriction(JsonObject skill, boolean present) {
		JsonArray previous = skill.has("restrictions") && skill.get("restrictions").isJsonArray() ? skill.getAsJsonArray("restrictions") : new JsonArray();
		JsonArray next = new JsonArray();
		for (JsonElement item : previous)
			if (!ZONE_BLOCK.equals(item.getAsString()))
				next.add(item.deepCopy());
		if (present)
			next.add(ZONE_BLOCK);
		if (previous.equals(next))
			return false;
		// An emptied list removes the key instead of leaving an empty array.
		if (next.size() == 0)
			skill.remove("restrictions");
		else
			skill.add("restrictions", next);
		return true;
	}

	/**
	 * Creates PlayerPersisted and the ROOT compound when missing or not compounds (NBT type 10),
	 * then returns the ROOT compound.
	 */
	private static CompoundTag state(ServerPlayer player) {
		CompoundTag persistent = player.getPersistentData();
		if (!persistent.m_128425_("PlayerPersisted", 10))
			persistent.m_128365_("PlayerPersisted", new CompoundTag());
		CompoundTag persisted = persistent.m_128469_("PlayerPersisted");
		if (!persisted.m_128425_(ROOT, 10))
			persisted.m_128365_(ROOT, new CompoundTag());
		return persisted.m_128469_(ROOT);
	}

	private static void restoreDisplacedOverride(ServerPlayer player, Bridge bridge) throws ReflectiveOperationException {
		CompoundTag persisted = state(player);
		Object manual = bridge.get(player.m_20148_());
		if (manual != null && bridge.technique(manual) == TODO_TECHNIQUE) {
			synchronizePlayer(player, TODO_TECHNIQUE, false, bridge);
			manual = bridge.get(player.m_20148_());
		}
		if (!persisted.m_128441_(FOREIGN_BACKUP))
			return;
		if (manual != null && bridge.technique(manual) == TODO_TECHNIQUE) {
			bridge.set(player.m_20148_(), JsonParser.parseString(persisted.m_128461_(FOREIGN_BACKUP)).getAsJsonObject());
			bridge.sync(player.m_20148_());
		}
		persisted.m_128473_(FOREIGN_BACKUP);
		persisted.m_128473_(INJECTED_RANKS);
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		CompoundTag oldRoot = event.getOriginal().getPersistentData();
		// Carries this class's ROOT compound over to the new player entity so backups and injected
		// ranks survive respawn.
		if (oldRoot.m_128425_("PlayerPersisted", 10) && oldRoot.m_128469_("PlayerPersisted").m_128425_(ROOT, 10)) {
			CompoundTag root = event.getEntity().getPersistentData();
			if (!root.m_128425_("PlayerPersisted", 10))
				root.m_128365_("PlayerPersisted", new CompoundTag());
			root.m_128469_("PlayerPersisted").m_128365_(ROOT, oldRoot.m_128469_("PlayerPersisted").m_128469_(ROOT).m_6426_());
		}
		// Forgetting the domain state forces a full sync on the new entity's next tick.
		DOMAIN_STATE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		DOMAIN_STATE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		DOMAIN_STATE.clear();
		synchronized (TodoBindingVowSystem.class) {
			try {
				Class<?> restrictionType = Class.forName("com.jujutsurebalanced.data.AbilityData"),
						flagType = Class.forName("com.jujutsurebalanced.data.AbilityRestriction");
				Object restriction = null;
				// The flag constant is looked up by name; if none matches, no template is restored
				// but the map is still cleared.
				for (Object flag : flagType.getEnumConstants())
					if (ZONE_BLOCK.equals(((Enum<?>) flag).name()))
						restriction = flag;
				if (restriction != null)
					for (Object ability : NATIVE_TEMPLATES.keySet())
						restrictionType.getMethod("addRestriction", flagType).invoke(ability, restriction);
			} catch (ClassNotFoundException ignored) {
				// Without JJRB no templates were altered.
			} catch (ReflectiveOperationException exception) {
				warn(exception);
			}
			// Cleared even after a failure, so a later start removes and records the flags again.
			NATIVE_TEMPLATES.clear();
		}
	}

	private static void warn(Exception exception) {
		if (warningPrinted)
			return;
		warningPrinted = true;
		// Only the first failure is printed; later failures are silent.
		System.err.println("[Culling] Could not synchronize Todo's domain Plus Ultra exception.");
		exception.printStackTrace();
	}

	/// Removes the native template's zone flag on the client as well.
	@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
	public static final class ClientEvents {
		private ClientEvents() {}

		@SubscribeEvent(priority = EventPriority.HIGHEST)
		public static void onClientTick(TickEvent.ClientTickEvent event) {
			// Runs at HIGHEST priority at the start of each client tick.
			if (event.phase != TickEvent.Phase.START)
				return;
			try {
				removeNativeZoneFlag();
			} catch (ClassNotFoundException ignored) {
				// JJRB is optional.
			} catch (ReflectiveOperationException | RuntimeException exception) {
				warn(exception);
			}
		}
	}

	/**
	 * Each call looks its method up again; ReflectiveOperationException from any of them reaches
	 * the caller's catch.
	 */
	private static final class Bridge {
		private final Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
		private final Class<?> config = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
		private final Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");

		Bridge() throws ClassNotFoundException {}

		Object get(UUID id) throws ReflectiveOperationException {
			return manager.getMethod("getOverride", UUID.class).invoke(null, id);
		}

		Object base(int technique) throws ReflectiveOperationException {
			return config.getMethod("getCtByTechniqueNumber", int.class).invoke(null, technique);
		}

		int technique(Object source) throws ReflectiveOperationException {
			return ((Number) ct.getMethod("getTechniqueNumber").invoke(source)).intValue();
		}

		JsonObject json(Object source) throws ReflectiveOperationException {
			// The deep copy keeps edits away from JJRB's own JSON object.
			return ((JsonObject) ct.getMethod("toJson").invoke(source)).deepCopy();
		}

		void set(UUID id, JsonObject data) throws ReflectiveOperationException {
			// The edited JSON is converted to a CT object and its ability ids normalized before it
			// is stored as the override.
			Object value = ct.getMethod("fromJson", JsonObject.class).invoke(null, data);
			config.getMethod("normalizeOverrideAbilityIds", ct).invoke(null, value);
			manager.getMethod("setOverride", UUID.class, ct).invoke(null, id, value);
		}

		void sync(UUID id) throws ReflectiveOperationException {
			// Pushes the stored override to the player's client if that player is online.
			Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket").getMethod("pushToUuidIfOnline", UUID.class).invoke(null, id);
		}

		String lowestRank() throws ClassNotFoundException {
			Object[] ranks = Class.forName("com.jujutsurebalanced.data.SorcererRank").getEnumConstants();
			if (ranks == null || ranks.length == 0)
				throw new IllegalStateException("JJRB rank list is empty");
			// The first enum constant is taken as the lowest rank; an empty enum throws
			// IllegalStateException, which the tick handler reports.
			return ((Enum<?>) ranks[0]).name();
		}
	}

	/// Reflective access to JJC's effects and map variables.
	private static final class JjcAccess {
		/**
		 * Methods are cached under owner#name[parameter types].
		 */
		private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
		private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

		private static MobEffect effect(String name) {
			return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", name));
		}

		private static boolean hasEffect(LivingEntity entity, String effectName) {
			MobEffect effect = effect(effectName);
			// An effect missing from the registry counts as absent.
			return effect != null && entity.m_21023_(effect);
		}

		private static double domainRadius(LevelAccessor level) {
			try {
				Class<?> variables = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
				Method get = method(variables.getName(), "get", LevelAccessor.class);
				Object data = get.invoke(null, level);
				// The radius is a field on the level's MapVariables instance; any reflective or
				// linkage failure yields NaN.
				return variables.getField("DomainExpansionRadius").getDouble(data);
			} catch (ReflectiveOperationException | LinkageError exception) {
				warn("domain radius", exception);
				return Double.NaN;
			}
		}

		private static Method method(String owner, String name, Class<?>... parameters) throws ReflectiveOperationException {
			String key = owner + "#" + name + Arrays.toString(parameters);
			Method method = METHODS.get(key);
			if (method == null) {
				method = Class.forName(owner).getMethod(name, parameters);
				METHODS.put(key, method);
			}
			return method;
		}

		private static void warn(String operation, Throwable exception) {
			// Each operation name is reported once; repeats are silent.
			if (!WARNED.add(operation))
				return;
			System.err.println("[Culling] JJC runtime access failed: " + operation);
			exception.printStackTrace();
		}
	}
}
