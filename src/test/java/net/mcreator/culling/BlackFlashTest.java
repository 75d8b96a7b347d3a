/*
 * Integration tests for Black Flash in combat. Two sorcerers hit each other so that both carry the
 * combat tag, and then TestHost.blackFlash drives a flash with a given charge. The tests read the
 * zone level, the cursed-energy pool, RCT output, effects, chat lines and the domain cooldown. A
 * charge of 5 counts as charged and a charge of 1 is cancelled, while in Flow a charge of 0 is
 * accepted.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.CombatTest.fighter;
import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.CombatTest.tags;
import static net.mcreator.culling.TestHost.heard;
import static net.mcreator.culling.TestHost.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Black Flash gate, zone, window, Flow and Awakening, and the Black Flash cut of the domain cooldown. */
class BlackFlashTest {

	/** Both players hit each other, so both are in combat. */
	static void fight(ServerPlayer first, ServerPlayer second) {
		// The one about to be hit has f_19802_ reset just before each hit, so the second attack
		// lands right after the first.
		first.f_19802_ = 0;
		second.m_5706_(first);
		second.f_19802_ = 0;
		first.m_5706_(second);
	}

	static boolean inLevel(Entity entity) {
		// True while the level can still find the entity by its m_20148_ value. A cancelled flash
		// is no longer found.
		return entity.m_9236_().findEntity(entity.m_20148_()) != null;
	}

	static ServerPlayer sorcerer(String name, int technique) {
		// Max 1000 with 500 current, so a +1000 gain lands in a pool above the maximum.
		ServerPlayer player = fighter(name);
		jjc(player).PlayerCurseTechnique = technique;
		jjc(player).PlayerCursePowerMAX = 1000;
		jjc(player).PlayerCursePower = 500;
		return player;
	}

	@Test
	void chargedBlackFlashInCombatGrantsZoneEnergyOutputWindowAndMastery() {
		ServerPlayer ann = sorcerer("Ann", 1);
		ServerPlayer ben = sorcerer("Ben", 3);
		fight(ann, ben);
		// Starting at 3000 makes both changes visible: 3000 - 2500 + 600 = 1100 is expected after
		// a charged flash.
		jjc(ann).PlayerTechniqueUsedNumber = 3000; // jujutsucraft's native Black Flash mastery is already in
		Entity flash = TestHost.blackFlash(ann, ben, 5);
		assertTrue(inLevel(flash));
		assertEquals(1, BlackFlashZoneSystem.getZoneLevel(ann));
		assertEquals(0, ann.m_21124_(JujutsucraftModMobEffects.ZONE.get()).m_19564_());
		// 500 + 1000 = 1500, which is 500 over the 1000 maximum.
		assertEquals(1500, jjc(ann).PlayerCursePower, 0.001, "+1000 CE, over the maximum as a pool");
		assertEquals(1.5, RctOutputSystem.getOutput(ann), 0.01, "+0.5 RCT output");
		assertEquals(3000 - 2500 + 600, jjc(ann).PlayerTechniqueUsedNumber, 0.001);
		// A 15 s window is 300 ticks at 20 ticks a second, so more than 290 ticks left allows for
		// the ticks already spent.
		assertTrue(ann.m_21124_(effect("culling:black_flash")).m_19557_() > 290, "a 15 s window");
		assertTrue(BlackFlashWindowSystem.hasWindow(ann));
		ticks(20);
		double pool = jjc(ann).PlayerCursePower;
		// Over 20 ticks the part above the maximum drains by less than 30, so the pool sits
		// between 1470 and 1500.
		assertTrue(pool < 1500 && pool > 1470, "the pool over the maximum drains: " + pool);

		TestHost.blackFlash(ann, ben, 5);
		assertEquals(2, BlackFlashZoneSystem.getZoneLevel(ann));
		// The second flash adds 800 to the drained pool, with 2 of slack for the ticks run during
		// the flash.
		assertEquals(pool + 800, jjc(ann).PlayerCursePower, 2, "+800 CE on the second");
	}

	@Test
	void unchargedBlackFlashIsCancelledAndItsAdvancementRevoked() {
		ServerPlayer cal = sorcerer("Cal", 1);
		ServerPlayer dee = sorcerer("Dee", 3);
		fight(cal, dee);
		jjc(cal).PlayerTechniqueUsedNumber = 3000;
		Entity flash = TestHost.blackFlash(cal, dee, 1);
		assertFalse(inLevel(flash));
		assertEquals(0, BlackFlashZoneSystem.getZoneLevel(cal));
		// 3000 - 2500 = 500: the native bonus is removed and the 600 of a charged flash is not
		// added.
		assertEquals(500, jjc(cal).PlayerTechniqueUsedNumber, 0.001, "the native 2500 is taken off");
		assertFalse(BlackFlashWindowSystem.hasWindow(cal));

		TestHost.type(TestHost.host(), "/advancement grant Cal only jujutsucraft:black_flash");
		// Even after a command grant, the advancement's progress check stays false.
		assertFalse(cal.m_8960_().m_135996_(cal.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", "black_flash"))).m_8193_());
	}

	@Test
	void zoneGainedOutOfCombatIsRolledBack() {
		ServerPlayer eve = sorcerer("Eve", 1);
		ServerPlayer fay = sorcerer("Fay", 3);
		// No fight has happened, so there is no combat tag and any zone gained must be rolled
		// back.
		assertFalse(tags(eve).InCombat);
		TestHost.blackFlash(eve, fay, 5);
		assertEquals(0, BlackFlashZoneSystem.getZoneLevel(eve));
		assertNull(eve.m_21124_(JujutsucraftModMobEffects.ZONE.get()));
	}

	@Test
	void zoneTwoBringsFlowAndAZoneFourFlashAwakens() {
		ServerPlayer gus = sorcerer("Gus", 1);
		ServerPlayer hal = sorcerer("Hal", 3);
		fight(gus, hal);
		heard(gus);
		TestHost.blackFlash(gus, hal, 5);
		ticks(3);
		assertNull(gus.m_21124_(effect("culling:flow")));
		TestHost.blackFlash(gus, hal, 5);
		ticks(1);
		assertNotNull(gus.m_21124_(effect("culling:flow")), "Flow at zone 2");
		assertTrue(heard(gus).contains("You are now in Flow with the sparks."));
		// Three more flashes at charge 0 raise zone 2 to zone 4.
		for (int i = 0; i < 3; i++) {
			ticks(3);
			TestHost.blackFlash(gus, hal, 0); // in Flow a flash needs no full charge
		}
		assertEquals(4, BlackFlashZoneSystem.getZoneLevel(gus));
		assertTrue(AwakenedSystem.isAwakened(gus));
		assertTrue(heard(hal).contains("Gus HAS AWAKENED!"));
		assertNotNull(gus.m_21124_(effect("culling:awakened")));
		assertTrue(RctOutputSystem.getOutput(gus) > 3.0, "the awakened maximum is 3.5");
		assertTrue(gus.m_9236_().sounds().stream().anyMatch(s -> s.sound() == ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("culling", "blackflash"))));

		// Changing the technique number counts as a character change; 10 ticks let it be noticed.
		jjc(gus).PlayerCurseTechnique = 4; // another character
		ticks(10);
		assertFalse(AwakenedSystem.isAwakened(gus), "lost on a character change");
		assertNull(gus.m_21124_(effect("culling:awakened")));
	}

	@Test
	void eachBlackFlashCutsTheDomainCooldown() {
		ServerPlayer ida = sorcerer("Ida", 3);
		ServerPlayer jon = sorcerer("Jon", 1);
		fight(ida, jon);
		ida.m_7292_(new MobEffectInstance(effect("culling:domain_expansion_cooldown"), 3200, 0));
		TestHost.blackFlash(ida, jon, 5);
		// 3200 - 800 = 2400 ticks left, with 3 ticks of slack.
		assertEquals(3200 - 800, ida.m_21124_(effect("culling:domain_expansion_cooldown")).m_19557_(), 3);
	}
}
