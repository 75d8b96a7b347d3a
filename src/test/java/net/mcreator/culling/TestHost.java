package net.mcreator.culling;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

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

	/**
	 * A Black Flash as jujutsucraft makes one: a physical hit charged to cnt6, then its flash entity where
	 * the victim stands, then a server tick. Returns the entity, which is in the level only when the flash was kept.
	 */
	static Entity blackFlash(ServerPlayer attacker, ServerPlayer victim, double charge) {
		JujutsucraftModVariables.PlayerVariables vars = jjc(attacker);
		vars.PhysicalAttack = true;
		attacker.getPersistentData().m_128347_("cnt6", charge);
		attacker.getPersistentData().m_128379_("attack", true);
		victim.f_19802_ = 0;
		attacker.m_5706_(victim);
		Entity flash = JujutsucraftModEntities.ENTITY_BLACK_FLASH.get().m_20615_(victim.m_9236_());
		flash.m_6034_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
		victim.m_9236_().m_7967_(flash);
		vars.PhysicalAttack = false;
		attacker.getPersistentData().m_128347_("cnt6", 0);
		attacker.getPersistentData().m_128379_("attack", false);
		ticks(1);
		return flash;
	}

	static Entity blackFlash(ServerPlayer attacker, ServerPlayer victim) {
		return blackFlash(attacker, victim, 5.0);
	}

	/** The jujutsucraft variables of a player. */
	static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
	}

	static MobEffect effect(String id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(id));
	}

	/** How many of the item the player carries, in every inventory slot. */
	static int count(ServerPlayer player, Item item) {
		int total = 0;
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (!stack.m_41619_() && stack.m_41720_() == item)
				total += stack.m_41613_();
		}
		return total;
	}

	static int count(ServerPlayer player, String id) {
		return count(player, ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
	}
}
