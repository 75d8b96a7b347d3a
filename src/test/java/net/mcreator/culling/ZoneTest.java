package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The closing zone: once a stage is set up, its timer announces the shrink and the border closes to 150; then mobs stop spawning. */
class ZoneTest {
	@Test
	void theFirstZoneClosesAfterTenMinutesAtOneOfTheAnnouncedSpeeds() {
		ServerPlayer host = TestHost.host();
		TestHost.join("Bob");
		TestHost.type(host, "/team join team1 Host");
		TestHost.type(host, "/team join team2 Bob");
		TestHost.type(host, "/StartZoneFix");
		TestHost.ticks(70);
		List<String> said = TestHost.heard(host);
		assertTrue(said.contains("First Zone center: 0, 0. No ocean biome is within 100 blocks. Border closing begins in 10 minutes."), said.toString());
		ServerLevel level = TestHost.server().m_129783_();
		assertEquals("false", level.m_46469_().getRule("jujutsuPVP").toString());

		// ten minutes of game time pass; the announcement comes once they are over
		TestHost.ticks(100);
		assertFalse(TestHost.heard(host).contains("World border is now shrinking at..."));
		level.setGameTime(level.m_46467_() + 12000);
		TestHost.ticks(1);
		assertTrue(TestHost.heard(host).contains("World border is now shrinking at..."));
		assertTrue(CullingModVariables.WorldVariables.get(level).Zone);
		assertEquals("true", level.m_46469_().getRule("jujutsuPVP").toString());
		assertEquals("true", level.m_46469_().getRule("doDaylightCycle").toString());

		// 3 s later the speed is revealed and the border starts closing toward 150
		TestHost.ticks(60);
		said = TestHost.heard(host);
		assertTrue(said.stream().anyMatch(List.of("slowly... You'll be alright", "Fast speeds! Pick up the pace", "Normal speeds, lucky")::contains), said.toString());
		assertTrue(level.m_6857_().m_61960_() >= 360_000 - 1000, "closing for at least 6 minutes");
		TestHost.ticks(1);
		assertTrue(level.m_6857_().m_61959_() < 2000);

		// once the border has closed, mobs stop spawning
		assertEquals("true", level.m_46469_().getRule("doMobSpawning").toString());
		while (level.m_6857_().m_61960_() > 0)
			TestHost.ticks(20);
		TestHost.ticks(1);
		assertEquals(150, level.m_6857_().m_61959_(), 0.001);
		assertEquals("false", level.m_46469_().getRule("doMobSpawning").toString());
	}
}
