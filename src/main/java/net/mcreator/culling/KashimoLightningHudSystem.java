/*
 * Each server player tick, builds charge meters for a player using technique 7 and sends them to
 * that player. Living entities within 64 blocks are sorted nearest first and capped at the network
 * limit. Each one reports its "Thunder" persistent value clamped to 0 to 15. VIEWERS remembers who
 * receives meters, so a player who stops qualifying gets one empty snapshot that clears the
 * display.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KashimoLightningHudSystem {
	private static final int RANGE = 64;
	private static final Set<UUID> VIEWERS = new HashSet<>();

	private KashimoLightningHudSystem() {}

	public static float visibleCharge(double stored) {
		// NaN or infinite values become 0; 22.0 becomes 15 and -3 becomes 0.
		return Double.isFinite(stored) ? (float) Math.max(0D, Math.min(15D, stored)) : 0F;
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END ||
			!(event.player instanceof ServerPlayer player))
			return;

		// Technique 7 is Kashimo's.
		boolean enabled = player.m_6084_() && !player.m_213877_() && !player.m_5833_() &&
			BindingVowContext.getTechnique(player) == 7;
		if (!enabled) {
			if (VIEWERS.remove(player.m_20148_()))
				send(player, List.of());
			return;
		}
		boolean first = VIEWERS.add(player.m_20148_());
		// Sends immediately on the first qualifying tick, then only on ticks whose count is
		// divisible by 4, to limit traffic.
		if (!first && player.f_19797_ % 4 != 0)
			return;

		// The search box is square, so the squared-distance check trims it to a 64-block sphere.
		List<LivingEntity> targets = new ArrayList<>(player.m_284548_().m_6443_(
			LivingEntity.class, player.m_20191_().m_82400_(RANGE),
			target -> target != player && target.m_6084_() && !target.m_213877_() &&
				!target.m_5833_() && target.m_20280_(player) <= RANGE * RANGE));
		// Nearest first, so when the 64-meter cap is hit, the farthest targets are dropped.
		targets.sort(Comparator.comparingDouble(target -> target.m_20280_(player)));
		List<KashimoLightningHudNetwork.Meter> meters = new ArrayList<>();
		for (LivingEntity target : targets) {
			if (meters.size() >= KashimoLightningHudNetwork.MAX_TARGETS)
				break;
			meters.add(new KashimoLightningHudNetwork.Meter(target.m_20148_(), target.m_19879_(),
				visibleCharge(target.getPersistentData().m_128459_("Thunder"))));
		}
		send(player, List.copyOf(meters));
	}

	private static void send(ServerPlayer player,
			List<KashimoLightningHudNetwork.Meter> meters) {
		KashimoLightningHudNetwork.send(player, new KashimoLightningHudNetwork.Snapshot(
			player.m_20148_(), player.m_9236_().m_46472_().m_135782_().toString(), meters));
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		VIEWERS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Emptied on stop so UUIDs do not carry over to a later server start in the same process.
		VIEWERS.clear();
	}
}
