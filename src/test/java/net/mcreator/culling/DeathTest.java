package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Death handling and the timed respawn, a best-of-three round ended by a combat death, and the round reward. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeathTest {
	@Test
	@Order(1)
	void aNormalDeathRespawnsAsSpectatorAtTheDeathSpotThenInSurvivalAfter100Ticks() {
		ServerPlayer carol = TestHost.join("Carol");
		TestHost.type(TestHost.host(), "/gamemode survival Carol");
		carol.m_6021_(500, 70, 500);
		TestHost.ticks(1);
		carol.m_6469_(carol.m_269291_().m_269264_(), 1000);
		// the respawn comes on the next tick (doImmediateRespawn, which the world setup turns on); the
		// death is confirmed 2 ticks after it, and the 100-tick timer runs from there
		TestHost.ticks(2);
		ServerPlayer respawned = TestHost.player("Carol");
		assertEquals(GameType.SPECTATOR, respawned.f_8941_.m_9290_());
		assertEquals(new Vec3(500, 70, 500), respawned.m_20182_(), "the spectator waits at the death spot");
		assertFalse(TestHost.heard(TestHost.host()).stream().anyMatch(m -> m.contains("HAS DIED")), "a normal death is silent");
		TestHost.ticks(99);
		assertEquals(GameType.SPECTATOR, respawned.f_8941_.m_9290_());
		TestHost.ticks(1);
		assertEquals(GameType.SURVIVAL, respawned.f_8941_.m_9290_());
		assertTrue(respawned.m_20182_().f_82479_ < 100, "back at the respawn point");
	}

	@Test
	@Order(2)
	void aCombatDeathDuringABestOfThreeRoundEliminatesAndTheLastTeamWinsTheRound() {
		// the world is set up; the host closes and reopens it, then chooses best of three
		TestHost.server();
		TestHost.ticks(12);
		TestHost.restart();
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.join("Bob");
		TestHost.ticks(12);
		TestHost.type(host, "/CZGameMode bestof3");
		TestHost.type(host, "/team join team1 Host");
		TestHost.type(host, "/team join team2 Bob");
		TestHost.type(host, "/gamemode survival @a");
		TestHost.heard(host);
		TestHost.ticks(45);
		assertTrue(TestHost.heard(host).contains("ROUND 1 HAS STARTED!"));
		TestHost.type(host, "/CZGameMode status");
		assertTrue(TestHost.heard(host).contains("Gamemode: Best of 3 | Phase: ACTIVE | Round: 1 | Wins: Red 0, Blue 0, Yellow 0, Green 0"));

		// Bob hits the host, who then dies in combat: out for the round, and Bob's team wins it
		host.m_6469_(host.m_269291_().m_269075_(bob), 2);
		TestHost.ticks(1);
		host.m_6469_(host.m_269291_().m_269264_(), 1000);
		TestHost.ticks(5);
		List<String> said = TestHost.heard(bob);
		assertTrue(said.contains("Host HAS DIED IN COMBAT! They are out for this round."), said.toString());
		assertEquals(GameType.SPECTATOR, TestHost.host().f_8941_.m_9290_());
		TestHost.ticks(100);
		said = TestHost.heard(bob);
		assertTrue(said.contains("TEAM BLUE WON ROUND 1!"), said.toString());
		TestHost.ticks(600);
		assertEquals(GameType.SPECTATOR, TestHost.host().f_8941_.m_9290_(), "no respawn while the round is decided");

		// the next round starts once everyone is back in survival; the last winner gets two Stevenson Screens
		TestHost.type(TestHost.host(), "/gamemode survival @a");
		TestHost.heard(bob);
		TestHost.ticks(60);
		said = TestHost.heard(bob);
		assertTrue(said.contains("ROUND 2 HAS STARTED!"), said.toString());
		assertTrue(said.contains("TEAM BLUE received two Stevenson Screens!"), said.toString());
		ResourceLocation screen = new ResourceLocation("jujutsucraft", "stevenson_screen");
		assertEquals(2, bob.m_284548_().allEntities().stream()
				.filter(e -> screen.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())) && e.m_20270_(bob) < 5).count());
	}
}
