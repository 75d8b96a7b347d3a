/*
 * Drives Yuji's vow through a test server in one sequence. Before PerkPlay.startGame a Sukuna
 * finger is refused and the held count stays at 1. After the game starts, the grade cap is turned
 * off and the special-grade advancement is granted, which hands him a finger. Eating it counts 1/1
 * and removes him from his JJALM party, and a second finger is refused at that limit. Sukuna
 * activation is then refused outside combat or danger.
 */
package net.mcreator.culling;

import static net.mcreator.culling.VowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.jujutsucraft.procedures.SelectItadoriProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** Yuji's vow: Sukuna fingers after the game start, at special grade, out of combat, up to his team's size; Sukuna once per round. */
class YujiTest {
	private static List<String> eatFinger(ServerPlayer yuji) {
		// The result of this first heard call is dropped, so lines said before the eat attempt are
		// kept out of the list read after the ticks.
		TestHost.heard(yuji);
		yuji.f_8941_.m_6261_(yuji, yuji.m_9236_(), yuji.m_21205_(), InteractionHand.MAIN_HAND);
		TestHost.ticks(33);
		return TestHost.heard(yuji);
	}

	@Test
	void fingersAfterTheStartUpToTheTeamSize() {
		ServerPlayer early = TestHost.host();
		SelectItadoriProcedure.execute(early.m_9236_(), 0, 0, 0, early);
		op("/give Host jujutsucraft:sukuna_finger 1");
		assertTrue(eatFinger(early).contains("Sukuna fingers cannot be consumed before the game starts."));
		assertEquals(1, early.m_21205_().m_41613_());

		PerkPlay.startGame();
		ServerPlayer yuji = TestHost.host();
		SelectItadoriProcedure.execute(yuji.m_9236_(), 0, 0, 0, yuji);
		op("/clear Host");
		op("/gamemode survival Host");
		op("/CZGradeCap off"); // the game starts with the grade cap on
		op("/advancement grant Host only jujutsucraft:sorcerer_grade_special");
		// One tick lets the reward for the granted advancement run before the chat is checked.
		TestHost.ticks(1);
		assertTrue(TestHost.heard(yuji).contains("You reached Special Grade and received a Sukuna finger."));
		com.jujutsualm.party.PartyManager parties = com.jujutsualm.party.PartyManager.get(yuji.m_20194_());
		// He must be in a party before eating so the following checks can see the finger take him
		// out of it.
		if (!parties.isInParty(yuji.m_20148_()))
			parties.createParty(yuji);
		List<String> heard = eatFinger(yuji);
		assertTrue(heard.contains("Finger consumed: 1/1"), heard.toString());
		assertTrue(yuji.m_21205_().m_41619_(), "the finger is eaten");
		assertTrue(heard.contains("You have left your JJALM party. Friendly fire now works both ways."));
		assertTrue(!parties.isInParty(yuji.m_20148_()));
		op("/give Host jujutsucraft:sukuna_finger 1");
		// Because the count already reads 1/1, this finger is refused and stays held.
		assertTrue(eatFinger(yuji).contains("Yuji has reached the whole-game finger limit of 1."));
		assertEquals(1, yuji.m_21205_().m_41613_());
		// Sukuna: only in combat or danger, once per round
		yuji.getPersistentData().m_128347_("skill", 2119);
		// This test sets up no combat or danger, so the activation read on this tick is refused.
		TestHost.ticks(1);
		assertTrue(TestHost.heard(yuji).contains("Sukuna can only be activated while in Danger or Combat."));
	}
}
