/*
 * Tests teammate teleport end to end: a Team Teleport item opens a roster screen drawn from views
 * the server sends on the culling:teammate_teleport channel, a click on a row sends the pick back,
 * and the server teleports, refuses with a reason, or puts all four teleport items on a 400-tick
 * cooldown. It also opens each legacy team menu to check that the right screen class shows the
 * right roster, and that the panel buttons send their messages and teleport or refuse. Helpers set
 * game modes by command as the host, start combat with a hit from a teamless player and end it
 * with a game-mode change, find widgets by label and click just inside their corner, and read the
 * last view delivered to a player.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.mcreator.culling.client.gui.Team1GUIsScreen;
import net.mcreator.culling.client.gui.Team2GUIScreen;
import net.mcreator.culling.client.gui.Team3GUIsScreen;
import net.mcreator.culling.client.gui.Team4GUIsScreen;
import net.mcreator.culling.init.CullingModItems;
import net.mcreator.culling.init.CullingModMenus;
import net.mcreator.culling.network.CullingModVariables;
import net.mcreator.culling.network.Team3GUIsButtonMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

/** Teammate teleport, the legacy team panels and their buttons, the menus bound to screens. */
class TeamTeleportTest {
	/** The player holds the item and uses it, as the game does on a right click. */
	static void use(ServerPlayer player, RegistryObject<Item> item) {
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item.get()));
		// The use call is passed the stack read back from the main hand it was just placed in,
		// with the main hand named explicitly.
		player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND);
	}

	/** Players wait in adventure mode until the game starts; these tests play as in a started game. */
	static void survival(ServerPlayer... players) {
		// The mode is set by command as the host, by each player's profile name, so the server's
		// own mode change runs.
		for (ServerPlayer player : players)
			TestHost.type(TestHost.host(), "/gamemode survival " + player.m_36316_().getName());
	}

	/** A teamless player hits the victim, so the victim is In Combat. */
	static void putInCombat(ServerPlayer victim) {
		// join returns an already online player of that name, so repeated calls share one Brawler.
		ServerPlayer attacker = TestHost.join("Brawler");
		survival(attacker);
		// The attacker is placed 2 blocks away along x, at the victim's height and z, before the
		// hit.
		attacker.m_6034_(victim.m_20185_() + 2, victim.m_20186_(), victim.m_20189_());
		// A 1-point hit from a player damage source credited to the attacker is enough to mark the
		// victim In Combat, as the assertion below checks.
		victim.m_6469_(victim.m_269291_().m_269075_(attacker), 1.0F);
		assertTrue(combat(victim));
	}

	static boolean combat(ServerPlayer player) {
		// orElse(null) means a player without the capability throws a NullPointerException on the
		// field read rather than returning false.
		return player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).InCombat;
	}

	/** Leaving survival for a tick ends combat, as the combat system does. */
	static void endCombat(ServerPlayer player) {
		TestHost.type(TestHost.host(), "/gamemode creative " + player.m_36316_().getName());
		// One tick in creative ends combat; survival is then restored so later steps act as in a
		// started game.
		TestHost.ticks(1);
		TestHost.type(TestHost.host(), "/gamemode survival " + player.m_36316_().getName());
		assertFalse(combat(player));
	}

	static Screen screen() {
		// Null once no screen is open, which the tests assert after a close.
		return Minecraft.m_91087_().f_91080_;
	}

	static List<String> drawn() {
		// The texts recorded by the client's last draw; the tests tick once after a change so this
		// list shows the new state.
		return Minecraft.m_91087_().lastGui.texts();
	}

	static void click(AbstractWidget widget) {
		// Clicking one pixel right and down of the widget's corner lands inside it with button 0;
		// the assertion fails if the screen did not handle the click.
		assertTrue(screen().mouseClicked(widget.m_252754_() + 1, widget.m_252907_() + 1, 0), "clicked " + widget.m_6035_().getString());
	}

	static AbstractWidget button(String label) {
		// Matches on the start of the label and takes the first match, so a row whose label begins
		// with Bob still matches; no match throws.
		return screen().children().stream().filter(w -> w.m_6035_().getString().startsWith(label)).findFirst().orElseThrow();
	}

	@Test
	void teleportItemOpensTheRosterScreenAndMovesToTheChosenTeammate() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.join("Bob");
		// Both use the first Team Adder, so both land on roster 1.
		use(host, CullingModItems.TEAM_ADDER);
		use(bob, CullingModItems.TEAM_ADDER);
		TestHost.ticks(12); // joining players are first moved into the setup box
		survival(bob);
		bob.m_6034_(120, 70, -30);
		// Bob stands at 120, 70, -30 so a successful teleport shows in the host's coordinates.
		use(host, CullingModItems.TEAM_TELEPORT);
		TestHost.ticks(1);
		// After one tick the roster screen must have drawn its title, the team line, Bob's row and
		// the Teleport label.
		assertTrue(drawn().containsAll(List.of("TEAM TELEPORT", "Team 1 — choose a teammate", "Bob", "Teleport")), drawn().toString());

		// Bob leaves before the pick arrives: the server refuses and the screen says why
		AbstractWidget stale = button("Bob");
		TestHost.server().logout(bob);
		click(stale);
		TestHost.ticks(1);
		// The refusal reason and Bob's Offline status both appear on the screen after one tick.
		assertTrue(drawn().contains("That teammate is no longer available."), drawn().toString());
		assertTrue(drawn().contains("Offline"), drawn().toString());

		bob = TestHost.join("Bob");
		TestHost.ticks(12); // the screen has asked for a fresh view
		survival(bob);
		bob.m_6034_(120, 70, -30);
		click(button("Bob"));
		// Only x and z are checked; the screen closes on success.
		assertEquals(120.0, host.m_20185_());
		assertEquals(-30.0, host.m_20189_());
		assertNull(screen());
		// One teleport puts every one of the four teleport items on the same 400-tick cooldown, so
		// switching items cannot skip it.
		for (RegistryObject<Item> item : List.of(CullingModItems.TEAM_TELEPORT, CullingModItems.TEAM_TELEPORT_2, CullingModItems.TEAM_TELEPORT_3,
				CullingModItems.TEAM_TELEPORT_4))
			assertEquals(400, host.m_36335_().remainingTicks(item.get()));
		SimpleChannel channel = NetworkRegistry.channel(new ResourceLocation("culling", "teammate_teleport"));
		// The pick must have travelled client-to-server from the host over the teleport channel.
		assertTrue(channel.deliveries().stream().anyMatch(d -> d.direction() == NetworkDirection.PLAY_TO_SERVER && d.sender() == host));

		TestHost.heard(host);
		// Using the third item while on cooldown gives a chat refusal and opens no screen.
		use(host, CullingModItems.TEAM_TELEPORT_3);
		assertTrue(TestHost.heard(host).contains("Teleport is on cooldown."));
		assertNull(screen());
	}

	/** Reasons of the last view sent to a player, by member name. */
	static Map<String, String> lastView(ServerPlayer viewer) {
		SimpleChannel channel = NetworkRegistry.channel(new ResourceLocation("culling", "teammate_teleport"));
		// Only deliveries addressed to the viewer are kept and the last one is taken; no delivery
		// at all makes get(-1) throw, and toMap throws if two members share a name.
		List<SimpleChannel.Delivery> sent = channel.deliveries().stream().filter(d -> d.recipients().contains(viewer)).collect(Collectors.toList());
		TeammateTeleportSystem.View view = (TeammateTeleportSystem.View) sent.get(sent.size() - 1).message();
		return view.members().stream().collect(Collectors.toMap(TeammateTeleportSystem.Member::name, TeammateTeleportSystem.Member::reason));
	}

	@Test
	void rosterShowsWhyEachTeammateCannotBeChosen() {
		ServerPlayer cara = TestHost.join("Cara");
		ServerPlayer dan = TestHost.join("Dan");
		ServerPlayer eli = TestHost.join("Eli");
		ServerPlayer finn = TestHost.join("Finn");
		// All four use the second Team Adder, so all four share roster 2.
		for (ServerPlayer player : List.of(cara, dan, eli, finn))
			use(player, CullingModItems.TEAM_ADDER_2);
		TestHost.ticks(12);
		// Each teammate is left in a different state, with Dan in creative, Eli offline and Finn
		// in combat, while Cara stays in survival and out of combat.
		survival(cara, finn);
		TestHost.type(TestHost.host(), "/gamemode creative Dan");
		TestHost.server().logout(eli);
		putInCombat(finn);
		use(cara, CullingModItems.TEAM_TELEPORT_2);
		// The view lists the three other members and not Cara herself, each with the reason
		// matching its state.
		assertEquals(Map.of("Dan", "Not in Survival", "Eli", "Offline", "Finn", "In Combat"), lastView(cara));

		// the viewer's own combat comes first; a player on no roster has no one to pick
		putInCombat(cara);
		use(cara, CullingModItems.TEAM_TELEPORT_2);
		// Finn's own In Combat reason is replaced too, so the viewer's reason overrides every
		// member's.
		assertEquals(Map.of("Dan", "You are In Combat.", "Eli", "You are In Combat.", "Finn", "You are In Combat."), lastView(cara));
		ServerPlayer loner = TestHost.join("Loner");
		use(loner, CullingModItems.TEAM_TELEPORT);
		// Loner used no Team Adder, yet a view is still sent to him, only an empty one; otherwise
		// lastView would throw.
		assertEquals(Map.of(), lastView(loner));
	}

	static void open(MenuType<?> type) {
		// The menu is built with a null extra-data argument, so each menu type here must open
		// without a buffer; the component is only the title.
		TestHost.host().m_5893_(new SimpleMenuProvider((id, inventory, player) -> type.create(id, inventory, null), Component.m_237113_("panel")));
	}

	@Test
	void eachTeamMenuOpensItsPanelListingTheRoster() {
		ServerPlayer host = TestHost.host();
		// Each of the four menu types is paired with the screen class the client must open for it.
		Map<MenuType<?>, Class<?>> screens = Map.of(CullingModMenus.TEAM_1_GU_IS.get(), Team1GUIsScreen.class, CullingModMenus.TEAM_2_GUI.get(),
				Team2GUIScreen.class, CullingModMenus.TEAM_3_GU_IS.get(), Team3GUIsScreen.class, CullingModMenus.TEAM_4_GU_IS.get(), Team4GUIsScreen.class);
		CullingModVariables.WorldVariables roster = CullingModVariables.WorldVariables.get(host.m_9236_());
		// For each screen class, the four member names it must draw are read from the world
		// variables.
		Map<Class<?>, Function<CullingModVariables.WorldVariables, List<String>>> names = Map.of(
				Team1GUIsScreen.class, w -> List.of(w.Team1Member1, w.T1M2, w.T1M3, w.T1M4),
				Team2GUIScreen.class, w -> List.of(w.Team2Member1, w.T2M2, w.T2M3, w.T2M4),
				Team3GUIsScreen.class, w -> List.of(w.Team3Member1, w.T3M2, w.T3M3, w.T3M4),
				Team4GUIsScreen.class, w -> List.of(w.Team4Member1, w.T4M2, w.T4M3, w.T4M4));
		screens.forEach((type, screenClass) -> {
			open(type);
			assertEquals(screenClass, screen().getClass());
			TestHost.ticks(1);
			// containsAll allows extra texts such as labels besides the four names.
			assertTrue(drawn().containsAll(names.get(screenClass).apply(roster)), drawn().toString());
			// Four children per panel, one row per member slot, as the panel test below relies on.
			assertEquals(4, screen().children().size());
			// Key code 256 is the GLFW Escape key; the panel must close on it.
			screen().keyPressed(256, 0, 0);
			assertNull(screen());
		});
	}

	@Test
	void teamPanelButtonsTeleportThroughTheirMessages() {
		ServerPlayer host = TestHost.host();
		ServerPlayer ivy = TestHost.join("Ivy");
		ServerPlayer jon = TestHost.join("Jon");
		// The host is added to rosters 3 and 4 before Ivy and Jon, so he takes row 1 of both
		// panels.
		use(host, CullingModItems.TEAM_ADDER_3);
		use(ivy, CullingModItems.TEAM_ADDER_3);
		use(host, CullingModItems.TEAM_ADDER_4);
		use(jon, CullingModItems.TEAM_ADDER_4);
		TestHost.ticks(12);
		survival(host, ivy, jon);
		// Ivy at x -300, Jon at x -200 and the host at x 10 are all apart, so each teleport shows
		// in the host's x.
		ivy.m_6034_(-300, 80, 40);
		jon.m_6034_(-200, 80, 40);
		host.m_6034_(10, 64, 10);
		TestHost.heard(host);

		// row 1 of panel 3 is Host himself; row 3 is an empty slot, marked unavailable
		open(CullingModMenus.TEAM_3_GU_IS.get());
		Screen panel = screen();
		// Row 1 is the host himself, so the click only sends a chat reply.
		click(panel.children().get(0));
		assertTrue(TestHost.heard(host).contains("thats you bro"));
		// A fresh GuiGraphics records what is drawn, so rendering with the mouse two pixels inside
		// a row captures that row's tooltip key.
		GuiGraphics hover = new GuiGraphics();
		AbstractWidget empty = panel.children().get(2);
		panel.render(hover, empty.m_252754_() + 2, empty.m_252907_() + 2, 0.0F);
		assertTrue(hover.texts().contains("gui.culling.team_3_gu_is.tooltip_unavailable2"), hover.texts().toString());

		// Ivy in combat: marked unavailable, and refused
		putInCombat(ivy);
		hover = new GuiGraphics();
		AbstractWidget ivyRow = panel.children().get(1);
		panel.render(hover, ivyRow.m_252754_() + 2, ivyRow.m_252907_() + 2, 0.0F);
		assertTrue(hover.texts().contains("gui.culling.team_3_gu_is.tooltip_unavailable1"), hover.texts().toString());
		click(ivyRow);
		assertTrue(TestHost.heard(host).contains("Cannot TP to player thats in combat!"));
		// The host is still at x 10, so the refused click moved nothing.
		assertEquals(10.0, host.m_20185_());

		endCombat(ivy);
		hover = new GuiGraphics();
		panel.render(hover, ivyRow.m_252754_() + 2, ivyRow.m_252907_() + 2, 0.0F);
		// The same panel, rendered again after combat ends, no longer shows the key, so
		// availability follows the current state without reopening.
		assertFalse(hover.texts().contains("gui.culling.team_3_gu_is.tooltip_unavailable1"));
		click(ivyRow);
		// Ivy's x is read after the click and the host must now share it.
		double ivyX = ivy.m_20185_();
		assertEquals(ivyX, host.m_20185_());
		assertEquals(400, host.m_36335_().remainingTicks(CullingModItems.TEAM_TELEPORT_3.get()));
		// The click went through CullingMod's shared packet handler as a Team3GUIsButtonMessage
		// from the host.
		assertTrue(CullingMod.PACKET_HANDLER.deliveries().stream().anyMatch(d -> d.message() instanceof Team3GUIsButtonMessage && d.sender() == host));
		// The panel closes one tick after the teleport, not at once.
		TestHost.ticks(1);
		assertNull(screen(), "the panel closes after a teleport");

		// panel 4: row 2 has no procedure; row 1 is Host himself
		open(CullingModMenus.TEAM_4_GU_IS.get());
		click(screen().children().get(1));
		assertEquals(ivyX, host.m_20185_(), "row 2 of panel 4 does nothing");
		click(screen().children().get(0));
		assertTrue(TestHost.heard(host).contains("thats you bro"));

		// the caller's own combat refuses and closes the panel
		host.m_6034_(10, 64, 10);
		putInCombat(host);
		open(CullingModMenus.TEAM_3_GU_IS.get());
		click(screen().children().get(1));
		assertTrue(TestHost.heard(host).contains("You're in Combat!"));
		assertEquals(10.0, host.m_20185_());
		TestHost.ticks(1);
		assertNull(screen());
		// Combat is ended because the server is shared, so later tests start with the host out of
		// combat.
		endCombat(host);
	}
}
