/*
 * Runs the perk named the_exception: a teleport cooldown and a team buff, both kept as deadline
 * ticks in the player's PersistentData, plus a throttled display published through
 * CullingPerkSystem. Other code reports teleports and confirmed Black Flashes through the public
 * methods, which write those deadlines. publish turns the deadlines into remaining ticks on each
 * player tick or perk change. data() clears both deadlines whenever the stored roll differs from
 * the current one, and clonePlayer carries the tag over to the new entity.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Exception perk: allows teleporting in combat, and each successful
 * teleport starts a persisted cooldown of 600 seconds. A confirmed Black
 * Flash grants every living teammate a zone reward for 120 seconds.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheExceptionPerkSystem {
	private static final String PERK = "the_exception";
	private static final String PERSISTED = "PlayerPersisted";
	private static final String ROOT = "CullingTheException";
	private static final String ROLL = "Roll";
	private static final String READY = "TeleportReady";
	private static final String TEAM_BUFF = "TeamBuffUntil";
	private static final int TELEPORT_COOLDOWN = 12000; // 10 min
	private static final int TEAM_ZONE_TICKS = 2400; // 120 s
	/**
	 * Last published display per player, used only to throttle publish and never persisted.
	 */
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();

	private record Display(ServerPlayer player, long tick, boolean active, boolean buff) {}

	private TheExceptionPerkSystem() {}

	public static boolean canTeleportInCombat(ServerPlayer player) {
		return CullingPerkSystem.hasPerk(player, PERK);
	}

	/**
	 * Every deadline in this class is compared with this tick value.
	 */
	private static long now(ServerPlayer player) {
		return player.f_8924_.m_129783_().m_46467_();
	}

	/** Returns the perk's persisted data, resetting it whenever the perk roll changes. */
	private static CompoundTag data(ServerPlayer player) {
		CompoundTag persistent = player.getPersistentData();
		if (!persistent.m_128425_(PERSISTED, 10)) persistent.m_128365_(PERSISTED, new CompoundTag());
		CompoundTag kept = persistent.m_128469_(PERSISTED);
		if (!kept.m_128425_(ROOT, 10)) kept.m_128365_(ROOT, new CompoundTag());
		CompoundTag data = kept.m_128469_(ROOT);
		CullingPerkRules.State state = CullingPerkSystem.state(player);
		// A null state leaves the data as it is; otherwise a missing or different roll resets both
		// deadlines to 0, so a new roll starts with teleport ready and no buff.
		if (state != null && (!data.m_128403_(ROLL) || !state.roll().equals(data.m_128342_(ROLL)))) {
			data.m_128362_(ROLL, state.roll());
			data.m_128356_(READY, 0L);
			data.m_128356_(TEAM_BUFF, 0L);
		}
		return data;
	}

	public static int teleportCooldownRemaining(ServerPlayer player) {
		if (!CullingPerkSystem.hasPerk(player, PERK)) return 0;
		// The result is bounded to 0 to 12000; with READY at 13000 and the current tick at 5000,
		// it is 8000.
		return (int) Math.max(0L, Math.min(TELEPORT_COOLDOWN,
				data(player).m_128454_(READY) - now(player)));
	}

	/** A successful teleport starts the persisted cooldown. */
	public static void onSuccessfulTeleport(ServerPlayer player) {
		if (!CullingPerkSystem.hasPerk(player, PERK)) return;
		data(player).m_128356_(READY, now(player) + TELEPORT_COOLDOWN);
		publish(player, true);
	}

	/** A confirmed Black Flash rewards every living teammate and records the team buff. */
	public static void onConfirmedBlackFlash(ServerPlayer player) {
		if (!CullingPerkSystem.hasPerk(player, PERK) || !player.m_6084_() || player.m_5833_()) return;
		boolean rewarded = false;
		// Each teammate from livingTeammates gets a 2400-tick reward; the buff deadline is stored
		// only if at least one teammate was rewarded, but the display is refreshed either way.
		for (ServerPlayer teammate : TeammateTeleportSystem.livingTeammates(player)) {
			BlackFlashZoneSystem.grantTeammateZoneReward(teammate, TEAM_ZONE_TICKS, 400.0D);
			rewarded = true;
		}
		if (rewarded) data(player).m_128356_(TEAM_BUFF, now(player) + TEAM_ZONE_TICKS);
		publish(player, true);
	}

	private static void publish(ServerPlayer player, boolean force) {
		UUID id = player.m_20148_();
		// For a dead or spectating player, or one without the perk, the display is cleared, but
		// only if one was published before.
		if (!CullingPerkSystem.hasPerk(player, PERK) || !player.m_6084_() || player.m_5833_()) {
			if (DISPLAYS.remove(id) != null) CullingPerkSystem.clearDisplay(player, PERK);
			return;
		}
		long tick = now(player);
		int cooldown = teleportCooldownRemaining(player);
		int buff = (int) Math.max(0L, Math.min(TEAM_ZONE_TICKS,
				data(player).m_128454_(TEAM_BUFF) - tick));
		// The perk shows as active while the team buff runs or once the teleport cooldown is over.
		boolean active = buff > 0 || cooldown == 0;
		Display old = DISPLAYS.get(id);
		// An unforced call is skipped when the entity object and both flags are unchanged and
		// fewer than 20 ticks have passed. A clock that went backwards or a new entity object
		// forces a refresh.
		if (!force && old != null && old.player == player && old.active == active
				&& old.buff == (buff > 0) && tick - old.tick < 20L && tick >= old.tick) return;
		CullingPerkSystem.updateDisplay(player, PERK, active, buff, cooldown, 0);
		DISPLAYS.put(id, new Display(player, tick, active, buff > 0));
	}

	/**
	 * Runs on every server player tick, and publish reduces it to about one update every 20 ticks
	 * unless the flags change.
	 */
	@SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END
				&& event.player instanceof ServerPlayer player) publish(player, false);
	}

	@SubscribeEvent public static void changed(CullingPerkSystem.Changed event) {
		publish(event.player(), true);
	}

	/**
	 * The original's perk tag is stored on the new entity under the same path, so the cooldown and
	 * buff deadlines survive the clone. The cached display is dropped so the next tick
	 * republishes.
	 */
	@SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event) {
		CompoundTag original = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
		if (original.m_128425_(ROOT, 10)) {
			CompoundTag replacement = event.getEntity().getPersistentData();
			if (!replacement.m_128425_(PERSISTED, 10)) replacement.m_128365_(PERSISTED, new CompoundTag());
			replacement.m_128469_(PERSISTED).m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
		}
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { DISPLAYS.clear(); }
}
