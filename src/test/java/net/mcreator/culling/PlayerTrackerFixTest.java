/*
 * Runs /playerTrackerfix twice against the tracker's server config in the world folder. The first
 * run meets a config that lacks sneakingHides and must only report the missing setting, leaving
 * every line of the file as it was; the second run meets no file at all and must say where the
 * config comes from.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.playerlocatorplusreforged.PlayerLocatorPlusReforged;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /playerTrackerfix refuses a config it cannot fully fix, and a missing one. */
class PlayerTrackerFixTest {
	@Test
	void anIncompleteConfigIsLeftUnchangedAndAMissingOneIsReported() throws Exception {
		ServerPlayer host = TestHost.host();
		Path config = TestHost.server().getWorldDir().resolve("serverconfig").resolve(PlayerLocatorPlusReforged.CONFIG_FILE);
		// Three of the four settings named in the reply are present; sneakingHides is absent.
		List<String> incomplete = List.of("[general]", "\tenabled = false", "\tsendServerConfig = false", "\tmaxDistance = 1000");
		Files.write(config, incomplete, StandardCharsets.UTF_8);
		// Drops earlier messages so the check reads only the replies to the command.
		TestHost.heard(host);
		TestHost.type(host, "/playerTrackerfix");
		assertTrue(TestHost.heard(host).contains("The installed tracker config is missing one of these settings: enabled, sendServerConfig, "
				+ "maxDistance, or sneakingHides. No changes were written. Config: " + config.toAbsolutePath()));
		assertEquals(incomplete, Files.readAllLines(config, StandardCharsets.UTF_8));

		// With the file gone, the same command takes its not-found branch.
		Files.delete(config);
		TestHost.type(host, "/playerTrackerfix");
		assertTrue(TestHost.heard(host).contains("Could not find the Player Locator Plus Reforged server config. "
				+ "Start the world once so Forge can create it, then run this command again."));
	}
}
