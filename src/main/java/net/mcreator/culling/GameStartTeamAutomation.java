/*
 * Two server ticks after a clean /ccgamestart (any case), this runs each team player's maker
 * procedure by reflection and clears the setup items with commands. It then rebuilds one
 * JujutsuAlm party per team and broadcasts a confirmation. Teams come from scoreboard team names
 * team1..team4, with each list sorted by profile name. Scheduling state is a per-server countdown
 * map. Both schedule and onServerTick are synchronized because they share that map.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runs the team Adder procedures for every team player once after `/ccgamestart`. */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GameStartTeamAutomation {
	/**
	 * Ticks left before setup runs, per server. The weak keys let a stopped server's entry be
	 * dropped.
	 */
	private static final Map<MinecraftServer, Integer> PENDING_SETUP_TICKS =
			new WeakHashMap<>();

	private GameStartTeamAutomation() {
	}

	/**
	 * Calling this again before setup runs resets the countdown to 2 rather than queueing a second
	 * run.
	 */
	public static synchronized void schedule(MinecraftServer server) {
		if (server != null)
			PENDING_SETUP_TICKS.put(server, 2);
	}

	@SubscribeEvent
	public static void onCommand(CommandEvent event) {
		String command = event.getParseResults().getReader().getString().trim();
		if (command.startsWith("/"))
			command = command.substring(1);
		String root = command.isEmpty() ? "" : command.split("\\s+", 2)[0];
		// Only the ccgamestart root schedules here. It also requires no parse exceptions and a
		// reader with nothing left unread.
		if (root.equalsIgnoreCase("CCGameStart") && event.getParseResults().getExceptions().isEmpty()
				&& !event.getParseResults().getReader().canRead()) {
			schedule(event.getParseResults().getContext().getSource()
					.m_81377_());
		}
	}

	@SubscribeEvent
	public static synchronized void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || PENDING_SETUP_TICKS.isEmpty())
			return;
		Iterator<Map.Entry<MinecraftServer, Integer>> iterator =
				PENDING_SETUP_TICKS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<MinecraftServer, Integer> entry = iterator.next();
			// Trace: schedule stores 2; the first END tick stores 1; the second END tick reaches
			// 0, removes the entry through the iterator and runs setup.
			int remaining = entry.getValue() - 1;
			if (remaining > 0) {
				entry.setValue(remaining);
				continue;
			}
			MinecraftServer server = entry.getKey();
			iterator.remove();
			runAutomaticTeamSetup(server);
		}
	}

	private static void runAutomaticTeamSetup(MinecraftServer server) {
		Map<Integer, List<ServerPlayer>> teams = collectTeams(server);
		for (Map.Entry<Integer, List<ServerPlayer>> entry : teams.entrySet())
			for (ServerPlayer player : entry.getValue())
				runTeamAdder(player, entry.getKey());

		// Clearing runs after every maker procedure has been invoked, and party rebuilding runs
		// after clearing. The green broadcast is sent even when party sync failed, which has its
		// own red message.
		clearSetupItems(server);
		rebuildJujutsuAlmParties(server, teams);
		server.m_6846_().m_240416_(Component.m_237113_(
						"Teams synchronized. Technique friendly fire is disabled.")
				.m_130940_(ChatFormatting.GREEN), false);
	}

	private static Map<Integer, List<ServerPlayer>> collectTeams(MinecraftServer server) {
		Map<Integer, List<ServerPlayer>> teams = new LinkedHashMap<>();
		// Teams 1 to 4 are created up front so teams.get(team) is never null. LinkedHashMap keeps
		// them in 1..4 order.
		for (int i = 1; i <= 4; i++)
			teams.put(i, new ArrayList<>());
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			int team = getTeamNumber(player);
			if (team != 0)
				teams.get(team).add(player);
		}
		// Case-insensitive sort by profile name fixes who leads each party. For example, "alex",
		// "Bob" and "carl" make alex the leader.
		for (List<ServerPlayer> players : teams.values())
			players.sort(Comparator.comparing(
					player -> player.m_36316_().getName(),
					String.CASE_INSENSITIVE_ORDER
			));
		return teams;
	}

	private static void runTeamAdder(ServerPlayer player, int team) {
		String procedureName = switch (team) {
			case 1 -> "T1M1MakerProcedure";
			case 2 -> "Team2MakerProcedure";
			case 3 -> "T3MakerProcedure";
			case 4 -> "T4MakerProcedure";
			default -> null;
		};
		if (procedureName == null)
			return;

		try {
			// Look up the team's maker procedure and invoke its execute(LevelAccessor, Entity) overload.
			Class<?> procedure = Class.forName(
					"net.mcreator.culling.procedures." + procedureName
			);
			Method execute = procedure.getMethod(
					"execute", LevelAccessor.class, Entity.class
			);
			execute.invoke(null, player.m_284548_(), player);
		} catch (ReflectiveOperationException exception) {
			System.err.println("[CullingZone] Could not auto-use Team Adder for "
					+ player.m_36316_().getName());
			exception.printStackTrace();
		}
	}

	private static void clearSetupItems(MinecraftServer server) {
		// Each clear runs through a permission level 4 source, one command at a time.
		var source = server.m_129893_().m_81324_().m_81325_(4);
		String[] commands = {
				"clear @a culling:team_adder",
				"clear @a culling:team_adder_2",
				"clear @a culling:team_adder_3",
				"clear @a culling:team_adder_4",
				"clear @a jujutsucraft:cursed_technique_changer"
		};
		for (String command : commands)
			server.m_129892_().m_230957_(source, command);
	}

	private static void rebuildJujutsuAlmParties(
			MinecraftServer server,
			Map<Integer, List<ServerPlayer>> teams
	) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsualm.party.PartyManager");
			Object manager = managerClass.getMethod("get", MinecraftServer.class)
					.invoke(null, server);
			Method isInParty = managerClass.getMethod("isInParty", UUID.class);
			Method leaveParty = managerClass.getMethod(
					"leaveParty", UUID.class, MinecraftServer.class
			);
			Method createParty = managerClass.getMethod(
					"createParty", ServerPlayer.class
			);
			Method invitePlayer = managerClass.getMethod(
					"invitePlayer", UUID.class, UUID.class, String.class, MinecraftServer.class
			);
			Method acceptInvite = managerClass.getMethod(
					"acceptInvite", UUID.class, UUID.class, MinecraftServer.class
			);

			// Remove every team player from any existing party before rebuilding one party per team.
			for (List<ServerPlayer> players : teams.values())
				for (ServerPlayer player : players)
					if (Boolean.TRUE.equals(isInParty.invoke(manager, player.m_20148_())))
						leaveParty.invoke(manager, player.m_20148_(), server);

			// Empty teams get no party. The first sorted player creates it, then each other member
			// is invited and accepts by party id.
			for (List<ServerPlayer> players : teams.values()) {
				if (players.isEmpty()) continue;
				ServerPlayer leader = players.get(0);
				Object party = createParty.invoke(manager, leader);
				UUID partyId = (UUID) party.getClass().getMethod("getPartyId").invoke(party);
				for (int i = 1; i < players.size(); i++) {
					ServerPlayer member = players.get(i);
					// Boolean.TRUE.equals treats a null or non-Boolean result as a rejection. That
					// raises IllegalStateException, caught below, which stops the remaining teams
					// while parties already built stay in place.
					boolean invited = Boolean.TRUE.equals(invitePlayer.invoke(
							manager, leader.m_20148_(), member.m_20148_(),
							member.m_36316_().getName(), server
					));
					if (!invited)
						throw new IllegalStateException("JJALM rejected the invite for " + member.m_36316_().getName());
					boolean accepted = Boolean.TRUE.equals(acceptInvite.invoke(
							manager, member.m_20148_(), partyId, server
					));
					if (!accepted)
						throw new IllegalStateException("JJALM rejected the party join for " + member.m_36316_().getName());
				}
			}
		} catch (ReflectiveOperationException | RuntimeException exception) {
			System.err.println("[CullingZone] Failed to synchronize teams with JujutsuAlm.");
			exception.printStackTrace();
			server.m_6846_().m_240416_(
					Component.m_237113_("JJALM team synchronization failed. Check the server log.")
							.m_130940_(ChatFormatting.RED), false
			);
		}
	}

	private static int getTeamNumber(ServerPlayer player) {
		if (player.m_5647_() == null)
			return 0;
		// The team name is lowercased, so "Team1" and "TEAM1" both map to 1. Any other name, like
		// a player with no team, gives 0 and is left out.
		return switch (player.m_5647_().m_5758_().toLowerCase(Locale.ROOT)) {
			case "team1" -> 1;
			case "team2" -> 2;
			case "team3" -> 3;
			case "team4" -> 4;
			default -> 0;
		};
	}
}
