package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.Unpooled;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.NetworkRegistry;

/** What the perk tests do as players: play a game to its start, give perks, press keys, click screens. */
final class PerkPlay {
	static final int NANAMI = 20;
	/** Ishigori, Kurourushi and Todo: vows that touch only their own techniques. */
	static final List<Integer> OTHERS_PICKS = List.of(14, 17, 19);

	private PerkPlay() {
	}

	/**
	 * Plays a game up to its start as a host does: the first join writes the tracker fix, the world is
	 * reopened, then game mode, lobby, teams and the draft, where Host picks Nanami on the draft screen
	 * and each other player picks OTHERS_PICKS at its place among them. Host is on team 1 and Bob on team 2 unless told otherwise
	 * ("Carol:1" puts Carol on team 1); the game is started (serial 1).
	 */
	static void startGame(String... others) {
		TestHost.server();
		TestHost.ticks(12);
		TestHost.restart();
		ServerPlayer host = TestHost.host();
		List<String> players = others.length == 0 ? List.of("Bob:2") : List.of(others);
		for (String player : players)
			TestHost.join(player.split(":")[0]);
		TestHost.ticks(12);
		TestHost.type(host, "/CZGameMode firstto2");
		TestHost.type(host, "/CCLobby");
		TestHost.type(host, "/team join team1 Host");
		for (String player : players)
			TestHost.type(host, "/team join team" + player.split(":")[1] + " " + player.split(":")[0]);
		TestHost.type(host, "/CCcharacterselect");
		for (int i = 0; i < 600 + 300 * (players.size() + 1) + 100 && BindingVowState.getGameSerial(TestHost.server()) == 0; i++) {
			String turn = host.receivedMessages().stream().filter(m -> m.endsWith(" is choosing — 15 seconds")).findFirst().orElse(null);
			if (turn != null) {
				host.receivedMessages().clear();
				String name = turn.substring(0, turn.indexOf(' '));
				if (name.equals("Host")) {
					CharacterDraftSystem.sendChoiceFromClient(NANAMI);
				} else {
					// that player's draft screen sends its pick packet (message 1 on culling:character_draft)
					FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer());
					packet.writeByte(1);
					packet.m_130130_(OTHERS_PICKS.get(players.stream().map(p -> p.split(":")[0]).toList().indexOf(name)));
					NetworkRegistry.channel(new ResourceLocation("culling", "character_draft")).receiveFromClient(TestHost.player(name), packet);
				}
			}
			TestHost.ticks(1);
		}
		assertEquals(1, BindingVowState.getGameSerial(TestHost.server()));
	}

	/**
	 * Waits out the stage set-up that follows the start (the spread search), then, if it left the
	 * players out of survival, puts them in survival as the host does with /gamemode.
	 */
	static void settle() {
		ServerPlayer host = TestHost.host();
		for (int i = 0; i < 800 && host.receivedMessages().stream().noneMatch(m -> m.startsWith("Team spread could not be verified")
				|| m.startsWith("Team beds created")) && host.f_8941_.m_9290_() != GameType.SURVIVAL; i++)
			TestHost.ticks(1);
		TestHost.ticks(20);
		for (ServerPlayer player : TestHost.server().m_6846_().m_11314_())
			TestHost.type(host, "/gamemode survival " + player.m_36316_().getName());
		assertEquals(GameType.SURVIVAL, host.f_8941_.m_9290_());
	}

	/**
	 * Puts obey_me_monkeys in slot 1 and planet_hotline in slot 3, unlocked, so that any perk can be
	 * given to slot 2 without meeting itself in another slot. Neither changes a hit unless the target
	 * is in Zone or knockback is read.
	 */
	static void neutralSlots() {
		ServerPlayer host = TestHost.host();
		List<String> avoid = new ArrayList<>(CullingPerkSystem.state(host).slots());
		avoid.addAll(List.of("obey_me_monkeys", "planet_hotline"));
		List<String> fillers = CullingPerkRules.pool("nanami", "B", avoid, false);
		for (int slot = 1; slot <= 3; slot++)
			TestHost.type(host, "/CZperks give Host " + slot + " " + fillers.get(slot));
		TestHost.type(host, "/CZperks give Host 1 obey_me_monkeys");
		TestHost.type(host, "/CZperks give Host 3 planet_hotline");
		List<String> slots = CullingPerkSystem.state(host).slots();
		assertEquals(List.of("obey_me_monkeys", "planet_hotline"), List.of(slots.get(0), slots.get(2)), slots.toString());
	}

	static Minecraft mc() {
		return Minecraft.m_91087_();
	}

	static void press(String keyName) {
		for (KeyMapping key : mc().f_91066_.f_92059_) {
			if (key.m_90860_().equals(keyName)) {
				key.press();
				key.release();
				return;
			}
		}
		throw new AssertionError("no key " + keyName);
	}

	/** Clicks the first active widget of the open screen labelled so, where a player would click it. */
	static void click(String label) {
		for (AbstractWidget widget : List.copyOf(mc().f_91080_.children())) {
			if (widget.m_6035_().getString().equals(label) && widget.isActiveHost() && widget.f_93624_) {
				mc().f_91080_.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
				TestHost.ticks(2);
				return;
			}
		}
		throw new AssertionError("no active " + label + " on " + mc().f_91080_ + ": " + labels());
	}

	static List<String> labels() {
		return mc().f_91080_.children().stream().map(w -> w.m_6035_().getString()).toList();
	}

	static List<String> drawn() {
		assertNotNull(mc().lastGui);
		return mc().lastGui.texts();
	}
}
