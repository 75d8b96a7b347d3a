/*
 * Lets a player whose BindingVowContext technique equals MEGUMI_TECHNIQUE right-click a
 * jujutsucraft creature they own and, after a 40-tick wait, ride an invisible, shrunken armor
 * stand that follows that creature. All state lives in the player's persistent data: a mode (none,
 * entering, hidden) plus the UUIDs of the shadow and the seat, so each step finds those entities
 * again by UUID across all server levels. The right-click handlers start entering, and the
 * end-of-tick handler advances or checks the state every tick. Death, logout, dimension change,
 * losing the technique or the unstable effect tear it down through cancelEntrance or
 * clearHideState, while public methods let other code query the state or move a hidden player into
 * another owned shadow.
 */
package net.mcreator.culling;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MegumiHideInShadowsSystem {
	/**
	 * Value BindingVowContext.getTechnique must return for any click or tick handling to proceed;
	 * a mismatch while hidden ends the hide.
	 */
	private static final int MEGUMI_TECHNIQUE = 6;
	/**
	 * Delay between the click and actually hiding, stored as an absolute game time in
	 * ENTER_FINISH_TIME.
	 */
	private static final int ENTER_TICKS = 40;
	/**
	 * Compared squared against m_20280_, so the limit is 100 (10 * 10) and no square root is
	 * taken.
	 */
	private static final double MAX_ENTER_DISTANCE = 10.0D;
	private static final double HIDDEN_SCALE = 0.10D;
	private static final double NORMAL_SCALE = 1.0D;
	private static final double SEAT_SCALE = 0.01D;
	/**
	 * The three values stored under MODE; any other stored number is treated as invalid and
	 * cleared by onPlayerTick.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_ENTERING = 1;
	private static final int MODE_HIDDEN = 2;
	private static final String MODE = "CullingMegumiShadowHideMode";
	private static final String SHADOW_UUID = "CullingMegumiHiddenShadowUUID";
	private static final String SEAT_UUID = "CullingMegumiShadowSeatUUID";
	private static final String ENTER_FINISH_TIME = "CullingMegumiShadowEnterFinish";
	private static final String TRACKED_SCALE = "CullingMegumiTrackedScale";
	private static final String WAS_INVISIBLE = "CullingMegumiWasInvisible";
	private static final String SEAT_TAG = "CullingMegumiShadowSeat";
	private static final String SEAT_OWNER = "CullingMegumiSeatOwner";
	/**
	 * Fixed UUID so addArmorModifier can detect an existing copy and removeArmorModifier can find
	 * the same modifier later.
	 */
	private static final UUID ARMOR_MODIFIER_UUID = UUID.fromString("77591f17-b2dc-4fa3-bb14-c04d78fe9dd5");
	private static final ResourceLocation UNSTABLE_EFFECT_ID =
			new ResourceLocation("jujutsucraft", "unstable");
	private static final ResourceLocation TECHNIQUE_COOLDOWN_EFFECT_ID =
			new ResourceLocation("jujutsucraft", "cooldown_time");
	private static final ResourceLocation ATTACK_COOLDOWN_EFFECT_ID =
			new ResourceLocation("jujutsucraft", "cooldown_time_combat");
	/**
	 * Length given to the cooldown effects while hidden; they are refreshed each tick, so they
	 * only run out once the player leaves.
	 */
	private static final int HIDDEN_COOLDOWN_TICKS = 40;
	private static final ResourceLocation NUE_ENTITY_ID = new ResourceLocation("jujutsucraft", "nue");

	private MegumiHideInShadowsSystem() {
	}

	/**
	 * HIGHEST priority with receiveCanceled means this runs even when another handler has already
	 * cancelled the interaction.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onShadowRightClicked(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Only the main-hand event is handled, so one click can't start or consume the interaction
		// twice.
		if (event.getHand() != InteractionHand.MAIN_HAND) {
			return;
		}
		Entity shadow = event.getTarget();
		// No hit position is given by this event, so the burst point is taken as the target's
		// position raised by half its m_20206_ value.
		Vec3 clickedPosition = new Vec3(shadow.m_20185_(), shadow.m_20186_() + shadow.m_20206_() * 0.5D, shadow.m_20189_());
		if (handleShadowRightClick(player, shadow, clickedPosition)) {
			consumeInteraction(event);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onShadowRightClickedSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (event.getHand() != InteractionHand.MAIN_HAND) {
			return;
		}
		Entity shadow = event.getTarget();
		// This event carries a hit offset relative to the target, so adding it to the target
		// position gives the exact clicked point.
		Vec3 clickedPosition = shadow.m_20182_().m_82549_(event.getLocalPos());
		if (handleShadowRightClick(player, shadow, clickedPosition)) {
			consumeInteraction(event);
		}
	}

	/**
	 * Returns true when the click should be consumed: either entering just began or the player is
	 * already entering or hidden, so the shadow never gets the ordinary interaction in those
	 * cases.
	 */
	private static boolean handleShadowRightClick(ServerPlayer player, Entity shadow, Vec3 clickedPosition) {
		if (player.m_6144_()) {
			return false;
		}
		if (BindingVowContext.getTechnique(player) != MEGUMI_TECHNIQUE) {
			return false;
		}
		if (!isUsableOwnedShadow(player, shadow)) {
			return false;
		}
		// A Nue only counts when the player's m_20202_ is that Nue; any other owned shadow can be
		// clicked directly.
		if (isNue(shadow) && player.m_20202_() != shadow) {
			return false;
		}
		int mode = getMode(player);
		if (mode == MODE_ENTERING || mode == MODE_HIDDEN) {
			return true;
		}
		if (!canBeginEntering(player, shadow)) {
			return false;
		}
		beginEntering(player, shadow, clickedPosition);
		return true;
	}

	private static void consumeInteraction(PlayerInteractEvent event) {
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, at the END phase, and only on the server side.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}
		int mode = getMode(player);
		if (mode == MODE_NONE) {
			return;
		}
		// Losing the technique tears the state down without moving the player or showing the exit
		// burst.
		if (BindingVowContext.getTechnique(player) != MEGUMI_TECHNIQUE) {
			if (mode == MODE_ENTERING) {
				cancelEntrance(player);
			} else {
				clearHideState(player, false, false);
			}
			return;
		}
		// The unstable effect forces an exit; when hidden the player is placed beside the shadow,
		// but with no exit burst.
		if (hasUnstable(player)) {
			if (mode == MODE_ENTERING) {
				cancelEntrance(player);
			} else {
				clearHideState(player, true, false);
			}
			return;
		}
		if (mode == MODE_ENTERING) {
			maintainEntrance(player);
		} else if (mode == MODE_HIDDEN) {
			maintainHiddenState(player);
		} else {
			// Reached only for a stored mode other than 0, 1 or 2, which is reset through the full
			// clear path.
			clearHideState(player, false, false);
		}
	}

	@SubscribeEvent
	public static void onHiddenMegumiAttacks(AttackEntityEvent event) {
		// Hidden players can't attack; entering players still can.
		if (event.getEntity() instanceof ServerPlayer player && isHidden(player)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Death, logout and dimension change share one rule: an entering player only has data to
		// drop, a hidden one also needs the seat removed and attributes restored.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (isEntering(player)) {
			cancelEntrance(player);
		} else if (isHidden(player)) {
			clearHideState(player, false, false);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (isEntering(player)) {
			cancelEntrance(player);
		} else if (isHidden(player)) {
			clearHideState(player, false, false);
		}
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (isEntering(player)) {
			cancelEntrance(player);
		} else if (isHidden(player)) {
			clearHideState(player, false, false);
		}
	}

	private static boolean canBeginEntering(ServerPlayer player, Entity shadow) {
		// Being mounted normally blocks entering, except when the mount is the Nue being clicked.
		boolean enteringFromNueRide = isNue(shadow) && player.m_20202_() == shadow;
		if (getMode(player) != MODE_NONE
				|| hasUnstable(player)
				|| player.m_6144_()
				|| !player.m_6084_()
				|| player.m_213877_()
				|| player.m_5833_()
				|| (player.m_20159_() && !enteringFromNueRide)) {
			return false;
		}
		if (!isUsableOwnedShadow(player, shadow) || player.m_9236_() != shadow.m_9236_()) {
			return false;
		}
		// Distance limit is checked here at the start and again every tick in maintainEntrance.
		return player.m_20280_(shadow) <= MAX_ENTER_DISTANCE * MAX_ENTER_DISTANCE;
	}

	private static void beginEntering(ServerPlayer player, Entity shadow, Vec3 clickedPosition) {
		// The stored finish time is current game time + 40, so a click at game time 1000 completes
		// on the first end-of-tick check at or after 1040.
		MegumiEntityControlSystem.disableRecallForHiding(player);
		CompoundTag data = player.getPersistentData();
		data.m_128405_(MODE, MODE_ENTERING);
		data.m_128362_(SHADOW_UUID, shadow.m_20148_());
		data.m_128356_(ENTER_FINISH_TIME, player.m_284548_().m_46467_() + ENTER_TICKS);
		// TRACKED_SCALE stays at 1.0 while entering and only drops to 0.1 once the player is
		// actually hidden.
		data.m_128347_(TRACKED_SCALE, NORMAL_SCALE);
		spawnInkBurst(player.m_284548_(), clickedPosition, 6);
	}

	private static void maintainEntrance(ServerPlayer player) {
		Entity shadow = findStoredShadow(player);
		// Any of these conditions during the wait cancels entering; because the Nue check repeats,
		// dismounting a Nue mid-wait also cancels.
		if (player.m_6144_()
				|| !isUsableOwnedShadow(player, shadow)
				|| shadow.m_9236_() != player.m_9236_()
				|| (isNue(shadow) && player.m_20202_() != shadow)
				|| player.m_20280_(shadow) > MAX_ENTER_DISTANCE * MAX_ENTER_DISTANCE) {
			cancelEntrance(player);
			return;
		}
		long finishTime = player.getPersistentData().m_128454_(ENTER_FINISH_TIME);
		if (player.m_284548_().m_46467_() < finishTime) {
			return;
		}
		completeEntrance(player, shadow);
	}

	private static void completeEntrance(ServerPlayer player, Entity shadow) {
		// Only a ServerLevel can spawn the seat, so any other level type just cancels.
		if (!(shadow.m_9236_() instanceof ServerLevel level)) {
			cancelEntrance(player);
			return;
		}

		// An invisible armor stand carries the player along with the shadow
		ArmorStand seat = new ArmorStand(level, shadow.m_20185_(), getSeatY(shadow), shadow.m_20189_());
		// Small is turned on and marker off through an NBT round trip before the seat is added to
		// the level.
		setArmorStandFlags(seat, true, false);
		seat.m_6842_(true);
		seat.m_20331_(true);
		seat.m_20225_(true);
		seat.m_20242_(true);
		seat.m_31678_(true);
		seat.m_31675_(false);
		seat.m_20340_(false);
		seat.m_20049_(SEAT_TAG);
		// The tag and owner UUID written here are what isValidSeat checks later, so a seat is only
		// accepted for the player who made it.
		seat.getPersistentData().m_128379_(SEAT_TAG, true);
		seat.getPersistentData().m_128362_(SEAT_OWNER, player.m_20148_());
		// If the level refuses the seat, nothing has been changed on the player yet, so a plain
		// cancel is enough.
		if (!level.m_7967_(seat)) {
			cancelEntrance(player);
			return;
		}
		setPehkuiScale(seat, SEAT_SCALE);

		// Seat UUID and HIDDEN mode are stored before mounting so that, if m_7998_ fails,
		// clearHideState finds and discards this seat.
		CompoundTag data = player.getPersistentData();
		data.m_128362_(SEAT_UUID, seat.m_20148_());
		// Saves the player's m_20145_ value before it is forced true, so clearHideState can
		// restore it on exit.
		data.m_128379_(WAS_INVISIBLE, player.m_20145_());
		data.m_128405_(MODE, MODE_HIDDEN);
		data.m_128473_(ENTER_FINISH_TIME);
		data.m_128347_(TRACKED_SCALE, HIDDEN_SCALE);

		player.m_6842_(true);
		addArmorModifier(player);
		maintainHiddenCooldowns(player);
		setPehkuiScale(player, HIDDEN_SCALE);
		player.m_6210_();

		// On a failed mount the whole hide is rolled back: seat discarded, armor modifier removed,
		// scale reset.
		if (!player.m_7998_(seat, true)) {
			clearHideState(player, false, false);
			return;
		}
		spawnInkBurst(level, new Vec3(player.m_20185_(), player.m_20186_() + 0.35D, player.m_20189_()), 6);
	}

	private static void maintainHiddenState(ServerPlayer player) {
		Entity shadow = findStoredShadow(player);
		Entity seat = findStoredSeat(player);
		// The m_6144_ check is the exit that places the player beside the shadow and plays the
		// exit burst.
		if (player.m_6144_()) {
			clearHideState(player, true, true);
			return;
		}
		if (!isUsableOwnedShadow(player, shadow)
				|| !isValidSeat(player, seat)
				|| shadow.m_9236_() != player.m_9236_()
				|| seat.m_9236_() != player.m_9236_()
				|| player.m_20202_() != seat) {
			clearHideState(player, false, false);
			return;
		}

		// Each tick the seat is moved onto the shadow with the shadow's yaw and zero pitch and
		// given its motion, which is how the hidden player follows it.
		seat.m_7678_(shadow.m_20185_(), getSeatY(shadow), shadow.m_20189_(), shadow.m_146908_(), 0.0F);
		seat.m_20256_(shadow.m_20184_());
		player.getPersistentData().m_128347_(TRACKED_SCALE, HIDDEN_SCALE);
		player.m_6842_(true);
		addArmorModifier(player);
		// Invisibility, armor modifier and cooldowns are reapplied every tick so that outside
		// changes can't outlast one tick.
		maintainHiddenCooldowns(player);
		// Reapply the scales once a second in case something reset them
		if (player.f_19797_ % 20 == 0) {
			setPehkuiScale(player, HIDDEN_SCALE);
			setPehkuiScale(seat, SEAT_SCALE);
			player.m_6210_();
		}
	}

	private static boolean isValidSeat(ServerPlayer player, Entity seat) {
		// Rejects anything that is not a live ArmorStand before reading its tags.
		if (!(seat instanceof ArmorStand) || seat.m_213877_() || !seat.m_6084_()) {
			return false;
		}
		CompoundTag data = seat.getPersistentData();
		return data.m_128471_(SEAT_TAG)
				&& data.m_128403_(SEAT_OWNER)
				&& player.m_20148_().equals(data.m_128342_(SEAT_OWNER));
	}

	/**
	 * Clears data only; it doesn't touch visibility, scale or armor, which hold because entering
	 * never changes them.
	 */
	private static void cancelEntrance(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128405_(MODE, MODE_NONE);
		data.m_128473_(SHADOW_UUID);
		data.m_128473_(SEAT_UUID);
		data.m_128473_(ENTER_FINISH_TIME);
		data.m_128473_(WAS_INVISIBLE);
		data.m_128347_(TRACKED_SCALE, NORMAL_SCALE);
	}

	private static void clearHideState(ServerPlayer player, boolean placeBesideShadow, boolean showExitEffect) {
		int previousMode = getMode(player);
		// Entering never spawned a seat or changed the player, so clearing the data is all that is
		// needed.
		if (previousMode == MODE_ENTERING) {
			cancelEntrance(player);
			return;
		}

		Entity shadow = findStoredShadow(player);
		Entity seat = findStoredSeat(player);
		// Dismounts before discarding the seat, then restores armor, visibility (false if no saved
		// value) and scale 1.0.
		if (player.m_20159_()) {
			player.m_8127_();
		}
		if (seat != null && !seat.m_213877_()) {
			seat.m_146870_();
		}

		removeArmorModifier(player);
		boolean wasInvisible = player.getPersistentData().m_128471_(WAS_INVISIBLE);
		player.m_6842_(wasInvisible);
		setPehkuiScale(player, NORMAL_SCALE);
		player.m_6210_();

		// Placement only applies to a previously hidden player whose shadow is still alive,
		// present and in the same level; otherwise the player stays where dismounting left them.
		if (placeBesideShadow && previousMode == MODE_HIDDEN && shadow != null && shadow.m_6084_()
				&& !shadow.m_213877_() && shadow.m_9236_() == player.m_9236_()) {
			placePlayerBesideShadow(player, shadow);
		}

		CompoundTag data = player.getPersistentData();
		data.m_128405_(MODE, MODE_NONE);
		data.m_128473_(SHADOW_UUID);
		data.m_128473_(SEAT_UUID);
		data.m_128473_(ENTER_FINISH_TIME);
		data.m_128473_(WAS_INVISIBLE);
		data.m_128347_(TRACKED_SCALE, NORMAL_SCALE);

		// The exit burst is skipped for a dead or removed player.
		if (showExitEffect && player.m_6084_() && !player.m_213877_()) {
			spawnShadowExitBurst(player.m_284548_(), new Vec3(player.m_20185_(), player.m_20186_() + 0.5D, player.m_20189_()));
		}
	}

	// Tries free spots around the shadow, falling back to on top of it
	private static void placePlayerBesideShadow(ServerPlayer player, Entity shadow) {
		// Eight candidates 1.25 blocks away at the shadow's height: the four straight directions
		// first, then the four diagonals.
		double[][] offsets = {
				{1.25D, 0.0D}, {-1.25D, 0.0D}, {0.0D, 1.25D}, {0.0D, -1.25D},
				{1.25D, 1.25D}, {-1.25D, 1.25D}, {1.25D, -1.25D}, {-1.25D, -1.25D}
		};
		for (double[] offset : offsets) {
			double x = shadow.m_20185_() + offset[0];
			double y = shadow.m_20186_();
			double z = shadow.m_20189_() + offset[1];
			// Moves the player's current box by the offset to the candidate, so for x 10, shadow x
			// 20 and offset 1.25 the box shifts by 11.25 along x.
			AABB destinationBox = player.m_20191_().m_82386_(
					x - player.m_20185_(),
					y - player.m_20186_(),
					z - player.m_20189_()
			);
			if (player.m_9236_().m_45756_(player, destinationBox)) {
				player.m_6021_(x, y, z);
				return;
			}
		}
		// When all eight spots are blocked the player goes 0.25 above the top of the shadow's
		// height.
		player.m_6021_(shadow.m_20185_(), shadow.m_20186_() + shadow.m_20206_() + 0.25D, shadow.m_20189_());
	}

	private static void spawnInkBurst(ServerLevel level, Vec3 position, int count) {
		level.m_8767_(
				ParticleTypes.f_123765_,
				position.f_82479_,
				position.f_82480_,
				position.f_82481_,
				count,
				0.14D,
				0.16D,
				0.14D,
				0.01D
		);
	}

	private static void spawnShadowExitBurst(ServerLevel level, Vec3 position) {
		// Three particle types in one call sequence give the larger exit effect, about 70
		// particles in total against 6 for an ink burst.
		level.m_8767_(
				ParticleTypes.f_123765_,
				position.f_82479_,
				position.f_82480_,
				position.f_82481_,
				32,
				0.55D,
				0.70D,
				0.55D,
				0.035D
		);
		level.m_8767_(
				ParticleTypes.f_123755_,
				position.f_82479_,
				position.f_82480_,
				position.f_82481_,
				20,
				0.45D,
				0.55D,
				0.45D,
				0.025D
		);
		level.m_8767_(
				ParticleTypes.f_123789_,
				position.f_82479_,
				position.f_82480_,
				position.f_82481_,
				18,
				0.40D,
				0.55D,
				0.40D,
				0.04D
		);
	}

	private static double getSeatY(Entity shadow) {
		// The seat sits 28% of the shadow's height above its base, at least 0.1: height 2.0 gives
		// +0.56, height 0.3 gives +0.1 instead of 0.084.
		return shadow.m_20186_() + Math.max(0.1D, shadow.m_20206_() * 0.28D);
	}

	// Sets the armor stand flags through an NBT round trip
	private static void setArmorStandFlags(ArmorStand stand, boolean small, boolean marker) {
		net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
		stand.m_20240_(tag);
		tag.m_128379_("Small", small);
		tag.m_128379_("Marker", marker);
		stand.m_20258_(tag);
	}

	public static boolean isUsableOwnedShadow(ServerPlayer player, Entity shadow) {
		// Players, armor stands and removed or dead entities never count as shadows.
		if (!(shadow instanceof LivingEntity livingShadow) || shadow instanceof Player || shadow instanceof ArmorStand
				|| shadow.m_213877_() || !livingShadow.m_6084_()) {
			return false;
		}
		ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(shadow.m_6095_());
		// Only entities registered under the jujutsucraft namespace qualify, and only when their
		// stored owner equals this player's UUID.
		if (entityId == null || !"jujutsucraft".equals(entityId.m_135827_())) {
			return false;
		}
		UUID ownerUuid = readOwnerUuid(shadow);
		return ownerUuid != null && ownerUuid.equals(player.m_20148_());
	}

	private static boolean isNue(Entity entity) {
		if (entity == null) {
			return false;
		}
		return NUE_ENTITY_ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
	}

	// The owner may be stored as an int-array UUID or as a string
	private static UUID readOwnerUuid(Entity entity) {
		CompoundTag data = entity.getPersistentData();
		// Any exception from the UUID-form read is swallowed so the string form can still be
		// tried.
		try {
			if (data.m_128403_("OWNER_UUID")) {
				return data.m_128342_("OWNER_UUID");
			}
		} catch (Throwable ignored) {
		}
		String value = data.m_128461_("OWNER_UUID");
		// Missing or empty string, and a string UUID.fromString can't parse, all give null, which
		// isUsableOwnedShadow treats as not owned.
		if (value.isEmpty()) {
			return null;
		}
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static Entity findStoredShadow(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128403_(SHADOW_UUID)) {
			return null;
		}
		return findEntityOnServer(player, data.m_128342_(SHADOW_UUID));
	}

	private static Entity findStoredSeat(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128403_(SEAT_UUID)) {
			return null;
		}
		return findEntityOnServer(player, data.m_128342_(SEAT_UUID));
	}

	private static Entity findEntityOnServer(ServerPlayer player, UUID uuid) {
		MinecraftServer server = player.m_20194_();
		if (server == null) {
			return null;
		}
		// Searches every loaded level and returns the first match, so the stored entity is found
		// even from another dimension; the callers then compare levels themselves.
		for (ServerLevel level : server.m_129785_()) {
			Entity entity = level.m_8791_(uuid);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	private static boolean hasUnstable(ServerPlayer player) {
		net.minecraft.world.effect.MobEffect unstable = ForgeRegistries.MOB_EFFECTS.getValue(UNSTABLE_EFFECT_ID);
		// If the effect isn't registered, the player is never treated as unstable.
		return unstable != null && player.m_21023_(unstable);
	}

	private static void maintainHiddenCooldowns(ServerPlayer player) {
		maintainCooldownEffect(player, TECHNIQUE_COOLDOWN_EFFECT_ID, 0);
		maintainCooldownEffect(player, ATTACK_COOLDOWN_EFFECT_ID, 1);
	}

	/**
	 * Applies a 40-tick effect at the given amplifier unless a stronger one (higher m_19564_) or
	 * the same one with more than 40 left already exists; amplifier 0 with 100 left is kept, with
	 * 30 left is replaced.
	 */
	private static void maintainCooldownEffect(ServerPlayer player, ResourceLocation effectId, int amplifier) {
		net.minecraft.world.effect.MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		if (effect == null) {
			return;
		}
		net.minecraft.world.effect.MobEffectInstance current = player.m_21124_(effect);
		if (current != null) {
			if (current.m_19564_() > amplifier) {
				return;
			}
			if (current.m_19564_() == amplifier && current.m_19557_() > HIDDEN_COOLDOWN_TICKS) {
				return;
			}
		}
		player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
				effect,
				HIDDEN_COOLDOWN_TICKS,
				amplifier,
				false,
				false,
				false
		));
	}

	private static void addArmorModifier(ServerPlayer player) {
		AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
		if (armor == null || armor.m_22111_(ARMOR_MODIFIER_UUID) != null) {
			return;
		}
		// MULTIPLY_TOTAL with 1.0 multiplies the final armor value by 2, so 10 armor becomes 20
		// while hidden.
		armor.m_22118_(new AttributeModifier(
				ARMOR_MODIFIER_UUID,
				"Culling Megumi Hide In Shadows Armor",
				1.0D,
				AttributeModifier.Operation.MULTIPLY_TOTAL
		));
	}

	private static void removeArmorModifier(ServerPlayer player) {
		AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
		if (armor != null) {
			armor.m_22120_(ARMOR_MODIFIER_UUID);
		}
	}

	// Runs the Pehkui scale command as the entity with permission level 4
	private static void setPehkuiScale(Entity entity, double scale) {
		// No server means no command can run, so the scale is left unchanged.
		MinecraftServer server = entity.m_20194_();
		if (server == null) {
			return;
		}
		// The command runs from the entity's own source, so @s is that entity and permission level
		// 4 is given for the command.
		server.m_129892_().m_230957_(
				entity.m_20203_().m_81325_(4).m_81324_(),
				"scale set pehkui:base " + scale + " @s"
		);
	}

	private static int getMode(ServerPlayer player) {
		return player.getPersistentData().m_128451_(MODE);
	}

	public static boolean isEntering(ServerPlayer player) {
		return getMode(player) == MODE_ENTERING;
	}

	public static boolean isHidden(ServerPlayer player) {
		return getMode(player) == MODE_HIDDEN;
	}

	/**
	 * Moves a hidden player into a different owned shadow in the same level; returns false without
	 * changes when any check fails, including picking the current shadow.
	 */
	public static boolean teleportInsideShadow(ServerPlayer player, Entity shadow) {
		if (!isHidden(player) || hasUnstable(player) || !isUsableOwnedShadow(player, shadow)
				|| shadow.m_9236_() != player.m_9236_() || shadow.m_20148_().equals(getHiddenShadowUUID(player))) {
			return false;
		}
		Entity seat = findStoredSeat(player);
		if (!isValidSeat(player, seat) || player.m_20202_() != seat) {
			return false;
		}

		Vec3 destination = new Vec3(shadow.m_20185_(), getSeatY(shadow), shadow.m_20189_());
		if (!CharacterTeleportSystem.canArrive(player, destination)) {
			return false;
		}
		Vec3 oldSeatPosition = seat.m_20182_();
		Vec3 oldPlayerPosition = player.m_20182_();
		// Dismount, move seat, teleport and remount in this order so the seat and player arrive at
		// the same spot before mounting again.
		player.m_8127_();
		seat.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, shadow.m_146908_(), 0.0F);
		player.m_8999_(player.m_284548_(), destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
		if (!player.m_7998_(seat, true)) {
			// Remounting failed, so put seat and player back where they were
			seat.m_7678_(oldSeatPosition.f_82479_, oldSeatPosition.f_82480_, oldSeatPosition.f_82481_, seat.m_146908_(), 0.0F);
			player.m_8999_(player.m_284548_(), oldPlayerPosition.f_82479_, oldPlayerPosition.f_82480_, oldPlayerPosition.f_82481_, player.m_146908_(), player.m_146909_());
			// If even the old positions can't be remounted, the hide is ended rather than leaving
			// the player off the seat.
			if (!player.m_7998_(seat, true)) {
				clearHideState(player, false, false);
			}
			return false;
		}
		// The new UUID makes maintainHiddenState follow the new shadow from the next tick.
		player.getPersistentData().m_128362_(SHADOW_UUID, shadow.m_20148_());
		seat.m_20256_(shadow.m_20184_());
		player.m_6842_(true);
		maintainHiddenCooldowns(player);
		MegumiEntityControlSystem.disableRecallForHiding(player);
		return true;
	}

	public static double getTrackedScale(ServerPlayer player) {
		// With no stored value the normal scale 1.0 is returned rather than a read of a missing
		// key.
		if (!player.getPersistentData().m_128441_(TRACKED_SCALE)) {
			return NORMAL_SCALE;
		}
		return player.getPersistentData().m_128459_(TRACKED_SCALE);
	}

	public static UUID getHiddenShadowUUID(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		return data.m_128403_(SHADOW_UUID) ? data.m_128342_(SHADOW_UUID) : null;
	}
}
