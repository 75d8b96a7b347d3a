/*
 * Checks each perk's effect in one shared game that boot starts once. Host and Bob stand on a
 * stone floor, and give puts each perk into slot 2 with the operator command, asserting that it
 * took. Tests run by @Order, so state carries over: order 1 runs before the combat-dependent
 * tests, and later orders build on hits already traded with Bob. Many tests first give speed_curse
 * to clear the slot, measure a baseline, swap in the perk under test and compare the two readings.
 * The helpers hit in either direction with hurt immunity cleared and return the health lost, or
 * read advancements, the charge multiplier and entity counts.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.TestHost.jjc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import com.jujutsurebalanced.data.CTConfigManager;
import com.jujutsurebalanced.data.CTData;
import com.jujutsurebalanced.data.PlayerCTOverrideManager;
import com.jujutsurebalanced.data.SorcererRank;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Each perk's effect on play, given the way the operator command gives it, in a game
 * played from its start. Slots 1 and 3 hold obey_me_monkeys and planet_hotline, which change
 * nothing here (no zone, no knockback read); each test puts its perk in slot 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PerkEffectsTest {
	/**
	 * Runs once before every test: starts and settles the game, fills slots 1 and 3, lays a 13 by
	 * 13 stone floor at y 100, puts Host at (0.5, 101, 0.5) and Bob two blocks east, then ticks
	 * twice.
	 */
	@BeforeAll
	static void boot() {
		PerkPlay.startGame();
		PerkPlay.settle();
		PerkPlay.neutralSlots();
		ServerPlayer host = TestHost.host();
		// both stand on a stone floor
		for (int x = -6; x <= 6; x++)
			for (int z = -6; z <= 6; z++)
				host.m_9236_().m_7731_(new BlockPos(x, 100, z), Blocks.f_50069_.m_49966_(), 3);
		host.m_6021_(0.5, 101, 0.5);
		TestHost.player("Bob").m_6021_(2.5, 101, 0.5);
		TestHost.ticks(2);
	}

	/**
	 * Types the command as Host into slot 2 and fails at once if the perk did not register, so
	 * every later check starts from a known perk.
	 */
	private static void give(String perk) {
		TestHost.type(TestHost.host(), "/CZperks give Host 2 " + perk);
		assertTrue(CullingPerkSystem.hasPerk(TestHost.host(), perk), perk);
	}

	@Test
	@Order(1)
	void physicalGiftAddsAnAirJumpSpeedAndTheInventoryCurse() {
		ServerPlayer host = TestHost.host();
		MobEffect doubleJump = effect("jujutsucraft:double_jump_effect");
		give("speed_curse");
		TestHost.ticks(2);
		assertNull(host.m_21124_(doubleJump), "grade 2 has no air jump of its own");
		// Speed reading while speed_curse holds slot 2.
		double speed = host.m_21051_(Attributes.f_22279_).m_22135_();
		give("physical_gift");
		TestHost.ticks(2);
		MobEffectInstance jumps = host.m_21124_(doubleJump);
		assertNotNull(jumps);
		assertEquals(0, jumps.m_19564_(), "one extra air jump");
		assertTrue(TestHost.count(host, "jujutsucraft:cursed_spirit_armoury_chestplate") > 0, "Inventory Curse handed out");
		assertTrue(PlayerCTOverrideManager.getOverride(host.m_20148_()).getAbilities().stream()
				.anyMatch(a -> a.getSkillId() >= 1390 && a.getSkillId() <= 1399), "Strong Overhead in a free slot 90-99");
		TestHost.heard(host);
		TestHost.type(host, "/CZStrongOverhead");
		assertTrue(TestHost.heard(host).contains("Physical Gift: Geto/Kenjaku use this command. Other characters select Strong Overhead Attack normally."));
		double gifted = host.m_21051_(Attributes.f_22279_).m_22135_();
		// Lower than the speed_curse reading, because its 25% leaves as physical_gift's 10% comes
		// in; a base of 0.1 would fall from 0.125 to 0.11.
		assertTrue(gifted < speed, "speed_curse's 25% is gone, physical_gift's 10% is in");

		// The character page must show the 1.10 speed multiplier.
		PerkPlay.press("Character & Perks");
		TestHost.ticks(2);
		PerkPlay.click("CHARACTER");
		assertTrue(PerkPlay.drawn().contains("×1.10"), PerkPlay.drawn().toString());
		PerkPlay.mc().m_91152_(null);

		give("speed_curse");
		TestHost.ticks(2);
		assertNull(host.m_21124_(doubleJump), "the extra jump goes with the perk");
	}

	@Test
	@Order(1)
	void shiningStarAddsAHealthBarAndTakesTwoCePerRctSpend() {
		ServerPlayer host = TestHost.host();
		give("speed_curse");
		TestHost.ticks(2);
		// Maximum health with speed_curse, before shining_star adds to it.
		float maximum = host.m_21233_();
		give("shining_star");
		TestHost.ticks(1);
		// Shining star adds 20 health to the maximum.
		assertEquals(maximum + 20.0F, host.m_21233_());
		assertEquals(host.m_21233_(), host.m_21223_(), "filled at once");

		// Nanami's Six Eyes RCT is charged 8 CE a tick by the augment cost while the RCT key is held
		double withPerk = rctSpend(host);
		give("speed_curse");
		double without = rctSpend(host);
		// Over 10 ticks the perk takes 2 CE a tick off the spend: if 80 is spent without it, 60 is
		// spent with it.
		assertEquals(without - 2.0 * 10, withPerk, 1.0E-6);
		assertEquals(maximum, host.m_21233_());
	}

	/** CE spent over 10 ticks of RCT with the RCT key held, as jujutsucraft keeps the key flag. */
	private static double rctSpend(ServerPlayer host) {
		// Sets the RCT key flag and a 10-tick RCT effect, so the spend runs for those ticks. The
		// key is released before the trailing ticks, and the result is the starting CE minus what
		// remains.
		JujutsucraftModVariables.PlayerVariables vars = jjc(host);
		double start = vars.PlayerCursePower = vars.PlayerCursePowerMAX / 2; // not above half: no Speed II pulses after it
		host.getPersistentData().m_128379_("PRESS_M", true);
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:reverse_cursed_technique"), 10, 0));
		TestHost.ticks(10);
		host.getPersistentData().m_128379_("PRESS_M", false);
		TestHost.ticks(5); // until the slowness of RCT has run out
		return start - jjc(host).PlayerCursePower;
	}

	@Test
	@Order(1)
	void speedCurseRaisesMovementSpeedByAQuarter() {
		ServerPlayer host = TestHost.host();
		give("justice_prevails");
		TestHost.ticks(2);
		double base = host.m_21051_(Attributes.f_22279_).m_22135_();
		give("speed_curse");
		TestHost.ticks(2);
		// The perk multiplies the justice_prevails reading by 1.25; for example, 0.1 becomes
		// 0.125.
		assertEquals(base * 1.25, host.m_21051_(Attributes.f_22279_).m_22135_(), 1.0E-6);
	}

	@Test
	@Order(1)
	void waterBarrierGivesInfinityOnAFreshSneakThenCoolsDown() {
		ServerPlayer host = TestHost.host();
		MobEffect infinity = effect("jujutsucraft:infinity_effect");
		give("water_barrier");
		TestHost.ticks(2);
		// Starting the sneak here is the fresh press the perk reacts to.
		host.m_20260_(true);
		TestHost.ticks(1);
		MobEffectInstance barrier = host.m_21124_(infinity);
		assertNotNull(barrier);
		// The barrier lasts at most 40 ticks and a tick has passed, so what remains lies between
		// 30 and 40.
		assertTrue(barrier.m_19557_() <= 40 && barrier.m_19557_() > 30, "" + barrier.m_19557_());
		assertTrue(PerkPlay.drawn().contains("2s"), "the perk HUD counts the barrier down: " + PerkPlay.drawn());
		// 40 more ticks outlast the barrier.
		TestHost.ticks(40);
		assertNull(host.m_21124_(infinity));
		assertTrue(PerkPlay.drawn().contains("16s"), "then the cooldown, 18 s from the press: " + PerkPlay.drawn());
		// Release and press again to make a new fresh sneak inside the cooldown.
		host.m_20260_(false);
		TestHost.ticks(1);
		host.m_20260_(true);
		TestHost.ticks(1);
		assertNull(host.m_21124_(infinity), "a press in the cooldown does nothing");
		host.m_20260_(false);
	}

	@Test
	@Order(1)
	void justicePrevailsGrantsAntiOpenBarrierAndClashingPower() {
		ServerPlayer host = TestHost.host();
		give("justice_prevails");
		TestHost.ticks(2);
		assertTrue(advancement(host, "jujutsucraft:anti_open_barrier_type_domain"));
		// the stand-in's baseline clashing power is 40
		assertEquals(48.0, PlayerCTOverrideManager.getOverride(host.m_20148_()).getClashingPower(), 1.0E-9);
		give("speed_curse");
		TestHost.ticks(2);
		assertFalse(advancement(host, "jujutsucraft:anti_open_barrier_type_domain"), "revoked with the perk");
	}

	/**
	 * Looks the advancement up by id on the server and reports whether the player's progress on it
	 * is complete.
	 */
	private static boolean advancement(ServerPlayer player, String id) {
		var advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
		return player.m_8960_().m_135996_(advancement).m_8193_();
	}

	// after restless_gambler, whose +500 rests on the maximum the draft gave
	@Test
	@Order(3)
	void bottomlessWellAndBlessedBySparksPatchTheTechniqueOverride() {
		ServerPlayer host = TestHost.host();
		give("speed_curse");
		TestHost.ticks(2);
		CTData base = CTConfigManager.getCtByTechniqueNumber(13);
		// The grade 2 cap for technique 13 is the reference for the jujutsucraft maximum.
		double max = base.getCeMaxForRank(SorcererRank.GRADE_2);
		give("bottomless_well");
		// Each check here waits 21 ticks before reading the patched values.
		TestHost.ticks(21);
		// Nanami holds Six Eyes: +500 rather than +1000, in the jujutsucraft maximum (from the grade 2 cap) and every rank's cap
		assertEquals(max + 500, jjc(host).PlayerCursePowerMAX, 1.0E-9);
		for (SorcererRank rank : SorcererRank.values())
			assertEquals(base.getCeMaxForRank(rank) + 500, PlayerCTOverrideManager.getOverride(host.m_20148_()).getCeMaxForRank(rank), 1.0E-9);

		give("blessed_by_sparks");
		TestHost.ticks(21);
		assertEquals(max, jjc(host).PlayerCursePowerMAX, 1.0E-9);
		assertEquals(base.getCeMaxForRank(SorcererRank.GRADE_2), PlayerCTOverrideManager.getOverride(host.m_20148_()).getCeMaxForRank(SorcererRank.GRADE_2), 1.0E-9);
		// the configured default chance is 0.1
		assertEquals(base.getBlackFlashChance() + 0.2, PlayerCTOverrideManager.getOverride(host.m_20148_()).getBlackFlashChance(), 1.0E-9);
		// losing the perk gives the chance back: the configured default, as the technique has none of its own
		give("speed_curse");
		TestHost.ticks(21);
		CTData after = PlayerCTOverrideManager.getOverride(host.m_20148_());
		// If losing the perk leaves no override, the technique's own data is read instead; either
		// way the chance must be the base one.
		assertEquals(base.getBlackFlashChance(), (after != null ? after : base).getBlackFlashChance(), 1.0E-9);
	}

	@Test
	@Order(1)
	void creationDeniesTheAirJumpCooldown() {
		ServerPlayer host = TestHost.host();
		MobEffect cooldown = effect("culling:air_jump_cooldown");
		give("speed_curse");
		// Without creation, the cooldown effect is applied as usual.
		TestHost.type(host, "/effect give Host culling:air_jump_cooldown 5");
		assertNotNull(host.m_21124_(cooldown));
		// Removed by hand so the next check starts without it.
		host.m_21195_(cooldown);
		give("creation");
		TestHost.type(host, "/effect give Host culling:air_jump_cooldown 5");
		assertNull(host.m_21124_(cooldown));

		// the perk card opens the weapon choice; two picks are created once per game
		PerkPlay.press("Character & Perks");
		TestHost.ticks(2);
		PerkPlay.click("PERKS");
		PerkPlay.click("Creation");
		TestHost.ticks(2);
		assertTrue(PerkPlay.drawn().contains("Choose two different weapons - once per game"), PerkPlay.drawn().toString());
		// Every label except the three buttons is a weapon choice, and the first two are picked.
		List<String> weapons = PerkPlay.labels().stream().filter(l -> !List.of("Back", "Refresh", "Create weapons").contains(l)).toList();
		PerkPlay.click(weapons.get(0));
		PerkPlay.click(weapons.get(1));
		PerkPlay.click("Create weapons");
		TestHost.ticks(2);
		assertTrue(PerkPlay.drawn().contains("Your two weapons have been received."), PerkPlay.drawn().toString());
		assertTrue(PerkPlay.labels().contains("Claimed"));
		for (String weapon : weapons.subList(0, 2))
			assertTrue(TestHost.count(host, weapon.replace("item.", "").replace('.', ':')) > 0, weapon);
		PerkPlay.mc().m_91152_(null);
	}

	// From here on Host is in combat with Bob.

	@Test
	@Order(2)
	void restlessGamblerPaysOutOnTheFirstCombatOfTheRound() {
		ServerPlayer host = TestHost.host();
		give("restless_gambler");
		TestHost.ticks(2);
		assertTrue(BestOfThreeSystem.isEliminationRoundActive(host), "the round has begun");
		// the CE maximum is the one Nanami's Select procedure gave in the draft
		jjc(host).PlayerCursePower = 100;
		TestHost.heard(host);
		// Bob's first hit of the round triggers the payout.
		hitByBob(1.0F);
		TestHost.ticks(1);
		assertTrue(TestHost.heard(host).contains("Restless Gambler: +500 CE"));
		assertEquals(600, jjc(host).PlayerCursePower, 1.0E-9);
		hitByBob(1.0F);
		TestHost.ticks(1);
		assertFalse(TestHost.heard(host).contains("Restless Gambler: +500 CE"), "once per round");
	}

	/**
	 * Clears Host's hurt timer so the hit lands, applies a player attack from Bob and returns the
	 * health lost.
	 */
	private static float hitByBob(float amount) {
		ServerPlayer host = TestHost.host();
		float before = host.m_21223_();
		host.f_19802_ = 0;
		host.m_6469_(host.m_269291_().m_269075_(TestHost.player("Bob")), amount);
		return before - host.m_21223_();
	}

	@Test
	@Order(3)
	void toughestSkinAddsKnockbackResistanceAndDefence() {
		ServerPlayer host = TestHost.host();
		give("speed_curse");
		TestHost.ticks(1);
		// Full health first, so the loss is not cut short by low health.
		host.m_21153_(host.m_21233_());
		float plain = hitByBob(4.0F);
		double resistance = host.m_21051_(Attributes.f_22278_).m_22135_();
		give("toughest_skin");
		TestHost.ticks(1);
		// The perk adds 0.25 knockback resistance.
		assertEquals(resistance + 0.25, host.m_21051_(Attributes.f_22278_).m_22135_(), 1.0E-9);
		host.m_21153_(host.m_21233_());
		// Nanami's defence is 1.0: damage x 1 / 1.15
		assertEquals(plain / 1.15, hitByBob(4.0F), 1.0E-4);
	}

	@Test
	@Order(4)
	void ironCockEmpowersOneHitEveryFifteenSeconds() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		give("iron_cock");
		// 301 ticks, just over 15 seconds at 20 ticks a second, readies the empowered hit.
		TestHost.ticks(301);
		bob.m_21153_(bob.m_21233_());
		float first = hitBob(4.0F);
		float second = hitBob(4.0F);
		// Only the first hit is empowered: a second hit of 4 means a first hit of 6.
		assertEquals(second * 1.5F, first, 1.0E-4);
	}

	/**
	 * Same as hitByBob in the other direction, with Host attacking Bob.
	 */
	private static float hitBob(float amount) {
		ServerPlayer bob = TestHost.player("Bob");
		float before = bob.m_21223_();
		bob.f_19802_ = 0;
		bob.m_6469_(bob.m_269291_().m_269075_(TestHost.host()), amount);
		return before - bob.m_21223_();
	}

	@Test
	@Order(10)
	void sixEyesAwakeningCancelsALethalHitInCombat() {
		ServerPlayer host = TestHost.host();
		give("six_eyes_awakening");
		TestHost.ticks(1);
		// A hit from Bob first puts Host in combat, which the revival requires.
		hitByBob(1.0F);
		// 3 health against a 10-point hit is lethal.
		host.m_21153_(3.0F);
		hitByBob(10.0F);
		assertTrue(host.m_6084_());
		assertEquals(host.m_21233_(), host.m_21223_());
		assertNotNull(host.m_21124_(effect("jujutsucraft:six_eyes")));
		assertNotNull(host.m_21124_(effect("jujutsucraft:infinity_effect")));
		// Amplifier 3, with CE set to 1500 just after.
		assertEquals(3, host.m_21124_(net.minecraft.world.effect.MobEffects.f_19620_).m_19564_());
		assertEquals(1500, jjc(host).PlayerCursePower, 1.0E-9);
		TestHost.ticks(25);
		TestHost.heard(host);
		// The status line must show the awakening spent and no revival pending.
		TestHost.type(host, "/CZrevivalstatus");
		String status = TestHost.heard(host).get(0);
		assertTrue(status.contains("Awakening unlocked: true | enabled: true | spent: true") && status.endsWith("next revival: none"), status);
	}

	@Test
	@Order(1)
	void spaceBenderAddsTwoAirJumpsAndHitsHarderAfterASecondAirborne() {
		ServerPlayer host = TestHost.host();
		MobEffect doubleJump = effect("jujutsucraft:double_jump_effect");
		give("space_bender");
		TestHost.ticks(2);
		// Amplifier 1 means two extra jumps, while amplifier 0 earlier meant one.
		assertEquals(1, host.m_21124_(doubleJump).m_19564_(), "two extra air jumps");
		give("speed_curse");
		TestHost.ticks(2);
		assertNull(host.m_21124_(doubleJump));
	}

	@Test
	@Order(1)
	void planetHotlineGivesStarRageInsideTheOwnDomain() {
		ServerPlayer host = TestHost.host();
		MobEffect star = effect("jujutsucraft:star_rage");
		give("speed_curse");
		// A 200-tick domain effect; the 10 ticks that follow give slot 3's planet_hotline time to
		// react.
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:domain_expansion"), 200, 0));
		TestHost.ticks(10);
		MobEffectInstance rage = host.m_21124_(star);
		assertNotNull(rage, "slot 3 holds planet_hotline");
		assertEquals(2, rage.m_19564_());
		// A duration above a billion ticks, so the rage holds for as long as the domain does.
		assertTrue(rage.m_19557_() > 1_000_000_000);
		host.m_21195_(effect("jujutsucraft:domain_expansion"));
		TestHost.ticks(10);
		assertNull(host.m_21124_(star), "gone with the domain");
	}

	@Test
	@Order(5)
	void obeyMeMonkeysAndPlanetHotlineWeighOnTheHitsOfSlotsOneAndThree() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		give("speed_curse");
		bob.m_21153_(bob.m_21233_());
		float plain = hitBob(2.0F);
		// Zone at amplifier 2 on Bob: a loss of 2.0 would become 2.48.
		bob.m_7292_(new MobEffectInstance(effect("jujutsucraft:zone"), 100, 2));
		assertEquals(plain * 1.24F, hitBob(2.0F), 1.0E-4, "zone level 3: +24%");
		bob.m_21195_(effect("jujutsucraft:zone"));

		// Host's knockback on Bob against Bob's on Host, both standing still
		bob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		hitBob(1.0F);
		double given = bob.m_20184_().m_165925_();
		host.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		hitByBob(1.0F);
		double taken = host.m_20184_().m_165925_();
		// The reading is a squared length, so 1.5 times the strength shows as 2.25 times.
		assertEquals(taken * 2.25, given, 1.0E-6, "squared: x1.5 strength");
	}

	@Test
	@Order(5)
	void spaceBenderHitsThirtyPercentHarderAfterASecondInTheAir() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		give("speed_curse");
		bob.m_21153_(bob.m_21233_());
		float plain = hitBob(2.0F);
		give("space_bender");
		// Host is marked as not on the ground; 20 ticks is one second, which is not enough, while
		// the 21st tick crosses it.
		host.m_6853_(false);
		TestHost.ticks(20);
		assertEquals(plain, hitBob(2.0F), 1.0E-4, "not yet a second airborne");
		TestHost.ticks(1);
		assertEquals(plain * 1.3F, hitBob(2.0F), 1.0E-4);
		// Touching the ground resets the airborne count.
		host.m_6853_(true);
		TestHost.ticks(1);
		assertEquals(plain, hitBob(2.0F), 1.0E-4);
	}

	@Test
	@Order(5)
	void overtimeWorkerDealsLessBeforeTenMinutesInCombat() {
		ServerPlayer bob = TestHost.player("Bob");
		give("speed_curse");
		bob.m_21153_(bob.m_21233_());
		float plain = hitBob(2.0F);
		give("overtime_worker");
		// Before ten minutes in combat, hits deal 0.9 times the plain amount.
		assertEquals(plain * 0.9F, hitBob(2.0F), 1.0E-4);
	}

	@Test
	@Order(8)
	void maxVolumeHoldsZoneLevelOneAndPassesAnOrdinaryGuard() {
		ServerPlayer host = TestHost.host();
		give("speed_curse");
		TestHost.ticks(2);
		assertEquals(0, BlackFlashZoneSystem.getZoneLevel(host));
		give("max_volume");
		TestHost.ticks(2);
		assertEquals(1, BlackFlashZoneSystem.getZoneLevel(host));
		MobEffectInstance zone = host.m_21124_(effect("jujutsucraft:zone"));
		assertNotNull(zone);
		// Amplifier 0 is zone level 1.
		assertEquals(0, zone.m_19564_());
		TestHost.ticks(100);
		assertEquals(1, BlackFlashZoneSystem.getZoneLevel(host), "it never runs out");
		// its hits pass an ordinary guard without draining the meter
		ServerPlayer bob = TestHost.player("Bob");
		bob.m_7292_(new MobEffectInstance(effect("jujutsucraft:guard"), 100, 0));
		double meter = BlockGuardSystem.getBlockMeter(bob);
		hitBob(4.0F);
		// Bob's guard meter is unchanged to within 0.001.
		assertEquals(meter, BlockGuardSystem.getBlockMeter(bob), 0.001);
		bob.m_21195_(effect("jujutsucraft:guard"));
	}

	@Test
	@Order(8)
	void potentialManGrantsFallingBlossomEmotion() {
		ServerPlayer host = TestHost.host();
		assertFalse(advancement(host, "jujutsucraft:mastery_falling_blossom_emotion"));
		// A technique-use count of 3500, below the 5000 needed without the perk.
		jjc(host).PlayerTechniqueUsedNumber = 3500;
		TestHost.ticks(21);
		assertFalse(advancement(host, "jujutsucraft:mastery_domain_expansion"), "5000 mastery without the perk");
		// Goes into slot 1 rather than through give, so slot 2 keeps its perk.
		TestHost.type(host, "/CZperks give Host 1 potential_man");
		TestHost.ticks(21);
		assertTrue(advancement(host, "jujutsucraft:mastery_falling_blossom_emotion"));
		assertTrue(advancement(host, "jujutsucraft:mastery_domain_expansion"), "3500 with it");
	}

	@Test
	@Order(11)
	void tenthTreasureSummonsMahoragaAndRevivesTheHolder() {
		ServerPlayer host = TestHost.host();
		give("tenth_treasure");
		TestHost.ticks(2);
		hitByBob(1.0F);
		host.m_21153_(2.0F);
		hitByBob(10.0F);
		assertTrue(host.m_6084_());
		// Left at 1 health and stunned instead of dying.
		assertEquals(1.0F, host.m_21223_());
		assertNotNull(host.m_21124_(effect("jujutsucraft:stun")));
		TestHost.ticks(75);
		// After 75 ticks the holder has died and is spectating.
		assertFalse(TestHost.player("Host").m_6084_() && !TestHost.player("Host").m_5833_(), "the holder died and watches");
		Entity mahoraga = null;
		// Scans every entity in the level for Mahoraga by registry id.
		for (Entity entity : host.m_284548_().m_8583_())
			if ("jujutsucraft:eight_handled_sword_divergent_sila_divine_general_mahoraga".equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))))
				mahoraga = entity;
		assertNotNull(mahoraga, "an owned Mahoraga holds the place");
		// Polls for up to 500 ticks and fetches Host again each time, because a respawn makes a
		// new ServerPlayer.
		for (int i = 0; i < 500 && !TestHost.player("Host").receivedMessages().contains("The Tenth Treasure has brought you back."); i++)
			TestHost.ticks(1);
		ServerPlayer revived = TestHost.player("Host");
		assertTrue(revived.receivedMessages().contains("The Tenth Treasure has brought you back."));
		assertTrue(revived.m_6084_() && !revived.m_5833_());
		assertEquals(revived.m_21233_(), revived.m_21223_());
		assertTrue(jjc(revived).PlayerCursePower >= 800);
	}

	@Test
	@Order(1)
	void standProudSpeedsChargingByTheTierGapToTheNearestStrongerEnemy() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		// Bob's drafted character sets the tier gap.
		String bobs = bob.getPersistentData().m_128461_("culling_draft_character");
		int gap = List.of("Itadori", "Yuta", "Hakari", "Toji", "Mahito").contains(bobs) ? 3
				// a drafted Kenjaku counts as Geto until Six Eyes is unlocked
				: List.of("Gojo", "Sukuna", "Yuki", "Mahoraga", "Megumi", "Geto", "Kenjaku").contains(bobs) ? 2
				: List.of("Yorozu", "Kashimo", "Jogo", "Ishigori", "Higuruma", "Choso", "Kurourushi", "Todo").contains(bobs) ? 1 : 0;
		// The rate is indexed by the gap: a gap of 2 gives 1.45, so the expected multiplier is
		// 1/1.45, about 0.690.
		double rate = new double[] {1.0, 1.20, 1.45, 1.60}[gap];
		give("stand_proud");
		TestHost.ticks(2);
		assertEquals(1.0 / rate, chargeMultiplier(host), 1.0E-9, "Bob is " + bobs);
		// Moves Bob 30 blocks east, out of the 10-block reach.
		bob.m_6021_(30.5, 101, 0.5);
		TestHost.ticks(2);
		assertEquals(1.0, chargeMultiplier(host), 1.0E-9, "no enemy within 10 blocks");
		// Puts Bob back and clears the perk for later tests.
		bob.m_6021_(2.5, 101, 0.5);
		give("speed_curse");
		TestHost.ticks(2);
	}

	/**
	 * Reads chargeTimeMultiplier from the first ability in the override's JSON; no override or no
	 * field yields 1.0.
	 */
	private static double chargeMultiplier(ServerPlayer player) {
		CTData override = PlayerCTOverrideManager.getOverride(player.m_20148_());
		if (override == null)
			return 1.0;
		var ability = override.toJson().getAsJsonArray("abilities").get(0).getAsJsonObject();
		return ability.has("chargeTimeMultiplier") ? ability.get("chargeTimeMultiplier").getAsDouble() : 1.0;
	}

	@Test
	@Order(9)
	void trueEssenceIsReadiedByABlackFlash() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		give("true_essence");
		TestHost.ticks(2);
		// The ready flag sits under PlayerPersisted, then CullingTrueEssence.
		CompoundTag essence = host.getPersistentData().m_128469_("PlayerPersisted").m_128469_("CullingTrueEssence");
		assertFalse(essence.m_128471_("Ready"));
		// Bob's hit puts Host in combat before the flash.
		hitByBob(1.0F);
		TestHost.blackFlash(host, bob);
		assertEquals(1, BlackFlashZoneSystem.getZoneLevel(host), "the flash was confirmed");
		assertTrue(host.getPersistentData().m_128469_("PlayerPersisted").m_128469_("CullingTrueEssence").m_128471_("Ready"));
		TestHost.type(host, "/gamerule jujutsuPVP true"); // as after the safe stage
		// The order matters: the first call uses up the readied bonus, so the second is plain.
		float empowered = techniqueHitOnBob();
		float plain = techniqueHitOnBob();
		TestHost.type(host, "/gamerule jujutsuPVP false");
		assertTrue(plain > 0);
		assertEquals(plain * 1.5F, empowered, 1.0E-4, "the first technique after the flash deals x1.5, the next one not");
	}

	/** What the first tick of Nanami's technique 5 (1305), started with the key, takes off Bob: a range attack of Host's Damage 4 and Range 3. */
	private static float techniqueHitOnBob() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.player("Bob");
		// Resets positions, velocities, Bob's health and his hurt timer, so both calls measure
		// alike.
		host.m_6021_(0.5, 101, 0.5);
		bob.m_6021_(2.5, 101, 0.5);
		host.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		bob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		bob.m_21153_(bob.m_21233_());
		bob.f_19802_ = 0;
		float before = bob.m_21223_();
		// Host's Damage 4 and Range 3 feed the range attack.
		host.getPersistentData().m_128347_("Damage", 4);
		host.getPersistentData().m_128347_("Range", 3);
		host.getPersistentData().m_128379_("attack", false);
		CombatTest.startTechnique(13, 5);
		// Damage is read right after the start; the 25 ticks that follow let the technique finish
		// before the next call.
		float dealt = before - bob.m_21223_();
		TestHost.ticks(25);
		return dealt;
	}

	@Test
	@Order(1)
	void utterlyImmaculateStartsAHeldTechniqueAtHalfCharge() {
		ServerPlayer host = TestHost.host();
		give("speed_curse");
		// Without the perk, the charge stays at its starting 0.1 after one tick.
		assertEquals(0.1, chargeAfterOneTick(host), 1.0E-9);
		give("utterly_immaculate");
		assertEquals(2.5, chargeAfterOneTick(host), 1.0E-9);
	}

	/** Holds Nanami's technique 5 (skill 1305) as jujutsucraft runs it, charge just begun, for one tick. */
	private static double chargeAfterOneTick(ServerPlayer host) {
		// Sets skill 1305, holds the key and starts the charge at 0.1 under a 20-tick technique
		// effect, then reads cnt6 after one tick. Everything is reset afterwards so the next call
		// starts the same way.
		CompoundTag data = host.getPersistentData();
		data.m_128347_("skill", 1305);
		data.m_128379_("PRESS_Z", true);
		data.m_128347_("cnt6", 0.1);
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:cursed_technique"), 20, 0));
		TestHost.ticks(1);
		double charge = data.m_128459_("cnt6");
		host.m_21195_(effect("jujutsucraft:cursed_technique"));
		data.m_128347_("skill", 0);
		data.m_128379_("PRESS_Z", false);
		data.m_128347_("cnt6", 0);
		TestHost.ticks(1);
		return charge;
	}

	@Test
	@Order(1)
	void restlessGamblerSpawnsAStevensonScreenAfterTwoMinutesOutOfCombat() {
		ServerPlayer host = TestHost.host();
		give("restless_gambler");
		// 2390 ticks is just under two minutes (2400 ticks); 15 more reach 2405.
		TestHost.ticks(2390);
		assertEquals(0, stevensons(host));
		TestHost.ticks(15);
		assertEquals(1, stevensons(host));
		give("speed_curse");
	}

	// when a domain runs out jujutsucraft burns the caster's technique out (unstable); my_dessert keeps it stable
	@Test
	@Order(12)
	void myDessertKeepsTheTechniqueStableWhenADomainEnds() {
		ServerPlayer host = TestHost.host();
		MobEffect unstable = effect("jujutsucraft:unstable");
		give("my_dessert");
		// a domain from an earlier test has to cool down first
		while (host.m_21124_(effect("culling:domain_expansion_cooldown")) != null)
			TestHost.ticks(1);
		// A 2-tick domain; the loop below runs until it ends.
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:domain_expansion"), 2));
		TestHost.ticks(2);
		assertNotNull(host.m_21124_(effect("culling:domain")), "the domain timer runs");
		while (host.m_21124_(effect("jujutsucraft:domain_expansion")) != null)
			TestHost.ticks(1);
		// My_dessert kept the technique from turning unstable when the domain ended.
		assertNull(host.m_21124_(unstable));
		host.m_7292_(new MobEffectInstance(unstable, 100));
		assertNotNull(host.m_21124_(unstable), "other sources still apply it");
		host.m_21195_(unstable);
	}

	@Test
	@Order(13)
	void overtimeWorkerDealsMoreAfterTenMinutesInCombat() {
		ServerPlayer bob = TestHost.player("Bob");
		give("speed_curse");
		bob.m_21153_(bob.m_21233_());
		float plain = hitBob(2.0F);
		give("overtime_worker");
		// ten minutes In Combat: Bob comes back up to Host (knocked back, Host does not fall in the host) and hits him every 40 seconds
		for (int hit = 0; hit < 15; hit++) {
			// Puts Bob two blocks east of Host at the start of each loop.
			bob.m_6021_(TestHost.host().m_20185_() + 2, TestHost.host().m_20186_(), TestHost.host().m_20189_());
			TestHost.host().m_21153_(TestHost.host().m_21233_());
			hitByBob(1.0F);
			// 800 ticks is 40 seconds; 15 loops make 12000 ticks, ten minutes.
			TestHost.ticks(800);
		}
		bob.m_21153_(bob.m_21233_());
		// After ten minutes in combat, hits deal 1.2 times the plain amount.
		assertEquals(plain * 1.2F, hitBob(2.0F), 1.0E-4);
	}

	/**
	 * Copies the level's entity iterable into a list so it can be streamed, then counts Stevenson
	 * screens by registry id.
	 */
	private static long stevensons(ServerPlayer host) {
		List<Entity> all = new ArrayList<>();
		host.m_284548_().m_8583_().forEach(all::add);
		return all.stream().filter(e -> "jujutsucraft:stevenson_screen".equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))).count();
	}
}
