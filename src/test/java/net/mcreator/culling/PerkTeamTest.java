/*
 * Checks two team perks in one three-team game that boot builds once; the tests run in order and
 * share its players, their places and their perks. boot starts the game with Host and Carol on
 * team 1 and Bob and Dave alone, puts every player in survival with neutral perks in slots 1 and
 * 3, and lines the four up two blocks apart. The first test moves Carol and Bob away for the
 * teleport and puts them back on their starting spots at its end, so the second test, which needs
 * Bob, Carol's death and Host beside her body, starts from known places.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.jjc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.culling.init.CullingModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Perks that rest on teams and final deaths, in a three-team game: Host and Carol, Bob, Dave. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PerkTeamTest {
	@BeforeAll
	static void boot() {
		// Carol shares team 1 with Host, while Bob and Dave each hold a team of their own, so
		// Carol is Host's only teammate.
		PerkPlay.startGame("Carol:1", "Bob:2", "Dave:3");
		PerkPlay.settle();
		PerkPlay.neutralSlots();
		ServerPlayer host = TestHost.host();
		double x = 0.5;
		for (String name : List.of("Host", "Carol", "Bob", "Dave")) {
			ServerPlayer player = TestHost.player(name);
			// the cursed energy jujutsucraft gives a sorcerer
			jjc(player).PlayerCursePowerMAX = 2000;
			// Starting CE is kept low so that a later +400 CE gain shows plainly: 100 + 400 = 500
			// on Carol.
			jjc(player).PlayerCursePower = 100;
			// x runs 0.5, 2.5, 4.5 and 6.5 for Host, Carol, Bob and Dave, each standing at height
			// 101 over the block set at height 100.
			player.m_6021_(x, 101, 0.5);
			host.m_9236_().m_7731_(BlockPos.m_274561_(x, 100, 0.5), Blocks.f_50069_.m_49966_(), 3);
			x += 2;
		}
		TestHost.ticks(60);
	}

	@Test
	@Order(1)
	void theExceptionTeleportsToATeammateInCombatAndSharesBlackFlashes() {
		ServerPlayer host = TestHost.host();
		ServerPlayer carol = TestHost.player("Carol");
		ServerPlayer bob = TestHost.player("Bob");
		// This field is zeroed before each Bob-sourced call in these tests so the call is not
		// ignored; here it puts Host In Combat, as asserted next.
		host.f_19802_ = 0;
		host.m_6469_(host.m_269291_().m_269075_(bob), 1.0F);
		assertTrue(CullingPerkSystem.inCombat(host));
		ItemStack teleporter = new ItemStack(CullingModItems.TEAM_TELEPORT.get());
		host.m_8061_(EquipmentSlot.MAINHAND, teleporter);

		// Before the_exception is given, the teleporter screen only offers Carol with the In
		// Combat refusal label checked below.
		host.f_8941_.m_6261_(host, host.m_9236_(), teleporter, InteractionHand.MAIN_HAND);
		TestHost.ticks(2);
		assertTrue(PerkPlay.labels().contains("Carol: You are In Combat."), PerkPlay.labels().toString());
		PerkPlay.mc().m_91152_(null);

		// Slot 2 is free because neutralSlots left the_exception's neighbours in slots 1 and 3;
		// Carol then moves 40 blocks away onto her own block, so being near her afterwards can
		// only come from the teleport.
		TestHost.type(host, "/CZperks give Host 2 the_exception");
		carol.m_6021_(40.5, 101, 0.5);
		host.m_9236_().m_7731_(BlockPos.m_274561_(40.5, 100, 0.5), Blocks.f_50069_.m_49966_(), 3);
		TestHost.ticks(6);
		host.f_8941_.m_6261_(host, host.m_9236_(), teleporter, InteractionHand.MAIN_HAND);
		TestHost.ticks(2);
		host.m_20256_(Vec3.f_82478_);
		PerkPlay.click("Carol");
		assertTrue(host.m_20280_(carol) < 1.0, "teleported to Carol in combat");
		// Called only to drop earlier messages, so the next heard call shows just the reply to the
		// second teleport attempt.
		TestHost.heard(host);
		host.f_8941_.m_6261_(host, host.m_9236_(), teleporter, InteractionHand.MAIN_HAND);
		assertTrue(TestHost.heard(host).contains("Teleport is on cooldown."));
		PerkPlay.mc().m_91152_(null);
		host.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);

		// Host's Black Flash on Bob gives Carol, who fights Bob too, zone level 1 and 400 CE
		bob.m_6021_(41.5, 101, 0.5);
		// Carol must be fighting Bob as well for Host's Black Flash on Bob to be shared with her.
		carol.f_19802_ = 0;
		carol.m_6469_(carol.m_269291_().m_269075_(bob), 1.0F);
		TestHost.blackFlash(host, bob);
		assertEquals(1, BlackFlashZoneSystem.getZoneLevel(host), "the flash was confirmed");
		assertEquals(1, BlackFlashZoneSystem.getZoneLevel(carol));
		assertEquals(500, jjc(carol).PlayerCursePower, 1.0, "+400 CE (and her own regeneration)");
		// Everyone goes back to their spots from boot (Host 0.5, Carol 2.5, Bob 4.5), so the next
		// test starts from the same line-up.
		bob.m_6021_(4.5, 101, 0.5);
		host.m_6021_(0.5, 101, 0.5);
		carol.m_6021_(2.5, 101, 0.5);
	}

	@Test
	@Order(2)
	void theLastOfATeamAvengesAndMayTakeTheFallenBody() {
		ServerPlayer host = TestHost.host();
		ServerPlayer carol = TestHost.player("Carol");
		ServerPlayer bob = TestHost.player("Bob");
		// Slot 1 keeps obey_me_monkeys, so only slots 2 and 3 change.
		TestHost.type(host, "/CZperks give Host 2 avenger");
		TestHost.type(host, "/CZperks give Host 3 irredeemable_monster");
		TestHost.ticks(2);
		assertTrue(BestOfThreeSystem.isEliminationRoundActive(host), "the round has begun");
		// Health 5 and CE 0 make Avenger's full health and 1500 CE show as clear changes; the
		// health check two ticks later shows that nothing changes while Carol still lives.
		host.m_21153_(5.0F);
		jjc(host).PlayerCursePower = 0;
		// Both techniques are saved before the death so the end can check that Host first keeps
		// his own and later holds Carol's.
		int hostsTechnique = (int) jjc(host).PlayerCurseTechnique;
		int carolsTechnique = (int) jjc(carol).PlayerCurseTechnique;
		TestHost.ticks(2);
		assertEquals(5.0F, host.m_21223_(), "Carol still stands");

		// Bob kills Carol in combat: she is out for the round and leaves a body
		carol.f_19802_ = 0;
		// The 1.0 call puts Carol In Combat with Bob, so the 1000 call right after counts as a
		// death in combat; the field is zeroed again so the second call is not ignored.
		carol.m_6469_(carol.m_269291_().m_269075_(bob), 1.0F);
		carol.f_19802_ = 0;
		carol.m_6469_(carol.m_269291_().m_269075_(bob), 1000.0F);
		TestHost.ticks(5);
		List<String> news = TestHost.heard(host);
		assertTrue(news.contains("Carol HAS DIED IN COMBAT! They are out for this round."), news.toString());
		assertEquals(host.m_21233_(), host.m_21223_(), "Avenger: full health");
		// Host's CE was set to 0 above, so the check can require exactly 1500.
		assertEquals(1500, jjc(host).PlayerCursePower, 1.0E-9, "and 1500 CE");
		assertTrue(RctOutputSystem.getOutput(host) >= 1.0);

		// Irredeemable Monster: crouching beside the body for 20 s takes Carol's technique
		host.m_20260_(true);
		// At 20 ticks a second, 200 ticks are 10 s: the transfer has reached 40% but the technique
		// is still Host's; 405 ticks in total pass the 20 s and complete it.
		TestHost.ticks(200);
		List<String> heard = TestHost.heard(host);
		assertTrue(heard.containsAll(List.of("Starting transfer...", "Transfer: 10%", "Transfer: 40%")), heard.toString());
		assertEquals(hostsTechnique, (int) jjc(host).PlayerCurseTechnique);
		TestHost.ticks(205);
		assertTrue(TestHost.heard(host).contains("Transfer: 100%"));
		assertEquals(carolsTechnique, (int) jjc(host).PlayerCurseTechnique, "Carol's technique is Host's now");
		host.m_20260_(false);
	}
}
