/*
 * Covers Higuruma's court domain and the trial, verdict and sword that follow from it. The
 * higuruma helper builds a duel, selects the character and waits 12 ticks; press taps a key for
 * one tick. The judgment helper ends the current court and clears the domain cooldown through the
 * host's command. It then reopens the court and casts the native Judgment, skill 2719, inside it.
 * Tests open a court with skill_domain 27 and read the domain timer, combat cooldown, chat, HUD
 * text, sounds and effects, following a trial from selection through two rounds to confiscation.
 * Other tests check the token, sword and cooldown rules that apply after a verdict.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.BindingVowTest.openDomain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.jujutsucraft.procedures.SelectHigurumaProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Higuruma's vows: court, trial, Judgment limit, confiscation, sword, cooldowns. */
class VowHigurumaTest {
	/**
	 * Looks the item up by its registry id and wraps it in a one-item stack.
	 */
	static ItemStack item(String id) {
		return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
	}

	static ServerPlayer higuruma(String name, String enemyName, double x) {
		ServerPlayer[] duel = VowHanamiIshigoriJogoTest.duel(name, enemyName, x);
		SelectHigurumaProcedure.execute(duel[0].m_9236_(), 0, 0, 0, duel[0]);
		TestHost.ticks(12);
		return duel[0];
	}

	@Test
	void theCourtLocksEveryoneInsideAndANativeJudgmentOpensATrial() {
		ServerPlayer higuruma = higuruma("Higuruma", "Defendant", 0);
		// The defendant is fetched by name because the helper returns only Higuruma.
		ServerPlayer defendant = TestHost.player("Defendant");
		TestHost.ticks(40); // round 1 begins first (a new round would end a trial)
		higuruma.getPersistentData().m_128347_("skill_domain", 27);
		openDomain(higuruma, false);
		TestHost.ticks(2);
		MobEffectInstance timer = higuruma.m_21124_(effect("culling:domain"));
		assertNotNull(timer);
		// Two ticks after the court opens, the timer's remaining duration lies in (230, 240],
		// which matches a 240-tick court.
		assertTrue(timer.m_19557_() <= 240 && timer.m_19557_() > 230, "court lasts 240 t: " + timer.m_19557_());
		// Entering the court gives the defendant the combat cooldown effect at amplifier 2.
		assertEquals(2, defendant.m_21124_(effect("jujutsucraft:cooldown_time_combat")).m_19564_());

		// Melee inside the court is cancelled
		float health = higuruma.m_21223_();
		defendant.m_5706_(higuruma);
		higuruma.m_6469_(higuruma.m_269291_().m_269075_(defendant), 3);
		// Health is compared exactly, because the cancelled hit must take nothing.
		assertEquals(health, higuruma.m_21223_());

		// the native Judgment (2719) is turned into a trial with a random enemy inside
		TestHost.heard(defendant);
		higuruma.getPersistentData().m_128347_("skill", 2719);
		// Applying the technique effect returns false because the native cast becomes a trial. The
		// selection message reaches the defendant two ticks later.
		assertFalse(higuruma.m_7292_(new MobEffectInstance(effect("jujutsucraft:cursed_technique"), 40, 0)));
		TestHost.ticks(2);
		assertTrue(TestHost.heard(defendant).contains("Judgment: Defendant has been selected as the defendant."));
		assertTrue(HigurumaTrialSystem.isRunning(higuruma));

		// the court ends, the Judgment is spent; a second is allowed, a third is refused
		judgment(higuruma);
		List<String> heard = TestHost.heard(defendant);
		assertTrue(heard.contains("The domain ended. Judgment spent."));
		assertTrue(heard.contains("Judgment: Defendant has been selected as the defendant."));
		TestHost.heard(higuruma);
		judgment(higuruma);
		assertTrue(TestHost.heard(higuruma).contains("You have used both Judgments this round."));
		// After two Judgments in a round, skill 2719 is also reported disabled for domain 27.
		assertFalse(VowSukunaGojoTest.abilityEnabled(higuruma, 27, 2719));
	}

	/** Ends the court, opens a new one (the operator clears the domain cooldown) and casts the native Judgment in it. */
	static void judgment(ServerPlayer higuruma) {
		// Removing the domain effect ends the court. The cooldown that follows is then cleared so
		// the next court can open at once.
		higuruma.m_21195_(effect("jujutsucraft:domain_expansion"));
		TestHost.ticks(2);
		TestHost.type(TestHost.host(), "/effect clear " + higuruma.m_6302_() + " culling:domain_expansion_cooldown");
		openDomain(higuruma, false);
		TestHost.ticks(2);
		higuruma.getPersistentData().m_128347_("skill", 2719);
		higuruma.m_7292_(new MobEffectInstance(effect("jujutsucraft:cursed_technique"), 40, 0));
		TestHost.ticks(2);
	}

	/**
	 * Holds the key for one tick and waits one tick after the release, so two taps in a row stay
	 * separate.
	 */
	static void press(net.minecraft.client.KeyMapping key) {
		key.press();
		TestHost.ticks(1);
		key.release();
		TestHost.ticks(1);
	}

	@Test
	void aTrialRunsTwoRoundsWithItsHudAndEndsInAVerdict() {
		ServerPlayer judge = TestHost.host();
		ServerPlayer accused = TestHost.join("Accused");
		TestHost.ticks(20);
		VowSukunaGojoTest.enemies(judge, "team3", accused, "team4");
		SelectHigurumaProcedure.execute(judge.m_9236_(), 0, 0, 0, judge);
		judge.m_6034_(-600, 64, 0);
		accused.m_6034_(-595, 64, 0);
		// The accused carries sword_black, the weapon the verdict confiscates at the end.
		accused.m_150109_().m_36054_(item("jujutsucraft:sword_black"));
		TestHost.ticks(45); // round 1 begins first (a new round would end the trial)
		judge.getPersistentData().m_128347_("skill_domain", 27);
		openDomain(judge, false);
		TestHost.ticks(2);
		judge.getPersistentData().m_128347_("skill", 2719);
		judge.m_7292_(new MobEffectInstance(effect("jujutsucraft:cursed_technique"), 40, 0));
		TestHost.ticks(2);
		// The HUD text list is passed as the failure message, so a mismatch shows what was on
		// screen.
		assertTrue(VowHakariTest.hudShows("Get ready"), Minecraft.m_91087_().lastGui.texts().toString());

		net.minecraft.client.KeyMapping change = net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings.KEY_CHANGE_TECHNIQUE;
		net.minecraft.client.KeyMapping start = net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings.KEY_START_TECHNIQUE;
		// Round 1: Higuruma stays silent, and so does the defendant (no answer): a match
		TestHost.ticks(160);
		assertTrue(VowHakariTest.hudShows("Round 1/2"), Minecraft.m_91087_().lastGui.texts().toString());
		press(start);
		TestHost.ticks(200);
		// Round 2: Higuruma denies, the defendant is silent: one match in two rounds
		TestHost.ticks(200);
		assertTrue(VowHakariTest.hudShows("Round 2/2"), Minecraft.m_91087_().lastGui.texts().toString());
		// The change tap before start turns Higuruma's round-2 answer into DENIAL in the messages
		// checked below. Round 1, answered with start alone, reads SILENCE.
		press(change);
		press(start);
		// 450 ticks are left for the last round and the verdict. The accused must hear both round
		// lines, and the guillotine sound must play in the accused's level.
		TestHost.ticks(450);
		List<String> heard = TestHost.heard(accused);
		assertTrue(heard.contains("ROUND 1 — HIGURUMA: SILENCE | DEFENDANT: SILENCE"), heard.toString());
		assertTrue(heard.contains("ROUND 2 — HIGURUMA: DENIAL | DEFENDANT: SILENCE"), heard.toString());
		// The sound is matched by the path of its location, guillotine, whatever its namespace.
		assertTrue(accused.m_9236_().sounds().stream().anyMatch(sound -> sound.sound().m_11660_().m_135815_().equals("guillotine")));
		// Verdict: confiscation of the weapon the defendant carries
		assertTrue(accused.m_21023_(effect("culling:weapon_confiscation")));
	}

	@Test
	void aConfiscationTokenBecomesTheItemAgainWithItsVerdict() {
		ServerPlayer sentenced = TestHost.join("Sentenced");
		ItemStack token = item("jujutsucraft:confiscation");
		token.m_41784_().m_128359_("confiscation_item", "jujutsucraft:sword_black");
		// The tokens are put straight into slots 0 and 1, and each names its item in
		// confiscation_item.
		sentenced.m_150109_().m_6836_(0, token);
		ItemStack second = item("jujutsucraft:confiscation");
		second.m_41784_().m_128359_("confiscation_item", "jujutsucraft:cursed_technique_changer");
		sentenced.m_150109_().m_6836_(1, second);
		TestHost.ticks(1);
		// One tick later slot 0 holds the sword again. The weapon verdict lasts 4800 ticks, with a
		// tolerance of one tick.
		assertEquals("jujutsucraft:sword_black", ForgeRegistries.ITEMS.getKey(sentenced.m_150109_().m_8020_(0).m_41720_()).toString());
		assertEquals(4800, sentenced.m_21124_(effect("culling:weapon_confiscation")).m_19557_(), 1);
		// The second verdict on a non-weapon takes the technique: Unstable for 1200 t
		assertEquals(1200, sentenced.m_21124_(effect("jujutsucraft:unstable")).m_19557_(), 1);

		// The locked weapon cannot hit
		ServerPlayer witness = TestHost.join("Witness");
		float health = witness.m_21223_();
		sentenced.m_5706_(witness);
		// Witness health is compared exactly, so the sentenced player's hit must deal nothing.
		assertEquals(health, witness.m_21223_());
	}

	@Test
	void theExecutionersSwordTakesEightyPercentOfASentencedEnemysHealth() {
		ServerPlayer higuruma = higuruma("Hiromi", "Convict", 400);
		ServerPlayer convict = TestHost.player("Convict");
		ItemStack sword = item("jujutsucraft:executioners_sword");
		// TARGET1 ties the sword to the convict's identifier string. The attack, effect and
		// projectile_type tags are set on Higuruma before the hit.
		sword.m_41784_().m_128359_("TARGET1", convict.m_20149_());
		higuruma.m_21008_(InteractionHand.MAIN_HAND, sword);
		higuruma.getPersistentData().m_128379_("attack", true);
		higuruma.getPersistentData().m_128347_("effect", 5);
		higuruma.getPersistentData().m_128347_("projectile_type", 1);
		float max = convict.m_21233_();
		convict.m_6469_(higuruma.m_269291_().m_268998_(ResourceKey.m_135785_(Registries.f_268580_,
				new ResourceLocation("jujutsucraft:damage_combat")), higuruma, higuruma), 1);
		// A 1-damage combat hit leaves the convict at 20% of maximum health; for a maximum of 20,
		// that is 4.
		assertEquals(max * 0.2f, convict.m_21223_(), 0.01);

		// When the enemy dies, the sword is lost
		convict.f_19802_ = 0;
		// A 100-damage hit kills the convict, after which the stack in Higuruma's main hand is
		// empty.
		convict.m_6469_(convict.m_269291_().m_269264_(), 100);
		assertTrue(higuruma.m_21205_().m_41619_(), "the sword is gone");
		higuruma.getPersistentData().m_128379_("attack", false);

		// Slash Attack gets its fixed combat cooldown once the move ends
		higuruma.getPersistentData().m_128347_("skill", 2710);
		TestHost.ticks(2);
		higuruma.getPersistentData().m_128347_("skill", 0);
		TestHost.ticks(2);
		int cooldown = higuruma.m_21124_(effect("jujutsucraft:cooldown_time_combat")).m_19557_();
		assertTrue(cooldown > 160 && cooldown <= 170, "Slash Attack cooldown " + cooldown);
	}
}
