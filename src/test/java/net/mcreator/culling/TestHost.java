package net.mcreator.culling;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The stand-in host as the launcher boots it, once per test JVM, in a fresh world folder. The first
 * player, "Host", is the operator, as the launcher's first player is.
 */
final class TestHost {
	private static MinecraftServer server;

	private TestHost() {
	}

	static synchronized MinecraftServer server() {
		if (server == null) {
			try {
				server = Main.boot(Files.createTempDirectory("culling-world"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.login("Host");
		}
		return server;
	}

	/** Closes the world and opens it again in the same folder, as a host restarting the world; "Host" logs in again. */
	static synchronized MinecraftServer restart() {
		MinecraftServer old = server();
		old.stopHost();
		server = Main.boot(old.getWorldDir());
		server.login("Host");
		return server;
	}

	/** The operator, as the server knows it now (a respawn replaces the player object). */
	static ServerPlayer host() {
		return player("Host");
	}

	static ServerPlayer player(String name) {
		return server().m_6846_().m_11255_(name);
	}

	static ServerPlayer join(String name) {
		ServerPlayer online = player(name);
		return online != null ? online : server().login(name);
	}

	/** Types a line in chat as the player; a line starting with / is a command. */
	static void type(ServerPlayer player, String line) {
		server().chat(player, line);
	}

	static void ticks(int count) {
		for (int i = 0; i < count; i++)
			server().runTick();
	}

	/** Messages the player has been sent, then forgets them. */
	static List<String> heard(ServerPlayer player) {
		List<String> messages = List.copyOf(player.receivedMessages());
		player.receivedMessages().clear();
		return messages;
	}
}
