/*
 * Checks Sukuna's and Gojo's vows, which tie their domains and strongest moves to an enemy domain,
 * a Black Flash window or the Zone. Players are joined directly, put in survival on opposite teams
 * by enemies, given their character by calling the select procedure, and moved with m_6034_. Casts
 * are tried in two ways: adding the domain effect and reading its boolean result, or writing skill
 * and counter keys and ticking. A refusal shows as a false result, a chat reason or -49 in skill.
 * abilityEnabled reads the per-technique override, so one must already exist.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.BindingVowTest.openDomain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jujutsurebalanced.data.AbilityData;
import com.jujutsurebalanced.data.CTData;
import com.jujutsurebalanced.data.PlayerCTOverrideManager;
import net.mcreator.jujutsucraft.procedures.SelectGojoProcedure;
import net.mcreator.jujutsucraft.procedures.SelectSukunaProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Sukuna's and Gojo's binding vows. */
class VowSukunaGojoTest {
	/**
	 * Reads the override for the given technique and returns the enabled flag of the first ability
	 * with that skill id. If none matches, it fails with an AssertionError.
	 */
	static boolean abilityEnabled(ServerPlayer player, int technique, int skill) {
		CTData data = PlayerCTOverrideManager.getOverrideForTechnique(player.m_20148_(), technique);
		for (AbilityData ability : data.getAbilities())
			if (ability.getSkillId() == skill)
				return ability.isEnabled();
		throw new AssertionError("no ability " + skill);
	}

	/** Two enemies in survival near each other: both are In Danger, so their vows bind. */
	static void enemies(ServerPlayer a, String teamA, ServerPlayer b, String teamB) {
		TestHost.type(TestHost.host(), "/gamemode survival " + a.m_6302_());
		TestHost.type(TestHost.host(), "/gamemode survival " + b.m_6302_());
		TestHost.type(TestHost.host(), "/team join " + teamA + " " + a.m_6302_());
		TestHost.type(TestHost.host(), "/team join " + teamB + " " + b.m_6302_());
	}

	@Test
	void sukunaOpensHisShrineOnlyInsideAnEnemyDomainAndCannotEatFingers() {
		ServerPlayer sukuna = TestHost.join("Sukuna");
		ServerPlayer enemy = TestHost.join("Enemy");
		TestHost.ticks(20);
		enemies(sukuna, "team1", enemy, "team2");
		// The select runs at 0,0,0 after the teams are set, and the players are placed afterwards.
		SelectSukunaProcedure.execute(sukuna.m_9236_(), 0, 0, 0, sukuna);
		// The two players are 40 blocks apart, and after 25 ticks Sukuna counts as in danger.
		sukuna.m_6034_(100, 64, 100);
		enemy.m_6034_(140, 64, 100);
		TestHost.ticks(25);
		assertTrue(BindingVowContext.isInDanger(sukuna));

		// The shrine's ability is locked while the combos stay, and the masteries are granted
		assertFalse(abilityEnabled(sukuna, 1, 120));
		// 111, 112 and 113 stay enabled while 120 is locked.
		assertTrue(abilityEnabled(sukuna, 1, 111) && abilityEnabled(sukuna, 1, 112) && abilityEnabled(sukuna, 1, 113));
		assertTrue(sukuna.m_8960_().m_135996_(TestHost.server().m_129889_().m_136041_(new ResourceLocation("jujutsucraft:mastery_domain_expansion"))).m_8193_());

		// A cast of the domain outside an enemy domain is refused with a red reason
		TestHost.heard(sukuna);
		// With skill 120 set, adding the domain effect returns false, the reason is sent and skill
		// becomes -49.
		sukuna.getPersistentData().m_128347_("skill", 120);
		assertFalse(sukuna.m_7292_(new MobEffectInstance(effect("jujutsucraft:domain_expansion"), 1200, 0)));
		assertTrue(TestHost.heard(sukuna).contains("Malevolent Shrine requires an active enemy domain or a Black Flash."));
		assertEquals(-49, sukuna.getPersistentData().m_128459_("skill"), "the cast is cancelled");

		// Inside the enemy's domain it opens
		enemy.m_6034_(105, 64, 100);
		// The enemy stands 5 blocks from Sukuna when its domain opens, so Sukuna is inside it.
		// After 5 ticks 120 unlocks and the effect is accepted.
		openDomain(enemy, false);
		TestHost.ticks(5);
		assertTrue(abilityEnabled(sukuna, 1, 120));
		assertTrue(sukuna.m_7292_(new MobEffectInstance(effect("jujutsucraft:domain_expansion"), 1200, 0)));
		TestHost.ticks(2);
		assertTrue(sukuna.m_21023_(effect("jujutsucraft:domain_expansion")));

		// Fingers are refused
		ItemStack finger = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft:sukuna_finger")));
		// The finger is held for 20 ticks before the use. The stack still counts 1 afterwards, so
		// nothing was eaten.
		sukuna.m_21008_(InteractionHand.MAIN_HAND, finger);
		TestHost.ticks(20);
		sukuna.f_8941_.m_6261_(sukuna, sukuna.m_9236_(), finger, InteractionHand.MAIN_HAND);
		assertTrue(TestHost.heard(sukuna).contains("Sukuna cannot consume fingers."));
		assertEquals(1, sukuna.m_21205_().m_41613_());
	}

	@Test
	void gojosVoidAndPurpleNukeAreBoundByTheVow() {
		ServerPlayer gojo = TestHost.join("Gojo");
		ServerPlayer enemy = TestHost.join("Rival");
		TestHost.ticks(20);
		enemies(gojo, "team3", enemy, "team4");
		SelectGojoProcedure.execute(gojo.m_9236_(), 0, 0, 0, gojo);
		gojo.m_6034_(-300, 64, -300);
		enemy.m_6034_(-290, 64, -300);
		TestHost.ticks(25);
		TestHost.heard(gojo);

		// With no enemy domain and no Black Flash, skill 220 is disabled and the effect is
		// refused.
		assertFalse(abilityEnabled(gojo, 2, 220));
		assertFalse(gojo.m_7292_(new MobEffectInstance(effect("jujutsucraft:domain_expansion"), 1200, 0)));
		assertTrue(TestHost.heard(gojo).contains("Unlimited Void requires an active enemy domain or a Black Flash."));

		// The nuke branch of Hollow Purple outside the Zone is cancelled
		TestHost.ticks(20);
		// Skill 215 with cnt2 2 is the nuke branch, and one tick later it is cancelled to -49.
		gojo.getPersistentData().m_128347_("skill", 215);
		gojo.getPersistentData().m_128347_("cnt2", 2);
		TestHost.ticks(1);
		assertTrue(TestHost.heard(gojo).contains("Purple Nuke can only be released in the Zone."));
		assertEquals(-49, gojo.getPersistentData().m_128459_("skill"));
	}

	@Test
	void aBlackFlashOpensTheVoidInWhichNoSimpleDomainHolds() {
		ServerPlayer gojo = TestHost.join("Satoru");
		ServerPlayer enemy = TestHost.join("Jogo");
		TestHost.ticks(20);
		enemies(gojo, "team1", enemy, "team2");
		SelectGojoProcedure.execute(gojo.m_9236_(), 0, 0, 0, gojo);
		gojo.m_6034_(600, 64, 600);
		enemy.m_6034_(602, 64, 600);
		TestHost.ticks(12);
		enemy.f_19802_ = 0;
		// Each hurt timer is zeroed before a swing so both hits land and both players are in
		// combat before TestHost.blackFlash.
		gojo.m_5706_(enemy); // the fight starts: both are in combat
		gojo.f_19802_ = 0;
		enemy.m_5706_(gojo);
		TestHost.blackFlash(gojo, enemy);
		assertTrue(gojo.m_21023_(effect("culling:black_flash")), "the Black Flash window is open");

		// Adding the domain effect succeeds and removes culling:black_flash in the same call.
		assertTrue(gojo.m_7292_(new MobEffectInstance(effect("jujutsucraft:domain_expansion"), 1200, 0)));
		assertFalse(gojo.m_21023_(effect("culling:black_flash")), "the window is spent on the void");
		TestHost.ticks(2);
		assertTrue(gojo.m_21023_(effect("jujutsucraft:domain_expansion")));
		// The enemy's Simple Domain is refused while Gojo's domain holds.
		assertFalse(enemy.m_7292_(new MobEffectInstance(effect("jujutsucraft:simple_domain"), 200, 0)), "no Simple Domain in the void");

		// The Black Flash put Gojo in the Zone: charging Red in the air lifts him
		gojo.m_6853_(false); // he jumped
		// Skill 207 with cnt1 1, off the ground and in the Zone, gives f_19620_ after one tick.
		gojo.getPersistentData().m_128347_("skill", 207);
		gojo.getPersistentData().m_128347_("cnt1", 1);
		TestHost.ticks(1);
		assertTrue(gojo.m_21023_(net.minecraft.world.effect.MobEffects.f_19620_));
	}
}
