/*
 * Integration tests of the combat rules. fighter joins players and puts them in survival after the
 * setup move, and sturdy raises max health to 100. Hits come either from a melee attack call or
 * from damage of a named jujutsucraft damage type. Each test ticks the server and checks tags, the
 * guard meter, weapon steps, knockback, charge cancellation, RCT, heavy damage, grade health and
 * weapon limits. Several tests press the host's client keys, so they rely on the host being the
 * local player. Other test classes import tags, fighter and count from here.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.TestHost.heard;
import static net.mcreator.culling.TestHost.join;
import static net.mcreator.culling.TestHost.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.culling.network.CullingModVariables;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Combat tags, weapons, guard and fatigue, run in the host as the game runs them. */
class CombatTest {
	static CullingModVariables.PlayerVariables tags(ServerPlayer player) {
		// resolve gives an Optional and orElseThrow fails at once if the capability is absent,
		// rather than falling back to defaults.
		return player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElseThrow();
	}

	/** A hit of one of jujutsucraft's damage types, as its attack procedures deal it. */
	static DamageSource jjcDamage(Entity attacker, String type) {
		// The damage type is found in the level's registry under the key jujutsucraft:type and
		// attributed to the attacker, matching how jujutsucraft's own procedures deal a hit.
		return new DamageSource(attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
				.m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", type))), attacker);
	}

	/** A player in survival: joining during setup puts one in adventure in the setup box after 10 ticks. */
	static ServerPlayer fighter(String name) {
		join(name);
		// Eleven ticks outlast the 10-tick setup move, so the gamemode command that follows is not
		// overwritten by it.
		ticks(11);
		TestHost.type(TestHost.host(), "/gamemode survival " + name);
		return TestHost.player(name);
	}

	/** A player able to take a few heavy hits: max health raised as an attribute command would. */
	static ServerPlayer sturdy(String name) {
		ServerPlayer player = fighter(name);
		// The attribute base is raised before health is set, so the 100 health fits within the new
		// maximum.
		player.m_21051_(Attributes.f_22276_).m_22100_(100);
		player.m_21153_(100);
		return player;
	}

	static void strength(ServerPlayer player, double damage) {
		// Sets the base of that attribute to the given value, which the tests treat as melee hit
		// damage; in the guard test, 10 damage drains 40 meter.
		player.m_21051_(Attributes.f_22281_).m_22100_(damage);
	}

	/** Lets the victim's hurt immunity run out so the next hit counts in full. */
	static void recover() {
		ticks(11);
	}

	@Test
	void enemyHitTagsCombatAndNearbyEnemyTagsDanger() {
		ServerPlayer bob = fighter("Bob");
		ServerPlayer alice = fighter("Alice");
		// Called only to take earlier messages, so the later heard call checks lines from this
		// test alone.
		heard(alice);
		// Twenty ticks let the danger check see Bob near Alice.
		ticks(20);
		assertTrue(tags(alice).InDanger);
		assertTrue(heard(alice).contains("A chill runs down your spine... You are In Danger."));

		bob.m_5706_(alice);
		assertTrue(tags(alice).InCombat);
		// A fresh tag starts at 1100 ticks and counts down by one each tick, as the 1099 check a
		// tick later shows.
		assertEquals(1100, tags(alice).CombatTimer);
		assertFalse(tags(bob).InCombat, "only the victim is tagged");
		ticks(1);
		assertFalse(tags(alice).InDanger, "combat overrides danger");
		assertEquals(1099, tags(alice).CombatTimer);
	}

	@Test
	void teammatesFarAttackersAndCreativeAttackersTagNoCombat() {
		ServerPlayer host = TestHost.host();
		ServerPlayer carol = fighter("Carol");
		ServerPlayer dave = fighter("Dave");
		// The team commands put Carol and Dave in team1, so Dave's hit is between teammates.
		TestHost.type(host, "/team add team1");
		TestHost.type(host, "/team join team1 Carol");
		TestHost.type(host, "/team join team1 Dave");
		dave.m_5706_(carol);
		assertFalse(tags(carol).InCombat, "same team");

		ServerPlayer erin = fighter("Erin");
		// Thirty blocks along x puts Erin past the 25-block limit.
		erin.m_6034_(carol.m_20185_() + 30, carol.m_20186_(), carol.m_20189_());
		// Hurt immunity is waited out first. Otherwise a missing tag could only mean the hit was
		// ignored.
		recover();
		erin.m_5706_(carol);
		assertFalse(tags(carol).InCombat, "beyond 25 blocks");

		erin.m_6034_(carol.m_20185_(), carol.m_20186_(), carol.m_20189_());
		// Erin is moved back beside Carol, so only the creative gamemode can explain a missing
		// tag.
		TestHost.type(host, "/gamemode creative Erin");
		recover();
		erin.m_5706_(carol);
		assertFalse(tags(carol).InCombat, "attacker not in survival");
	}

	@Test
	void guardMeterDrainsBreaksAndRefills() {
		ServerPlayer gina = sturdy("Gina");
		ServerPlayer hank = fighter("Hank");
		MobEffect guard = JujutsucraftModMobEffects.GUARD.get();
		// Amplifier 0 is a normal guard. The later hit uses amplifier 1, the perfect block.
		gina.m_7292_(new MobEffectInstance(guard, 200, 0));
		strength(hank, 10);
		// Worked numbers: 10 blocked damage at 4 meter per point is 40, and 100 - 40 = 60.
		hank.m_5706_(gina);
		assertEquals(60, BlockGuardSystem.getBlockMeter(gina), 0.001, "-4 per blocked damage");

		ticks(17);
		gina.m_7292_(new MobEffectInstance(guard, 200, 1));
		double before = BlockGuardSystem.getBlockMeter(gina);
		hank.m_5706_(gina);
		assertEquals(before + 3, BlockGuardSystem.getBlockMeter(gina), 0.001, "a perfect block of <=12 adds 3");

		recover();
		gina.m_7292_(new MobEffectInstance(guard, 200, 0));
		heard(gina);
		strength(hank, 20);
		// Worked numbers: 20 damage would cost 80, more than the roughly 63 meter left, so the
		// meter hits 0 and the guard breaks.
		hank.m_5706_(gina);
		assertEquals(0, BlockGuardSystem.getBlockMeter(gina), 0.001);
		assertTrue(heard(gina).contains("GUARD BROKEN"));
		assertFalse(gina.m_21023_(guard));
		assertEquals(160, gina.m_21124_(effect("culling:guard_broken")).m_19557_());
		assertTrue(gina.m_9236_().sounds().stream().anyMatch(s -> s.sound() == ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("culling", "shieldbreak"))));
		// A false result from the add call means the guard was refused.
		assertFalse(gina.m_7292_(new MobEffectInstance(guard, 200, 0)), "guard is denied while broken");

		ticks(20);
		// Twenty ticks are four 5-tick steps, which gives 6 at 1.5 each. The bound of 4.5 leaves
		// one step of timing slack.
		assertTrue(BlockGuardSystem.getBlockMeter(gina) >= 4.5, "regenerates 1.5 per 5 ticks");
	}

	@Test
	void perfectBlockIsLockedOutForSixteenTicksAfterUnguardedDamage() {
		ServerPlayer ivy = sturdy("Ivy");
		ServerPlayer jack = fighter("Jack");
		MobEffect guard = JujutsucraftModMobEffects.GUARD.get();
		// The unguarded hit comes first and starts the 16-tick lockout.
		jack.m_5706_(ivy);
		ivy.m_7292_(new MobEffectInstance(guard, 10, 1));
		// Requested at amplifier 1 inside the lockout, the guard is applied at amplifier 0.
		assertEquals(0, ivy.m_21124_(guard).m_19564_(), "perfect block becomes a normal guard");
		ticks(16);
		// After 16 ticks the guard is removed and requested again, so the new amplifier-1 request
		// is judged afresh and kept.
		ivy.m_21195_(guard);
		ivy.m_7292_(new MobEffectInstance(guard, 10, 1));
		assertEquals(1, ivy.m_21124_(guard).m_19564_());
	}

	@Test
	void executionersSwordClickIsCancelledAndFistsCannotBeRightClicked() {
		ServerPlayer kate = fighter("Kate");
		ServerPlayer liam = fighter("Liam");
		kate.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.EXECUTIONERS_SWORD.get()));
		float health = liam.m_21223_();
		kate.m_5706_(liam);
		// Unchanged health means the hit was cancelled before any damage.
		assertEquals(health, liam.m_21223_());

		ItemStack fists = new ItemStack(JujutsucraftModItems.CURSED_TECHNIQUE_STARTER.get());
		kate.m_21008_(InteractionHand.MAIN_HAND, fists);
		// FAIL from the use call shows that the fists item is refused in the main hand.
		assertEquals(InteractionResult.FAIL, kate.f_8941_.m_6261_(kate, kate.m_9236_(), fists, InteractionHand.MAIN_HAND));
	}

	@Test
	void weaponStepsScaleJujutsucraftPhysicalDamage() {
		ServerPlayer mia = fighter("Mia");
		ServerPlayer ned = sturdy("Ned");
		mia.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.KNIFE.get()));
		// Setting PhysicalAttack in jujutsucraft's own variables marks the hit as physical, so the
		// weapon step applies.
		mia.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElseThrow().PhysicalAttack = true;
		ned.m_6469_(jjcDamage(mia, "damage_curse"), 10);
		// 10 x 1.10 = 11 taken from 100 health.
		assertEquals(100 - 11, ned.m_21223_(), 0.01, "knife: damage step +2 gives x1.10");

		ItemStack naginata = new ItemStack(JujutsucraftModItems.NAGINATA.get());
		mia.m_21008_(InteractionHand.MAIN_HAND, naginata);
		ticks(1);
		// One tick after the naginata is held, Range and Reach in its tag read 0.41 for step +2.
		assertEquals(0.41, naginata.m_41783_().m_128459_("Range"), 0.001, "naginata: range step +2");
		assertEquals(0.41, naginata.m_41783_().m_128459_("Reach"), 0.001);
	}

	@Test
	void fatigueAndDomainAmplificationAreDenied() {
		ServerPlayer olga = fighter("Olga");
		ticks(20);
		heard(olga);
		assertFalse(olga.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 600, 0)));
		assertNull(olga.m_21124_(JujutsucraftModMobEffects.FATIGUE.get()));
		olga.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 600, 0), null); // forced past the check
		ticks(1);
		assertNull(olga.m_21124_(JujutsucraftModMobEffects.FATIGUE.get()), "removed on the next tick");
		MobEffect amplification = effect("jujutsucraft:domain_amplification");
		assertFalse(olga.m_7292_(new MobEffectInstance(amplification, 600, 0)));
		assertFalse(olga.m_21023_(amplification));
		assertTrue(heard(olga).contains("Domain Amplification is banned."));
	}

	/** How many of the item the player carries in the 36 inventory slots. */
	static int count(ServerPlayer player, Item item) {
		int total = 0;
		// Only slots 0 to 35 are counted, so a stack in the off hand is not included. The
		// third-weapon test relies on this when it reads count 1 alongside an off hand of 1.
		for (int slot = 0; slot < 36; slot++)
			if (player.m_150109_().m_8020_(slot).m_41720_() == item)
				total += player.m_150109_().m_8020_(slot).m_41613_();
		return total;
	}

	@Test
	void overheadAttackCooldownIsHeldWhileChargingAndCountedFromRelease() {
		ServerPlayer pia = fighter("Pia");
		MobEffect combat = JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
		// Skill 904 with cnt3 unset is the charging state, and setting cnt3 to 1 releases it.
		pia.getPersistentData().m_128347_("skill", 904);
		ticks(10);
		// The cooldown is held at 140 while charging. Forty ticks after the release it reads 100,
		// so counting starts at the release: 140 - 40 = 100.
		assertEquals(140, pia.m_21124_(combat).m_19557_(), 1, "held at full while charging");
		pia.getPersistentData().m_128347_("cnt3", 1);
		ticks(40);
		assertEquals(100, pia.m_21124_(combat).m_19557_(), 1, "counted from release");
		// Skill 503 with cnt3 reset and then set again starts a fresh release, which gets 100
		// ticks.
		pia.getPersistentData().m_128347_("skill", 503);
		pia.getPersistentData().m_128347_("cnt3", 0);
		ticks(1);
		pia.getPersistentData().m_128347_("cnt3", 1);
		ticks(2);
		assertEquals(100, pia.m_21124_(combat).m_19557_(), 2, "a speed attack gets 100 ticks");
	}

	@Test
	void meleeClickKnockbackIsHalvedUnlessTheTargetGuards() {
		ServerPlayer quinn = fighter("Quinn");
		ServerPlayer rita = sturdy("Rita");
		// Quinn stands two blocks back along x, so the knockback runs along x.
		quinn.m_6034_(rita.m_20185_() - 2, rita.m_20186_(), rita.m_20189_());
		// Velocity is zeroed first, so the measured horizontal speed is only this hit's knockback.
		rita.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		quinn.m_5706_(rita);
		assertEquals(0.2, Math.hypot(rita.m_20184_().f_82479_, rita.m_20184_().f_82481_), 0.001, "unguarded: 0.4 halved");

		recover();
		rita.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		rita.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(), 100, 0));
		quinn.m_5706_(rita);
		assertEquals(0.4, Math.hypot(rita.m_20184_().f_82479_, rita.m_20184_().f_82481_), 0.001, "guarded: full knockback");
	}

	@Test
	void physicalAttackHitLaunchesByWeaponStep() {
		ServerPlayer bea = fighter("Bea");
		ServerPlayer cid = sturdy("Cid");
		bea.m_6034_(cid.m_20185_() - 2, cid.m_20186_(), cid.m_20189_());
		jjc(bea).PhysicalAttack = true; // jujutsucraft's physical attack in its hit frame
		// These persistent-data keys make the hit look like jujutsucraft's hit frame: attack flag
		// on, effect 5, projectile type 1 and knockback 1.
		bea.getPersistentData().m_128379_("attack", true);
		bea.getPersistentData().m_128347_("effect", 5);
		bea.getPersistentData().m_128347_("projectile_type", 1);
		bea.getPersistentData().m_128347_("knockback", 1);
		cid.m_6469_(jjcDamage(bea, "damage_curse"), 2);
		ticks(1);
		// 3 x 1 x 0.25 = 0.75 along +x, since Bea stands on the -x side.
		assertEquals(0.75, cid.m_20184_().f_82479_, 0.001, "3 x knockback x 0.25 along the hit, bare hands");

		recover();
		bea.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.KNIFE.get()));
		ticks(1);
		bea.m_6034_(cid.m_20185_() - 2, cid.m_20186_(), cid.m_20189_());
		cid.f_19802_ = 0;
		cid.m_6469_(jjcDamage(bea, "damage_curse"), 2);
		ticks(1);
		// 0.75 x 0.6 = 0.45.
		assertEquals(0.75 * 0.6, cid.m_20184_().f_82479_, 0.001, "knife: knockback step -2 gives x0.6");
		// The flags are cleared so that later ticks do not keep treating Bea as mid-attack.
		jjc(bea).PhysicalAttack = false;
		bea.getPersistentData().m_128379_("attack", false);
	}

	@Test
	void curseHitOrSneakingCancelsAChargingPhysicalAttack() {
		ServerPlayer sam = sturdy("Sam");
		ServerPlayer tess = fighter("Tess");
		MobEffect driver = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
		jjc(sam).PhysicalAttack = true;
		// A charge in progress: cnt6 at 3, PRESS_Z held and the technique effect running.
		sam.getPersistentData().m_128347_("cnt6", 3);
		sam.getPersistentData().m_128379_("PRESS_Z", true);
		sam.m_7292_(new MobEffectInstance(driver, 100, 0));
		sam.m_6469_(jjcDamage(tess, "damage_curse"), 2);
		// A single 2-damage curse hit is enough to reset cnt6, clear PRESS_Z and remove the
		// effect.
		assertEquals(0, sam.getPersistentData().m_128459_("cnt6"));
		assertFalse(sam.getPersistentData().m_128471_("PRESS_Z"));
		assertFalse(sam.m_21023_(driver), "the attack driver is suspended");

		ticks(10);
		sam.getPersistentData().m_128347_("cnt6", 3);
		sam.getPersistentData().m_128379_("PRESS_Z", true);
		// Sneaking for one tick is enough to cancel the charge.
		sam.m_20260_(true);
		ticks(1);
		sam.m_20260_(false);
		assertEquals(0, sam.getPersistentData().m_128459_("cnt6"), "sneaking cancels the charge");

		// A Mahito spawned two blocks from Tess repeats the check on a non-player entity.
		var mahito = net.mcreator.jujutsucraft.init.JujutsucraftModEntities.MAHITO.get().m_20615_(tess.m_9236_());
		mahito.m_6034_(tess.m_20185_() + 2, tess.m_20186_(), tess.m_20189_());
		tess.m_9236_().m_7967_(mahito);
		mahito.getPersistentData().m_128347_("cnt6", 3);
		mahito.getPersistentData().m_128379_("attack", true);
		mahito.m_7292_(new MobEffectInstance(driver, 100, 0));
		mahito.m_6469_(jjcDamage(tess, "damage_curse"), 2);
		assertEquals(0, mahito.getPersistentData().m_128459_("cnt6"), "a jujutsucraft NPC's charge is cancelled too");
		assertFalse(mahito.m_21023_(driver));
		// Five ticks cover the 4-tick suspension.
		ticks(5);
		assertTrue(mahito.m_21023_(driver), "its technique effect comes back after 4 ticks");
	}

	@Test
	void heldTechniqueRefundsHalfThenChargesItBackAndFreezesEnergyAtFullCharge() {
		ServerPlayer host = TestHost.host();
		TestHost.type(host, "/gamemode survival Host");
		var variables = jjc(host);
		variables.PlayerCurseTechnique = 2;
		variables.PlayerSelectCurseTechnique = 3;
		variables.PlayerSelectCurseTechniqueCost = 100;
		variables.PlayerCursePowerMAX = 1000;
		variables.PlayerCursePower = 500;
		net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings.KEY_START_TECHNIQUE.press();
		ticks(2);
		// The skill number is technique x 100 + selection: 2 x 100 + 3 = 203, just as the other
		// tests read 100 for technique 1 with selection 0 and 1205 for technique 12 with selection
		// 5.
		assertEquals(203, host.getPersistentData().m_128459_("skill"));
		// 500 - 100 + 50 = 450.
		assertEquals(500 - 100 + 50, variables.PlayerCursePower, 0.001, "half of the 100 spent is refunded");
		// cnt6 is the charge. At 2.5 the pool is 425 and at 5 it is 400, so the refunded 50 is
		// charged back at 10 per cnt6 unit until full at 5.
		host.getPersistentData().m_128347_("cnt6", 2.5);
		ticks(1);
		assertEquals(425, variables.PlayerCursePower, 0.001);
		host.getPersistentData().m_128347_("cnt6", 5);
		ticks(1);
		assertEquals(400, variables.PlayerCursePower, 0.001);
		// A lower value set by hand at full charge is put back to 400 on the next tick.
		variables.PlayerCursePower = 370;
		ticks(1);
		assertEquals(400, variables.PlayerCursePower, 0.001, "frozen at full charge");

		ServerPlayer uma = fighter("Uma");
		host.m_6469_(jjcDamage(uma, "damage_curse"), 16);
		assertFalse(host.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "16 damage cancels");
		assertEquals(0, host.getPersistentData().m_128459_("skill"));
		// The key is released and health refilled, so later tests that use the host start clean.
		net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings.KEY_START_TECHNIQUE.release();
		host.m_21153_(host.m_21233_());
	}

	/** Host starts the selected skill with jujutsucraft's start-technique key, held for two ticks, so its effect ticks once. */
	static void startTechnique(int technique, int select) {
		ServerPlayer host = TestHost.host();
		TestHost.type(host, "/gamemode survival Host");
		var variables = jjc(host);
		variables.PlayerCurseTechnique = technique;
		variables.PlayerSelectCurseTechnique = select;
		// A cost of 0 means starting the skill changes no energy.
		variables.PlayerSelectCurseTechniqueCost = 0;
		net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings.KEY_START_TECHNIQUE.press();
		ticks(2);
		net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings.KEY_START_TECHNIQUE.release();
	}

	@Test
	void aWeakM1FromTheTechniqueTickSlowsAtAmplifierTwo() {
		startTechnique(1, 0); // a basic attack, swung by jujutsucraft's weak punch
		assertEquals(100, TestHost.host().getPersistentData().m_128459_("skill"));
		assertEquals(2, TestHost.host().m_21124_(net.minecraft.world.effect.MobEffects.f_19597_).m_19564_(), "Slowness IV becomes III");
		// Sixty ticks let the attack and its effects run out before later tests reuse the host.
		ticks(60);
	}

	@Test
	void aBasicAttackKeepsItsOwnCombatCooldownAndGraniteBlastStartsNone() {
		ServerPlayer host = TestHost.host();
		MobEffect combat = JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
		// jujutsurebalanced gives Ishigori's basic attack (1200) a 20-tick cooldown; the weak attack refreshes it to 40
		com.jujutsurebalanced.data.CTConfigManager.getCtByTechniqueNumber(12).getAbilities().get(0).setCooldownTicks(20);
		startTechnique(12, 0);
		// Amplifier 1 with 20 ticks is the configured cooldown, not the 40 of the weak attack.
		assertEquals(1, host.m_21124_(combat).m_19564_());
		assertEquals(20, host.m_21124_(combat).m_19557_(), 1);
		ticks(60);
		assertNull(host.m_21124_(combat));

		jjc(host).PhysicalAttack = true; // Granite Blast swings through jujutsucraft's attack procedures
		startTechnique(12, 5);
		// 1205 = technique 12 x 100 + selection 5.
		assertEquals(1205, host.getPersistentData().m_128459_("skill"));
		assertNull(host.m_21124_(combat));
		jjc(host).PhysicalAttack = false;
		ticks(60);
	}

	@Test
	void rctHealsByOutputWithSlownessAndDrainsOutput() {
		ServerPlayer vera = fighter("Vera");
		jjc(vera).PlayerCurseTechnique = 1;
		jjc(vera).PlayerCursePower = 1000;
		ticks(10);
		vera.m_21153_(10);
		vera.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 200, 0));
		ticks(1);
		// With 20 max health and output 1.0, one tick heals 20 x 0.15 x 1.0 / 20 = 0.15.
		assertEquals(10 + 20 * 0.15 * 1.0 / 20, vera.m_21223_(), 0.001, "maxHP x 0.15 x output / 20");
		assertEquals(2, vera.m_21124_(net.minecraft.world.effect.MobEffects.f_19597_).m_19564_(), "Slowness III");
		double output = RctOutputSystem.getOutput(vera);
		assertTrue(output < 1.0, "output drains with use");

		vera.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		heard(vera);
		// Switching the technique to 2 counts as a character change, so the output resets to 1.0
		// and a message says so.
		jjc(vera).PlayerCurseTechnique = 2;
		ticks(10);
		assertTrue(heard(vera).contains("RCT Output reset after changing characters."));
		assertEquals(1.0, RctOutputSystem.getOutput(vera), 0.0001);
	}

	@Test
	void heavyDamageAtTwoHealthPenalisesAndChargesRctOnce() {
		ServerPlayer wade = fighter("Wade");
		ServerPlayer xena = fighter("Xena");
		// Eighteen damage taken from the default 20 health leaves 2.
		strength(xena, 18);
		xena.m_5706_(wade);
		ticks(1);
		MobEffect heavy = effect("culling:heavy_damage");
		assertTrue(wade.m_21023_(heavy));
		assertEquals(4, wade.m_21124_(net.minecraft.world.effect.MobEffects.f_19597_).m_19564_(), "Slowness V");
		assertTrue(wade.m_21023_(net.minecraft.world.effect.MobEffects.f_19610_));
		assertTrue(wade.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
		assertTrue(wade.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));

		heard(wade);
		MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
		// RCT is refused without 100 energy. With 150 it is allowed, and 100 is queued as a -100
		// change.
		assertFalse(wade.m_7292_(new MobEffectInstance(rct, 200, 0)));
		assertTrue(heard(wade).contains("Heavy Damage healing requires 100 cursed energy."));
		jjc(wade).PlayerCursePower = 150;
		assertTrue(wade.m_7292_(new MobEffectInstance(rct, 200, 0)));
		assertEquals(-100, jjc(wade).PlayerCursePowerChange, 0.001);

		// 4 of 20 health is 20 %, above the 15 % line, so heavy damage clears.
		wade.m_21153_(4);
		ticks(1);
		assertFalse(wade.m_21023_(heavy), "left above 15% of max health");
		assertFalse(wade.m_21023_(net.minecraft.world.effect.MobEffects.f_19610_));
	}

	@Test
	void gradeOneOrSpecialRaisesMaxHealthByTheCap() {
		ServerPlayer yara = fighter("Yara");
		ServerPlayer host = TestHost.host();
		TestHost.type(host, "/advancement grant Yara only jujutsucraft:sorcerer_grade_1");
		ticks(1);
		// Grade 1 gives 40 max health and special grade 60, and with the grade cap on, special
		// grade is held to 40.
		assertEquals(40, yara.m_21233_(), 0.001);
		TestHost.type(host, "/advancement grant Yara only jujutsucraft:sorcerer_grade_special");
		ticks(1);
		assertEquals(60, yara.m_21233_(), 0.001, "special grade with the cap off");
		TestHost.type(host, "/CZGradeCap on");
		ticks(1);
		assertEquals(40, yara.m_21233_(), 0.001, "special grade with the cap on");
		// The cap is turned off again so that later tests see the default.
		TestHost.type(host, "/CZGradeCap off");
	}

	@Test
	void aThirdWeaponIsDroppedAndRefusedAtPickup() {
		ServerPlayer zack = fighter("Zack");
		heard(zack);
		// Of three knives, one stays in the 36 slots, one goes to the off hand and the third is
		// dropped.
		TestHost.type(TestHost.host(), "/give Zack jujutsucraft:knife 3");
		ticks(1);
		assertEquals(1, zack.m_21206_().m_41613_(), "the second weapon goes to the off hand");
		assertEquals(1, count(zack, JujutsucraftModItems.KNIFE.get()));
		assertTrue(heard(zack).contains("You can only carry two weapons."));
		// Sixty ticks give the dropped knife a chance to be picked up, yet both counts stay at 1.
		ticks(60);
		assertEquals(1, count(zack, JujutsucraftModItems.KNIFE.get()), "the dropped weapon is not picked up again");
		assertEquals(1, zack.m_21206_().m_41613_());
	}

	@Test
	void zTierCharactersThrowOutBannedWeapons() {
		ServerPlayer abe = fighter("Abe");
		// Technique 5 is refused the weapon and technique 1 keeps it.
		jjc(abe).PlayerCurseTechnique = 5;
		heard(abe);
		TestHost.type(TestHost.host(), "/give Abe jujutsucraft:hiten");
		ticks(1);
		assertTrue(count(abe, JujutsucraftModItems.HITEN.get()) == 0);
		assertTrue(heard(abe).contains("Z-Tier characters cannot use this weapon."));

		jjc(abe).PlayerCurseTechnique = 1;
		TestHost.type(TestHost.host(), "/give Abe jujutsucraft:hiten");
		ticks(1);
		assertEquals(1, count(abe, JujutsucraftModItems.HITEN.get()), "others keep it");
	}

	@Test
	void heavyDamageHoldsWithMaxHealthBelowThirteen() {
		ServerPlayer lena = fighter("Lena");
		// With max 10, 2 health is 20 %, above the 15 % line that applies at 20 max, yet heavy
		// damage still holds; 3 health clears it.
		lena.m_21051_(Attributes.f_22276_).m_22100_(10);
		lena.m_21153_(2);
		ticks(2);
		assertTrue(lena.m_21023_(effect("culling:heavy_damage")), "heavy damage at 2 of 10 health");
		lena.m_21153_(3);
		ticks(1);
		assertFalse(lena.m_21023_(effect("culling:heavy_damage")));
	}

	@Test
	void aWeaponReleaseLeftWhenItsHolderDiesDoesNotBlockTheNextOnes() {
		ServerPlayer mia = fighter("MiaP");
		ServerPlayer ned = sturdy("NedP");
		MobEffect combat = JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
		mia.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.NAGINATA.get()));
		jjc(mia).PhysicalAttack = true;
		// Immediate respawn is off, so MiaP stays dead for a while with the naginata release still
		// pending.
		TestHost.type(TestHost.host(), "/gamerule doImmediateRespawn false");
		ned.m_6469_(jjcDamage(mia, "damage_curse"), 1);
		// A 1000-damage hit kills MiaP.
		mia.m_6469_(mia.m_269291_().m_269264_(), 1000);
		ticks(25);
		// Respawn is switched back on, and 120 ticks allow for the respawn and the setup move.
		TestHost.type(TestHost.host(), "/gamerule doImmediateRespawn true");
		TestHost.type(TestHost.host(), "/gamemode survival MiaP");
		ticks(120);
		// The player is fetched again by name because respawning gives a new player object.
		ServerPlayer again = TestHost.player("MiaP");
		// The cooldown is cleared so that any cooldown seen after the next hit comes from that
		// hit.
		again.m_21195_(combat);
		again.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.NAGINATA.get()));
		jjc(again).PhysicalAttack = true;
		ned.f_19802_ = 0;
		ned.m_6469_(jjcDamage(again, "damage_curse"), 1);
		ticks(1);
		assertNotNull(again.m_21124_(combat), "the release after the respawn gets its cooldown");
		// The release after the respawn gets its own cooldown at amplifier 1.
		assertEquals(1, again.m_21124_(combat).m_19564_());
	}
}
