/*
 * Plays one game with Host as Nanami and Bob, and walks the perk roll through its life: the roll
 * shortly after the start, the menu, a confirmed reroll, unlocks by grade and mastery, operator
 * commands, revival toggles and refusal In Combat. The tests run in order and each one builds on
 * the state the earlier ones left, such as the rerolls left and which slots are unlocked. The
 * first test records in claimRoll whether slot 1 drew potential_man; usualRoll then skips every
 * later test, because their expected unlocks and rerolls assume the usual roll.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Perk roll, unlocks, the Character & Perks menu, rerolls, the operator commands and the revival
 * toggles, in one game played from its start; the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PerkTest {
	/** Slot 1 drew potential_man, which is claimed rather than unlocked; the tests after the roll follow the usual roll. */
	private static boolean claimRoll;

	@BeforeAll
	static void boot() {
		// With no arguments Bob joins team 2, and the game is started with serial 1.
		PerkPlay.startGame();
	}

	@BeforeEach
	void usualRoll() {
		// claimRoll is still false when the first test runs, so only the tests after the roll can
		// be skipped.
		assumeFalse(claimRoll, "slot 1 drew potential_man");
	}

	private static CullingPerkRules.State state() {
		return CullingPerkSystem.state(TestHost.host());
	}

	private static String title(String id) {
		return CullingPerkCatalog.get(id).title();
	}

	/** A perk card shows the title without its owner: "Water Barrier". */
	private static String card(String id) {
		// Cuts after the first "'s ": for "Owner's Water Barrier", indexOf gives 5, plus 3 is 8,
		// leaving "Water Barrier".
		return title(id).substring(title(id).indexOf("'s ") + 3);
	}

	@Test
	@Order(1)
	void threePerksAreRolledShortlyAfterTheGameStarts() {
		ServerPlayer host = TestHost.host();
		// startGame returns right as the game starts, so this check falls inside that first
		// 40-tick window.
		assertNull(state(), "no roll in the first 40 ticks of a new game");
		TestHost.ticks(80);
		CullingPerkRules.State state = state();
		assertNotNull(state);
		// The flag is set before the checks below so that a potential_man roll skips the later
		// tests even if one of those checks fails.
		claimRoll = state.slots().get(0).equals("potential_man");
		assertEquals("nanami", state.character());
		assertEquals("B", state.tier());
		// Three distinct ids means the roll holds no duplicate perk.
		assertEquals(3, state.slots().stream().distinct().count());
		assertEquals(0, state.milestones());
		assertEquals(1, state.rerolls());
		assertEquals(1, TestHost.heard(host).stream()
				.filter("Your three perks have been determined. You have 1 perk reroll. Open the Perks menu to view them."::equals).count());
		// Another 40 ticks must leave the state equal, so the roll is done only once.
		TestHost.ticks(40);
		assertEquals(state, state(), "the roll is kept");
		// drawn reads the text of the last rendered GUI frame, here the HUD.
		assertEquals(3, PerkPlay.drawn().stream().filter("LOCK"::equals).count(), "the HUD shows three locked perks");
	}

	@Test
	@Order(2)
	void keyPOpensTheMenuWithCharacterPerksAndIndex() {
		CullingPerkRules.State state = state();
		PerkPlay.press("Character & Perks");
		TestHost.ticks(2);
		assertInstanceOf(CullingPerkClient.MenuScreen.class, PerkPlay.mc().f_91080_);
		assertTrue(PerkPlay.drawn().containsAll(List.of("CHARACTER", "PERKS")));

		PerkPlay.click("PERKS");
		List<String> perks = PerkPlay.drawn();
		for (String id : state.slots())
			assertTrue(String.join(" ", perks).contains(card(id).split(" ")[0]), id + " " + perks);
		assertTrue(perks.containsAll(List.of("Rerolls: 1 / 2", "LOCKED", "Grade 1", "Special Grade", "7,000 mastery")), perks.toString());

		PerkPlay.click("Back");
		PerkPlay.click("CHARACTER");
		List<String> character = PerkPlay.drawn();
		assertTrue(character.containsAll(List.of("NANAMI", "Grade", "Grade 2", "Tier", "B", "Max health", "Speed", "No additional binding vows.")),
				character.toString());

		PerkPlay.click("Index");
		TestHost.ticks(2);
		List<String> index = PerkPlay.drawn();
		assertTrue(index.containsAll(List.of("INDEX", "B TIER", "S TIER", "Nanami — B Tier", "Host", "Base stats", "Max CE: 5,000")), index.toString());
		PerkPlay.click("Perks");
		assertTrue(PerkPlay.drawn().containsAll(List.of("Water Barrier", "The ocean rises to protect its own.")), PerkPlay.drawn().toString());
		PerkPlay.click("Weapons");
		assertInstanceOf(CullingWeaponIndexScreen.class, PerkPlay.mc().f_91080_);
		// Requires a line such as "Damage  B  3/5": a grade letter D to S and a rating from 1 to 5
		// out of 5.
		assertTrue(PerkPlay.drawn().stream().anyMatch(text -> text.matches("Damage +[DCBAS] +[1-5]/5")), PerkPlay.drawn().toString());

		PerkPlay.mc().m_91152_(null);
		// /CZperks with no arguments must open the same menu as the key.
		TestHost.type(TestHost.host(), "/CZperks");
		TestHost.ticks(2);
		assertInstanceOf(CullingPerkClient.MenuScreen.class, PerkPlay.mc().f_91080_, "/CZperks opens the same menu");
		PerkPlay.mc().m_91152_(null);
	}

	@Test
	@Order(3)
	void aConfirmedRerollReplacesOneLockedSlotUntilNoneRemain() {
		CullingPerkRules.State before = state();
		PerkPlay.press("Character & Perks");
		TestHost.ticks(2);
		PerkPlay.click("PERKS");
		// click picks the first active "Reroll" button, which belongs to slot 1; the first click
		// asks for confirmation and the second one, on the confirm screen, carries it out.
		PerkPlay.click("Reroll");
		assertTrue(PerkPlay.drawn().contains("REROLL THIS PERK?"));
		PerkPlay.click("Reroll");
		TestHost.ticks(3);
		CullingPerkRules.State after = state();
		// The new perk is none of the three before, slots 2 and 3 stay as they were, the one
		// reroll is spent (1 to 0) and the revision goes up by exactly one.
		assertNotEquals(before.slots().get(0), after.slots().get(0));
		assertFalse(before.slots().contains(after.slots().get(0)));
		assertEquals(before.slots().subList(1, 3), after.slots().subList(1, 3));
		assertEquals(0, after.rerolls());
		assertEquals(before.revision() + 1, after.revision());
		assertTrue(PerkPlay.drawn().contains("Rerolls: 0 / 2"), PerkPlay.drawn().toString());
		// The Reroll buttons stay on screen but none is active.
		assertTrue(PerkPlay.labels().contains("Reroll") && PerkPlay.mc().f_91080_.children().stream()
				.filter(w -> w.m_6035_().getString().equals("Reroll")).noneMatch(w -> w.isActiveHost()), "no reroll left");

		TestHost.ticks(5);
		// Sent with the current roll and revision, the request is still refused because no rerolls
		// are left.
		CullingPerkNetwork.reroll(1, after.roll(), after.revision());
		TestHost.ticks(2);
		assertEquals(after, state(), "a request without rerolls changes nothing");
		// A request carrying the old roll and revision is refused as well.
		CullingPerkNetwork.reroll(1, before.roll(), before.revision());
		TestHost.ticks(2);
		assertEquals(after, state());
		PerkPlay.mc().m_91152_(null);
	}

	@Test
	@Order(4)
	void gradeOneAndMasteryUnlockTheirSlots() {
		ServerPlayer host = TestHost.host();
		CullingPerkRules.State before = state();
		TestHost.heard(host);
		// Grade 1 unlocks only slot 1 and gives back a reroll, so the count goes from 0 to 1.
		TestHost.type(host, "/advancement grant Host only jujutsucraft:sorcerer_grade_1");
		CullingPerkRules.State after = state();
		assertTrue(after.unlocked(0) && !after.unlocked(1) && !after.unlocked(2));
		assertEquals(1, after.rerolls());
		assertTrue(TestHost.heard(host).contains("Perk unlocked: " + title(before.slots().get(0)) + ". +1 perk reroll"));
		assertTrue(CullingPerkSystem.hasPerk(host, before.slots().get(0)));

		// an unlocked slot cannot be rerolled, and no reroll is spent
		TestHost.ticks(5);
		// Slot 1 is now unlocked, so the request must leave the state unchanged, reroll count
		// included.
		CullingPerkNetwork.reroll(0, after.roll(), after.revision());
		TestHost.ticks(2);
		assertEquals(after, state());

		// 7,000 is the mastery threshold: 6,999 leaves slot 3 locked and 7,000 unlocks it; each
		// value is given 21 ticks to take effect.
		host.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v -> v.PlayerTechniqueUsedNumber = 6999);
		TestHost.ticks(21);
		assertFalse(state().unlocked(2));
		host.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v -> v.PlayerTechniqueUsedNumber = 7000);
		TestHost.ticks(21);
		assertTrue(state().unlocked(2));
		// The count stays at 1: unlocking slot 3 adds no reroll.
		assertEquals(1, state().rerolls(), "only the first slot grants a reroll");
		assertTrue(TestHost.heard(host).contains("Perk unlocked: " + title(before.slots().get(2))));
	}

	@Test
	@Order(5)
	void operatorsGiveUnlockAndEnroll() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		String kept = state().slots().get(0);
		// The pool excludes Host's current perks, so the first entry is a perk Host does not yet
		// hold.
		String give = CullingPerkRules.pool("nanami", "B", state().slots(), false).get(0);
		TestHost.heard(host);
		TestHost.type(host, "/CZperks give Host 2 " + give);
		assertEquals(give, state().slots().get(1));
		assertTrue(state().unlocked(1));
		List<String> heard = TestHost.heard(host);
		assertTrue(heard.contains("Slot 2: " + title(give) + " unlocked."), heard.toString());
		assertTrue(heard.contains("Replaced perk slot 2 with " + give + " for 1 player(s)."), heard.toString());

		// Four refused gives, whose replies come back in this order: the same perk again, slot 1's
		// perk into slot 3, potential_man outside slot 1, and an unknown id.
		TestHost.type(host, "/CZperks give Host 2 " + give);
		TestHost.type(host, "/CZperks give Host 3 " + kept);
		TestHost.type(host, "/CZperks give Host 2 potential_man");
		TestHost.type(host, "/CZperks give Host 2 no_such_perk");
		assertEquals(List.of("Host: this perk is already unlocked in slot 2.", "Host: already has this perk in slot 1.",
				"Potential Man must be placed in slot 1.", "Unknown perk: no_such_perk. Use Tab to see perk IDs."), TestHost.heard(host));

		// Bob was drafted too and has his own roll; a non-operator cannot use the admin branches
		TestHost.type(bob, "/CZperks give Bob 1 " + give);
		assertFalse(CullingPerkSystem.hasPerk(bob, give));
		TestHost.type(host, "/CZperks enroll Bob");
		assertTrue(TestHost.heard(host).contains("Enrolled 1 player(s); existing rolls were preserved."));
		CullingPerkRules.State bobs = CullingPerkSystem.state(bob);
		assertNotNull(bobs);
		// Unlock takes a 1-based slot: 3 unlocks index 2 and leaves Bob's perks unchanged.
		TestHost.type(host, "/CZperks unlock Bob 3");
		assertTrue(CullingPerkSystem.state(bob).unlocked(2));
		assertEquals(bobs.slots(), CullingPerkSystem.state(bob).slots());
	}

	@Test
	@Order(6)
	void revivalPerksAreToggledFromTheirCardAndReported() {
		ServerPlayer host = TestHost.host();
		// Slot 2 now holds six_eyes_awakening, which the status line reports as unlocked, enabled
		// and not spent.
		TestHost.type(host, "/CZperks give Host 2 six_eyes_awakening");
		TestHost.heard(host);
		TestHost.type(host, "/CZrevivalstatus");
		String status = TestHost.heard(host).get(0);
		assertTrue(status.startsWith("Revival checks v3 | In Combat: false | "), status);
		assertTrue(status.contains("Awakening unlocked: true | enabled: true | spent: false"), status);
		assertTrue(status.endsWith("next revival: none"), status);

		PerkPlay.press("Character & Perks");
		TestHost.ticks(2);
		PerkPlay.click("PERKS");
		// Clicking the card itself turns the revival perk off; a second click after a short wait
		// turns it back on.
		PerkPlay.click(card("six_eyes_awakening"));
		TestHost.ticks(2);
		assertFalse(RevivalPerkSystem.isEnabled(host, "six_eyes_awakening"));
		assertTrue(host.receivedMessages().contains(title("six_eyes_awakening") + " disabled."), host.receivedMessages().toString());
		TestHost.ticks(5);
		PerkPlay.click(card("six_eyes_awakening"));
		TestHost.ticks(2);
		assertTrue(RevivalPerkSystem.isEnabled(host, "six_eyes_awakening"));
		assertTrue(TestHost.heard(host).contains(title("six_eyes_awakening") + " enabled."));
		PerkPlay.mc().m_91152_(null);
	}

	@Test
	@Order(7)
	void rerollsAreRefusedInCombat() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		// settle puts every player in survival again before the combat call.
		PerkPlay.settle();
		// Bob is placed two blocks beside Host before his call puts Host In Combat.
		bob.m_6021_(host.m_20185_() + 2, host.m_20186_(), host.m_20189_());
		host.m_6469_(host.m_269291_().m_269075_(bob), 1.0F);
		assertTrue(CullingPerkSystem.inCombat(host));
		CullingPerkRules.State before = state();
		TestHost.ticks(5);
		// Host still has one reroll from the grade 1 unlock, so this request is refused only
		// because Host is In Combat.
		CullingPerkNetwork.reroll(1, before.roll(), before.revision());
		TestHost.ticks(2);
		assertEquals(before, state());
		PerkPlay.press("Character & Perks");
		TestHost.ticks(2);
		PerkPlay.click("PERKS");
		assertTrue(PerkPlay.drawn().contains("Rerolling is unavailable In Combat"), PerkPlay.drawn().toString());
		PerkPlay.mc().m_91152_(null);
	}
}
