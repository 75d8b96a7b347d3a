/*
 * Tracks a charging session for each player holding a technique from the jujutsucraft mod, and
 * adjusts that mod's curse energy as the charge grows. On each server player tick it reads the
 * skill and charge tags and asks isHeldChargeableTechnique whether charging goes on. It then
 * starts, updates or finishes the player's entry in SESSIONS. Damage events add to the same
 * session and may cancel it. Energy is read and written by reflection on the other mod's
 * capability object, and any failure there is skipped silently. The HUD state goes to the client
 * over a one-message channel, throttled through LAST_SENT_STATE.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side charged-technique energy model.
 *
 * While a chargeable technique is held, half of its cost is returned at the
 * start and paid back gradually as the charge grows; the rest is paid once
 * the charge reaches the full-charge threshold or the technique is released.
 * Enough damage taken while charging cancels the technique. The charge
 * percentage is synced to the client HUD.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TechniqueChargeSystem {
	/**
	 * Progress is charge divided by this, so a charge of 2.5 gives progress 0.5.
	 */
	private static final double FULL_CHARGE = 5.0;
	/**
	 * At or above this charge the technique counts as fully charged: the HUD shows 100 and the
	 * whole cost is paid, even though progress at 4.75 is only 0.95.
	 */
	private static final double FULL_CHARGE_THRESHOLD = 4.75;
	/**
	 * Damage is summed over one session, and once the total reaches 16 the technique is cancelled.
	 */
	private static final float CANCEL_DAMAGE = 16.0F;

	private static final String INPUT_TAG = "PRESS_Z";
	private static final String SKILL_TAG = "skill";
	private static final String CHARGE_TAG = "cnt6";

	private static final ResourceLocation TECHNIQUE_EFFECT_ID = new ResourceLocation("jujutsucraft",
			"cursed_technique");
	private static final ResourceLocation JACKPOT_EFFECT_ID = new ResourceLocation("jujutsucraft", "jackpot");

	private static final String NETWORK_VERSION = "1";
	/**
	 * Built during class initialization, so the channel exists from the first use of any static
	 * member of this class.
	 */
	private static final SimpleChannel CHARGE_NETWORK = createNetwork();


	/**
	 * Keyed by player UUID; an entry exists only while that player is charging and is removed on
	 * finish, cancel, logout or clone.
	 */
	private static final Map<UUID, ChargeSession> SESSIONS = new ConcurrentHashMap<>();
	/**
	 * Holds the last HUD state produced for each player, which syncHud compares against to skip
	 * repeats.
	 */
	private static final Map<UUID, ChargeSyncState> LAST_SENT_STATE = new ConcurrentHashMap<>();

	private TechniqueChargeSystem() {
	}

	/**
	 * Both sides must report protocol version "1" or the channel is refused; the single message,
	 * ID 0, travels only from server to client.
	 */
	private static SimpleChannel createNetwork() {
		SimpleChannel channel = NetworkRegistry.ChannelBuilder
				.named(new ResourceLocation("culling", "technique_charge"))
				.networkProtocolVersion(() -> NETWORK_VERSION)
				.clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
				.serverAcceptedVersions(version -> NETWORK_VERSION.equals(version)).simpleChannel();

		channel.messageBuilder(ChargeSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(ChargeSyncMessage::encode).decoder(ChargeSyncMessage::decode)
				.consumerMainThread(ChargeSyncMessage::handle).add();
		return channel;
	}

	/**
	 * The body is empty; calling it forces this class to initialize, which runs createNetwork
	 * through the static field.
	 */
	public static void initializeNetwork() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase on the server side is handled.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;

		UUID playerId = player.m_20148_();
		Object variables = getJjcVariables(player);
		CompoundTag data = player.getPersistentData();
		ChargeSession session = SESSIONS.get(playerId);

		// Without the capability object, or when m_6084_ returns false, the session ends without
		// charging the unpaid remainder.
		if (variables == null || !player.m_6084_()) {
			finishSession(player, variables, session, false);
			return;
		}

		int skillId = (int) Math.round(data.m_128459_(SKILL_TAG));
		double charge = Mth.m_14008_(data.m_128459_(CHARGE_TAG), 0.0, FULL_CHARGE);
		boolean charging = isHeldChargeableTechnique(player, variables, data, skillId, charge);

		// With no session yet, an idle player just gets a hidden HUD, while a newly held technique
		// opens a session that makes its first payment on this same tick.
		if (session == null) {
			if (!charging) {
				syncHud(player, false, 0);
				return;
			}
			session = beginSession(player, variables, skillId);
			SESSIONS.put(playerId, session);
		} else if (!charging || session.skillId != skillId) {
			finishSession(player, variables, session, true);
			return;
		}

		updateEnergyForCharge(player, variables, session, charge);
		// Example: a charge of 2.4 gives 48, while 4.8 gives 96 but is raised to 100 because it
		// passes the threshold.
		int percentage = (int) Math.round((charge / FULL_CHARGE) * 100.0);
		if (charge >= FULL_CHARGE_THRESHOLD)
			percentage = 100;
		syncHud(player, true, Mth.m_14045_(percentage, 0, 100));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDamaged(LivingDamageEvent event) {
		// Cancelled events, damage of zero or less, and entities that are not server players are
		// ignored.
		if (event.isCanceled() || event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player))
			return;

		Object variables = getJjcVariables(player);
		if (variables == null)
			return;

		UUID playerId = player.m_20148_();
		ChargeSession session = SESSIONS.get(playerId);
		// Damage can arrive before the tick that would open the session, so the session is opened
		// here with the same checks and first payment, and this hit already counts toward
		// cancellation.
		if (session == null) {
			CompoundTag data = player.getPersistentData();
			int skillId = (int) Math.round(data.m_128459_(SKILL_TAG));
			double charge = Mth.m_14008_(data.m_128459_(CHARGE_TAG), 0.0, FULL_CHARGE);
			if (!isHeldChargeableTechnique(player, variables, data, skillId, charge))
				return;
			session = beginSession(player, variables, skillId);
			SESSIONS.put(playerId, session);
			updateEnergyForCharge(player, variables, session, charge);
		}

		session.accumulatedDamage += event.getAmount();
		if (session.accumulatedDamage >= CANCEL_DAMAGE)
			cancelTechnique(player, session);
	}

	/**
	 * When the field f_35937_ of the object returned by m_150110_ is true, the cost is taken as 0
	 * and no energy moves. Otherwise PlayerSelectCurseTechniqueCost, with negatives counted as 0,
	 * is the cost: half of it is added to the current energy and recorded as paid. For a cost of
	 * 100, energy rises by 50 and paidCost starts at 50.
	 */
	private static ChargeSession beginSession(ServerPlayer player, Object variables, int skillId) {
		double realCost = player.m_150110_().f_35937_ ? 0.0
				: Math.max(0.0, readDouble(variables, "PlayerSelectCurseTechniqueCost", 0.0));
		double startingPayment = realCost * 0.5;
		if (realCost > 0.0)
			changeCurseEnergy(player, variables, realCost - startingPayment);
		return new ChargeSession(skillId, realCost, startingPayment);
	}

	/**
	 * The target payment grows linearly from half the cost at charge 0 to the full cost at charge
	 * 5, and only the difference from paidCost is taken, so repeated calls at the same charge take
	 * nothing. With cost 100, charge 2.5 and 50 paid, the target is 75 and 25 is taken.
	 */
	private static void updateEnergyForCharge(ServerPlayer player, Object variables, ChargeSession session,
			double charge) {
		double progress = Mth.m_14008_(charge / FULL_CHARGE, 0.0, 1.0);
		double targetPayment = session.realCost * (0.5 + (0.5 * progress));
		double newlyDue = targetPayment - session.paidCost;
		// The tolerance stops floating-point rounding from causing tiny repeated charges.
		if (newlyDue > 1.0E-6) {
			changeCurseEnergy(player, variables, -newlyDue);
			session.paidCost = targetPayment;
		}

		// Dropping below the threshold discards the recorded energy, so a later full charge
		// records a new level.
		if (charge < FULL_CHARGE_THRESHOLD) {
			session.frozenEnergy = null;
			return;
		}

		// At charge 4.75 the target is only 97.5 of a cost of 100, so the last 2.5 is taken here
		// at once.
		double finalRemainder = session.realCost - session.paidCost;
		if (finalRemainder > 1.0E-6) {
			changeCurseEnergy(player, variables, -finalRemainder);
			session.paidCost = session.realCost;
		}

		// The first fully charged tick records the energy left after the final payment, and later
		// ticks write energy back to that value whenever it has moved.
		double currentEnergy = readDouble(variables, "PlayerCursePower", 0.0);
		if (session.frozenEnergy == null) {
			session.frozenEnergy = currentEnergy;
		} else if (Math.abs(currentEnergy - session.frozenEnergy) > 1.0E-6) {
			// While fully charged, keep energy at the level recorded when full charge was reached.
			setCurseEnergy(player, variables, session.frozenEnergy);
		}
	}

	/**
	 * Removes the session, charges any unpaid remainder on a normal release,
	 * and clears the HUD.
	 */
	private static void finishSession(ServerPlayer player, Object variables, ChargeSession session,
			boolean releasedNormally) {
		// The session is removed first, so a later tick or damage event starts fresh; a false
		// flag, or a null session or variables, skips the payment but still hides the HUD.
		SESSIONS.remove(player.m_20148_());
		if (releasedNormally && variables != null && session != null) {
			double remainder = session.realCost - session.paidCost;
			if (remainder > 1.0E-6)
				changeCurseEnergy(player, variables, -remainder);
		}
		syncHud(player, false, 0);
	}

	/**
	 * Unlike finishSession, this charges no remaining cost. Zeroing cnt1 to cnt10 also clears the
	 * cnt6 charge, and together with the cleared input and skill tags the next tick sees no held
	 * technique.
	 */
	private static void cancelTechnique(ServerPlayer player, ChargeSession session) {
		SESSIONS.remove(player.m_20148_());
		MobEffect techniqueEffect = ForgeRegistries.MOB_EFFECTS.getValue(TECHNIQUE_EFFECT_ID);
		if (techniqueEffect != null && player.m_21023_(techniqueEffect))
			player.m_21195_(techniqueEffect);

		CompoundTag data = player.getPersistentData();
		data.m_128379_(INPUT_TAG, false);
		data.m_128379_("attack", false);
		data.m_128379_("betrayal", false);
		data.m_128347_("Damage", 0.0);
		data.m_128347_(SKILL_TAG, 0.0);
		for (int counter = 1; counter <= 10; counter++)
			data.m_128347_("cnt" + counter, 0.0);
		syncHud(player, false, 0);
	}

	/**
	 * A technique counts as held while a skill is set, the input flag is on,
	 * the technique effect is active without the jackpot effect, the move is
	 * not 20 or 21, and physical attack mode is known to be off.
	 */
	private static boolean isHeldChargeableTechnique(ServerPlayer player, Object variables, CompoundTag data,
			int skillId, double charge) {
		if (skillId <= 0 || !data.m_128471_(INPUT_TAG) || hasEffect(player, JACKPOT_EFFECT_ID)
				|| !hasEffect(player, TECHNIQUE_EFFECT_ID))
			return false;
		// Example: skill 1520 gives move number 20 and is excluded, while 1503 gives 3 and may
		// charge.
		int moveNumber = Math.floorMod(skillId, 100);
		if (moveNumber == 20 || moveNumber == 21)
			return false;
		// A missing or unreadable PhysicalAttack field yields null, which counts as not
		// chargeable.
		Boolean physicalAttack = readBoolean(variables, "PhysicalAttack");
		return Boolean.FALSE.equals(physicalAttack);
	}

	/**
	 * An effect ID that is not registered counts as absent.
	 */
	private static boolean hasEffect(LivingEntity entity, ResourceLocation effectId) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		return effect != null && entity.m_21023_(effect);
	}

	/**
	 * A missing PlayerCursePower counts as 0, and a missing PlayerCursePowerMAX leaves
	 * Double.MAX_VALUE as the bound. The sum is passed through m_14008_ with 0 and that maximum as
	 * bounds.
	 */
	private static void changeCurseEnergy(ServerPlayer player, Object variables, double amount) {
		double current = readDouble(variables, "PlayerCursePower", 0.0);
		double maximum = readDouble(variables, "PlayerCursePowerMAX", Double.MAX_VALUE);
		setCurseEnergy(player, variables, Mth.m_14008_(current + amount, 0.0, maximum));
	}

	private static void setCurseEnergy(ServerPlayer player, Object variables, double value) {
		// Values below 0 are written as 0; any reflection failure, including a missing sync
		// method, is swallowed, so a failed call can leave energy unchanged or unsynced.
		try {
			variables.getClass().getField("PlayerCursePower").setDouble(variables,
					Math.max(0.0, value));
			variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Any failure, such as a missing, non-public or non-numeric field, or a null object, returns
	 * the fallback.
	 */
	private static double readDouble(Object object, String fieldName, double fallback) {
		try {
			return object.getClass().getField(fieldName).getDouble(object);
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	private static Boolean readBoolean(Object object, String fieldName) {
		try {
			return object.getClass().getField(fieldName).getBoolean(object);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * The other mod's capability is looked up by class name on every call. If that mod is absent
	 * or the entity lacks the capability, the result is null, and the tick handler then ends the
	 * session.
	 */
	private static Object getJjcVariables(Entity entity) {
		try {
			Class<?> variablesClass = Class
					.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY")
					.get(null);
			@SuppressWarnings("unchecked")
			Capability<Object> capability = (Capability<Object>) capabilityObject;
			return entity.getCapability(capability).resolve().orElse(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static void syncHud(ServerPlayer player, boolean charging, int percentage) {
		ChargeSyncState next = new ChargeSyncState(charging, percentage);
		// The map is updated before the comparison, so it always holds the latest state produced,
		// whether or not it was sent.
		ChargeSyncState previous = LAST_SENT_STATE.put(player.m_20148_(), next);

		// An unchanged state is skipped unless f_19797_ is a multiple of 20, while a changed state
		// is sent at once.
		if (next.equals(previous) && player.f_19797_ % 20 != 0)
			return;
		CHARGE_NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
				new ChargeSyncMessage(charging, percentage));
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID playerId = event.getEntity().m_20148_();
		SESSIONS.remove(playerId);
		LAST_SENT_STATE.remove(playerId);
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// The original entity's UUID is used, and both caches are dropped so the new entity starts
		// without a session or a remembered HUD state.
		UUID playerId = event.getOriginal().m_20148_();
		SESSIONS.remove(playerId);
		LAST_SENT_STATE.remove(playerId);
	}

	/**
	 * realCost is fixed when the session starts and paidCost rises toward it. accumulatedDamage
	 * counts toward cancellation, and frozenEnergy is null except while the charge is at or above
	 * the threshold.
	 */
	private static final class ChargeSession {
		private final int skillId;
		private final double realCost;
		private double paidCost;
		private float accumulatedDamage;
		private Double frozenEnergy;

		private ChargeSession(int skillId, double realCost, double paidCost) {
			this.skillId = skillId;
			this.realCost = realCost;
			this.paidCost = paidCost;
		}
	}

	/**
	 * equals and hashCode both use charging and percentage, which is what lets syncHud detect
	 * repeats.
	 */
	private static final class ChargeSyncState {
		private final boolean charging;
		private final int percentage;

		private ChargeSyncState(boolean charging, int percentage) {
			this.charging = charging;
			this.percentage = percentage;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object)
				return true;
			if (!(object instanceof ChargeSyncState other))
				return false;
			return charging == other.charging && percentage == other.percentage;
		}

		@Override
		public int hashCode() {
			return Objects.hash(charging, percentage);
		}
	}

	public static final class ChargeSyncMessage {
		private final boolean charging;
		private final int percentage;

		public ChargeSyncMessage(boolean charging, int percentage) {
			this.charging = charging;
			this.percentage = percentage;
		}

		/**
		 * Fields are written in the order decode reads them, so changing one side alone breaks the
		 * message.
		 */
		public static void encode(ChargeSyncMessage message, FriendlyByteBuf buffer) {
			buffer.writeBoolean(message.charging);
			buffer.m_130130_(message.percentage);
		}

		public static ChargeSyncMessage decode(FriendlyByteBuf buffer) {
			return new ChargeSyncMessage(buffer.readBoolean(), buffer.m_130242_());
		}

		/**
		 * The HUD update is queued for the main thread and runs only on a client distribution.
		 */
		public static void handle(ChargeSyncMessage message, Supplier<NetworkEvent.Context> context) {
			context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> updateClientHud(message.charging, message.percentage)));
			context.get().setPacketHandled(true);
		}

		/**
		 * The HUD class is found by name, and any failure, including its absence, is ignored.
		 */
		private static void updateClientHud(boolean charging, int percentage) {
			try {
				Class<?> hudClass = Class.forName("net.mcreator.culling.TechniqueChargeHud");
				hudClass.getMethod("updateCharge", boolean.class, int.class).invoke(null, charging, percentage);
			} catch (Throwable ignored) {
			}
		}
	}
}
