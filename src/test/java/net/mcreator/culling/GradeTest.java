/*
 * Three tests share one running server and run in a fixed order, so each one inherits the state
 * the one before it left. The first raises the host to 5000 fame, turns the grade cap on and off,
 * and checks that fame above the cap is banked and later returned. The second checks that
 * /CZGrade2 reaches every online player and clears the host's grade 1 left over from the first
 * test. The third checks that a grade advancement earns one Stevenson Screen per game and that
 * /CZpack spawns it next to the player.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The grade cap, grade 2 for all, Stevenson Screen rewards and /CZpack. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GradeTest {
	@Test
	@Order(1)
	void theGradeCapBanksFameAboveGradeOneAndReturnsItWhenTurnedOff() {
		ServerPlayer host = TestHost.host();
		TestHost.type(host, "/advancement grant Host only jujutsucraft:fame_1");
		// 5000 sits above the capped amount, so turning the cap on keeps 2750 and banks 2250;
		// those 2250 are what turning it off later adds back.
		variables(host).PlayerFame = 5000;
		TestHost.heard(host);
		TestHost.type(host, "/CZGradeCap on");
		assertTrue(TestHost.heard(host).contains("Grade 1 cap enabled. Extra fame is saved for the next round."));
		assertEquals(2750, variables(host).PlayerFame, "2750 x jujutsuUpgradeDifficulty 1");
		assertTrue(has(host, "jujutsucraft:sorcerer_grade_1"));
		// special grade cannot be granted while the cap is on
		TestHost.type(host, "/advancement grant Host only jujutsucraft:sorcerer_grade_special");
		// One tick passes before the check, so anything that reacts to the grant during that tick
		// has already run.
		TestHost.ticks(1);
		assertFalse(has(host, "jujutsucraft:sorcerer_grade_special"));
		assertEquals(2750, variables(host).PlayerFame);
		// nor can a recommendation_2 be used
		ItemStack recommendation = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", "recommendation_2")));
		// The stack is put in the main hand before the use call, so the call acts on an item the
		// player is actually holding; FAIL is the refusal the cap must give.
		host.m_21008_(InteractionHand.MAIN_HAND, recommendation);
		assertEquals(InteractionResult.FAIL, host.f_8941_.m_6261_(host, host.m_9236_(), recommendation, InteractionHand.MAIN_HAND));

		TestHost.type(host, "/CZGradeCap off");
		assertTrue(TestHost.heard(host).contains("Grade cap disabled. Saved fame has been returned."));
		// 2750 kept plus the 2250 banked gives back the original 5000.
		assertEquals(5000, variables(host).PlayerFame);
	}

	@Test
	@Order(2)
	void grade2GivesEveryOnlinePlayer1200FameAndGradeTwo() {
		ServerPlayer host = TestHost.host();
		// Bob joining makes two online players, host and Bob, which is the count the message must
		// report.
		ServerPlayer bob = TestHost.join("Bob");
		TestHost.heard(host);
		TestHost.type(host, "/CZGrade2");
		assertTrue(TestHost.heard(host).contains("2 player(s) received 1200 fame and Grade 2."));
		assertEquals(1200, variables(bob).PlayerFame);
		assertTrue(has(bob, "jujutsucraft:sorcerer_grade_2"));
		// This relies on test 1 having left grade 1 on the host.
		assertFalse(has(host, "jujutsucraft:sorcerer_grade_1"), "the grade-cap state is reset");
	}

	@Test
	@Order(3)
	void eachGradeEarnsOneStevensonScreenPerGameThatCZpackSpawns() {
		// Carol is a new player and has earned nothing yet, so the first /CZpack must be refused.
		ServerPlayer carol = TestHost.join("Carol");
		TestHost.heard(carol);
		TestHost.type(carol, "/CZpack");
		assertTrue(TestHost.heard(carol).contains("You do not have any Stevenson Screens available."));

		// The grant is typed by the host, but the reward messages go to Carol.
		TestHost.type(TestHost.host(), "/advancement grant Carol only jujutsucraft:sorcerer_grade_1");
		List<String> said = TestHost.heard(carol);
		assertTrue(said.contains("Grade One reward: You earned one Stevenson Screen."), said.toString());
		assertTrue(said.contains("You have 1 Stevenson Screen available. Use /CZpack to spawn one."));
		// earning the same grade again this game gives nothing more
		TestHost.type(TestHost.host(), "/advancement revoke Carol only jujutsucraft:sorcerer_grade_1");
		TestHost.type(TestHost.host(), "/advancement grant Carol only jujutsucraft:sorcerer_grade_1");
		assertFalse(TestHost.heard(carol).contains("Grade One reward: You earned one Stevenson Screen."));

		TestHost.type(carol, "/CZpack");
		assertTrue(TestHost.heard(carol).contains("Spawned one Stevenson Screen. You have 0 Screens remaining."));
		ResourceLocation screen = new ResourceLocation("jujutsucraft", "stevenson_screen");
		// Only Stevenson Screen entities closer than 6 blocks to Carol count, so a screen placed
		// elsewhere would not satisfy the check.
		List<Entity> near = carol.m_284548_().allEntities().stream()
				.filter(e -> screen.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())) && e.m_20270_(carol) < 6).toList();
		// Exactly one screen must appear for the one screen Carol had.
		assertEquals(1, near.size());
	}

	/**
	 * Reads jujutsucraft's per-player variables; get() throws if the player has no such
	 * capability, which fails the test.
	 */
	private static JujutsucraftModVariables.PlayerVariables variables(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().get();
	}

	/**
	 * Looks up the advancement by id on the test server and reads whether the player's progress on
	 * it is complete.
	 */
	private static boolean has(ServerPlayer player, String id) {
		return player.m_8960_().m_135996_(TestHost.server().m_129889_().m_136041_(new ResourceLocation(id))).m_8193_();
	}
}
