package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.playerlocatorplusreforged.PlayerLocatorPlusReforged;
import io.netty.buffer.Unpooled;
import net.mcreator.culling.network.CullingModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

/**
 * The game flow from a fresh world to the final zone, as the host runs it:
 * onboarding, a restart of the host on the same world folder, game mode, lobby, the draft with its
 * picks arriving as packets, and the three zone stages. Refused steps print their reasons.
 */
class GameFlowTest {
	private MinecraftServer server;

	@Test
	void theWholeFlowRunsFromAFreshWorldToTheFinalZone() throws Exception {
		Path world = Files.createTempDirectory("culling-flow");
		server = Main.boot(world);
		ServerPlayer host = server.login("Host");
		ServerPlayer bob = server.login("Bob");
		ticks(12);

		// the rules and teams of the world setup; the setup box above spawn holds the players
		GameRules rules = server.m_129783_().m_46469_();
		assertEquals("true", rules.getRule("keepInventory").toString());
		assertEquals("false", rules.getRule("doMobSpawning").toString());
		assertEquals("false", rules.getRule("doTileDrops").toString());
		assertEquals("true", rules.getRule("doImmediateRespawn").toString());
		assertEquals("1", rules.getRule("jujutsuUpgradeDifficulty").toString());
		for (String team : List.of("team1", "team2", "team3", "team4"))
			assertNotNull(server.m_129896_().m_83489_(team), team);
		assertEquals(GameType.ADVENTURE, host.f_8941_.m_9290_());
		assertFalse(server.m_129783_().m_8055_(host.m_20183_().m_7495_()).m_60795_(), "the box floor under the host");
		assertEquals(-50, host.m_20183_().m_7495_().m_123342_(), "the floor 10 above the launcher's surface (-60)");

		// the operator's onboarding fixes the tracker config and asks for a restart
		assertTrue(heard(host).contains(
				"HOST SETUP: Close and reopen this world now. A full world restart is required for the Player Tracker config fix to take effect."));
		assertTrue(heard(bob).contains("Waiting for the host to finish world setup."));
		Path config = world.resolve("serverconfig").resolve(PlayerLocatorPlusReforged.CONFIG_FILE);
		assertTrue(Files.exists(config.resolveSibling(PlayerLocatorPlusReforged.CONFIG_FILE + ".before_culling.bak")));
		assertEquals("100", PlayerLocatorPlusReforged.SETTINGS.get("maxDistance"));
		assertEquals("true", PlayerLocatorPlusReforged.SETTINGS.get("sendServerConfig"));
		assertEquals("false", PlayerLocatorPlusReforged.SETTINGS.get("sneakingHides"));
		type(host, "/playerTrackerfix");
		assertTrue(heard(host).contains("Player tracker settings were already fixed and have been reloaded."));

		// no game mode before the restart
		type(host, "/CZGameMode bestof3");
		assertTrue(heard(host).contains("Restart the world before choosing a game mode."));

		// The host closes and reopens the world; the setup box, broken meanwhile, is rebuilt while in SETUP
		BlockPos boxFloor = host.m_20183_().m_7495_();
		server.m_129783_().m_7731_(boxFloor, Blocks.f_50016_.m_49966_(), 3);
		server.stopHost();
		server = Main.boot(world);
		host = server.login("Host");
		bob = server.login("Bob");
		ticks(12);
		assertTrue(heard(host).contains("Choose the game mode before creating the lobby: /CZGameMode firstto2 or /CZGameMode bestof3"));
		assertFalse(server.m_129783_().m_8055_(boxFloor).m_60795_());
		assertTrue(heard(bob).contains("Waiting for the host to finish world setup."));

		type(host, "/CCcharacterselect");
		assertTrue(heard(host).contains("You must run /CCLobby before /CCcharacterselect."));
		type(host, "/CCLobby");
		assertTrue(heard(host).contains("Choose a game mode first: /CZGameMode firstto2 or /CZGameMode bestof3."));
		type(host, "/CCGameStart");
		assertTrue(heard(host).contains("You cannot start or restart the first zone from the current game phase."));

		// the game mode
		type(host, "/CZGameMode bestof3");
		String chosen = "Best of 3 selected. Run /CCLobby to choose teams, then /CCcharacterselect. The game will start automatically after character selection.";
		assertTrue(heard(host).contains(chosen));
		assertTrue(heard(bob).contains(chosen));
		type(host, "/CZGameMode status");
		assertTrue(heard(host).contains("Gamemode: Best of 3 | Phase: ARMED | Round: 0 | Wins: Red 0, Blue 0, Yellow 0, Green 0"));
		ServerPlayer cid = server.login("Cid");
		ticks(11);
		assertTrue(heard(cid).contains("Welcome! Once everyone is ready, do /CCLobby to choose your teams, and then /CCcharacterselect to play!"));
		server.logout(cid);
		type(host, "/CCGameEnd");
		assertTrue(heard(host).contains("CCGameEnd requires an active game zone."));

		// the lobby
		double hostY = host.m_20186_();
		type(host, "/CCLobby");
		// the runner is lifted (the procedure adds its +43 offset once for the move and again for the connection's)
		assertTrue(host.m_20186_() > hostY + 40);
		assertEquals(host.m_20182_(), bob.m_20182_(), "tp @a @p gathers everyone at the runner");
		assertEquals(GameType.ADVENTURE, bob.f_8941_.m_9290_());
		ticks(31);
		assertTrue(heard(bob).contains("Choose your teams, jujutsu sorcerers."));
		type(host, "/CCLobby");
		assertTrue(heard(host).contains("The lobby has already been created for this game."));

		// the draft; the planning screen opens on the host's client
		type(host, "/team join team1 Host");
		type(host, "/team join team2 Bob");
		heard(host);
		type(host, "/CCcharacterselect");
		assertTrue(heard(host).stream().anyMatch(m -> m.startsWith("Character draft order:")));
		ticks(1);
		Screen screen = Minecraft.m_91087_().f_91080_;
		assertNotNull(screen);
		assertTrue(Minecraft.m_91087_().lastGui.texts().stream().anyMatch(t -> t.startsWith("PLANNING TIME — ")));
		ticks(600);
		// Each turn: the host clicks Gojo on the draft screen; Bob's client sends its pick packet (Sukuna)
		List<String> said = new ArrayList<>();
		for (int turn = 0; turn < 2; turn++) {
			said.addAll(heard(host));
			String turnOf = said.stream().filter(m -> m.endsWith(" is choosing — 15 seconds")).reduce((a, b) -> b).orElseThrow();
			if (turnOf.startsWith("Host ")) {
				Minecraft.m_91087_().f_91080_.mouseClicked(cellX(screen, 350), cellY(screen, 300), 0);
			} else {
				FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer());
				packet.writeByte(1);
				packet.m_130130_(CharacterDraftSystem.SUKUNA_ID);
				NetworkRegistry.channel(new ResourceLocation("culling", "character_draft")).receiveFromClient(bob, packet);
			}
			ticks(1);
		}
		said.addAll(heard(host));
		assertTrue(said.contains("Character selection complete!"), said.toString());
		assertEquals(2, technique(host));
		assertEquals(1, technique(bob));

		// the first zone starts 20 ticks later, run as the operator
		heard(bob);
		ticks(20);
		assertTrue(CullingModVariables.WorldVariables.get(server.m_129783_()).gamestart);
		assertEquals(1, BindingVowState.getGameSerial(server), "the vows begin a game");
		assertTrue(server.m_129783_().m_8055_(boxFloor).m_60795_(), "the first start removes the setup box");
		type(host, "/worldborder center 0 0");
		assertFalse(heard(host).contains("Restarting First Zone setup. The previous zone search was canceled."));
		ticks(100);
		said = heard(host);
		assertTrue(said.stream().anyMatch(m -> m.startsWith("First Zone center: 0, 0.")), said.toString());
		assertEquals(GameType.SURVIVAL, host.f_8941_.m_9290_());
		assertTrue(TestHost.count(host, "jujutsucraft:cursed_technique_starter") > 0);
		assertTrue(TestHost.count(bob, "culling:team_teleport_2") > 0);
		assertTrue(titles(host).contains("Let the games begin"));
		assertEquals(2000, server.m_129783_().m_6857_().m_61959_(), 0.001);
		assertTrue(said.contains("Hey there, little sorcerers."), "the intro has begun");
		assertTrue(said.contains("You received one Cursed Energy Fist.") || TestHost.count(bob, "jujutsucraft:cursed_technique_starter") > 0);
		assertEquals(1200, bob.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().get().PlayerFame, "CZGrade2 ran");

		List<String> introHeard = new ArrayList<>(heard(bob));
		// the continue zone, searched from 2000, 2000
		type(host, "/CCGameContinue");
		ticks(100);
		introHeard.addAll(heard(bob));
		said = heard(host);
		// (the border and timer follow the best-of-three round being played, so only the centre is fixed here)
		assertTrue(said.stream().anyMatch(m -> m.startsWith("Continue Zone center: 2000, 2000. No ocean biome is within 100 blocks.")), said.toString());
		assertTrue(titles(host).contains("ONCE MORE!"));
		assertFalse(CullingModVariables.WorldVariables.get(server.m_129783_()).Zone);
		assertEquals(GameType.SURVIVAL, bob.f_8941_.m_9290_());

		// the final zone through /CZEndGame, at least 2000 from every used centre
		type(host, "/CZEndGame");
		ticks(100);
		introHeard.addAll(heard(bob));
		said = heard(host);
		assertTrue(said.stream().anyMatch(m -> m.startsWith("End Game center: 4000, 4000. No ocean biome is within 100 blocks.")), said.toString());
		assertTrue(titles(host).contains("FINAL MATCHUP"));
		type(host, "/CCGameContinue");
		assertTrue(heard(host).contains("CCGameContinue requires the first or continue zone to be active."));
		type(host, "/CCcharacterselect");
		assertTrue(heard(host).contains("You must run /CCLobby before /CCcharacterselect."));

		// the intro runs on to the grace period, with the best-of-three death rule; one fist each
		ticks(1250);
		said = new ArrayList<>(introHeard);
		said.addAll(heard(bob));
		assertTrue(said.contains("If you die while fighting another player, you’re out for the round."), said.toString());
		assertTrue(said.contains("Try to not disappoint me."));
		assertTrue(said.contains("Grace period active! Players will be unable to hit each other until the border starts closing."));
		assertEquals(1, TestHost.count(bob, "jujutsucraft:cursed_technique_starter"));
	}


	private static List<String> titles(ServerPlayer player) {
		List<String> titles = new ArrayList<>();
		for (Object packet : player.f_8906_.sentPackets())
			if (packet instanceof ClientboundSetTitleTextPacket title)
				titles.add(title.getText().getString());
		return titles;
	}

	private static int technique(ServerPlayer player) {
		return (int) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().get().PlayerCurseTechnique;
	}


	// Where a texture pixel of the draft's tier grid lies on the screen, as the screen lays it out
	private static double cellX(Screen screen, int pixelX) {
		return (screen.width - Math.round(2048 * scale(screen))) / 2 + pixelX * scale(screen);
	}

	private static double cellY(Screen screen, int pixelY) {
		return 31 + pixelY * scale(screen);
	}

	private static float scale(Screen screen) {
		return Math.max(0.05f, Math.min((screen.width - 16f) / 2048, (screen.height - 138f) / 805));
	}

	private void type(ServerPlayer player, String line) {
		server.chat(server.m_6846_().m_11259_(player.m_20148_()), line);
	}

	private void ticks(int count) {
		for (int i = 0; i < count; i++)
			server.runTick();
	}

	private static List<String> heard(ServerPlayer player) {
		List<String> messages = List.copyOf(player.receivedMessages());
		player.receivedMessages().clear();
		return messages;
	}
}
