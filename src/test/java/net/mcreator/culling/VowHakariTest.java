package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.BindingVowTest.openDomain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.jujutsucraft.procedures.SelectHakariProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Hakari's vow, stun fix and the Jackpot RCT cap. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VowHakariTest {
	static boolean hudShows(String text) {
		return Minecraft.m_91087_().lastGui.texts().stream().anyMatch(line -> line.contains(text));
	}

	@Test
	@Order(1)
	void jackpotNeedsAnEnemyInTheDomainAndANewRoundResetsIt() {
		ServerPlayer hakari = TestHost.host();
		ServerPlayer enemy = TestHost.join("Enemy");
		TestHost.ticks(20);
		SelectHakariProcedure.execute(hakari.m_9236_(), 0, 0, 0, hakari);
		hakari.m_6034_(0, 64, 0);
		enemy.m_6034_(50, 64, 0);
		VowSukunaGojoTest.enemies(hakari, "team1", enemy, "team2");
		TestHost.ticks(12);
		assertTrue(BindingVowContext.isActive(hakari));
		MobEffect jackpot = effect("jujutsucraft:jackpot");

		// The domain opens with nobody inside: the Jackpot is refused
		openDomain(hakari, false);
		assertFalse(hakari.m_7292_(new MobEffectInstance(jackpot, 600, 0)));
		// An enemy walks in: the Jackpot lands and the HUD shows the Jackpot round
		enemy.m_6034_(10, 64, 0);
		assertTrue(hakari.m_7292_(new MobEffectInstance(jackpot, 600, 0)));
		TestHost.ticks(2);
		assertTrue(hudShows("JACKPOT ROUND"));

		// Round 1 begins (the teams stayed stable for 40 t): BindingVowState resets Hakari
		TestHost.ticks(40);
		assertTrue(BestOfThreeSystem.isBestOfThreeRoundActive(hakari) || BestOfThreeSystem.isEliminationRoundActive(hakari));
		assertFalse(hakari.m_21023_(jackpot), "the Jackpot does not carry into the new round");
		assertTrue(hudShows("PRE-JACKPOT"));

		// The enemy leaves: the domain ends after 60 empty ticks
		MobEffect domain = effect("jujutsucraft:domain_expansion");
		TestHost.heard(hakari);
		enemy.m_6034_(60, 64, 0);
		TestHost.ticks(50);
		assertTrue(hakari.m_21023_(domain));
		TestHost.ticks(15);
		assertFalse(hakari.m_21023_(domain));
		assertTrue(TestHost.heard(hakari).contains("Jackpot failed: no enemy entered your domain."));
		assertTrue(hakari.m_21023_(effect("culling:domain_expansion_cooldown")), "a failed domain has its cooldown");
	}

	@Test
	@Order(2)
	void rctAfterTheJackpotLocksThePostJackpotSkills() {
		ServerPlayer hakari = TestHost.host();
		ServerPlayer enemy = TestHost.player("Enemy");
		enemy.m_6034_(5, 64, 0);
		TestHost.type(hakari, "/effect clear Host culling:domain_expansion_cooldown");
		openDomain(hakari, false);
		assertTrue(hakari.m_7292_(new MobEffectInstance(effect("jujutsucraft:jackpot"), 20, 0)));
		// the RCT taken during the Jackpot is capped at amplifier 2
		hakari.m_7292_(new MobEffectInstance(effect("jujutsucraft:reverse_cursed_technique"), 10, 5));
		assertEquals(2, hakari.m_21124_(effect("jujutsucraft:reverse_cursed_technique")).m_19564_());
		TestHost.ticks(25);
		assertFalse(hakari.m_21023_(effect("jujutsucraft:jackpot")));

		// RCT pressed once the Jackpot has ended: POST-JACKPOT, and its skills are cancelled
		hakari.getPersistentData().m_128379_("PRESS_M", true);
		hakari.m_7292_(new MobEffectInstance(effect("jujutsucraft:reverse_cursed_technique"), 40, 0));
		TestHost.ticks(2);
		assertTrue(hudShows("POST-JACKPOT"));
		hakari.getPersistentData().m_128347_("skill", 2906);
		TestHost.ticks(1);
		assertEquals(-49, hakari.getPersistentData().m_128459_("skill"));
		assertFalse(hakari.m_7292_(new MobEffectInstance(effect("jujutsucraft:jackpot"), 600, 0)));

		// The domain in which the Jackpot was earned ends without a domain cooldown
		hakari.m_21195_(effect("jujutsucraft:domain_expansion"));
		TestHost.ticks(5);
		assertFalse(hakari.m_21023_(effect("culling:domain_expansion_cooldown")));
	}

	@Test
	@Order(3)
	void anEndlessStunIsTakenOffHakari() {
		ServerPlayer hakari = TestHost.host();
		MobEffect stun = effect("jujutsucraft:stun");
		hakari.getPersistentData().m_128347_("skill", -900);
		hakari.m_7292_(new MobEffectInstance(stun, 1000, 0));
		TestHost.ticks(100);
		assertTrue(hakari.m_21023_(stun), "a long stun is kept up to 120 t");
		TestHost.ticks(25);
		assertFalse(hakari.m_21023_(stun));
		assertEquals(-49, hakari.getPersistentData().m_128459_("skill"), "the stuck stun state is reset");
	}
}
