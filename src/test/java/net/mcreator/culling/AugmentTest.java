/*
 * Integration tests that run on the live test host. Characters are created through select
 * procedures, items are given with op commands, and the mastery item is used from the main hand.
 * The tests then check chat lines, effects, item counts and the per-player CT override that an
 * unlock writes. The trader test drives the host's own client screen by pixel clicks, so it relies
 * on the host player being the local one.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.VowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.jujutsurebalanced.data.CTData;
import com.jujutsurebalanced.data.PlayerCTOverrideManager;
import com.jujutsurebalanced.data.SorcererRank;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The Six Eyes and Perfect Body augments and the Augment Trader that sells them. */
class AugmentTest {
	/**
	 * Grants this one advancement to the player by name. Without it, the mastery item is refused,
	 * as the first test checks before calling this.
	 */
	private static void specialGrade(ServerPlayer player) {
		op("/advancement grant " + player.m_6302_() + " only jujutsucraft:sorcerer_grade_special");
	}

	private static void use(ServerPlayer player) {
		// Passes the held main-hand stack to the player's f_8941_ use call, so the item's use
		// handling runs on the server player exactly as a use in MAIN_HAND would.
		player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND);
	}

	private static CTData override(ServerPlayer player) {
		// Looks up the override keyed by the player's m_20148_ value. The unlocks are verified
		// through the per-rank stats it holds.
		return PlayerCTOverrideManager.getOverride(player.m_20148_());
	}

	@Test
	void sixEyesMasteryUnlocksSixEyesForATierAtSpecialGrade() {
		ServerPlayer ishigori = character("Ishigori", "SelectIshigoriProcedure");
		op("/give Ishigori jujutsucraft:item_master_six_eyes 1");
		// The first use comes before special grade, so it must be refused and the item kept for
		// the second use.
		use(ishigori);
		assertTrue(TestHost.heard(ishigori).contains("You must reach Special Grade before unlocking an augment."));
		specialGrade(ishigori);
		use(ishigori);
		assertTrue(TestHost.heard(ishigori).contains("Six Eyes unlocked."));
		assertTrue(ishigori.m_21205_().m_41619_(), "the mastery item is used up");
		assertNotNull(effectOn(ishigori, "jujutsucraft:six_eyes"));
		assertTrue(jjc(ishigori).FlagSixEyes);
		// values()[length - 1] picks the last declared rank and values()[0] the first. Both stats
		// are read from the override that the unlock wrote.
		assertEquals(3000.0, override(ishigori).getCeMaxForRank(SorcererRank.values()[SorcererRank.values().length - 1]));
		assertEquals(1.2, override(ishigori).getDefenseForRank(SorcererRank.values()[0]));
		// Geto becomes Kenjaku
		ServerPlayer geto = character("GetoSE", "SelectGetoProcedure");
		specialGrade(geto);
		op("/give GetoSE jujutsucraft:item_master_six_eyes 1");
		use(geto);
		assertTrue(TestHost.heard(geto).contains("Six Eyes unlocked. You are now Kenjaku, an A-tier."));
		// B-tier characters have it natively; anyone else is denied, also the effect itself
		ServerPlayer naoya = character("NaoyaSE", "SelectNaoyaProcedure");
		// Ten ticks give the character's native Six Eyes effect time to appear before it is
		// checked.
		TestHost.ticks(10);
		assertNotNull(effectOn(naoya, "jujutsucraft:six_eyes"));
		op("/give NaoyaSE jujutsucraft:item_master_six_eyes 1");
		use(naoya);
		assertTrue(TestHost.heard(naoya).contains("This character already has Six Eyes."));
		// with Six Eyes a domain costs 60 %: jujutsucraft queues the full 1000 as the domain starts
		jjc(naoya).PlayerCursePower = 2000;
		jjc(naoya).PlayerSelectCurseTechniqueCostOrgin = 1000;
		jjc(naoya).PlayerCursePowerChange = -1000;
		naoya.getPersistentData().m_128347_("used_technique_cost", 1000);
		op("/effect give NaoyaSE jujutsucraft:domain_expansion 30");
		// Worked numbers: a pool of 2000 with the queued -1000 would leave 1000, but with Six Eyes
		// the domain costs 60 %, so the expected total is 2000 - 600 = 1400.
		assertEquals(1400.0, jjc(naoya).PlayerCursePower + jjc(naoya).PlayerCursePowerChange, 1e-9);
		ServerPlayer yuji = character("YujiSE", "SelectItadoriProcedure");
		specialGrade(yuji);
		op("/give YujiSE jujutsucraft:item_master_six_eyes 1");
		use(yuji);
		assertTrue(TestHost.heard(yuji).contains("Only A-tier characters or Geto can unlock Six Eyes."));
		// The refused mastery item stays in hand, so the count is still 1.
		assertEquals(1, yuji.m_21205_().m_41613_());
		op("/effect give YujiSE jujutsucraft:six_eyes 30");
		// Giving the effect directly by command is blocked as well, not only the item.
		assertNull(effectOn(yuji, "jujutsucraft:six_eyes"));
	}

	@Test
	void wearingSukunasBodyAwakensPerfectBody() {
		ServerPlayer choso = character("ChosoPB", "SelectChosoProcedure");
		specialGrade(choso);
		// Putting the chestplate in the chest slot and then waiting one tick is enough for the
		// awakening check to run.
		choso.m_8061_(EquipmentSlot.CHEST, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", "sukuna_body_chestplate"))));
		TestHost.ticks(1);
		assertTrue(TestHost.heard(choso).contains("Perfect Body has awakened."));
		assertNotNull(effectOn(choso, "culling:perfect_body"));
		// The chest stack's tag must hold Unbreakable set to true.
		assertTrue(choso.m_6844_(EquipmentSlot.CHEST).m_41784_().m_128471_("Unbreakable"), "the body is unbreakable");
		SorcererRank top = SorcererRank.values()[SorcererRank.values().length - 1];
		assertEquals(4000.0, override(choso).getCeMaxForRank(top));
		assertEquals(1.15, override(choso).getSpeedForRank(top), 1e-9);
		assertEquals(1.15, override(choso).getDamageForRank(top), 1e-9);
		// a B-tier character is bound to Six Eyes: refused, and the chestplate leaves the chest slot
		ServerPlayer naoya = character("NaoyaPB", "SelectNaoyaProcedure");
		specialGrade(naoya);
		naoya.m_8061_(EquipmentSlot.CHEST, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", "sukuna_body_chestplate"))));
		TestHost.ticks(1);
		assertTrue(TestHost.heard(naoya).contains("This character is bound to Six Eyes and cannot obtain Perfect Body."));
		// An empty chest slot shows that the chestplate was taken off, not just left without
		// effect.
		assertTrue(naoya.m_6844_(EquipmentSlot.CHEST).m_41619_());
		assertNull(effectOn(naoya, "culling:perfect_body"));
	}

	@Test
	void augmentTraderSellsSixEyesForThreeFingers() {
		// the first player (whose client is the host's) opens the trader, pays and clicks the button
		ServerPlayer host = TestHost.host();
		TestHost.ticks(12);
		op("/gamemode survival Host");
		net.mcreator.jujutsucraft.procedures.SelectTodoProcedure.execute(host.m_9236_(), 0, 0, 0, host);
		op("/give Host culling:augment_trader 1");
		op("/give Host jujutsucraft:sukuna_finger 3");
		use(host);
		Minecraft mc = Minecraft.m_91087_();
		// If the check fails, the message shows which screen is open instead.
		assertTrue(mc.f_91080_ instanceof AugmentTraderSystem.AugmentTraderScreen, String.valueOf(mc.f_91080_));
		TestHost.ticks(1);
		// Before special grade and before any payment, the button's f_93623_ flag is false.
		assertFalse(button("Six Eyes").f_93623_, "not special grade, no payment");
		specialGrade(host);
		// pick the fingers up from the hotbar slot after the trader (menu slot 29) and drop them in the payment slot
		AbstractWidget sixEyes = button("Six Eyes");
		// The panel origin is taken back from the button: it sits 18 pixels right of the left edge
		// and 65 below the top. For example, a button at (118, 65) gives left 100 and top 0. The
		// first click at (130, 170) is the second hotbar column (8 + 18) on the row at 166. The
		// second click at (184, 42) is the payment slot at (80, 38). The +4 keeps each click
		// inside its slot.
		int left = sixEyes.m_252754_() - 18, top = sixEyes.m_252907_() - 65;
		// Two clicks in a row pick the stack up and then drop it into the payment slot.
		mc.f_91080_.m_6375_(left + 8 + 18 + 4, top + 166 + 4, 0);
		mc.f_91080_.m_6375_(left + 80 + 4, top + 38 + 4, 0);
		TestHost.ticks(1);
		assertTrue(button("Six Eyes").f_93623_);
		assertTrue(button("Perfect Body").f_93623_);
		// Called only to take the messages heard so far, so the next call holds just the trade
		// announcement.
		TestHost.heard(host);
		// The +1 offset lands the click just inside the button's top-left corner.
		mc.f_91080_.m_6375_(sixEyes.m_252754_() + 1, sixEyes.m_252907_() + 1, 0);
		List<String> heard = TestHost.heard(host);
		assertTrue(heard.contains("[Augment Trader] Host traded 3 Sukuna Fingers for Six Eyes!"), heard.toString());
		assertNotNull(effectOn(host, "jujutsucraft:six_eyes"));
		assertNull(mc.f_91080_, "the trader closes");
		// All three fingers are consumed by the trade.
		assertEquals(0, TestHost.count(host, "jujutsucraft:sukuna_finger"));
	}

	private static AbstractWidget button(String label) {
		// Returns the current screen's first child whose label string equals the text. orElseThrow
		// throws NoSuchElementException when none matches, so a missing button fails the test.
		return Minecraft.m_91087_().f_91080_.children().stream().filter(w -> w.m_6035_().getString().equals(label)).findFirst()
				.orElseThrow();
	}
}
