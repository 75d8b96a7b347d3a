/*
 * Tests Kashimo's vow around Mythical Beast Amber (MBA), his lightning, and how a death just after
 * MBA is announced. The kashimo helper builds a duel, selects the character and waits 12 ticks.
 * Each test then sets cursed energy fields or skill tags, applies the MBA effect or runs an attack
 * procedure. It compares energy, health, spawn results, combat state or chat with the expected
 * values.
 */
package net.mcreator.culling;

import static net.mcreator.culling.BindingVowTest.culling;
import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.VowHanamiIshigoriJogoTest.curse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.jujutsucraft.procedures.LightningStrikeProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SelectKashimoProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Kashimo's vow, lightning and the MBA death attribution. */
class VowKashimoTest {
	static ServerPlayer kashimo(String name, String enemyName, double x) {
		ServerPlayer[] duel = VowHanamiIshigoriJogoTest.duel(name, enemyName, x);
		SelectKashimoProcedure.execute(duel[0].m_9236_(), 0, 0, 0, duel[0]);
		TestHost.ticks(12);
		return duel[0];
	}

	@Test
	void mbaGivesOverflowEnergyLocksWeaponsAndKeepsItsHand() {
		ServerPlayer kashimo = kashimo("Kashimo", "Opponent", 0);
		ServerPlayer opponent = TestHost.player("Opponent");
		// Selecting Kashimo completes the falling blossom emotion mastery advancement.
		assertTrue(kashimo.m_8960_().m_135996_(TestHost.server().m_129889_().m_136041_(new ResourceLocation("jujutsucraft:mastery_falling_blossom_emotion"))).m_8193_());
		jjc(kashimo).PlayerCursePowerMAX = 2000;
		jjc(kashimo).PlayerCursePower = 1500;
		double change = jjc(kashimo).PlayerCursePowerChange;

		kashimo.m_7292_(new MobEffectInstance(effect("jujutsucraft:mythical_beast_amber_effect"), 1200, 0));
		TestHost.ticks(1);
		// From 1500 of a 2000 maximum, MBA adds 1000. Power becomes 2500, and
		// PlayerCursePowerChange falls by the 500 that is above the maximum.
		assertEquals(change - 500, jjc(kashimo).PlayerCursePowerChange, 0.001);
		assertEquals(2500, jjc(kashimo).PlayerCursePower, 0.001, "1000 CE added, 500 above the maximum kept as overflow");

		// A weapon cannot hit during MBA
		kashimo.m_21008_(InteractionHand.MAIN_HAND, VowHigurumaTest.item("jujutsucraft:sword_black"));
		float health = opponent.m_21223_();
		kashimo.m_5706_(opponent);
		// Health is compared exactly, so a sword hit during MBA must deal nothing.
		assertEquals(health, opponent.m_21223_());

		// The MBA hand item cannot be dropped
		ItemStack hand = VowHigurumaTest.item("jujutsucraft:mythical_beast_amber_helmet");
		// The effect_item and hand tags mark the stack as the MBA hand. Spawning it as a ground
		// item returns false.
		hand.m_41784_().m_128379_("effect_item", true);
		hand.m_41784_().m_128379_("hand", true);
		ItemEntity dropped = new ItemEntity(kashimo.m_9236_(), 0, 64, 0, hand);
		assertFalse(kashimo.m_9236_().m_7967_(dropped));
	}

	@Test
	void legitimateSixEyesAddsEnergyDuringMbaEvenWhileItsEffectIsOff() {
		ServerPlayer kashimo = kashimo("Hajime", "Foe", 300);
		// Six Eyes is unlocked through the normal path first, so it still counts as legitimate
		// after its effect is removed below.
		VowGetoKenjakuTest.unlockSixEyes(kashimo);
		jjc(kashimo).PlayerCursePowerMAX = 2000;
		kashimo.m_7292_(new MobEffectInstance(effect("jujutsucraft:mythical_beast_amber_effect"), 1200, 0));
		TestHost.ticks(2);
		// The Six Eyes effect is taken off; SixEyesSystem puts it back on its next tenth tick, after
		// the MBA bonus has looked for legitimate Six Eyes
		kashimo.m_21195_(effect("jujutsucraft:six_eyes"));
		jjc(kashimo).PlayerCursePower = 100;
		TestHost.ticks(10);
		// Over ten ticks the MBA bonus raises 100 CE to 110, even while the effect is briefly
		// missing.
		assertEquals(110, jjc(kashimo).PlayerCursePower, 0.001);
	}

	@Test
	void skill705LightningDealsThirtyPercentMore() {
		ServerPlayer kashimo = kashimo("Panda", "Struck", -300);
		ServerPlayer first = TestHost.player("Struck");
		ServerPlayer second = TestHost.join("Bystander");
		// The bystander joins team2, the same enemy team as Struck.
		TestHost.type(TestHost.host(), "/team join team2 Bystander");
		second.m_6034_(-295, 64, 40);
		kashimo.getPersistentData().m_128347_("Damage", 4);
		kashimo.getPersistentData().m_128347_("Range", 2);
		kashimo.getPersistentData().m_128347_("skill", 705);
		// Damage 4, Range 2, skill 705 and effect 1 in Kashimo's persistent data drive both
		// procedures below.
		kashimo.getPersistentData().m_128347_("effect", 1);

		float before = second.m_21223_();
		RangeAttackProcedure.execute(kashimo.m_9236_(), -295, 64, 40, kashimo);
		float plain = before - second.m_21223_();
		before = first.m_21223_();
		LightningStrikeProcedure.execute(kashimo.m_9236_(), -295, 64, 0, kashimo);
		assertTrue(plain > 0);
		// The lightning strike must deal 1.3 times the range attack's damage; a plain loss of 4
		// becomes 5.2.
		assertEquals(plain * 1.3f, before - first.m_21223_(), 0.01);
	}

	@Test
	void dyingAsMbaEndsIsACombatDeath() {
		ServerPlayer kashimo = kashimo("Kashi", "Sniper", 900);
		ServerPlayer sniper = TestHost.player("Sniper");
		sniper.m_6034_(940, 64, 0); // too far for a hit to start combat
		TestHost.ticks(12);
		assertFalse(culling(kashimo).InCombat);
		kashimo.m_7292_(new MobEffectInstance(effect("jujutsucraft:mythical_beast_amber_effect"), 30, 0));
		TestHost.ticks(1);
		kashimo.m_6469_(curse(sniper), 1);
		// At 40 blocks, the long-range curse hit leaves Kashimo out of combat before the MBA ends.
		assertFalse(culling(kashimo).InCombat);
		TestHost.heard(sniper);

		// The MBA runs out and jujutsucraft takes the user's life
		TestHost.ticks(30);
		assertFalse(kashimo.m_21023_(effect("jujutsucraft:mythical_beast_amber_effect")));
		// Once the MBA has run out, health is set to zero to cause the death that the message must
		// report.
		kashimo.m_21153_(0);
		TestHost.ticks(5);
		// Any line that starts with the combat-death text for Kashi is accepted.
		assertTrue(TestHost.heard(sniper).stream().anyMatch(line -> line.equals("Kashi HAS DIED IN COMBAT! ") || line.startsWith("Kashi HAS DIED IN COMBAT!")),
				"announced as a combat death");
	}
}
