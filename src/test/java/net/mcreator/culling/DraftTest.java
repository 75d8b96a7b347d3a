package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

/**
 * The draft's rules: cancel, Itadori and Sukuna not on one team, Geto and Kenjaku exclude each
 * other, a claimed character cannot be taken again, and a random pick when the turn runs out.
 */
class DraftTest {
	private static final int ITADORI = 0, SUKUNA = 6, GETO = 10, KENJAKU = 18;

	@Test
	void theDraftKeepsItsExclusionsAndPicksAtRandomWhenTimeRunsOut() {
		TestHost.server();
		TestHost.ticks(12);
		TestHost.restart();
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.join("Bob");
		ServerPlayer cid = TestHost.join("Cid");
		TestHost.type(host, "/CZGameMode firstto2");
		TestHost.type(host, "/CCLobby");
		TestHost.type(host, "/team join team1 Host");
		TestHost.type(host, "/team join team1 Bob");
		TestHost.type(host, "/team join team2 Cid");

		// a cancelled draft goes back to the lobby, so it can be started again
		TestHost.type(host, "/CCcharacterselect");
		TestHost.heard(host);
		TestHost.type(host, "/CCcharacterselect cancel");
		assertTrue(TestHost.heard(host).contains("Character selection was cancelled."));
		// its boxes are gone and the players stand on the ground below them
		assertTrue(host.m_20186_() < CharacterDraftSystem.BOX_Y);
		assertTrue(host.m_9236_().m_8055_(host.m_20183_().m_6630_(CharacterDraftSystem.BOX_Y - host.m_20183_().m_123342_())).m_60795_());
		TestHost.type(host, "/CCcharacterselect");
		TestHost.ticks(600);

		// Cid (team 2) takes Geto; the first of team 1 takes Itadori; the second of team 1 is refused
		// Sukuna, Kenjaku and Itadori, then runs out of time
		List<ServerPlayer> team1Picked = new ArrayList<>();
		for (int turn = 0; turn < 3; turn++) {
			ServerPlayer current = currentPicker(host, bob, cid);
			if (current == cid) {
				pick(cid, GETO);
			} else if (team1Picked.isEmpty()) {
				pick(current, ITADORI);
				team1Picked.add(current);
			} else {
				TestHost.heard(current);
				pick(current, SUKUNA);
				pick(current, KENJAKU);
				pick(current, ITADORI);
				assertEquals(List.of("Your team cannot have both Itadori and Sukuna.", "That character has already been claimed.",
						"That character has already been claimed."), TestHost.heard(current));
				TestHost.ticks(300);
				List<String> said = TestHost.heard(host);
				assertTrue(said.stream().anyMatch(m -> m.startsWith("Time expired — " + current.m_36316_().getName() + " selected ")), said.toString());
				assertTrue(said.contains("Character selection complete!"));
				return;
			}
			TestHost.ticks(1);
		}
	}

	private static ServerPlayer currentPicker(ServerPlayer... players) {
		String turn = TestHost.host().receivedMessages().stream().filter(m -> m.endsWith(" is choosing — 15 seconds")).reduce((a, b) -> b).orElseThrow();
		for (ServerPlayer player : players)
			if (turn.startsWith(player.m_36316_().getName() + " "))
				return player;
		throw new AssertionError(turn);
	}

	// the pick packet from that player's draft screen (message 1 on culling:character_draft)
	private static void pick(ServerPlayer player, int character) {
		FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer());
		packet.writeByte(1);
		packet.m_130130_(character);
		NetworkRegistry.channel(new ResourceLocation("culling", "character_draft")).receiveFromClient(player, packet);
	}
}
