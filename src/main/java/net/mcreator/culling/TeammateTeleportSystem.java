/*
 * Lets a player holding one of four team teleport items pick a teammate from a server-built list
 * and teleport to them. Right-clicking an item opens a per-player Session in SESSIONS and
 * publishes a View to that client. The client then sends Request packets (refresh, teleport,
 * close) carrying the session id, and handle checks each one against the stored session. Every
 * View is rebuilt from the world team variables through roster and members, so the server
 * re-validates each choice instead of relying on the client's list. A session ends on close,
 * expiry, a finished teleport, logout, server stop, or the tick sweep.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.culling.init.CullingModItems;
import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeammateTeleportSystem {
	/**
	 * Action codes carried in Request.action; handle ignores any other value.
	 */
	private static final int REFRESH = 0, TELEPORT = 1, CLOSE = 2;
	private static final int ITEM_COOLDOWN_TICKS = 400; // 20 seconds.
	/**
	 * Target sent with refresh and close requests, whose handling never reads the target.
	 */
	private static final UUID NO_TARGET = new UUID(0L, 0L);
	/**
	 * Open sessions keyed by player UUID, at most one per player; opening a new one replaces the
	 * old, so requests tagged with the old id stop matching.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	private static final SimpleChannel NETWORK = createNetwork();

	/**
	 * One row of the teammate list: player is null when the slot name resolves to no player, and
	 * reason is the empty string only when the row can be chosen.
	 */
	public record Member(UUID player, String name, String reason) {
		public boolean enabled() { return player != null && reason.isEmpty(); }
	}

	/**
	 * Snapshot sent to one client: open marks the first view of a session, and closed tells the
	 * client the session is over and always comes with an empty member list.
	 */
	public record View(UUID session, UUID owner, int team, List<Member> members, boolean open, boolean closed, String notice) {
		public View { members = List.copyOf(members); }
	}

	private record Request(int action, UUID session, UUID target) {}
	private record Roster(int team, List<String> names) {}

	/**
	 * Per-player menu state. expiresAt is set 100 past now() on creation, refresh and each
	 * teleport attempt, so a session opened at 1000 expires at 1100 unless extended; lastAttempt
	 * starts at Long.MIN_VALUE to mean no attempt yet.
	 */
	private static final class Session {
		private final UUID id = UUID.randomUUID();
		private long lastRefresh, lastAttempt = Long.MIN_VALUE, expiresAt;
		private Session(long now) { this.lastRefresh = now; this.expiresAt = now + 100; }
	}

	private TeammateTeleportSystem() {}

	/**
	 * Both sides must report protocol "1" or the connection is refused. Request is server-bound
	 * and View client-bound, and each handler queues its work with enqueueWork, so handle runs on
	 * the main server thread; the client side goes through DistExecutor so TeammateTeleportClient
	 * is only reached on a physical client.
	 */
	private static SimpleChannel createNetwork() {
		SimpleChannel channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("culling", "teammate_teleport"), () -> "1",
				version -> "1".equals(version), version -> "1".equals(version));
		channel.registerMessage(0, Request.class,
				(message, buffer) -> { buffer.m_130130_(message.action()); buffer.m_130077_(message.session()); buffer.m_130077_(message.target()); },
				buffer -> new Request(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130259_()),
				(message, supplier) -> { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { ServerPlayer player = context.getSender(); if (player != null) handle(player, message); }); context.setPacketHandled(true); },
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
		channel.registerMessage(1, View.class, TeammateTeleportSystem::encodeView, TeammateTeleportSystem::decodeView,
				(message, supplier) -> { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
						() -> () -> TeammateTeleportClient.accept(message))); context.setPacketHandled(true); },
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		return channel;
	}

	/**
	 * Field order here must match decodeView exactly. A presence flag comes before each member's
	 * UUID because offline rows have none, and strings are capped at 128 characters, 256 for the
	 * notice.
	 */
	private static void encodeView(View view, FriendlyByteBuf buffer) {
		buffer.m_130077_(view.session()); buffer.m_130077_(view.owner()); buffer.m_130130_(view.team()); buffer.m_130130_(view.members().size());
		for (Member member : view.members()) { buffer.writeBoolean(member.player() != null); if (member.player() != null) buffer.m_130077_(member.player());
			buffer.m_130072_(member.name(), 128); buffer.m_130072_(member.reason(), 128); }
		buffer.writeBoolean(view.open()); buffer.writeBoolean(view.closed()); buffer.m_130072_(view.notice(), 256);
	}

	private static View decodeView(FriendlyByteBuf buffer) {
		UUID session = buffer.m_130259_(); UUID owner = buffer.m_130259_(); int team = buffer.m_130242_(); int size = buffer.m_130242_();
		// Bounds mirror what the server can produce: roster yields team 0 to 4 and a team has four
		// name slots, so anything larger is rejected by throwing.
		if (team < 0 || team > 4 || size < 0 || size > 4) throw new IllegalArgumentException("Invalid teammate list");
		List<Member> members = new ArrayList<>(); for (int i = 0; i < size; i++) { UUID id = buffer.readBoolean() ? buffer.m_130259_() : null; members.add(new Member(id, buffer.m_130136_(128), buffer.m_130136_(128))); }
		return new View(session, owner, team, members, buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(256));
	}

	/**
	 * Client-side senders; the server acts on them only when the session id matches the player's
	 * current session.
	 */
	public static void refresh(UUID session) { NETWORK.sendToServer(new Request(REFRESH, session, NO_TARGET)); }
	public static void teleport(UUID session, UUID target) { if (target != null) NETWORK.sendToServer(new Request(TELEPORT, session, target)); }
	public static void close(UUID session) { NETWORK.sendToServer(new Request(CLOSE, session, NO_TARGET)); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void useItem(PlayerInteractEvent.RightClickItem event) {
		if (!isTeleporter(event.getItemStack().m_41720_())) return;
		// Cancelled on both sides for any teleporter item, so the item's normal use never runs;
		// only the server goes on to open a session.
		event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Checked before opening, so no session exists while the items are blocked.
		if (onItemCooldown(player)) { player.m_5661_(Component.m_237113_("Teleport is on cooldown."), true); return; }
		// A fresh session with a new id replaces any earlier one, and open=true tells the client
		// to show the menu.
		Session session = new Session(now(player)); SESSIONS.put(player.m_20148_(), session); publish(player, session, true, false, "");
	}

	private static List<Item> teleportItems() {
		return List.of(CullingModItems.TEAM_TELEPORT.get(), CullingModItems.TEAM_TELEPORT_2.get(),
				CullingModItems.TEAM_TELEPORT_3.get(), CullingModItems.TEAM_TELEPORT_4.get());
	}

	private static boolean isTeleporter(Item item) { return teleportItems().contains(item); }
	private static boolean onItemCooldown(ServerPlayer player) {
		// Any of the four items on cooldown blocks all of them, matching a completed teleport, which
		// puts all four on cooldown together.
		return TheExceptionPerkSystem.teleportCooldownRemaining(player) > 0 || teleportItems().stream().anyMatch(player.m_36335_()::m_41519_);
	}
	/**
	 * Either hand counts; handle closes the session once neither hand holds a teleporter.
	 */
	private static boolean holdsTeleporter(ServerPlayer player) {
		return isTeleporter(player.m_21205_().m_41720_()) || isTeleporter(player.m_21206_().m_41720_());
	}
	private static long now(ServerPlayer player) { return player.f_8924_.m_129921_(); }

	private static void handle(ServerPlayer player, Request message) {
		Session session = SESSIONS.get(player.m_20148_());
		// Requests for a missing or replaced session are dropped silently, with no view sent back.
		if (session == null || !session.id.equals(message.session())) return;
		if (message.action() == CLOSE) { SESSIONS.remove(player.m_20148_()); return; }
		long now = now(player);
		// Expiry and the held-item check run before every refresh or teleport, and either failure
		// closes the menu by publishing closed=true.
		if (now > session.expiresAt || !holdsTeleporter(player)) { SESSIONS.remove(player.m_20148_()); publish(player, session, false, true, ""); return; }
		if (message.action() == REFRESH) {
			// Refreshes are throttled: with lastRefresh at 1000, a request at 1003 is ignored (3 <
			// 5), while one at 1005 rebuilds the list and moves expiry to 1105.
			if (now - session.lastRefresh < 5) return;
			session.lastRefresh = now; session.expiresAt = now + 100; publish(player, session, false, false, ""); return;
		}
		if (message.action() != TELEPORT) return;
		// The explicit Long.MIN_VALUE test avoids the overflow that now - Long.MIN_VALUE would
		// cause. After an attempt at 2000, requests before 2004 are ignored.
		if (session.lastAttempt != Long.MIN_VALUE && now - session.lastAttempt < 4) return;
		session.lastAttempt = now; session.expiresAt = now + 100;
		// The target is matched against a freshly built member list, so a stale client row for
		// someone who left the team, died or changed dimension is refused with its current reason.
		Member selected = members(player, roster(player)).stream().filter(member -> message.target().equals(member.player())).findFirst().orElse(null);
		if (selected == null || !selected.enabled()) { publish(player, session, false, false, selected == null ? "That teammate is no longer available." : selected.reason()); return; }
		// Rechecked here because otherwise the cooldown is only checked when the menu opens.
		if (onItemCooldown(player)) { publish(player, session, false, false, "Teleport is on cooldown."); return; }
		ServerPlayer target = player.f_8924_.m_6846_().m_11259_(selected.player());
		if (target == null) { publish(player, session, false, false, "That teammate is offline."); return; }
		Vec3 destination = target.m_20182_();
		player.m_8999_(target.m_284548_(), destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
		// If m_82557_ between the player's new position and the destination exceeds 0.0625, no
		// cooldown is applied and the menu stays open with a notice.
		if (player.m_20182_().m_82557_(destination) > 0.0625D) { publish(player, session, false, false, "Teleport did not complete."); return; }
		// Success puts all four items on cooldown together, which onItemCooldown relies on, then
		// notifies the perk system and closes the session.
		for (Item teleportItem : teleportItems()) player.m_36335_().m_41524_(teleportItem, ITEM_COOLDOWN_TICKS);
		TheExceptionPerkSystem.onSuccessfulTeleport(player);
		SESSIONS.remove(player.m_20148_()); publish(player, session, false, true, "");
	}

	/**
	 * Scans the four teams in order and returns the first whose slots name the player, numbered 1
	 * to 4 with its four raw slot strings; team 0 with no names means the player is on no team.
	 */
	private static Roster roster(ServerPlayer player) {
		CullingModVariables.WorldVariables world = CullingModVariables.WorldVariables.get(player.f_8924_.m_129783_());
		String[][] teams = {
				{world.Team1Member1, world.T1M2, world.T1M3, world.T1M4},
				{world.Team2Member1, world.T2M2, world.T2M3, world.T2M4},
				{world.Team3Member1, world.T3M2, world.T3M3, world.T3M4},
				{world.Team4Member1, world.T4M2, world.T4M3, world.T4M4}
		};
		for (int t = 0; t < teams.length; t++) for (String name : teams[t]) if (isSelfName(player, name)) return new Roster(t + 1, List.of(teams[t]));
		return new Roster(0, List.of());
	}

	private static boolean isSelfName(ServerPlayer player, String name) {
		// Compares case-insensitively against both m_36316_().getName() and the m_5446_ text, so a
		// slot holding either form finds the player.
		return name != null && (name.equalsIgnoreCase(player.m_36316_().getName()) || name.equalsIgnoreCase(player.m_5446_().getString()));
	}

	/**
	 * Tries m_11255_ with the name first, then falls back to a case-insensitive match on each
	 * candidate's m_5446_ text; returns null when neither finds anyone.
	 */
	private static ServerPlayer findPlayer(ServerPlayer viewer, String name) {
		ServerPlayer exact = viewer.f_8924_.m_6846_().m_11255_(name);
		if (exact != null) return exact;
		for (ServerPlayer candidate : viewer.f_8924_.m_6846_().m_11314_())
			if (candidate.m_5446_().getString().equalsIgnoreCase(name)) return candidate;
		return null;
	}

	/**
	 * Builds one Member per distinct roster slot, skipping blanks, the viewer's own names, and
	 * duplicates by lowercase name or by resolved UUID. Combat only disables rows when
	 * TheExceptionPerkSystem does not allow combat teleports. Unresolved names stay in the list as
	 * Offline rows, with a null player and the slot's trimmed name.
	 */
	private static List<Member> members(ServerPlayer viewer, Roster roster) {
		List<Member> result = new ArrayList<>();
		LinkedHashSet<String> seenNames = new LinkedHashSet<>();
		LinkedHashSet<UUID> seenPlayers = new LinkedHashSet<>();
		boolean viewerDead = !viewer.m_6084_() || viewer.m_5833_();
		boolean combatAllowed = TheExceptionPerkSystem.canTeleportInCombat(viewer);
		boolean viewerCombat = !combatAllowed && BindingVowContext.isInCombat(viewer);
		for (String raw : roster.names()) {
			String name = raw == null ? "" : raw.trim();
			if (name.isEmpty() || isSelfName(viewer, name) || !seenNames.add(name.toLowerCase(Locale.ROOT))) continue;
			ServerPlayer target = findPlayer(viewer, name);
			// A name that resolves to the viewer under another form, or to a player already
			// listed, is dropped.
			if (target != null && (target.m_20148_().equals(viewer.m_20148_()) || !seenPlayers.add(target.m_20148_()))) continue;
			String reason = disabledReason(viewerDead, viewerCombat, target != null, target != null && target.m_6084_(),
					target != null && target.m_5833_(), !combatAllowed && target != null && BindingVowContext.isInCombat(target),
					target != null && target.f_8941_.m_9290_() == GameType.SURVIVAL, target != null && target.m_9236_() == viewer.m_9236_());
			result.add(new Member(target == null ? null : target.m_20148_(), target == null ? name : target.m_36316_().getName(), reason));
		}
		return result;
	}

	/**
	 * Returns resolved, distinct, non-self teammates that pass m_6084_, are not m_5833_ and are in
	 * SURVIVAL; unlike members, it ignores combat and dimension.
	 */
	public static List<ServerPlayer> livingTeammates(ServerPlayer player) {
		ArrayList<ServerPlayer> result = new ArrayList<>(); LinkedHashSet<UUID> seen = new LinkedHashSet<>();
		for (String name : roster(player).names()) {
			if (name == null || name.isBlank() || isSelfName(player, name)) continue;
			ServerPlayer teammate = findPlayer(player, name);
			if (teammate != null && !teammate.m_20148_().equals(player.m_20148_()) && teammate.m_6084_() && !teammate.m_5833_() && teammate.f_8941_.m_9290_() == GameType.SURVIVAL && seen.add(teammate.m_20148_())) result.add(teammate);
		}
		return result;
	}

	/**
	 * Checks run in fixed priority with the viewer's own state first, so a dead viewer sees "You
	 * are dead." on every row even when the target is offline. The empty string means selectable,
	 * which Member.enabled relies on.
	 */
	private static String disabledReason(boolean viewerDead, boolean viewerCombat, boolean online, boolean alive, boolean spectator,
			boolean targetCombat, boolean survival, boolean sameDimension) {
		if (viewerDead) return "You are dead."; if (viewerCombat) return "You are In Combat.";
		if (!online) return "Offline"; if (!alive || spectator) return "Dead";
		if (targetCombat) return "In Combat"; if (!survival) return "Not in Survival";
		if (!sameDimension) return "Different dimension";
		return "";
	}

	/**
	 * Rebuilds roster and members on every send so the client sees current state; closed views
	 * carry an empty list.
	 */
	private static void publish(ServerPlayer player, Session session, boolean open, boolean closed, String notice) {
		Roster roster = roster(player);
		NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new View(session.id, player.m_20148_(), roster.team(), closed ? List.of() : members(player, roster), open, closed, notice));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		// Runs once per tick, in the END phase.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Drops sessions whose player no longer resolves by UUID or whose expiresAt has passed. No
		// view is sent, so the client's next request for that session is simply ignored.
		if (server != null) SESSIONS.entrySet().removeIf(entry -> server.m_6846_().m_11259_(entry.getKey()) == null || server.m_129921_() > entry.getValue().expiresAt);
	}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity().m_20148_()); }
	/**
	 * SESSIONS is static and outlives a server instance in the same process, so it is cleared on
	 * stop.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
}
