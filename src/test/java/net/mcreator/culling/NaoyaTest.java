/*
 * Drives Naoya's projection technique on the test server. Characters come from VowKit's character
 * helper and are moved with operator commands, while TestHost advances ticks and collects
 * messages. The tests then read health, curse power, deliveries on the projection channel and the
 * client HUD. The challenge test depends on its step order: three challenges are issued and
 * allowed to run out, the frame near the target is found, and then a melee hit and a technique hit
 * are checked against that frame. The weak-attack helper restores the foe's health and hurt timer
 * before each measurement, so successive readings compare alike.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.VowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Naoya's projection: the right-click challenge, stacks, the frame freeze and its burst. */
class NaoyaTest {
	@Test
	void missedChallengesFreezeTheTargetInAFrameThatBurstsHarder() {
		ServerPlayer naoya = character("NaoyaP", "SelectNaoyaProcedure");
		ServerPlayer target = character("Target", "SelectItadoriProcedure");
		// a stone floor under the two of them
		BlockPos under = naoya.m_20183_().m_7495_();
		// A 25 by 25 stone square (offsets -12 to 12) one block below Naoya, so both players stand
		// on solid ground through the challenge ticks.
		for (int x = -12; x <= 12; x++)
			for (int z = -12; z <= 12; z++)
				naoya.m_9236_().m_7731_(under.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 3);
		// Puts the target two blocks along x from Naoya at the same height, inside the floor.
		op("/tp Target " + (naoya.m_20185_() + 2) + " " + naoya.m_20186_() + " " + naoya.m_20189_());
		jjc(naoya).PlayerCursePower = 500;
		// Baseline count of deliveries on the projection channel, so the later check counts only
		// what this test caused.
		int sent = NetworkRegistry.channel(new ResourceLocation("culling", "naoya_projection_5")).deliveries().size();
		for (int challenge = 1; challenge <= 3; challenge++) {
			// Drains the messages heard so far, so the next check sees only this challenge's
			// announcement.
			TestHost.heard(target);
			naoya.m_36157_(target, InteractionHand.MAIN_HAND);
			assertTrue(TestHost.heard(target).contains("Follow your frames \u2014 3 seconds"), "challenge " + challenge);
			// Each challenge costs 40 curse power, read as current plus pending change; after
			// challenge 2 the sum is 500 - 80 = 420.
			assertEquals(500 - 40 * challenge, jjc(naoya).PlayerCursePower + jjc(naoya).PlayerCursePowerChange, 1e-6);
			// the target stands still and misses the 3 s: 2 stacks each time
			TestHost.ticks(challenge < 3 ? 141 : 61);
		}
		// The missed challenges must have sent something on the projection channel beyond the
		// baseline.
		assertTrue(NetworkRegistry.channel(new ResourceLocation("culling", "naoya_projection_5")).deliveries().size() > sent);
		// Finds the frame by registry id within the target's box grown by 3 blocks; orElseThrow
		// fails the test if no frame was made.
		Entity frame = naoya.m_9236_().m_6249_(target, target.m_20191_().m_82400_(3), e -> "jujutsucraft:frame"
				.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))).stream().findFirst().orElseThrow();
		// frozen: a plain melee hit is cancelled
		float health = target.m_21223_();
		// Clears the target's hurt-immunity timer so the hit can only be stopped by the freeze.
		target.f_19802_ = 0;
		naoya.m_5706_(target);
		assertEquals(health, target.m_21223_());
		assertFalse(frame.m_213877_());
		// a technique hit breaks the frame; its burst hits whoever stands in it for 10 x 1.6
		ServerPlayer bystander = character("Bystander", "SelectItadoriProcedure");
		// Puts the bystander just below the frame and half a block off it, so it stands inside the
		// burst.
		op("/tp Bystander " + frame.m_20185_() + " " + (frame.m_20186_() - 0.75) + " " + (frame.m_20189_() + 0.5));
		float before = bystander.m_21223_();
		target.f_19802_ = 0;
		// Curse damage attributed to Naoya counts as a technique hit; only the bystander's loss is
		// measured.
		target.m_6469_(target.m_269291_().m_268998_(net.mcreator.jujutsucraft.init.JujutsucraftModDamageTypes.DAMAGE_CURSE, naoya, naoya), 2.0F);
		assertTrue(frame.m_213877_(), "the frame broke");
		// A burst of 10 times 1.6 takes 16 health from the bystander.
		assertEquals(16.0F, before - bystander.m_21223_(), 1e-4);
	}

	@Test
	void airFreezeWeakAttacksDealNothing() {
		// Air Freeze (1910) followed by its weak attack (1900), run by jujutsucraft's weak attack procedure
		op("/gamerule jujutsuPVP true");
		ServerPlayer naoya = character("NaoyaAF", "SelectNaoyaProcedure");
		ServerPlayer foe = character("AirFoe", "SelectItadoriProcedure");
		op("/tp AirFoe " + (naoya.m_20185_() + 1.5) + " " + naoya.m_20186_() + " " + naoya.m_20189_());
		naoya.m_146922_(-90F); // facing the foe (east)
		// Baseline: an ordinary weak attack must land before Air Freeze is tried.
		float plain = weakAttack(naoya, foe);
		assertTrue(plain > 0, "a weak attack hits");
		// The skill is set straight in persistent data and run for one tick, first 1910, then
		// 1900.
		naoya.getPersistentData().m_128347_("skill", 1910);
		TestHost.ticks(1);
		naoya.getPersistentData().m_128347_("skill", 1900);
		TestHost.ticks(1);
		assertEquals(0.0F, weakAttack(naoya, foe));
	}

	@Test
	void theChallengedClientSeesItsFramesOnTheHud() {
		// client side: the challenged player (the host's own client) is shown the route to follow
		ServerPlayer host = TestHost.host();
		// Lets the host's client settle before its game mode changes.
		TestHost.ticks(12);
		op("/gamemode survival Host");
		ServerPlayer naoya = character("NaoyaH", "SelectNaoyaProcedure");
		BlockPos under = naoya.m_20183_().m_7495_();
		for (int x = -12; x <= 12; x++)
			for (int z = -12; z <= 12; z++)
				naoya.m_9236_().m_7731_(under.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 3);
		op("/tp Host " + (naoya.m_20185_() + 2) + " " + naoya.m_20186_() + " " + naoya.m_20189_());
		jjc(naoya).PlayerCursePower = 100;
		// The host is the one challenged, so its own client receives the HUD text.
		naoya.m_36157_(host, InteractionHand.MAIN_HAND);
		TestHost.ticks(2);
		// The frame counter starts at 0; on failure the message lists every text drawn.
		assertTrue(net.minecraft.client.Minecraft.m_91087_().lastGui.texts().stream().anyMatch(t -> t.startsWith("FOLLOW YOUR FRAMES  0/")),
				String.valueOf(net.minecraft.client.Minecraft.m_91087_().lastGui.texts()));
	}

	/**
	 * Refills the foe's health, clears its hurt timer, runs the weak attack at Naoya's position
	 * and returns the health lost.
	 */
	private static float weakAttack(ServerPlayer naoya, ServerPlayer foe) {
		foe.m_21153_(foe.m_21233_());
		foe.f_19802_ = 0;
		float before = foe.m_21223_();
		net.mcreator.jujutsucraft.procedures.AttackWeakProcedure.execute(naoya.m_9236_(), naoya.m_20185_(), naoya.m_20186_(), naoya.m_20189_(), naoya);
		return before - foe.m_21223_();
	}
}
