/*
 * Checks binding vows that rewrite a player's technique override held by PlayerCTOverrideManager.
 * Each test builds characters through VowKit.character and triggers a condition in one of four
 * ways: writing jujutsucraft persistent data, giving or clearing an effect, fighting, or
 * respawning. It then advances server ticks so the server-side handlers run before the override is
 * read. Abilities are looked up by skill id through ability(). Several tests also check that the
 * override is dropped, or no longer restricts, once the condition ends, including after a return
 * from the End.
 */
package net.mcreator.culling;

import static net.mcreator.culling.VowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.jujutsurebalanced.data.AbilityData;
import com.jujutsurebalanced.data.CTData;
import com.jujutsurebalanced.data.PlayerCTOverrideManager;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Vows that edit the player's jujutsurebalanced technique override: Kurourushi, Naoya, Todo, transformed Yuji. */
class VowOverrideTest {
	/**
	 * Returns null in two cases: the player has no override at all, or the override has no ability
	 * with this skill id. An assertNull on the result cannot tell these apart, and callers that go
	 * on to getCost() assume the skill is found. If skill ids repeat, only the first match is
	 * taken.
	 */
	private static AbilityData ability(ServerPlayer player, int skillId) {
		CTData override = PlayerCTOverrideManager.getOverride(player.m_20148_());
		return override == null ? null
				: override.getAbilities().stream().filter(a -> a.getSkillId() == skillId).findFirst().orElse(null);
	}

	/** The jujutsucraft domain as its cast leaves it: the effect, the technique's skill_domain and the centre. */
	private static void openDomain(ServerPlayer player, int technique) {
		// The technique number and the caster's current position are written before the effect is
		// given, so they are already set when the domain effect lands. The position serves as the
		// domain centre.
		player.getPersistentData().m_128347_("skill_domain", technique);
		player.getPersistentData().m_128347_("x_pos_doma", player.m_20185_());
		player.getPersistentData().m_128347_("y_pos_doma", player.m_20186_());
		player.getPersistentData().m_128347_("z_pos_doma", player.m_20189_());
		// The duration is 30 seconds, far longer than the few ticks each test waits, so the effect
		// stays until it is cleared.
		op("/effect give " + player.m_6302_() + " jujutsucraft:domain_expansion 30");
	}

	@Test
	void kurourushiCockroachMovesAreFreeInTheOwnDomain() {
		ServerPlayer kuro = character("Kuro", "SelectKurourushiProcedure");
		TestHost.ticks(2);
		// Outside the domain, no override carries skill 2306.
		assertNull(ability(kuro, 2306));
		openDomain(kuro, 23);
		TestHost.ticks(2);
		// Inside technique 23's domain, 2306 and 2307 cost nothing, and 2306 keeps a 120-tick
		// cooldown.
		assertEquals(0.0, ability(kuro, 2306).getCost());
		assertEquals(120, ability(kuro, 2306).getCooldownTicks());
		assertEquals(0.0, ability(kuro, 2307).getCost());
		op("/effect clear Kuro jujutsucraft:domain_expansion");
		TestHost.ticks(2);
		// Clearing the effect removes the whole override, not just the two costs, so getOverride
		// itself returns null.
		assertNull(PlayerCTOverrideManager.getOverride(kuro.m_20148_()), "the configured costs are back");
	}

	@Test
	void naoyaTopSpeedNeedsABlackFlashWindow() {
		ServerPlayer naoya = character("Naoya", "SelectNaoyaProcedure");
		ServerPlayer foe = character("NaoFoe", "SelectItadoriProcedure");
		// After fight both characters are in combat, so only the missing Black Flash window keeps
		// skill 1907 disabled.
		fight(naoya, foe);
		TestHost.ticks(2);
		assertFalse(ability(naoya, 1907).isEnabled());
		// Writing 1907 to the skill key starts a cast. One tick later the vow has rewritten it to
		// -49.
		naoya.getPersistentData().m_128347_("skill", 1907);
		TestHost.ticks(1);
		assertEquals(-49.0, naoya.getPersistentData().m_128459_("skill"), "cast cancelled without a window");
		blackFlash(naoya, foe);
		TestHost.ticks(1);
		assertTrue(ability(naoya, 1907).isEnabled());
		naoya.getPersistentData().m_128347_("skill", 1907);
		TestHost.ticks(3);
		// Three ticks after the window opened, the cast is still running, and the ability stays
		// enabled while it does.
		assertEquals(1907.0, naoya.getPersistentData().m_128459_("skill"), "the window admits one cast");
		assertTrue(ability(naoya, 1907).isEnabled());
		// Ending the cast spends the window, so six ticks later 1907 is disabled again.
		naoya.getPersistentData().m_128347_("skill", 0);
		TestHost.ticks(6);
		assertFalse(ability(naoya, 1907).isEnabled(), "the window was used up");
	}

	@Test
	void todoPlusUltraOnlyInsideTheOwnDomain() {
		ServerPlayer todo = character("Todo", "SelectTodoProcedure");
		TestHost.ticks(10);
		// Ten ticks let the restriction list settle, and skill 2015 starts out blocked.
		assertEquals(List.of("BLOCKED_BY_ZONE"), restrictions(ability(todo, 2015)));
		openDomain(todo, 20);
		TestHost.ticks(2);
		assertEquals(List.of(), restrictions(ability(todo, 2015)));
		op("/tp Todo " + (todo.m_20185_() + 40) + " " + todo.m_20186_() + " " + todo.m_20189_());
		TestHost.ticks(11);
		assertEquals(List.of("BLOCKED_BY_ZONE"), restrictions(ability(todo, 2015)), "outside the radius");
	}

	/**
	 * Names are compared as an ordered list, so an extra or reordered restriction fails the check.
	 */
	private static List<String> restrictions(AbilityData ability) {
		return ability.getRestrictions().stream().map(Enum::name).collect(Collectors.toList());
	}

	@Test
	void transformedYujiGetsSukunasMoves() {
		ServerPlayer yuji = character("YujiT", "SelectItadoriProcedure");
		op("/effect give YujiT jujutsucraft:sukuna_effect 30");
		TestHost.ticks(1);
		List<String> names = PlayerCTOverrideManager.getOverride(yuji.m_20148_()).getAbilities().stream()
				.map(AbilityData::getName).collect(Collectors.toList());
		// containsAll lets the override hold more abilities than these four.
		assertTrue(names.containsAll(List.of("Dismantle", "Cleave", "Divine Flame Open", "Malevolent Shrine")), names.toString());
		op("/effect clear YujiT jujutsucraft:sukuna_effect");
		TestHost.ticks(1);
		assertNull(PlayerCTOverrideManager.getOverride(yuji.m_20148_()));
	}

	@Test
	void uroThinIceBreakerIsFreeInHerDomainHeldAtMost60TicksAndAPerfectGuardReflects() {
		ServerPlayer uro = character("Uro", "SelectTakakoUroProcedure");
		ServerPlayer foe = character("UroFoe", "SelectItadoriProcedure");
		// The effect alone, without openDomain's skill_domain or centre, already makes 3810 free.
		op("/effect give Uro jujutsucraft:domain_expansion 30");
		TestHost.ticks(1);
		assertEquals(0.0, ability(uro, 3810).getCost());
		op("/effect clear Uro jujutsucraft:domain_expansion");
		TestHost.ticks(1);
		assertNull(PlayerCTOverrideManager.getOverride(uro.m_20148_()));
		// the charge is released after 60 t in combat
		fight(uro, foe);
		// Skill 3810 with cnt1 20 and Z held is a charge in progress. In combat the hold is cut on
		// the 60th tick and not before, as the 59-tick and 60-tick checks show.
		uro.getPersistentData().m_128347_("skill", 3810);
		uro.getPersistentData().m_128347_("cnt1", 20);
		uro.getPersistentData().m_128379_("PRESS_Z", true);
		TestHost.ticks(59);
		assertTrue(uro.getPersistentData().m_128471_("PRESS_Z"));
		TestHost.ticks(1);
		assertFalse(uro.getPersistentData().m_128471_("PRESS_Z"));
		// Clearing the skill ends the charge before the guard part starts.
		uro.getPersistentData().m_128347_("skill", 0);
		// a perfect guard (guard at amplifier 1) sends a melee hit back
		op("/effect give Uro jujutsucraft:guard 5 1");
		TestHost.ticks(20);
		// Both hurt timers are zeroed so the foe's swing lands at once. Afterwards Uro keeps this
		// health while the foe loses some.
		float uroHealth = uro.m_21223_(), foeHealth = foe.m_21223_();
		uro.f_19802_ = 0;
		foe.f_19802_ = 0;
		foe.m_5706_(uro);
		assertEquals(uroHealth, uro.m_21223_());
		assertTrue(foe.m_21223_() < foeHealth);
	}

	@Test
	void naoyasLockForgetsAnOverrideRemovedMeanwhile() {
		ServerPlayer naoya = character("NaoP", "SelectNaoyaProcedure");
		ServerPlayer foe = character("NaoPFoe", "SelectItadoriProcedure");
		java.util.UUID id = naoya.m_20148_();
		// The round trip through JSON gives a separate CTData for technique 19, marked by a
		// 777-tick cooldown on its first ability.
		CTData own = CTData.fromJson(com.jujutsurebalanced.data.CTConfigManager.getCtByTechniqueNumber(19).toJson());
		own.getAbilities().get(0).setCooldownTicks(777);
		PlayerCTOverrideManager.setOverride(id, own);
		fight(naoya, foe);
		TestHost.ticks(2);
		// The override is removed mid-combat, and the later switch to creative must not bring it
		// back.
		PlayerCTOverrideManager.removeOverride(id);
		TestHost.ticks(6);
		op("/gamemode creative NaoP");
		TestHost.ticks(2);
		assertNull(PlayerCTOverrideManager.getOverride(id), "the removed override does not come back");
	}

	@Test
	void ishigoriGraniteCostsComeBackAfterTheEnd() {
		ServerPlayer ishi = character("IshiC", "SelectIshigoriProcedure");
		TestHost.ticks(2);
		openDomain(ishi, 12);
		TestHost.ticks(2);
		assertEquals(0.0, ability(ishi, 1205).getCost());
		// The respawn from the End gives a new player object, so it is fetched again by name
		// before the effect is cleared.
		TestHost.server().m_6846_().m_11236_(ishi, true); // back from the End
		TestHost.ticks(5);
		ishi = TestHost.player("IshiC");
		op("/effect clear IshiC jujutsucraft:domain_expansion");
		TestHost.ticks(2);
		// The check passes either when no override is left or when skill 1205 costs something
		// again.
		assertTrue(ability(ishi, 1205) == null || ability(ishi, 1205).getCost() > 0, "Granite Blast costs again");
	}

	@Test
	void mahoragaWorldSlashIsNotLeftDisabledAfterTheEnd() {
		ServerPlayer maho = character("MahoC", "SelectMahoragaProcedure");
		TestHost.ticks(25);
		TestHost.server().m_6846_().m_11236_(maho, true); // back from the End
		TestHost.ticks(25);
		maho = TestHost.player("MahoC");
		// After the respawn the character becomes Itadori. Any override still stored for technique
		// 16 must keep 1619 enabled, and allMatch is also true when 1619 is absent.
		net.mcreator.jujutsucraft.procedures.SelectItadoriProcedure.execute(maho.m_9236_(), 0, 0, 0, maho);
		TestHost.ticks(25);
		CTData left = PlayerCTOverrideManager.getOverrideForTechnique(maho.m_20148_(), 16);
		assertTrue(left == null || left.getAbilities().stream().filter(a -> a.getSkillId() == 1619).allMatch(AbilityData::isEnabled), "World Cutting Slash is not left disabled");
	}
}
