/*
 * Drives the shared test host through chat commands and server ticks to check rules for survival
 * players: the /CZfist grant, a cleanup that runs once after a first join, item and armour bans
 * that hit survival players but spare creative ones, and floors on mining speed. Each test drains
 * a player's messages with TestHost.heard before the step under test, so later message checks see
 * only that step's replies.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** /CZfist, first-join cleanup, survival item bans and fast mining. */
class SurvivalRulesTest {
	@Test
	void czFistGivesOneCursedEnergyFist() {
		ServerPlayer ann = TestHost.join("Ann");
		TestHost.heard(ann);
		TestHost.type(ann, "/CZfist");
		assertTrue(TestHost.heard(ann).contains("You received one Cursed Energy Fist."));
		assertEquals(1, TestHost.count(ann, "jujutsucraft:cursed_technique_starter"));
	}

	@Test
	void aFirstJoinClearsTheTechniqueChangerAfter40TicksOnlyOnce() {
		ServerPlayer dave = TestHost.join("Dave");
		TestHost.type(TestHost.host(), "/gamemode creative Dave");
		TestHost.type(TestHost.host(), "/give Dave jujutsucraft:cursed_technique_changer");
		// 38 ticks must leave the changer in place and 2 more, 40 in all, must remove it, so the
		// 40-tick delay is pinned from both sides.
		TestHost.ticks(38);
		assertEquals(1, TestHost.count(dave, "jujutsucraft:cursed_technique_changer"));
		TestHost.ticks(2);
		assertEquals(0, TestHost.count(dave, "jujutsucraft:cursed_technique_changer"));
		assertTrue(dave.m_19880_().contains("cc_first_join_complete"));

		TestHost.server().logout(dave);
		// After a relog the tag is still there, so 45 ticks, more than the 40-tick delay, pass
		// without the new changer being taken.
		dave = TestHost.join("Dave");
		TestHost.type(TestHost.host(), "/give Dave jujutsucraft:cursed_technique_changer");
		TestHost.ticks(45);
		assertEquals(1, TestHost.count(dave, "jujutsucraft:cursed_technique_changer"), "the tag lasts across a relog");
	}

	@Test
	void survivalPlayersLoseBannedItemsAndVanillaArmourWhileCreativeOnesKeepThem() {
		ServerPlayer erin = TestHost.join("Erin");
		ServerPlayer fay = TestHost.join("Fay");
		TestHost.type(TestHost.host(), "/gamemode survival Erin");
		TestHost.type(TestHost.host(), "/gamemode creative Fay");
		TestHost.heard(erin);
		// Giving to @a hands each item to both players at once, so the same commands test both the
		// survival removal and the creative exemption.
		for (String item : new String[] {"ender_pearl", "golden_apple", "totem_of_undying", "iron_chestplate", "jujutsucraft:recommendation_2"})
			TestHost.type(TestHost.host(), "/give @a " + item);
		erin.f_36096_.m_142503_(new ItemStack(Items.LEATHER_HELMET));
		// One tick is enough for every ban below to have run.
		TestHost.ticks(1);
		for (String item : new String[] {"minecraft:ender_pearl", "minecraft:golden_apple", "minecraft:totem_of_undying", "minecraft:iron_chestplate",
				"jujutsucraft:recommendation_2"}) {
			assertEquals(0, TestHost.count(erin, item), item);
			assertEquals(1, TestHost.count(fay, item), item);
		}
		assertTrue(erin.f_36096_.m_142621_().m_41619_(), "armour on the cursor is cleared");
		// Both spellings of the message, with and without the full stop, must have been sent.
		assertTrue(TestHost.heard(erin).containsAll(java.util.List.of("This item is banned.", "This item is banned")));

		// picking up vanilla armour is refused and the item is gone
		ItemEntity dropped = new ItemEntity(erin.m_9236_(), erin.m_20185_(), erin.m_20186_(), erin.m_20189_(), new ItemStack(Items.IRON_HELMET));
		erin.m_9236_().m_7967_(dropped);
		dropped.m_6123_(erin);
		// Both the dropped entity being removed and the zero count are required, so the helmet was
		// destroyed rather than stored.
		assertTrue(dropped.m_213877_());
		assertEquals(0, TestHost.count(erin, "minecraft:iron_helmet"));
	}

	@Test
	void miningIsAtLeast14Or20WhileSneaking() {
		ServerPlayer gus = TestHost.join("Gus");
		// assertEquals on floats means a fresh player here must get exactly 14, not merely at
		// least 14.
		assertEquals(14.0F, gus.getDigSpeed(Blocks.f_50069_.m_49966_(), BlockPos.f_121853_));
		gus.m_20260_(true);
		// Same block state and position as before; only the change made just above raises the
		// expected value from 14 to 20.
		assertEquals(20.0F, gus.getDigSpeed(Blocks.f_50069_.m_49966_(), BlockPos.f_121853_));
	}

}
