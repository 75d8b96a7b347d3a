/*
 * Each test builds its situation on the shared TestHost server, makes fighters, sets effects,
 * persistent data and jujutsucraft player variables directly, or runs operator commands through
 * op, then advances ticks so the mod's handlers can react. Assertions then read effect durations,
 * blocks, block entities and advancement progress. The helpers wall and hole lay out a barrier
 * wall and its gap along z = 200, and stun copies the hit-stun that strips Simple Domain. After a
 * teleport or a respawn, players are looked up again through TestHost.player.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.CombatTest.fighter;
import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.TestHost.ticks;
import static net.mcreator.culling.VowKit.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.jujutsucraft.init.JujutsucraftModBlocks;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** Domain timer and cooldown, the domain-hole guard, Simple Domain through hit-stun, and domain masteries. */
class DomainTest {
	static boolean has(ServerPlayer player, String advancement) {
		// Resolves the id through the server's advancement list and reports whether this player's
		// progress on that advancement is complete.
		return player.m_8960_().m_135996_(player.f_8924_.m_129889_().m_136041_(new ResourceLocation(advancement))).m_8193_();
	}

	@Test
	void domainRunsOnItsTimerThenCoolsDownAndIsRefused() {
		ServerPlayer mei = fighter("Mei");
		fighter("Toge"); // an enemy nearby keeps Mei in danger
		jjc(mei).PlayerCurseTechnique = 3;
		ticks(20);
		MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
		mei.m_7292_(new MobEffectInstance(domain, 200, 0));
		ticks(1);
		// 1500 ticks at 20 ticks a second is 75 s; the delta of 1 allows for the tick that has
		// already run.
		assertEquals(1500, mei.m_21124_(effect("culling:domain")).m_19557_(), 1, "75 s by default");
		// The effect was given 200 ticks, so a value of 1499 or more can only come from the mod
		// raising it.
		assertTrue(mei.m_21124_(domain).m_19557_() >= 1499, "the domain is stretched to its timer");

		mei.m_21195_(domain); // the domain ends
		ticks(1);
		MobEffectInstance cooldown = mei.m_21124_(effect("culling:domain_expansion_cooldown"));
		// 3200 ticks is 160 s of cooldown, again give or take the tick just run.
		assertEquals(3200, cooldown.m_19557_(), 1);
		// Adding an effect returns false when it is not applied, which is how the refusal shows.
		assertFalse(mei.m_7292_(new MobEffectInstance(domain, 200, 0)), "no domain during the cooldown");
	}

	@Test
	void gradeOneGetsOneFortyFiveSecondDomainPerGame() {
		ServerPlayer nia = fighter("Nia");
		fighter("Uli");
		jjc(nia).PlayerCurseTechnique = 3;
		TestHost.type(TestHost.host(), "/advancement grant Nia only jujutsucraft:sorcerer_grade_1");
		ticks(20);
		MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
		nia.m_7292_(new MobEffectInstance(domain, 200, 0));
		ticks(1);
		// 900 ticks is 45 s, compared with the 1500 a player without grade 1 gets.
		assertEquals(900, nia.m_21124_(effect("culling:domain")).m_19557_(), 1, "45 s at grade 1");
		nia.m_21195_(domain);
		ticks(40);
		// There is no cooldown check here; only the refusal of a second domain is asserted.
		assertFalse(nia.m_7292_(new MobEffectInstance(domain, 200, 0)), "one domain per game");
	}

	/** A domain's wall as the operator builds it: barrier blocks 3 wide and 2 high along z = 200, in front of which the player stands. */
	private static void wall(ServerPlayer player, int x) {
		// Covers x - 1 to x + 1 at heights 100 and 101, so six barrier blocks in all.
		for (int dx = -1; dx <= 1; dx++)
			for (int y = 100; y <= 101; y++)
				op("/setblock " + (x + dx) + " " + y + " 200 jujutsucraft:domain_barrier");
		// Puts the player in the middle of the centre column, 1.5 blocks in front of the wall.
		op("/tp " + player.m_6302_() + " " + x + ".5 100 198.5");
		ticks(1);
	}

	/** The gap a domain leaves in its wall: two domain_holes naming the barrier they replaced. */
	private static void hole(int x) {
		// Replaces both barriers of column x, and each hole's tag records what it stood in for.
		for (int y = 100; y <= 101; y++)
			op("/setblock " + x + " " + y + " 200 jujutsucraft:domain_hole{old_barrier:\"jujutsucraft:domain_barrier\",old_block:\"minecraft:air\",delay_time:40.0d}");
	}

	private static Block blockAt(ServerPlayer player, int x) {
		return player.m_9236_().m_8055_(new BlockPos(x, 100, 200)).m_60734_();
	}

	@Test
	void domainHoleSendsAWalkerBackAndIsClosedBehindThem() {
		ServerPlayer pia = fighter("Pia");
		wall(pia, 100);
		hole(100);
		op("/tp Pia 100.5 100 200.5"); // walked into the gap
		ticks(1);
		// Looked up again so the checks below read the player object the server now holds.
		pia = TestHost.player("Pia");
		// Passes when the far z edge of the player's box is at or before the wall face at 200,
		// with a small margin for rounding.
		assertTrue(pia.m_20191_().f_82293_ <= 200.0 + 1.0E-6, "moved back out of the wall, at z " + pia.m_20189_());
		op("/tp Pia 100.5 100 198.5"); // steps back from the wall's face, which her box still grazes
		ticks(1);
		assertEquals(JujutsucraftModBlocks.DOMAIN_BARRIER.get(), blockAt(pia, 100), "the barrier is back once the gap is clear");
		// The block entity at the restored spot still carries the old_block tag written by hole.
		assertEquals("minecraft:air", pia.m_9236_().m_7702_(new BlockPos(100, 100, 200)).getPersistentData().m_128461_("old_block"));
	}

	@Test
	void physicallyGiftedPassThroughTheHoleWhichWaitsForThem() {
		ServerPlayer rex = fighter("Rex");
		wall(rex, 110);
		op("/effect give Rex jujutsucraft:physical_gifted_effect 60");
		hole(110);
		op("/tp Rex 110.5 100 200.5");
		ticks(2);
		rex = TestHost.player("Rex");
		// A z of 200.5 means she was not pushed back out of the gap.
		assertEquals(200.5, rex.m_20189_(), 1.0E-9, "let through");
		// The hole stays in place rather than turning back into a barrier.
		assertEquals(JujutsucraftModBlocks.DOMAIN_HOLE.get(), blockAt(rex, 110), "held open while Rex stands in it");
	}

	@Test
	void simpleDomainSurvivesHitStunFromSmallHitsOnly() {
		ServerPlayer kai = fighter("Kai");
		ServerPlayer lea = fighter("Lea");
		MobEffect simple = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
		kai.m_7292_(new MobEffectInstance(simple, 400, 0));
		CombatTest.strength(lea, 3);
		// 35% of 20 health is 7. Strength 3 keeps the hit under that, while strength 8 in the
		// second half reaches it.
		lea.m_5706_(kai); // below 35% of 20
		// Run after the attack, as the hit-stun would follow it; the restore is expected on the
		// next tick.
		stun(kai);
		ticks(1);
		assertNotNull(kai.m_21124_(simple), "restored after the stun stripped it");

		ticks(20);
		// Full health and a zero invulnerability timer let the second hit land and be measured
		// against 20.
		kai.m_21153_(20);
		kai.f_19802_ = 0;
		CombatTest.strength(lea, 8);
		lea.m_5706_(kai);
		stun(kai);
		ticks(1);
		assertNull(kai.m_21124_(simple), "a hit of 35% or more breaks it");
	}

	/** jujutsucraft's hit-stun: the stun effect, the stun skill marker, and simple domain stripped. */
	private static void stun(ServerPlayer player) {
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 20, 0));
		player.getPersistentData().m_128347_("skill", -999);
		player.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
	}

	@Test
	void masteryGrantsDomainMasteriesInCombatOnly() {
		ServerPlayer ned = fighter("Ned");
		ServerPlayer ola = fighter("Ola");
		ticks(2);
		// Cleared again at the end of the test.
		ned.getPersistentData().m_128347_("cnt1", 1); // a technique is running
		jjc(ned).PlayerTechniqueUsedNumber = 1600;
		ticks(2);
		// Out of combat the raised count is rolled back to 0, so no mastery is granted.
		assertEquals(0, jjc(ned).PlayerTechniqueUsedNumber, 0.001, "gained out of combat: rolled back");
		assertFalse(has(ned, "jujutsucraft:mastery_simple_domain"));

		// Ola's attack puts Ned in combat before the count is raised again.
		ola.m_5706_(ned);
		jjc(ned).PlayerTechniqueUsedNumber = 1600;
		ticks(1);
		assertTrue(has(ned, "jujutsucraft:mastery_simple_domain"));
		// 1600 is enough for the Simple Domain mastery but not for Domain Expansion; 5000 grants
		// that one too.
		assertFalse(has(ned, "jujutsucraft:mastery_domain_expansion"));
		jjc(ned).PlayerTechniqueUsedNumber = 5000;
		ticks(1);
		assertTrue(has(ned, "jujutsucraft:mastery_domain_expansion"));
		ned.getPersistentData().m_128347_("cnt1", 0);
	}

	@Test
	void returningFromTheEndDuringTheCooldownGivesTheDomainBack() {
		ServerPlayer kai = fighter("Kai");
		fighter("Lio");
		jjc(kai).PlayerCurseTechnique = 3;
		ticks(20);
		MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
		kai.m_7292_(new MobEffectInstance(domain, 200, 0));
		ticks(1);
		kai.m_21195_(domain);
		ticks(6);
		// Six ticks after the domain ends, an override has been stored for Kai.
		assertNotNull(com.jujutsurebalanced.data.PlayerCTOverrideManager.getOverride(kai.m_20148_()), "the domain is locked");
		TestHost.server().m_6846_().m_11236_(kai, true); // back from the End: a clone without a death
		ticks(10);
		kai = TestHost.player("Kai");
		com.jujutsurebalanced.data.CTData after = com.jujutsurebalanced.data.PlayerCTOverrideManager.getOverride(kai.m_20148_());
		// Passes if no override is left, or if every ability with select index 3 equal to 20 is
		// enabled.
		assertTrue(after == null || after.getAbilities().stream().filter(a -> a.getSelectIndex(3) == 20).allMatch(a -> a.isEnabled()), "Domain Expansion is usable again");
	}
}
