/*
 * Checks the team beds that /CZSetupbeds places: their positions, read back from scores on the
 * CCBedData objective, the wool beneath them, the per-player position that must match each team's
 * bed, the refusal when teams stand too close, and the repair and removal done on later ticks. The
 * bed helper reads a team's foot position, and isBed checks for a whole bed whose head lies one
 * block east of that foot; every check after setup goes through these two.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.Test;

/** Team beds: /CZSetupbeds, their upkeep and protection. */
class TeamBedTest {
	/**
	 * Reads the scores named T<team>BedX, T<team>BedY and T<team>BedZ, for example T1BedX for team
	 * 1, all under the CCBedData objective.
	 */
	static BlockPos bed(int team) {
		Scoreboard scoreboard = TestHost.server().m_129896_();
		var data = scoreboard.m_83477_("CCBedData");
		return new BlockPos(scoreboard.m_83471_("T" + team + "BedX", data).m_83400_(), scoreboard.m_83471_("T" + team + "BedY", data).m_83400_(),
				scoreboard.m_83471_("T" + team + "BedZ", data).m_83400_());
	}

	/**
	 * A bed counts only when the foot half is at the given position and the head half is one block
	 * east, so a bed facing another way or missing either half gives false.
	 */
	static boolean isBed(BlockPos foot) {
		ServerLevel level = TestHost.server().m_129783_();
		BlockState footState = level.m_8055_(foot);
		BlockState headState = level.m_8055_(foot.m_121945_(Direction.EAST));
		return footState.m_60734_() instanceof BedBlock && footState.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
				&& headState.m_60734_() instanceof BedBlock && headState.m_61143_(BedBlock.f_49440_) == BedPart.HEAD;
	}

	@Test
	void setupBuildsKeepsAndProtectsATeamBedForEachTeam() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = TestHost.join("Bob");
		TestHost.type(host, "/team join team1 Host");
		TestHost.type(host, "/team join team2 Bob");
		// Host at x 100 and Bob at x 500 stand 400 blocks apart, more than the 280 the refusal
		// message asks for.
		host.m_6034_(100, 100, 0);
		bob.m_6034_(500, 100, 0);
		TestHost.heard(host);
		TestHost.type(host, "/CZSetupbeds");
		assertTrue(TestHost.heard(host).contains("Team beds created."));
		BlockPos red = bed(1), blue = bed(2);
		ServerLevel level = TestHost.server().m_129783_();
		assertTrue(isBed(red) && isBed(blue));
		assertEquals(Blocks.f_50028_, level.m_8055_(red).m_60734_());
		assertEquals(Blocks.f_50108_, level.m_8055_(red.m_7495_()).m_60734_(), "red wool under the red bed");
		assertEquals(red, host.m_8961_());
		assertEquals(blue, bob.m_8961_());
		// The two beds end up at least 250 blocks apart along x.
		assertTrue(Math.abs(blue.m_123341_() - red.m_123341_()) >= 250);

		// a third team too close: refused, the beds stay
		ServerPlayer cara = TestHost.join("Cara");
		TestHost.type(host, "/team join team3 Cara");
		// Cara at x 200 is 100 blocks from Host, under 280, so the whole setup is refused and bed
		// 1 keeps both its scores and its blocks.
		cara.m_6034_(200, 100, 0);
		TestHost.type(host, "/CZSetupbeds");
		assertTrue(TestHost.heard(host).contains("Beds were not changed: spread teams at least 280 blocks apart first."));
		assertEquals(red, bed(1));
		assertTrue(isBed(red));
		// Cara leaves so only the two original teams remain for the rest of the test.
		TestHost.type(host, "/team leave Cara");

		// a player cannot break it; damage from elsewhere is rebuilt within 10 ticks
		assertFalse(bob.f_8941_.m_9280_(red));
		// The offset 2 east, 1 down and 1 south still lies on the wool platform.
		assertFalse(bob.f_8941_.m_9280_(red.m_7918_(2, -1, 1)), "the wool platform is protected");
		assertTrue(isBed(red));
		// The head half and a wool block one west and one down are replaced straight through the
		// level with flag 3, not by a player, so only the upkeep can bring them back.
		level.m_7731_(red.m_121945_(Direction.EAST), Blocks.f_50016_.m_49966_(), 3);
		level.m_7731_(red.m_7918_(-1, -1, 0), Blocks.f_50016_.m_49966_(), 3);
		assertFalse(isBed(red));
		// Ten ticks is the longest the repair may take before both the bed and the wool must be
		// back.
		TestHost.ticks(10);
		assertTrue(isBed(red));
		assertEquals(Blocks.f_50108_, level.m_8055_(red.m_7918_(-1, -1, 0)).m_60734_());

		// the border closes past the blue bed: it is removed, the red one stays
		TestHost.type(host, "/worldborder set 400");
		// Ten ticks after the border shrinks to 400, the bed outside it must be gone while the red
		// one stays whole.
		TestHost.ticks(10);
		assertFalse(level.m_8055_(blue).m_60734_() instanceof BedBlock);
		assertTrue(isBed(red));
	}
}
