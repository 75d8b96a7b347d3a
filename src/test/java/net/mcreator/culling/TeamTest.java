/*
 * Tests the team items and the game start against the world variables and the party manager. Life
 * items change each team's lives by one. Team Adders fill the first empty of four member slots.
 * /CCGameStart copies scoreboard teams into the rosters, clears setup items and rebuilds parties
 * from teams. A player keeps his scoreboard team through Frame Dash. All tests share one server
 * booted once by TestHost, so expectations are written relative to state read before each step,
 * such as the lives before the items are used.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.ToDoubleFunction;

import com.jujutsualm.party.Party;
import com.jujutsualm.party.PartyManager;
import net.mcreator.culling.init.CullingModItems;
import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

/** Team items and the Team Adders, the game-start team sync and keeping the team through Frame Dash. */
class TeamTest {
	static CullingModVariables.WorldVariables world() {
		// Looked up again on each call, so each read sees the values after the latest commands.
		return CullingModVariables.WorldVariables.get(TestHost.host().m_9236_());
	}

	@Test
	void lifeItemsAddAndRemoveTheirTeamsLives() {
		ServerPlayer host = TestHost.host();
		List<RegistryObject<Item>> up = List.of(CullingModItems.TEAM_1_LIFE_UP, CullingModItems.TEAM_2_LIFE_UP, CullingModItems.TEAM_3_LIFE_UP,
				CullingModItems.TEAM_4_LIFE_UP);
		List<RegistryObject<Item>> down = List.of(CullingModItems.TEAM_1_LIFE_DOWN, CullingModItems.TEAM_2_LIFE_DOWN, CullingModItems.TEAM_3_LIFE_DOWN,
				CullingModItems.TEAM_4_LIFE_DOWN);
		List<ToDoubleFunction<CullingModVariables.WorldVariables>> lives = List.of(w -> w.Team1Lives, w -> w.Team2Lives, w -> w.Team3Lives,
				w -> w.Team4Lives);
		for (int team = 0; team < 4; team++) {
			// Lives are read before each round and rounded from a double, so changes left by
			// earlier tests do not matter; with 3 lives the messages read 4, 5, then 4 and the
			// stored count ends at 4.
			long before = Math.round(lives.get(team).applyAsDouble(world()));
			TestHost.heard(host);
			TeamTeleportTest.use(host, up.get(team));
			// Two ups and then one down, so the net change is +1.
			TeamTeleportTest.use(host, up.get(team));
			TeamTeleportTest.use(host, down.get(team));
			assertEquals(List.of("Life added! Current lives: " + (before + 1), "Life added! Current lives: " + (before + 2),
					"Life removed! Current lives: " + (before + 1)), TestHost.heard(host), "team " + (team + 1));
			// The long is widened to a double here, so the stored lives must be exactly that whole
			// number.
			assertEquals(before + 1, lives.get(team).applyAsDouble(world()), "team " + (team + 1));
		}
	}

	@Test
	void teamAdderPutsThePlayerInTheFirstEmptySlotOnce() {
		List<ServerPlayer> players = List.of(TestHost.join("Ada"), TestHost.join("Ben"), TestHost.join("Cal"), TestHost.join("Dee"), TestHost.join("Eve"));
		TeamTeleportTest.use(players.get(0), CullingModItems.TEAM_ADDER);
		// Ada uses the adder twice before the loop gives her a third use; she must still fill only
		// slot 1.
		TeamTeleportTest.use(players.get(0), CullingModItems.TEAM_ADDER);
		for (ServerPlayer player : players)
			TeamTeleportTest.use(player, CullingModItems.TEAM_ADDER);
		CullingModVariables.WorldVariables w = world();
		// Eve, the fifth player, finds all four slots of team 1 taken and is left out.
		assertEquals(List.of("Ada", "Ben", "Cal", "Dee"), List.of(w.Team1Member1, w.T1M2, w.T1M3, w.T1M4), "a full team takes no fifth");
		// A different adder still places her, as the first member of team 3.
		TeamTeleportTest.use(players.get(4), CullingModItems.TEAM_ADDER_3);
		assertEquals("Eve", world().Team3Member1);
	}

	static Item item(String id) {
		return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
	}


	@Test
	void gameStartSyncsRostersClearsSetupItemsAndRebuildsParties() {
		ServerPlayer host = TestHost.host();
		ServerPlayer pia = TestHost.join("Pia");
		ServerPlayer quin = TestHost.join("Quin");
		ServerPlayer rex = TestHost.join("Rex");
		// Quin joins team2 before Pia, yet the synced roster lists Pia first, so roster order does
		// not follow join order.
		TestHost.type(host, "/team join team2 Quin");
		TestHost.type(host, "/team join team2 Pia");
		TestHost.type(host, "/team join team4 Rex");
		// Each non-host player gets a Team Adder and a technique changer, both of which the start
		// must clear.
		for (ServerPlayer player : List.of(pia, quin, rex)) {
			TestHost.type(host, "/give " + player.m_36316_().getName() + " culling:team_adder_2");
			TestHost.type(host, "/give " + player.m_36316_().getName() + " jujutsucraft:cursed_technique_changer");
		}
		PartyManager parties = PartyManager.get(TestHost.server());
		// Rex forms a party with Pia across teams; after the start Pia leads team 2's party and
		// Rex is alone in his.
		parties.createParty(rex);
		parties.invitePlayer(rex.m_20148_(), pia.m_20148_(), "Pia", TestHost.server());
		parties.acceptInvite(pia.m_20148_(), parties.getParty(rex.m_20148_()).getPartyId(), TestHost.server());
		TestHost.heard(host);

		// typed by a player who may not run it, nothing is synchronized
		TestHost.type(quin, "/CCGameStart");
		// Two ticks, the same delay a valid start needs below, so the missing message is not from
		// waiting too little.
		TestHost.ticks(2);
		assertFalse(TestHost.heard(host).contains("Teams synchronized. Technique friendly fire is disabled."));
		// the operator's start after the draft synchronizes on the second tick
		CullingGameFlowSystem.markCharactersSelected(TestHost.server());
		TestHost.type(host, "/CCGameStart");
		TestHost.ticks(1);
		// The sync message must not come on the first tick but must come on the second, pinning
		// the delay from both sides.
		assertFalse(TestHost.heard(host).contains("Teams synchronized. Technique friendly fire is disabled."));
		TestHost.ticks(1);
		assertTrue(TestHost.heard(host).contains("Teams synchronized. Technique friendly fire is disabled."));

		CullingModVariables.WorldVariables w = world();
		assertEquals(List.of("Pia", "Quin"), List.of(w.Team2Member1, w.T2M2));
		assertEquals("Rex", w.Team4Member1);
		for (ServerPlayer player : List.of(pia, quin, rex)) {
			assertEquals(0, TestHost.count(player, CullingModItems.TEAM_ADDER_2.get()));
			assertEquals(0, TestHost.count(player, item("jujutsucraft:cursed_technique_changer")));
		}
		Party team2 = parties.getParty(pia.m_20148_());
		assertEquals(pia.m_20148_(), team2.getLeader());
		assertTrue(team2.getMembers().contains(quin.m_20148_()));
		// List.copyOf turns the member collection into a list for comparison; Rex must be the only
		// member of his party.
		assertEquals(List.of(rex.m_20148_()), List.copyOf(parties.getParty(rex.m_20148_()).getMembers()));
		assertFalse(parties.isInParty(host.m_20148_()), "players on no team are left out");
	}

	@Test
	void frameDashKeepsTheCullingTeam() {
		ServerPlayer naoya = TestHost.join("Naoya");
		TestHost.type(TestHost.host(), "/team join team3 Naoya");
		// jujutsucraft's Frame Dash drops the dasher from the team during the tick
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.PlayerTickEvent.class, event -> {
			// TestHost.player looks Naoya up by name on each tick, so the check follows the
			// current player object, and only skill 1905 triggers the removal.
			if (event.player == TestHost.player("Naoya") && event.player.getPersistentData().m_128459_("skill") == 1905)
				event.player.m_36329_().m_83495_("Naoya");
		});
		// Two ticks pass with skill unset, then three with skill 1905 while the listener removes
		// him every tick.
		TestHost.ticks(2);
		naoya.getPersistentData().m_128347_("skill", 1905);
		TestHost.ticks(3);
		PlayerTeam team = naoya.m_36329_().m_83500_("Naoya");
		// A missing team becomes null so the assertion reports it instead of throwing.
		assertEquals("team3", team == null ? null : team.m_5758_());

		// out of Frame Dash, leaving the team is kept
		naoya.getPersistentData().m_128347_("skill", 0);
		TestHost.type(TestHost.host(), "/team leave Naoya");
		TestHost.ticks(2);
		// With skill 0 the listener stops removing him, and two ticks after /team leave no team
		// has come back, so the team is kept only during the dash.
		assertNull(naoya.m_36329_().m_83500_("Naoya"));
	}
}
