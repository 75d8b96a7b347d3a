/*
 * Tests the binding vows of the Geto character and of Kenjaku, the form Geto takes once Six Eyes
 * is unlocked, on a shared test server. Helpers build a cursed spirit ball tied to an owner and
 * turn a newly joined player into Geto at a chosen x. Another helper unlocks Six Eyes through the
 * same path as play: the advancement first, then the item. Each test compares what is refused or
 * capped before that unlock with what is allowed after it, and places its players at its own x so
 * they stay apart from those of other tests.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.TestHost.jjc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.mcreator.jujutsucraft.procedures.SelectGetoProcedure;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Geto's and Kenjaku's vows. */
class VowGetoKenjakuTest {
	/**
	 * Builds a ball whose tag holds the curse name, a y value and the owner's name. The tests give
	 * each ball a distinct y from 1 to 4, and the name of the Geto who owns it.
	 */
	static ItemStack ball(String curse, double y, ServerPlayer owner) {
		ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft:cursed_spirit_ball")));
		stack.m_41784_().m_128359_("name_data", curse);
		stack.m_41784_().m_128347_("y_data", y);
		stack.m_41784_().m_128359_("owner_name_data", owner.m_6302_());
		return stack;
	}

	static ServerPlayer geto(String name, double x) {
		ServerPlayer geto = TestHost.join(name);
		TestHost.ticks(20);
		SelectGetoProcedure.execute(geto.m_9236_(), 0, 0, 0, geto);
		geto.m_6034_(x, 64, 0);
		return geto;
	}

	/** Six Eyes unlocked as in the game (Geto becomes Kenjaku): Special Grade, then the augment item is used. */
	static void unlockSixEyes(ServerPlayer geto) {
		// The host issues the grant command with this player's name, so Special Grade arrives
		// through the normal command path.
		TestHost.type(TestHost.host(), "/advancement grant " + geto.m_6302_() + " only jujutsucraft:sorcerer_grade_special");
		ItemStack item = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft:item_master_six_eyes")));
		geto.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, item);
		// The item is put in the main hand and then used from that hand. Two ticks pass before the
		// Six Eyes effect is required, so the calling test fails at this point if the unlock did
		// not take.
		geto.f_8941_.m_6261_(geto, geto.m_9236_(), item, net.minecraft.world.InteractionHand.MAIN_HAND);
		TestHost.ticks(2);
		assertTrue(geto.m_21023_(effect("jujutsucraft:six_eyes")));
	}

	@Test
	void getoOwnsAtMostThreeSpecialGradesButKenjakuIsNotCapped() {
		ServerPlayer geto = geto("Geto", 500);
		// Three balls go straight into the inventory and fill the three special-grade slots the
		// vow allows.
		geto.m_150109_().m_36054_(ball("Mahito", 1, geto));
		geto.m_150109_().m_36054_(ball("Jogo", 2, geto));
		geto.m_150109_().m_36054_(ball("Dagon", 3, geto));
		// The fourth ball is dropped as a ground item on the spot where Geto stands, and two ticks
		// are given for a pickup.
		ItemEntity fourth = new ItemEntity(geto.m_9236_(), 500, 64, 0, ball("Hanami", 4, geto));
		geto.m_9236_().m_7967_(fourth);
		TestHost.ticks(2);
		assertFalse(fourth.m_213877_(), "the fourth curse stays on the ground");
		assertTrue(TestHost.heard(geto).contains("Binding Vow: all three special-grade slots are occupied."));

		// Kenjaku (Geto with Six Eyes) is not capped
		unlockSixEyes(geto);
		// Once Six Eyes is unlocked the cap no longer applies, so the waiting ground item is taken
		// and ends up removed.
		assertTrue(fourth.m_213877_());
	}

	@Test
	void getoStatsFollowRankAndKenjakuGetsHisOwn() {
		ServerPlayer geto = geto("Suguru", 800);
		TestHost.type(TestHost.host(), "/advancement grant Suguru only jujutsucraft:sorcerer_grade_2");
		TestHost.ticks(2);
		// With Grade 2 granted the maximum cursed energy is 2000. After Six Eyes it becomes 3000,
		// the Kenjaku value.
		assertEquals(2000, jjc(geto).PlayerCursePowerMAX);
		// Grade 2 takes damage divided by 1.2
		float health = geto.m_21223_();
		geto.m_6469_(geto.m_269291_().m_269264_(), 6);
		assertEquals(5, health - geto.m_21223_(), 0.01);

		// Without Six Eyes a Geto selecting Antigravity Lapse is refused
		TestHost.ticks(20);
		TestHost.heard(geto);
		// Skill 1805 is written before the technique effect is applied, so the refusal is decided
		// from that skill, and adding the effect returns false.
		geto.getPersistentData().m_128347_("skill", 1805);
		assertFalse(geto.m_7292_(new MobEffectInstance(effect("jujutsucraft:cursed_technique"), 40, 0)));
		assertTrue(TestHost.heard(geto).contains("Only Kenjaku can use Antigravity System."));
		// The lookup of the Perfect Body speed modifier by its fixed UUID maps absent to 0 and
		// present to 1, so the expected 0 means no modifier.
		assertEquals(0, geto.m_21051_(Attributes.f_22279_).m_22111_(java.util.UUID.fromString("78f8a2a6-2b20-43d1-98ee-4882ba34ad18")) == null ? 0 : 1,
				"no speed bonus without Perfect Body");

		unlockSixEyes(geto);
		assertEquals(3000, jjc(geto).PlayerCursePowerMAX, "Kenjaku");
		// Becoming Kenjaku also completes the open-barrier domain mastery advancement for this
		// player.
		assertTrue(geto.m_8960_().m_135996_(TestHost.server().m_129889_().m_136041_(new ResourceLocation("jujutsucraft:mastery_open_barrier_type_domain"))).m_8193_());
	}

	@Test
	void kenjakuHoldsAntigravityWithItsKeysAndCannotSummonForbiddenCurses() {
		ServerPlayer kenjaku = TestHost.host();
		TestHost.ticks(20);
		SelectGetoProcedure.execute(kenjaku.m_9236_(), 0, 0, 0, kenjaku);
		kenjaku.m_6034_(-800, 64, 0);
		// The Lapse key is found by name among the client's key mappings; orElseThrow fails the
		// test if that key is not registered.
		KeyMapping lapse = Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_)
				.filter(key -> key.m_90860_().equals("key.culling.kenjaku_lapse")).findFirst().orElseThrow();

		TestHost.heard(kenjaku);
		lapse.press();
		TestHost.ticks(2);
		lapse.release();
		TestHost.ticks(2);
		assertTrue(TestHost.heard(kenjaku).contains("Only Geto with Six Eyes can use Antigravity System."));

		unlockSixEyes(kenjaku);
		lapse.press();
		TestHost.ticks(2);
		// After Six Eyes the same key writes skill 4105, and the technique effect is active two
		// ticks after the press.
		assertEquals(4105, kenjaku.getPersistentData().m_128459_("skill"), "native Lapse");
		assertTrue(kenjaku.m_21023_(effect("jujutsucraft:cursed_technique")));
		lapse.release();
		TestHost.ticks(2);
		// A second tap right after the release falls inside the Antigravity cooldown and gets the
		// cooldown message.
		lapse.press();
		TestHost.ticks(2);
		lapse.release();
		assertTrue(TestHost.heard(kenjaku).contains("Antigravity System is on cooldown."));

		// a Mahito owned by Kenjaku is sent away as it appears
		Entity mahito = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft:mahito")).m_20615_(kenjaku.m_9236_());
		// Ownership is given only through the OWNER_UUID tag before spawning. Adding the entity
		// returns false and the entity ends up removed.
		mahito.getPersistentData().m_128359_("OWNER_UUID", kenjaku.m_20148_().toString());
		mahito.m_6034_(-798, 64, 0);
		assertFalse(kenjaku.m_9236_().m_7967_(mahito), "it never joins the level");
		assertTrue(mahito.m_213877_());
		assertTrue(TestHost.heard(kenjaku).contains("Binding Vow: Kenjaku cannot summon this curse."));
	}

	@Test
	void smallUzumakiHitsTwiceAsHardWhileTheVowBinds() {
		ServerPlayer geto = geto("Uzumaki", 1200);
		ServerPlayer first = TestHost.join("TargetA");
		ServerPlayer second = TestHost.join("TargetB");
		TestHost.ticks(20);
		// Geto and TargetA go on opposing teams, and the host's command switches TargetB to
		// survival. After 25 ticks the vow must be active.
		VowSukunaGojoTest.enemies(geto, "team1", first, "team2");
		TestHost.type(TestHost.host(), "/gamemode survival TargetB");
		first.m_6034_(1202, 64, 0);
		second.m_6034_(1202, 64, 2);
		TestHost.ticks(25);
		assertTrue(BindingVowContext.isActive(geto));

		// Skill 1816 marks the small Uzumaki. TargetA takes the 3-damage hit while it is set; then
		// the skill is cleared to 0 and TargetB takes the same hit as the baseline.
		geto.getPersistentData().m_128347_("skill", 1816);
		float before = first.m_21223_();
		first.m_6469_(geto.m_269291_().m_269075_(geto), 3);
		float uzumaki = before - first.m_21223_();
		geto.getPersistentData().m_128347_("skill", 0);
		before = second.m_21223_();
		// A second target is used so that neither hit lands on a player who was just hurt.
		second.m_6469_(geto.m_269291_().m_269075_(geto), 3);
		float plain = before - second.m_21223_();
		assertTrue(plain > 0);
		// For example, a plain loss of 3 health requires a loss of 6 under Uzumaki.
		assertEquals(2 * plain, uzumaki, 0.01);
	}
}
