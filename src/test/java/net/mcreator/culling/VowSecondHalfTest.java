/*
 * Checks per-character vows that act through effects, attributes, damage, chat refusals and item
 * use. Each test builds its characters with VowKit.character, puts them in combat with fight or
 * hit, and opens a Black Flash window with blackFlash where the vow needs one. It then advances
 * ticks before reading effects, attribute values, health or the messages the player heard. Damage
 * is compared with curseHit, which resets the victim first, so two hits on the same victim can be
 * set against each other as a ratio. Summons and spawned entities are tagged with the owner's UUID
 * in OWNER_UUID so the owner's vow reaches them.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.VowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Binding vows, second half: Megumi, Mahoraga, Choso, Toji and Kashimo. */
class VowSecondHalfTest {
	@Test
	void chosoFlowingRedScaleGivesArmourAndSpeed() {
		ServerPlayer choso = character("Choso", "SelectChosoProcedure");
		// Armour is read before the effect, so the +10 is measured against this character's own
		// baseline.
		double armour = choso.m_21133_(Attributes.f_22284_);
		op("/effect give Choso jujutsucraft:death_painting_blood 2");
		TestHost.ticks(2);
		assertEquals(armour + 10.0, choso.m_21133_(Attributes.f_22284_), 1e-6);
		assertEquals(3, choso.m_21124_(MobEffects.f_19596_).m_19564_());
		// The 2-second effect lasts 40 ticks, and 47 ticks in total leave some margin. Both the
		// armour bonus and the f_19596_ effect at amplifier 3 are gone with it.
		TestHost.ticks(45);
		assertEquals(armour, choso.m_21133_(Attributes.f_22284_), 1e-6);
		assertNull(choso.m_21124_(MobEffects.f_19596_));
	}

	@Test
	void tojiAndKashimoRegenerateInCombatAndPhysicalGiftAlways() {
		// Toji is built with the Maki select procedure.
		ServerPlayer toji = character("Toji", "SelectMakiProcedure");
		ServerPlayer kashimo = character("Kashimo", "SelectKashimoProcedure");
		TestHost.ticks(2);
		assertNull(toji.m_21124_(MobEffects.f_19605_));
		fight(toji, kashimo);
		TestHost.ticks(2);
		// In combat Toji holds f_19605_ at amplifier 1. Kashimo gets it only while Mythical Beast
		// Amber is active and loses it once that effect is cleared.
		assertEquals(1, toji.m_21124_(MobEffects.f_19605_).m_19564_());
		assertNull(kashimo.m_21124_(MobEffects.f_19605_), "Kashimo only in Mythical Beast Amber ");
		op("/effect give Kashimo jujutsucraft:mythical_beast_amber_effect 30");
		TestHost.ticks(2);
		assertEquals(1, kashimo.m_21124_(MobEffects.f_19605_).m_19564_());
		op("/effect clear Kashimo jujutsucraft:mythical_beast_amber_effect");
		TestHost.ticks(2);
		assertNull(kashimo.m_21124_(MobEffects.f_19605_));
		// physical_gifted_effect: Regen I out of combat too
		ServerPlayer gifted = character("Gifted", "SelectItadoriProcedure");
		op("/effect give Gifted jujutsucraft:physical_gifted_effect 30");
		TestHost.ticks(2);
		// physical_gifted_effect gives f_19605_ at amplifier 0 without any fight.
		assertEquals(0, gifted.m_21124_(MobEffects.f_19605_).m_19564_());
	}

	@Test
	void megumiVow() {
		ServerPlayer megumi = character("Megumi", "SelectFushiguroProcedure");
		ServerPlayer foe = character("MegFoe", "SelectItadoriProcedure");
		TestHost.ticks(20);
		// Twenty ticks after the select, Megumi already holds the domain_expansion advancement.
		assertTrue(megumi.m_8960_().m_135996_(megumi.m_20194_().m_129889_().m_136041_(
				new net.minecraft.resources.ResourceLocation("jujutsucraft", "domain_expansion"))).m_8193_());
		// Mahoraga (618) without special grade is cancelled
		megumi.getPersistentData().m_128347_("skill", 618);
		// One tick is enough for the vow to replace skill 618 with -49 and send the reason.
		TestHost.ticks(1);
		assertEquals(-49.0, megumi.getPersistentData().m_128459_("skill"));
		assertTrue(TestHost.heard(megumi).contains("Mahoraga requires Special Grade."));
		// no fingers
		op("/give Megumi jujutsucraft:sukuna_finger 1");
		use(megumi);
		assertTrue(TestHost.heard(megumi).contains("Megumi cannot consume Sukuna Fingers."));
		// a Mahoraga summoned without special grade is discarded; at special grade it stays
		assertTrue(summonMahoraga(megumi).m_213877_());
		// Only the special grade advancement is granted, and a Mahoraga summoned after it stays in
		// the world.
		op("/advancement grant Megumi only jujutsucraft:sorcerer_grade_special");
		net.minecraft.world.entity.Entity owned = summonMahoraga(megumi);
		assertFalse(owned.m_213877_());
		// in combat the adaptation timer runs (slip (b) 16: Mahoraga's clean-up leaves it alone)
		fight(megumi, foe);
		TestHost.ticks(200);
		int running = effectOn(megumi, "culling:adapting").m_19557_();
		// The timer must lie between 11750 and 11810 after about 200 combat ticks.
		assertTrue(running > 11_750 && running <= 11_810, "adapting " + running);
		// a confirmed Black Flash takes 2400 t off (slip (b) 14), and the cut still stands later
		blackFlash(megumi, foe);
		TestHost.ticks(100);
		int left = effectOn(megumi, "culling:adapting").m_19557_();
		// The flash cuts 2400 and 100 ticks pass: 11810 - 2400 - 100 = 9310 and 11750 - 2400 - 100
		// = 9250, which are the bounds checked here.
		assertTrue(left > 9_250 && left <= 9_310, "adapting " + left);
		// World Slash stays forbidden on her Mahoraga while the timer still runs.
		assertFalse(owned.getPersistentData().m_128471_("CullingMegumiMahoragaWorldSlashAllowed"));
		// four more end the timer: Megumi is adapted and her Mahoraga may use World Slash
		for (int i = 0; i < 4; i++) {
			// Four cuts of 2400 take 9600, more than the at most 9310 left, so the last flash ends
			// the timer and adapted replaces adapting.
			TestHost.ticks(3);
			blackFlash(megumi, foe);
		}
		assertNull(effectOn(megumi, "culling:adapting"));
		assertNotNull(effectOn(megumi, "culling:adapted"));
		assertTrue(owned.getPersistentData().m_128471_("CullingMegumiMahoragaWorldSlashAllowed"));
		assertTrue(TestHost.heard(megumi).contains("Mahoraga has completed its adaptation."));
	}

	/**
	 * Creates the entity in the owner's level, writes the owner's UUID as a string into
	 * OWNER_UUID, adds it, and ticks once so the owner check has run. The entity is returned even
	 * if it was discarded in that tick.
	 */
	private static net.minecraft.world.entity.Entity summonMahoraga(ServerPlayer owner) {
		net.minecraft.world.entity.Entity mahoraga = ForgeRegistries.ENTITY_TYPES.getValue(new net.minecraft.resources.ResourceLocation(
				"jujutsucraft", "eight_handled_sword_divergent_sila_divine_general_mahoraga")).m_20615_(owner.m_9236_());
		mahoraga.getPersistentData().m_128359_("OWNER_UUID", owner.m_20148_().toString());
		owner.m_9236_().m_7967_(mahoraga);
		TestHost.ticks(1);
		return mahoraga;
	}

	@Test
	void aBlackFlashOnTheFirstCombatTickShortensTheAdaptation() {
		// Mahoraga and Megumi run through the same steps, and the character name labels a failing
		// assertion.
		for (String[] who : new String[][] {{"MahoP", "SelectMahoragaProcedure"}, {"MegP", "SelectFushiguroProcedure"}}) {
			ServerPlayer adapter = character(who[0], who[1]);
			ServerPlayer foe = character(who[0] + "Foe", "SelectItadoriProcedure");
			TestHost.ticks(2);
			meet(adapter, foe);
			// One hit from the foe puts the adapter in combat in this tick. The Black Flash is
			// then confirmed directly, before any tick has run.
			hit(foe, adapter, 1.0F);
			BlackFlashWindowSystem.onConfirmedBlackFlash(adapter);
			TestHost.ticks(1);
			// A value of at most 9600 means the 2400-tick cut landed even though the flash came on
			// the first combat tick. This is the same bound a single flash meets in
			// mahoragaAdaptsInCombatFasterWithBlackFlashes.
			assertTrue(effectOn(adapter, "culling:adapting").m_19557_() <= 9_600, who[0]);
		}
	}

	@Test
	void mahoragaAdaptsInCombatFasterWithBlackFlashes() {
		ServerPlayer mahoraga = character("Mahoraga", "SelectMahoragaProcedure");
		ServerPlayer foe = character("MahoFoe", "SelectItadoriProcedure");
		TestHost.ticks(2);
		assertNull(effectOn(mahoraga, "culling:adapting"));
		op("/effect give Mahoraga jujutsucraft:double_jump_effect 30");
		TestHost.ticks(1);
		// Double jump is taken off within one tick.
		assertNull(effectOn(mahoraga, "jujutsucraft:double_jump_effect"), "no double jump");
		// RCT is refused outside a Black Flash window
		fight(mahoraga, foe);
		TestHost.ticks(2);
		op("/effect give Mahoraga jujutsucraft:reverse_cursed_technique 30");
		// Regeneration-through-RCT given outside a window is refused at once, with no tick in
		// between.
		assertNull(effectOn(mahoraga, "jujutsucraft:reverse_cursed_technique"));
		assertEquals(0, mahoraga.m_21124_(MobEffects.f_19605_).m_19564_(), "Regen I in combat");
		int adapting = effectOn(mahoraga, "culling:adapting").m_19557_();
		// After two combat ticks the timer is above 11900.
		assertTrue(adapting > 11_900, "adapting " + adapting);
		blackFlash(mahoraga, foe);
		int left = effectOn(mahoraga, "culling:adapting").m_19557_();
		// One flash cuts 2400, so a timer above 11900 lands between 9500 and 9600.
		assertTrue(left > 9_500 && left <= 9_600, "after one Black Flash " + left);
		assertTrue(effectOn(mahoraga, "jujutsucraft:reverse_cursed_technique").m_19557_() > 150, "RCT for 160 t after the flash");
		var sounds = mahoraga.m_9236_().sounds();
		// Clearing here keeps only the sounds played from now on, so the culling:wheel check
		// covers the last four flashes.
		sounds.clear();
		for (int i = 0; i < 4; i++) {
			TestHost.ticks(3);
			blackFlash(mahoraga, foe);
		}
		TestHost.ticks(1);
		assertNull(effectOn(mahoraga, "culling:adapting"));
		assertNotNull(effectOn(mahoraga, "culling:adapted"));
		assertTrue(TestHost.heard(mahoraga).contains("The wheel has completed its adaptation."));
		assertTrue(sounds.stream().anyMatch(s -> s.sound().m_11660_().toString().equals("culling:wheel")));
	}

	@Test
	void nanamiWeaponMarksNearbyTargets() {
		op("/gamerule jujutsuPVP true");
		ServerPlayer nanami = character("Nanami", "SelectNanamiProcedure");
		ServerPlayer foe = character("NanaFoe", "SelectItadoriProcedure");
		meet(nanami, foe);
		op("/give Nanami jujutsucraft:weapon_nanami 1");
		// Nanami starts with 30 cursed energy. One use costs 25, leaving the total of 5 checked
		// below.
		jjc(nanami).PlayerCursePower = 30;
		use(nanami);
		// The foe gets special at amplifier 0 for 60 ticks, and Nanami gets it at amplifier 1.
		assertEquals(0, effectOn(foe, "jujutsucraft:special").m_19564_());
		assertEquals(60, effectOn(foe, "jujutsucraft:special").m_19557_());
		assertEquals(1, effectOn(nanami, "jujutsucraft:special").m_19564_());
		assertEquals(5.0, jjc(nanami).PlayerCursePower + jjc(nanami).PlayerCursePowerChange, 1e-9);
		// 240 t cooldown, then too little cursed energy
		TestHost.ticks(200);
		use(nanami);
		assertEquals(5.0, jjc(nanami).PlayerCursePower + jjc(nanami).PlayerCursePowerChange, 1e-9);
		TestHost.ticks(41);
		TestHost.heard(nanami);
		use(nanami);
		assertTrue(TestHost.heard(nanami).contains("Nanami's Weapon requires 25 cursed energy."));
		// Z-tier characters are refused
		ServerPlayer toji = character("NanaToji", "SelectMakiProcedure");
		op("/give NanaToji jujutsucraft:weapon_nanami 1");
		// NanaToji uses the Maki select procedure and is refused as Z-tier.
		use(toji);
		assertTrue(TestHost.heard(toji).contains("Z-Tier characters cannot use this weapon."));
	}

	@Test
	void dagonIsSeaKingInWaterAndHisSkillsHitHarder() {
		ServerPlayer dagon = character("Dagon", "SelectDagonProcedure");
		ServerPlayer foe = character("DagFoe", "SelectItadoriProcedure");
		meet(dagon, foe);
		// Skill 805 is set before both hits, so only the water differs between them.
		dagon.getPersistentData().m_128347_("skill", 805);
		float plain = curseHit(dagon, foe);
		dagon.inWater = true;
		TestHost.ticks(1);
		assertNotNull(effectOn(dagon, "culling:sea_king"));
		// In water the same hit deals 1.5 times the plain damage.
		assertEquals(plain * 1.5F, curseHit(dagon, foe), 1e-3);
		// his technique summons (a sea serpent casting 807) grow by half
		net.minecraft.world.entity.LivingEntity fish = (net.minecraft.world.entity.LivingEntity) ForgeRegistries.ENTITY_TYPES
				.getValue(new net.minecraft.resources.ResourceLocation("jujutsucraft", "sea_serpent")).m_20615_(dagon.m_9236_());
		// The serpent spawns 10 above and 20 out from Dagon, tagged as his, and casting 807. One
		// tick later its SIZE attribute reads 1.5.
		fish.m_6034_(dagon.m_20185_(), dagon.m_20186_() + 10, dagon.m_20189_() + 20);
		fish.getPersistentData().m_128359_("OWNER_UUID", dagon.m_20148_().toString());
		fish.getPersistentData().m_128347_("skill", 807);
		dagon.m_9236_().m_7967_(fish);
		TestHost.ticks(1);
		assertEquals(1.5, fish.m_21133_(net.mcreator.jujutsucraft.init.JujutsucraftModAttributes.SIZE.get()), 1e-9);
		dagon.inWater = false;
		// 62 ticks leave 2 ticks past the 60-tick linger.
		TestHost.ticks(62);
		assertNull(effectOn(dagon, "culling:sea_king"), "Sea King lingers 60 t after the water");
	}

	/** A technique hit (jujutsucraft's curse damage) from the entity on the victim; returns the health lost. */
	private static float curseHit(net.minecraft.world.entity.Entity attacker, ServerPlayer victim) {
		// Full health first, so low health never shortens the measured loss and every call starts
		// alike.
		victim.m_21153_(victim.m_21233_());
		victim.f_19802_ = 0;
		float before = victim.m_21223_();
		// DAMAGE_CURSE names the attacker as both the direct and the causing entity. The 4.0 is
		// raw damage, and the returned loss is what remains after the victim's own reductions.
		victim.m_6469_(victim.m_269291_().m_268998_(net.mcreator.jujutsucraft.init.JujutsucraftModDamageTypes.DAMAGE_CURSE, attacker, attacker), 4.0F);
		return before - victim.m_21223_();
	}

	@Test
	void uraumesFrozenVictimsLoseSpeedAndDoubleJump() {
		ServerPlayer uraume = character("Uraume", "SelectUraumeProcedure");
		ServerPlayer victim = character("Frozen", "SelectItadoriProcedure");
		op("/effect give Frozen minecraft:speed 30 1");
		op("/effect give Frozen jujutsucraft:double_jump_effect 30");
		uraume.getPersistentData().m_128347_("skill", 2401);
		// This victim is frozen before the hit. NotFrozen below skips this step and keeps its
		// speed.
		victim.m_146917_(140);
		meet(uraume, victim);
		hit(uraume, victim, 1.0F);
		TestHost.ticks(1);
		assertNull(victim.m_21124_(MobEffects.f_19596_));
		assertNull(effectOn(victim, "jujutsucraft:double_jump_effect"));
		// Losing double jump also puts air_jump_cooldown on the victim.
		assertNotNull(effectOn(victim, "culling:air_jump_cooldown"));
		// a victim who is not frozen keeps them
		ServerPlayer other = character("NotFrozen", "SelectItadoriProcedure");
		op("/effect give NotFrozen minecraft:speed 30 1");
		meet(uraume, other);
		hit(uraume, other, 1.0F);
		TestHost.ticks(1);
		assertNotNull(other.m_21124_(MobEffects.f_19596_));
	}

	@Test
	void yukiStarRageIsCappedAtThirtyPercentOutsideHerDomain() {
		ServerPlayer yuki = character("Yuki", "SelectTsukumoProcedure");
		op("/effect give Yuki jujutsucraft:star_rage 30 2");
		TestHost.ticks(1);
		assertEquals(2, effectOn(yuki, "jujutsucraft:star_rage").m_19564_());
		op("/effect give Yuki jujutsucraft:star_rage 30 4");
		TestHost.ticks(1);
		// Amplifier 2 stays, but amplifier 4 is not lowered to the cap; the effect is gone
		// altogether.
		assertNull(effectOn(yuki, "jujutsucraft:star_rage"));
		assertTrue(TestHost.heard(yuki).contains("Star Rage cannot exceed 30% outside your active domain."));
		// inside her own domain there is no cap
		yuki.getPersistentData().m_128347_("skill_domain", 9);
		op("/effect give Yuki jujutsucraft:domain_expansion 30");
		TestHost.ticks(6);
		op("/effect give Yuki jujutsucraft:star_rage 30 4");
		TestHost.ticks(2);
		assertEquals(4, effectOn(yuki, "jujutsucraft:star_rage").m_19564_());
	}

	@Test
	void yukiHasOneBlackHolePerGameAndOnlyInTheZone() {
		ServerPlayer yuki = character("YukiBH", "SelectTsukumoProcedure");
		ServerPlayer foe = character("YukiFoe", "SelectItadoriProcedure");
		chargeBlackHole(yuki);
		// Before any Black Flash she is not in the Zone.
		assertTrue(TestHost.heard(yuki).contains("Black Hole can only be used while in the Zone."));
		fight(yuki, foe);
		blackFlash(yuki, foe); // a Black Flash puts her in the Zone
		chargeBlackHole(yuki);
		net.minecraft.world.entity.Entity hole = ForgeRegistries.ENTITY_TYPES.getValue(
				new net.minecraft.resources.ResourceLocation("jujutsucraft", "black_hole")).m_20615_(yuki.m_9236_());
		hole.m_6034_(yuki.m_20185_() + 3, yuki.m_20186_(), yuki.m_20189_());
		// The hole is accepted into the world and then discarded at once. The third charge is
		// still refused, so the use counts even after the hole is gone.
		assertTrue(yuki.m_9236_().m_7967_(hole), "the Black Hole forms");
		hole.m_146870_();
		chargeBlackHole(yuki);
		assertTrue(TestHost.heard(yuki).contains("Black Hole has already been used this game."));
	}

	/** Yuki's Black Hole (915) as jujutsucraft charges it, up to the point where the hole forms. */
	private static void chargeBlackHole(ServerPlayer yuki) {
		TestHost.heard(yuki);
		yuki.getPersistentData().m_128347_("skill", 915);
		// All three values are written before the single tick, so the charge step reads them
		// together.
		yuki.getPersistentData().m_128347_("cnt3", -2);
		yuki.getPersistentData().m_128347_("cnt1", 99);
		TestHost.ticks(1);
	}

	@Test
	void yutaFullyManifestsRikaByHoldingZInCombat() {
		ServerPlayer yuta = character("Yuta", "SelectOkkotsuProcedure");
		// Technique 522 is selected and Z held with no combat yet, which is refused.
		jjc(yuta).PlayerSelectCurseTechnique = 522;
		yuta.getPersistentData().m_128379_("PRESS_Z", true);
		TestHost.ticks(1);
		assertTrue(TestHost.heard(yuta).contains("Fully Manifest Rika requires combat or danger."));
		ServerPlayer foe = character("YutaFoe", "SelectItadoriProcedure");
		fight(yuta, foe);
		var sounds = yuta.m_9236_().sounds();
		sounds.clear();
		yuta.getPersistentData().m_128379_("PRESS_Z", true);
		TestHost.ticks(19);
		assertNull(effectOn(yuta, "culling:fully_manifest_rika"), "held 19 t");
		// Held for 19 ticks, nothing happens. The 20th tick manifests Rika for more than 5900
		// ticks.
		TestHost.ticks(1);
		assertTrue(TestHost.heard(yuta).contains("Rika is fully manifested."));
		assertTrue(effectOn(yuta, "culling:fully_manifest_rika").m_19557_() > 5_900);
		// /CCGameEnd typed by a player other than the host must leave the effect in place.
		TestHost.type(foe, "/CCGameEnd");
		assertNotNull(effectOn(yuta, "culling:fully_manifest_rika"), "an unprivileged round command resets nobody");
		// Exactly one rika_2 lies within 8 blocks of Yuta.
		assertTrue(yuta.m_9236_().m_6443_(net.minecraft.world.entity.LivingEntity.class, yuta.m_20191_().m_82400_(8),
				e -> "jujutsucraft:rika_2".equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))).size() == 1);
		assertTrue(sounds.stream().anyMatch(s -> s.sound().m_11660_().m_135815_().contains("rika")), sounds.toString());
		// Rika's beam (skill 13) deals 60 %, Pure Love's cannon double
		meet(yuta, foe);
		float plain = curseHit(yuta, foe);
		net.minecraft.world.entity.Entity rika = spawn(yuta, "rika");
		rika.getPersistentData().m_128347_("skill", 13);
		// Rika casting skill 13 deals 0.6 times Yuta's own curse hit, and the cannon deals 2 times
		// that hit.
		assertEquals(plain * 0.6F, curseHit(rika, foe), 1e-3);
		net.minecraft.world.entity.Entity cannon = spawn(yuta, "pure_love_cannon");
		assertEquals(plain * 2.0F, curseHit(cannon, foe), 1e-3);
	}

	private static net.minecraft.world.entity.Entity spawn(ServerPlayer owner, String id) {
		net.minecraft.world.entity.Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(new net.minecraft.resources.ResourceLocation("jujutsucraft", id))
				.m_20615_(owner.m_9236_());
		// The entity is placed 30 above the owner and tagged with the owner's UUID before it is
		// added. No tick runs here.
		entity.m_6034_(owner.m_20185_(), owner.m_20186_() + 30, owner.m_20189_());
		entity.getPersistentData().m_128359_("OWNER_UUID", owner.m_20148_().toString());
		owner.m_9236_().m_7967_(entity);
		return entity;
	}

	@Test
	void mahitosArmouredFormNeedsTheZoneAndBlocksWeapons() {
		ServerPlayer mahito = character("Mahito", "SelectMahitoProcedure");
		ServerPlayer foe = character("MahiFoe", "SelectItadoriProcedure");
		TestHost.ticks(1);
		// Outside the Zone, skill 1515 is disabled and the effect is refused at once.
		assertFalse(com.jujutsurebalanced.data.CTResolver.getAbilityBySkillIdForPlayer(mahito, 1515).isEnabled());
		op("/effect give Mahito jujutsucraft:instant_spirit_bodyof_distorted_killing_effect 30");
		assertNull(effectOn(mahito, "jujutsucraft:instant_spirit_bodyof_distorted_killing_effect"));
		assertTrue(TestHost.heard(mahito).contains("Instant Spirit Body requires Zone Level 2 or the Black Flash effect."));
		fight(mahito, foe);
		blackFlash(mahito, foe);
		TestHost.ticks(1);
		// After a Black Flash and one tick, 1515 is enabled and the effect now holds.
		assertTrue(com.jujutsurebalanced.data.CTResolver.getAbilityBySkillIdForPlayer(mahito, 1515).isEnabled());
		op("/effect give Mahito jujutsucraft:instant_spirit_bodyof_distorted_killing_effect 30");
		assertNotNull(effectOn(mahito, "jujutsucraft:instant_spirit_bodyof_distorted_killing_effect"));
		// armoured, a weapon in hand does nothing
		op("/give Mahito jujutsucraft:weapon_nanami 1");
		// Zeroing the foe's hurt timer lets the swing land. Armoured Mahito holding the weapon
		// leaves the foe's health unchanged.
		foe.f_19802_ = 0;
		float health = foe.m_21223_();
		mahito.m_5706_(foe);
		assertEquals(health, foe.m_21223_());
		op("/clear Mahito");
		// After /clear and 20 ticks, the bare-handed swing is measured against the same starting
		// health.
		TestHost.ticks(20);
		foe.f_19802_ = 0;
		mahito.m_5706_(foe);
		assertTrue(foe.m_21223_() < health, "bare hands still hit");
	}

	@Test
	void megumiHidesInHerOwnShadow() {
		ServerPlayer megumi = character("MegHide", "SelectFushiguroProcedure");
		ServerPlayer foe = character("HideFoe", "SelectItadoriProcedure");
		net.minecraft.world.entity.Entity dog = ForgeRegistries.ENTITY_TYPES.getValue(
				new net.minecraft.resources.ResourceLocation("jujutsucraft", "divine_dog_white")).m_20615_(megumi.m_9236_());
		dog.m_6034_(megumi.m_20185_() + 3, megumi.m_20186_(), megumi.m_20189_());
		dog.getPersistentData().m_128359_("OWNER_UUID", megumi.m_20148_().toString());
		megumi.m_9236_().m_7967_(dog);
		// A base armour of 4 reads 8 once she is in the shadow.
		megumi.m_21051_(Attributes.f_22284_).m_22100_(4.0); // as if wearing armour worth 4
		// Interacting with her own dog starts the entry. She is not hidden at tick 39, and she is
		// hidden and riding at tick 41.
		megumi.m_36157_(dog, net.minecraft.world.InteractionHand.MAIN_HAND);
		TestHost.ticks(39);
		assertFalse(megumi.m_20145_(), "still entering");
		TestHost.ticks(2);
		assertTrue(megumi.m_20145_(), "invisible");
		assertTrue(megumi.m_20159_(), "riding the seat in the shadow");
		assertEquals(8.0, megumi.m_21133_(Attributes.f_22284_), 1e-6);
		meet(megumi, foe);
		foe.f_19802_ = 0;
		float health = foe.m_21223_();
		megumi.m_5706_(foe);
		// While hidden, her swing leaves the foe's health unchanged.
		assertEquals(health, foe.m_21223_(), "a hidden Megumi cannot attack");
		// Unstable throws her out
		op("/effect give MegHide jujutsucraft:unstable 5");
		// A 5-second Unstable ends the hide within one tick.
		TestHost.ticks(1);
		assertFalse(megumi.m_20159_());
		assertFalse(megumi.m_20145_());
	}

	/**
	 * Uses the main-hand stack as a use action would, so the item under test must be the one held
	 * there.
	 */
	private static void use(ServerPlayer player) {
		player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21205_(), net.minecraft.world.InteractionHand.MAIN_HAND);
	}
}
