/*
 * Lets a player with technique 5 or 6 pull their owned summons to a spot three blocks behind them,
 * toggled by an empty client-to-server packet. toggleRecall stores a RecallState holding the
 * player's dimension and technique in ACTIVE_RECALLS. On each server end-of-tick, every matching
 * summon then has its target and attack data cleared and a short combat cooldown kept on it. It is
 * also tagged RECALL_CONTROLLED and walked toward the formation point. Recall ends on a second
 * toggle, death, logout, a dimension or technique change, or hiding in shadows; disableRecall then
 * releases the summons across all levels.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MegumiEntityControlSystem {
	/**
	 * Values compared with BindingVowContext.getTechnique: 5 controls only the two Rika types, and
	 * 6 controls every other jujutsucraft entity type.
	 */
	private static final int YUTA_TECHNIQUE = 5;
	private static final int MEGUMI_TECHNIQUE = 6;
	private static final double FORMATION_DISTANCE = 3.0D;
	/**
	 * Squared radii, so they compare directly with squared distance: 3.0625 is 1.75 blocks and 9.0
	 * is 3 blocks.
	 */
	private static final double NORMAL_ARRIVAL_DISTANCE_SQUARED = 3.0625D;
	private static final double GENTLE_ARRIVAL_DISTANCE_SQUARED = 9.0D;
	private static final double NORMAL_MOVEMENT_SPEED = 1.75D;
	private static final double GENTLE_MOVEMENT_SPEED = 1.35D;
	private static final double PRIORITY_SHADOW_MOVEMENT_SPEED = 2.1D;
	/**
	 * Duration of the combat cooldown effect; it is topped up once fewer than half of these ticks
	 * (5) remain.
	 */
	private static final int ATTACK_COOLDOWN_TICKS = 10;

	private static final ResourceLocation RIKA_ID = id("rika");
	private static final ResourceLocation RIKA_2_ID = id("rika_2");
	private static final ResourceLocation MAHORAGA_ID = id("eight_handled_sword_divergent_sila_divine_general_mahoraga");
	private static final ResourceLocation AGITO_ID = id("merged_beast_agito");
	private static final ResourceLocation NUE_ID = id("nue");
	private static final ResourceLocation PIERCING_OX_ID = id("piercing_ox");
	private static final ResourceLocation TIGER_FUNERAL_ID = id("tiger_funeral");
	private static final ResourceLocation GREAT_SERPENT_ID = id("great_serpent");
	private static final ResourceLocation COMBAT_COOLDOWN_ID = new ResourceLocation("jujutsucraft", "cooldown_time_combat");
	/**
	 * Persistent-data flag marking summons steered by recall, so release restores attack state
	 * only on those.
	 */
	private static final String RECALL_CONTROLLED = "CullingRecallControlled";
	private static final String NETWORK_VERSION = "1";
	/**
	 * Keyed by player UUID; a player is in recall exactly while an entry exists.
	 */
	private static final Map<UUID, RecallState> ACTIVE_RECALLS = new ConcurrentHashMap<>();
	/**
	 * Built during class initialization, so the channel and its single message are registered as
	 * soon as this class loads.
	 */
	private static final SimpleChannel NETWORK = createNetwork();

	private MegumiEntityControlSystem() {
	}

	private static ResourceLocation id(String path) {
		return new ResourceLocation("jujutsucraft", path);
	}

	private static SimpleChannel createNetwork() {
		SimpleChannel channel = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("culling", "entity_recall"))
				.networkProtocolVersion(() -> NETWORK_VERSION)
				.clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
				.serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
				.simpleChannel();
		channel.messageBuilder(ToggleRecallMessage.class, 0, NetworkDirection.PLAY_TO_SERVER)
				.encoder(ToggleRecallMessage::encode)
				.decoder(ToggleRecallMessage::decode)
				.consumerMainThread(ToggleRecallMessage::handle)
				.add();
		return channel;
	}

	/**
	 * Has no body; calling it still loads and initializes the class, which runs createNetwork
	 * through the NETWORK initializer.
	 */
	public static void initializeNetwork() {
	}

	public static void sendToggleRequest() {
		NETWORK.sendToServer(new ToggleRecallMessage());
	}

	public static boolean isRecallActive(ServerPlayer player) {
		return ACTIVE_RECALLS.containsKey(player.m_20148_());
	}

	/**
	 * Ends recall without the chat notice; it does nothing if recall was not active.
	 */
	public static void disableRecallForHiding(ServerPlayer player) {
		disableRecall(player, false);
	}

	private static void toggleRecall(ServerPlayer player) {
		UUID playerId = player.m_20148_();
		if (ACTIVE_RECALLS.containsKey(playerId)) {
			disableRecall(player, true);
			return;
		}

		int technique = BindingVowContext.getTechnique(player);
		if (technique != MEGUMI_TECHNIQUE && technique != YUTA_TECHNIQUE) {
			player.m_5661_(Component.m_237113_("This character cannot recall summons.").m_130940_(ChatFormatting.RED), true);
			return;
		}
		// Silently refuses a dead, removed or spectating player, the same states that end recall
		// in maintainRecall.
		if (!player.m_6084_() || player.m_213877_() || player.m_5833_()) {
			return;
		}

		// The dimension and technique captured here let maintainRecall stop recall as soon as
		// either one changes.
		ACTIVE_RECALLS.put(playerId, new RecallState(player.m_9236_().m_46472_(), technique));
		player.m_5661_(Component.m_237113_(technique == YUTA_TECHNIQUE ? "Rika recall enabled." : "Shadow recall enabled.").m_130940_(ChatFormatting.AQUA), true);
	}

	@SubscribeEvent
	public static void maintainRecall(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		RecallState state = ACTIVE_RECALLS.get(player.m_20148_());
		if (state == null) {
			return;
		}

		int currentTechnique = BindingVowContext.getTechnique(player);
		if (!player.m_6084_() || player.m_213877_() || player.m_5833_()
				|| currentTechnique != state.technique
				|| !player.m_9236_().m_46472_().equals(state.dimension)) {
			disableRecall(player, false);
			return;
		}

		// If hiding cannot be queried it counts as not hidden, so recall continues.
		if (isMegumiHiddenOrEntering(player)) {
			disableRecall(player, false);
			return;
		}

		Vec3 formationPoint = getFormationPoint(player);
		controlOwnedSummons(player, formationPoint, state.technique);
	}

	/**
	 * Gives a point three blocks behind the player at foot height, along the horizontal look
	 * direction. Example: a player at (10, 64, 10) looking along +X gives (7, 64, 10). When
	 * looking almost straight up or down, the horizontal squared length falls under 0.0001, so yaw
	 * supplies the direction instead: yaw 0 gives (0, 0, 1) and the point (10, 64, 7).
	 */
	private static Vec3 getFormationPoint(ServerPlayer player) {
		Vec3 look = player.m_20154_();
		Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
		if (horizontal.m_82556_() < 0.0001D) {
			double radians = Math.toRadians(player.m_146908_());
			horizontal = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
		} else {
			horizontal = horizontal.m_82541_();
		}
		return new Vec3(
				player.m_20185_() - horizontal.f_82479_ * FORMATION_DISTANCE,
				player.m_20186_(),
				player.m_20189_() - horizontal.f_82481_ * FORMATION_DISTANCE);
	}

	/**
	 * Scans only the player's current level; summons elsewhere are left alone until release.
	 */
	private static void controlOwnedSummons(ServerPlayer player, Vec3 formationPoint, int technique) {
		for (net.minecraft.world.entity.Entity entity : player.m_284548_().m_8583_()) {
			if (!(entity instanceof Mob summon) || !entity.m_6084_() || entity.m_213877_() || !isOwnedBy(player, entity) || !isValidControlledEntity(entity, technique)) {
				continue;
			}

			ResourceLocation entityId = getEntityId(entity);
			boolean gentleControl = requiresGentleControl(entityId);
			// Mahoraga and Agito are in the gentle list but override it, getting the tight arrival
			// radius, movement every tick and the fastest speed.
			boolean priorityShadow = MAHORAGA_ID.equals(entityId) || AGITO_ID.equals(entityId);
			// Target, attack data and cooldown are reset every tick, even after arrival, so the
			// summon cannot resume fighting while recalled.
			clearSummonFocus(summon);
			cancelSummonAttackState(summon);
			applyAttackCooldown(summon);
			entity.getPersistentData().m_128379_(RECALL_CONTROLLED, true);

			double distanceSquared = entity.m_20238_(formationPoint);
			double arrivalDistance = gentleControl && !priorityShadow ? GENTLE_ARRIVAL_DISTANCE_SQUARED : NORMAL_ARRIVAL_DISTANCE_SQUARED;
			// Inside the radius the path is stopped instead of reissued. Example: a Nue 2.5 blocks
			// away gives 6.25, which is at most 9, so it stops; a Mahoraga at the same spot keeps
			// moving because 6.25 exceeds 3.0625.
			if (distanceSquared <= arrivalDistance) {
				summon.m_21573_().m_26573_();
				continue;
			}

			boolean rika = RIKA_ID.equals(entityId) || RIKA_2_ID.equals(entityId);
			// Paths are reissued only on ticks whose player tick count divides evenly by the
			// interval: every tick for priority shadows, every 5th for gentle non-Rika summons,
			// and every 2nd for the rest. Rika therefore gets the wide 3-block arrival radius but
			// the normal cadence and the 1.75 speed.
			int movementInterval = priorityShadow ? 1 : gentleControl && !rika ? 5 : 2;
			if (player.f_19797_ % movementInterval != 0) {
				continue;
			}

			double speed = priorityShadow ? PRIORITY_SHADOW_MOVEMENT_SPEED : gentleControl && !rika ? GENTLE_MOVEMENT_SPEED : NORMAL_MOVEMENT_SPEED;
			moveWithoutCombatTarget(summon, formationPoint, speed);
		}
	}

	/**
	 * Sets both a navigation path and a move-control target toward the same point at the same
	 * speed.
	 */
	private static void moveWithoutCombatTarget(Mob summon, Vec3 destination, double speed) {
		summon.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
		summon.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
	}

	private static void clearSummonFocus(Mob summon) {
		summon.m_6710_(null);
		summon.m_21561_(false);
		try {
			// Drops the brain's attack-target memory as well as the direct target.
			summon.m_6274_().m_21936_(MemoryModuleType.f_26372_);
		} catch (Throwable ignored) {
			// Not every mob's brain supports this memory; the direct target setter above still applies.
		}
	}

	private static void cancelSummonAttackState(Mob summon) {
		CompoundTag data = summon.getPersistentData();
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
		data.m_128379_("PRESS_Z", false);
		// -49 is the value releaseSummonAttackState checks for before putting skill back.
		data.m_128347_("skill", -49.0D);
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt3", 0.0D);
		data.m_128347_("cnt4", 0.0D);
		data.m_128347_("cnt5", 0.0D);
		data.m_128347_("cnt6", 0.0D);
	}

	private static void applyAttackCooldown(Mob summon) {
		MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
		if (cooldown == null) {
			return;
		}
		MobEffectInstance current = summon.m_21124_(cooldown);
		// Re-adds the effect only when it is missing or has under 5 ticks left, so it stays on
		// without being re-added each tick; it is added with no particles or icon.
		if (current == null || current.m_19557_() < ATTACK_COOLDOWN_TICKS / 2) {
			summon.m_7292_(new MobEffectInstance(cooldown, ATTACK_COOLDOWN_TICKS, 0, false, false, false));
		}
	}

	private static boolean requiresGentleControl(ResourceLocation entityId) {
		if (entityId == null) {
			return false;
		}
		return MAHORAGA_ID.equals(entityId)
				|| AGITO_ID.equals(entityId)
				|| NUE_ID.equals(entityId)
				|| PIERCING_OX_ID.equals(entityId)
				|| RIKA_ID.equals(entityId)
				|| RIKA_2_ID.equals(entityId);
	}

	/**
	 * Only the jujutsucraft namespace qualifies, and the same check selects summons for both
	 * steering and release.
	 */
	private static boolean isValidControlledEntity(net.minecraft.world.entity.Entity entity, int technique) {
		ResourceLocation entityId = getEntityId(entity);
		if (entityId == null || !"jujutsucraft".equals(entityId.m_135827_())) {
			return false;
		}

		if (technique == YUTA_TECHNIQUE) {
			return RIKA_ID.equals(entityId) || RIKA_2_ID.equals(entityId);
		}
		if (technique == MEGUMI_TECHNIQUE) {
			return !RIKA_ID.equals(entityId) && !RIKA_2_ID.equals(entityId);
		}
		return false;
	}

	private static boolean isOwnedBy(ServerPlayer player, net.minecraft.world.entity.Entity entity) {
		UUID owner = readOwnerUuid(entity);
		return owner != null && owner.equals(player.m_20148_());
	}

	/**
	 * Reads OWNER_UUID first as a UUID tag and falls back to a string form if that is absent or
	 * throws. An empty or malformed string yields null, which isOwnedBy treats as not owned.
	 */
	private static UUID readOwnerUuid(net.minecraft.world.entity.Entity entity) {
		CompoundTag data = entity.getPersistentData();
		try {
			if (data.m_128403_("OWNER_UUID")) {
				return data.m_128342_("OWNER_UUID");
			}
		} catch (Throwable ignored) {
			// The compatible fallback handles data stored as a string.
		}
		String owner = data.m_128461_("OWNER_UUID");
		if (owner.isEmpty()) {
			return null;
		}
		try {
			return UUID.fromString(owner);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static ResourceLocation getEntityId(net.minecraft.world.entity.Entity entity) {
		return ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
	}

	/**
	 * Looked up by reflection on every call; any failure, including a missing class or method,
	 * reads as not hidden.
	 */
	private static boolean isMegumiHiddenOrEntering(ServerPlayer player) {
		try {
			Class<?> system = Class.forName("net.mcreator.culling.MegumiHideInShadowsSystem");
			Object entering = system.getMethod("isEntering", ServerPlayer.class).invoke(null, player);
			Object hidden = system.getMethod("isHidden", ServerPlayer.class).invoke(null, player);
			return Boolean.TRUE.equals(entering) || Boolean.TRUE.equals(hidden);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void disableRecall(ServerPlayer player, boolean showMessage) {
		// Removing first makes repeat calls harmless: a later call finds no entry and neither
		// releases nor messages.
		RecallState removed = ACTIVE_RECALLS.remove(player.m_20148_());
		if (removed == null) {
			return;
		}

		releaseOwnedSummons(player, removed.technique);
		if (showMessage) {
			player.m_5661_(Component.m_237113_(removed.technique == YUTA_TECHNIQUE ? "Rika recall disabled." : "Shadow recall disabled.").m_130940_(ChatFormatting.GRAY), true);
		}
	}

	private static void releaseOwnedSummons(ServerPlayer player, int technique) {
		// Covers every server level, not only the player's, so summons left in another dimension
		// are released too.
		for (ServerLevel level : player.f_8924_.m_129785_()) {
			releaseOwnedSummonsInLevel(player, technique, level);
		}
	}

	private static void releaseOwnedSummonsInLevel(ServerPlayer player, int technique, ServerLevel level) {
		for (net.minecraft.world.entity.Entity entity : level.m_8583_()) {
			if (!(entity instanceof Mob summon) || !isOwnedBy(player, entity) || !isValidControlledEntity(entity, technique)) {
				continue;
			}

			CompoundTag data = entity.getPersistentData();
			// The tag is removed either way, but only tagged summons get their attack state
			// restored; every owned match still has its path stopped and target cleared.
			boolean wasRecallControlled = data.m_128471_(RECALL_CONTROLLED);
			data.m_128473_(RECALL_CONTROLLED);
			if (wasRecallControlled) {
				releaseSummonAttackState(summon, data);
			}
			summon.m_21573_().m_26573_();
			summon.m_6710_(null);
			summon.m_21561_(false);
		}
	}

	private static void releaseSummonAttackState(Mob summon, CompoundTag data) {
		MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
		if (cooldown != null && summon.m_21023_(cooldown)) {
			summon.m_21195_(cooldown);
		}
		// Restores skill only if it still holds the -49 written during recall, so a value set
		// since then is kept.
		if (data.m_128459_("skill") == -49.0D) {
			data.m_128347_("skill", 0.0D);
		}
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt3", 0.0D);
		data.m_128347_("cnt4", 0.0D);
		data.m_128347_("cnt5", 0.0D);
		data.m_128347_("cnt6", 0.0D);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
	}

	@SubscribeEvent
	public static void disableOnDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			disableRecall(player, false);
		}
	}

	@SubscribeEvent
	public static void disableOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			disableRecall(player, false);
		}
	}

	@SubscribeEvent
	public static void disableOnDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			disableRecall(player, false);
		}
	}

	@SubscribeEvent
	public static void clearOnServerStop(ServerStoppedEvent event) {
		// The map is static and outlives a server session, so it is emptied when the server stops.
		ACTIVE_RECALLS.clear();
	}

	private static final class RecallState {
		private final ResourceKey<Level> dimension;
		private final int technique;

		private RecallState(ResourceKey<Level> dimension, int technique) {
			this.dimension = dimension;
			this.technique = technique;
		}
	}

	/**
	 * No payload: encode writes nothing and decode creates a fresh instance.
	 */
	public static final class ToggleRecallMessage {
		public static void encode(ToggleRecallMessage message, FriendlyByteBuf buffer) {
		}

		public static ToggleRecallMessage decode(FriendlyByteBuf buffer) {
			return new ToggleRecallMessage();
		}

		public static void handle(ToggleRecallMessage message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The toggle runs on the server thread for the sending player; a message without a
			// sender is ignored.
			context.enqueueWork(() -> {
				ServerPlayer sender = context.getSender();
				if (sender != null) {
					MegumiEntityControlSystem.toggleRecall(sender);
				}
			});
			context.setPacketHandled(true);
		}
	}
}
