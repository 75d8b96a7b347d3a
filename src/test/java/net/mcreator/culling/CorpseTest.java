package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.ragdollcorpses.config.ServerConfig;
import dev.ragdollcorpses.server.ServerCorpseManager;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A Best of 3 round: a final round death leaves one corpsebound corpse, while deaths with a respawn leave none. */
class CorpseTest {
	private static MinecraftServer server;

	private static void ticks(int count) {
		for (int i = 0; i < count; i++)
			server.runTick();
	}

	private static void type(ServerPlayer player, String line) {
		server.chat(player, line);
	}

	private static void hit(ServerPlayer attacker, ServerPlayer victim, float amount) {
		victim.f_19802_ = 0;
		victim.m_6469_(victim.m_269291_().m_269075_(attacker), amount);
	}

	@Test
	void aFinalRoundDeathLeavesOneCorpse() throws Exception {
		Path world = Files.createTempDirectory("culling-corpse");
		server = Main.boot(world);
		server.login("Host");
		ticks(12);
		// the operator's onboarding asks for a restart before a game mode can be chosen; the host reopens the world
		server.stopHost();
		server = Main.boot(world);
		ServerPlayer host = server.login("Host");
		ServerPlayer bob = server.login("Bob");
		ServerPlayer cat = server.login("Cat");
		ticks(45);
		assertTrue(ServerConfig.ENTITY_BLACKLIST.get().contains("minecraft:player"));

		type(host, "/CZGameMode bestof3");
		type(host, "/team join team1 Host");
		type(host, "/team join team2 Bob");
		type(host, "/team join team3 Cat");
		for (String name : List.of("Host", "Bob", "Cat"))
			type(host, "/gamemode survival " + name);
		ticks(45);
		host.receivedMessages().clear();
		type(host, "/CZGameMode status");
		assertTrue(host.receivedMessages().stream().anyMatch(m -> m.contains("Phase: ACTIVE | Round: 1")), host.receivedMessages().toString());

		// Cat dies outside combat: a timed respawn, so no corpse
		cat.m_6469_(cat.m_269291_().m_269264_(), 1000.0F);
		ticks(5);
		assertNull(ServerCorpseManager.findNewCorpseId(server, cat.m_20148_(), 200));

		// Bob is killed in combat by Host: out for the round, and corpsebound makes his corpse
		hit(host, bob, 1.0F);
		ticks(2);
		hit(host, bob, 1000.0F);
		assertFalse(bob.m_6084_());
		ticks(5);
		assertTrue(host.receivedMessages().stream().anyMatch(m -> m.startsWith("Bob HAS DIED IN COMBAT!")), host.receivedMessages().toString());
		assertNotNull(ServerCorpseManager.findNewCorpseId(server, bob.m_20148_(), 200));
		// and automatic player corpses stay off
		assertTrue(ServerConfig.ENTITY_BLACKLIST.get().contains("minecraft:player"));
		server.stopHost();
	}
}
