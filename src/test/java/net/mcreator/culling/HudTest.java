/*
 * Ordered tests share one host and one client, so a character, effect or player set up by one test
 * is still there for the next. Each test changes server-side state (damage, effects,
 * persistent-data keys, key presses, operator commands), lets ticks run, and then reads what the
 * last client frame drew, either as plain strings or as drawn records with colour and bounds. The
 * helper become hands out a character through a jujutsucraft select procedure and then waits. The
 * helper tap presses and releases a key mapping on separate ticks. The helper enemyNearby puts a
 * second survival player next to the host, which the vow HUDs need before they show.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.jjc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.mcreator.jujutsucraft.procedures.JustGuardProcedure;
import net.mcreator.jujutsucraft.procedures.SelectGetoProcedure;
import net.mcreator.jujutsucraft.procedures.SelectGojoProcedure;
import net.mcreator.jujutsucraft.procedures.SelectHakariProcedure;
import net.mcreator.jujutsucraft.procedures.SelectHigurumaProcedure;
import net.mcreator.jujutsucraft.procedures.SelectJogoProcedure;
import net.mcreator.jujutsucraft.procedures.SelectKashimoProcedure;
import net.mcreator.jujutsucraft.procedures.SelectSukunaProcedure;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What the first player's HUD draws after the server side of each job has run: the
 * host posts RenderGuiEvent.Post every client tick and keeps the drawing in lastGui.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudTest {
	/**
	 * Has the same shape as jujutsucraft's static select procedures, so they can be passed as
	 * method references, for example SelectGojoProcedure::execute.
	 */
	private interface Select {
		void execute(LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity);
	}

	/**
	 * The drawing kept from the most recent client frame; every check reads it after ticks have
	 * run.
	 */
	private static GuiGraphics gui() {
		return Minecraft.m_91087_().lastGui;
	}

	private static List<String> texts() {
		return gui().texts();
	}

	/**
	 * Returns the first drawn string that matches, or null; callers assert non-null so a missing
	 * HUD line fails with the full text list.
	 */
	private static String text(Predicate<String> match) {
		return texts().stream().filter(match).findFirst().orElse(null);
	}

	/**
	 * Finds a drawn record by exact text, giving access to the colour the plain text list lacks;
	 * returns null if none matches.
	 */
	private static GuiGraphics.Drawn drawn(String text) {
		return gui().drawn().stream().filter(d -> text.equals(d.text())).findFirst().orElse(null);
	}

	/** The character draft hands a character out through jujutsucraft's select procedure. */
	private static void become(ServerPlayer player, Select select) {
		// The procedure runs at the player's own position; the 25 ticks let the new character
		// settle before the HUD is read.
		select.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		TestHost.ticks(25);
	}

	private static KeyMapping key(String name) {
		// Searches the client's key list by each mapping's name string; an unknown name throws, so
		// a renamed key fails the test instead of being skipped silently.
		for (KeyMapping key : Minecraft.m_91087_().f_91066_.f_92059_)
			if (key.m_90860_().equals(name))
				return key;
		throw new AssertionError("no key " + name);
	}

	/**
	 * Press and release fall on separate ticks, so the client sees one tick with the key down and
	 * one with it up.
	 */
	private static void tap(KeyMapping key) {
		key.press();
		TestHost.ticks(1);
		key.release();
		TestHost.ticks(1);
	}

	/** A second player in survival next to the host: both are In Danger, which makes the vows active. */
	private static ServerPlayer enemyNearby() {
		// Bob joins, every player is switched to survival, and Bob is teleported onto the host;
		// the waits let the join and the move take effect.
		ServerPlayer bob = TestHost.join("Bob");
		TestHost.ticks(15);
		TestHost.type(TestHost.host(), "/gamemode survival @a");
		TestHost.type(TestHost.host(), "/tp Bob Host");
		TestHost.ticks(25);
		return bob;
	}

	@Test
	@Order(1)
	void guardHudShowsTheMeterAndTurnsRedWhenBroken() {
		// Each blocked damage point costs 4 percent: 5 damage gives 100-20=80, then 15 gives
		// 80-60=20, then 5 more reaches 0 and breaks the guard.
		ServerPlayer host = TestHost.host();
		TestHost.ticks(5);
		assertTrue(texts().contains("Guard 100%"), texts().toString());
		// blocked hits drain the meter by 4 per point of damage
		TestHost.type(host, "/effect give Host jujutsucraft:guard 30");
		host.m_6469_(host.m_269291_().m_269264_(), 5.0F);
		TestHost.ticks(1);
		assertTrue(texts().contains("Guard 80%"), texts().toString());
		TestHost.ticks(10);
		// Health goes back to maximum before each hit, so every hit lands on a full-health host.
		host.m_21153_(host.m_21233_());
		host.m_6469_(host.m_269291_().m_269264_(), 15.0F);
		TestHost.ticks(1);
		assertTrue(texts().contains("Guard 20%"), texts().toString());
		assertFalse(TestHost.heard(host).contains("GUARD BROKEN"));
		TestHost.ticks(10);
		host.m_21153_(host.m_21233_());
		host.m_6469_(host.m_269291_().m_269264_(), 5.0F);
		TestHost.ticks(1);
		assertTrue(TestHost.heard(host).contains("GUARD BROKEN"));
		GuiGraphics.Drawn broken = drawn("Guard 0%");
		assertNotNull(broken, texts().toString());
		// The broken colour is compared as a signed packed ARGB int.
		assertEquals(-50384, broken.color());
	}

	@Test
	@Order(2)
	void rctOutputHudFollowsTheOutputSpentOnHealing() {
		ServerPlayer host = TestHost.host();
		// 200 ticks let the output reach its full 1.00 before any healing uses it up.
		TestHost.ticks(200);
		assertTrue(texts().contains("RCT Output 1.00"), texts().toString());
		// Low health plus a two-second reverse cursed technique effect makes the host spend output
		// on healing, which must bring the reading below 1.0.
		host.m_21153_(4.0F);
		TestHost.type(host, "/effect give Host jujutsucraft:reverse_cursed_technique 2");
		TestHost.ticks(30);
		String output = text(t -> t.startsWith("RCT Output "));
		assertNotNull(output, texts().toString());
		assertTrue(Double.parseDouble(output.substring("RCT Output ".length())) < 1.0, output);
	}

	@Test
	@Order(3)
	void dashHudShowsTheChargesLeft() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGojoProcedure::execute);
		// Each charge cell is a fill 5 pixels wide; a fresh Gojo must show three of them filled
		// aqua.
		int aqua = 0xFF55FFFF;
		assertEquals(3, gui().drawn().stream().filter(d -> d.kind().equals("fill") && d.color() == aqua && d.x2() - d.x() == 5).count());
		tap(DashClient.DASH_KEY);
		TestHost.ticks(5);
		List<GuiGraphics.Drawn> cells = gui().drawn().stream().filter(d -> d.kind().equals("fill") && d.x2() - d.x() == 5 && d.y2() - d.y() == 2).toList();
		assertEquals(3, cells.size(), gui().drawn().toString());
		// After one dash, two cells stay aqua and the third turns the half-transparent grey
		// 0x80404040, which makes it the spent charge in draw order.
		assertEquals(2, cells.stream().filter(d -> d.color() == aqua).count());
		assertEquals(0x80404040, cells.get(2).color());
	}

	@Test
	@Order(4)
	void teleportHudCountsTheCooldownDown() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGojoProcedure::execute);
		// No teleport line is drawn before the key is used, so the first reading taken afterwards
		// is the fresh cooldown.
		assertTrue(texts().stream().noneMatch(t -> t.startsWith("Teleport ")), texts().toString());
		host.m_146926_(0.0F);
		tap(key("Culling: Teleport"));
		String first = text(t -> t.startsWith("Teleport "));
		assertNotNull(first, texts().toString() + TestHost.heard(host));
		TestHost.ticks(20);
		String later = text(t -> t.startsWith("Teleport "));
		assertNotNull(later);
		// substring(9, length-1) skips the 9 characters of "Teleport " and drops the final unit
		// character, leaving the number; a later reading must be smaller.
		assertTrue(Double.parseDouble(later.substring(9, later.length() - 1)) < Double.parseDouble(first.substring(9, first.length() - 1)),
				first + " / " + later);
	}

	@Test
	@Order(5)
	void speedMeterShowsStartMaxAndTheHealthSlow() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGojoProcedure::execute);
		assertTrue(texts().contains("SPEED"), texts().toString());
		assertNotNull(text(t -> t.startsWith("START ")), texts().toString());
		assertNotNull(text(t -> t.startsWith("MAX ")), texts().toString());
		assertTrue(texts().stream().noneMatch(t -> t.contains("Health Slow")), texts().toString());
		// sprinting forward on the ground (landed after the dash), the meter reads a speed
		host.m_6853_(true);
		host.m_6858_(true);
		key("key.forward").press();
		TestHost.ticks(4);
		String speed = text(t -> t.endsWith(" b/s"));
		assertTrue(Double.parseDouble(speed.replace(" b/s", "")) > 0, speed);
		key("key.forward").release();
		host.m_6858_(false);
		// Health at 40 percent with slowness should bring up the Health Slow label; health is
		// restored afterwards for the tests that follow.
		host.m_21153_(host.m_21233_() * 0.4F);
		TestHost.type(host, "/effect give Host minecraft:slowness 5 1");
		TestHost.ticks(8);
		assertTrue(texts().stream().anyMatch(t -> t.contains("Health Slow")), texts().toString());
		host.m_21153_(host.m_21233_());
	}

	@Test
	@Order(6)
	void physicalChargeBarShowsThePercentageAndHidesWhileSneaking() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGojoProcedure::execute);
		// jujutsucraft's physical attack counts its charge in cnt6 (5 is full)
		jjc(host).PhysicalAttack = true;
		// cnt6 runs up to 5, so 2.5 reads as 2.5/5 = 50%.
		host.getPersistentData().m_128347_("cnt6", 2.5);
		TestHost.ticks(1);
		assertTrue(texts().contains("Attack Charge 50%"), texts().toString());
		// Sounds are cleared first, so the one sound counted afterwards is the one played on
		// reaching full charge.
		host.m_9236_().sounds().clear();
		host.getPersistentData().m_128347_("cnt6", 5.0);
		TestHost.ticks(1);
		assertTrue(texts().contains("Attack Charge 100%"), texts().toString());
		assertEquals(1, host.m_9236_().sounds().size());
		// Sneaking must hide the bar within two ticks.
		host.m_20260_(true);
		TestHost.ticks(2);
		assertTrue(texts().stream().noneMatch(t -> t.startsWith("Attack Charge")), texts().toString());
		// Sneaking, the attack flag and cnt6 are reset, and 12 ticks let the reset settle, so the
		// next test starts with no attack charge showing.
		host.m_20260_(false);
		jjc(host).PhysicalAttack = false;
		host.getPersistentData().m_128347_("cnt6", 0.0);
		TestHost.ticks(12);
	}

	@Test
	@Order(7)
	void techniqueChargeBarShowsWhileTheTechniqueIsHeld() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGojoProcedure::execute);
		KeyMapping start = JujutsucraftModKeyMappings.KEY_START_TECHNIQUE;
		// The bar only shows while the start-technique key is held; 2.5 of 5 in cnt6 reads as 50%.
		start.press();
		TestHost.ticks(1);
		// jujutsucraft counts the held technique's charge in cnt6
		host.getPersistentData().m_128347_("cnt6", 2.5);
		TestHost.ticks(1);
		assertTrue(texts().contains("Technique Charge 50%"), texts().toString());
		// Releasing the key must hide the bar again.
		start.release();
		TestHost.ticks(2);
		assertTrue(texts().stream().noneMatch(t -> t.startsWith("Technique Charge")), texts().toString());
	}

	@Test
	@Order(8)
	void perkTilesShowLockedAndUnlockedPerks() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGojoProcedure::execute);
		// No LOCK tiles show before enrolment; enrolling shows three, one per perk slot.
		assertTrue(texts().stream().noneMatch("LOCK"::equals), texts().toString());
		TestHost.type(host, "/CZperks enroll Host");
		TestHost.ticks(1);
		assertEquals(3, texts().stream().filter("LOCK"::equals).count(), texts().toString());
		// the operator gives slot 2 a perk the roll did not put in another slot
		for (String perk : List.of("six_eyes_awakening", "shining_star")) {
			TestHost.heard(host);
			TestHost.type(host, "/CZperks give Host 2 " + perk);
			// The loop stops at the first perk that is not refused as one the player already has,
			// so exactly one slot unlocks and two LOCK tiles remain.
			if (TestHost.heard(host).stream().noneMatch(message -> message.contains("already has this perk")))
				break;
		}
		TestHost.ticks(1);
		assertEquals(2, texts().stream().filter("LOCK"::equals).count(), texts().toString());
	}

	@Test
	@Order(9)
	void keyBindingsOfTheModAreRegroupedWhenAScreenOpens() {
		KeyMapping dash = DashClient.DASH_KEY;
		KeyMapping teleport = key("Culling: Teleport");
		// Before any screen opens, the dash key is listed under misc and the teleport key under
		// Culling.
		assertEquals("key.categories.misc", dash.m_90858_());
		assertEquals("Culling", teleport.m_90858_());
		// Opening the Character & Perks screen moves both keys into Culling Zones, while
		// jujutsucraft's own start key keeps its category.
		tap(key("Character & Perks"));
		assertNotNull(Minecraft.m_91087_().f_91080_);
		assertEquals("Culling Zones", dash.m_90858_());
		assertEquals("Culling Zones", teleport.m_90858_());
		assertEquals("key.categories.jujutsucraft", JujutsucraftModKeyMappings.KEY_START_TECHNIQUE.m_90858_());
		// The screen is closed so later tests start with no screen open.
		Minecraft.m_91087_().f_91080_.m_7379_();
		TestHost.ticks(1);
	}

	@Test
	@Order(10)
	void domainOverrideHudShowsTheBlackFlashCastsOfSukunaAndGojo() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGojoProcedure::execute);
		// With no enemy near, the vow is inactive and the domain label is absent; enemyNearby
		// activates it with two casts shown.
		assertTrue(texts().stream().noneMatch(t -> t.startsWith("UNLIMITED VOID")), texts().toString());
		enemyNearby();
		assertTrue(texts().contains("UNLIMITED VOID  [\u25C6 \u25C6]"), texts().toString());
		// Switching to Sukuna replaces the label with his domain's, still showing two casts.
		become(host, SelectSukunaProcedure::execute);
		assertTrue(texts().contains("MALEVOLENT SHRINE  [\u25C6 \u25C6]"), texts().toString());
	}

	@Test
	@Order(11)
	void getoHudShowsTheSpecialGradeSlots() {
		ServerPlayer host = TestHost.host();
		become(host, SelectGetoProcedure::execute);
		// Each empty special-grade slot shows a dash; setting a storage height and the mahito name
		// fills the first slot with M.
		assertTrue(texts().contains("SPECIAL GRADES  [\u2013] [\u2013] [\u2013]"), texts().toString());
		// jujutsucraft keeps an absorbed curse as a storage height and a name
		host.getPersistentData().m_128347_("data_cursed_spirit_manipulation1", 12.0);
		host.getPersistentData().m_128359_("data_cursed_spirit_manipulation1_name", "entity.jujutsucraft.mahito");
		TestHost.ticks(6);
		assertTrue(texts().contains("SPECIAL GRADES  [M] [\u2013] [\u2013]"), texts().toString());
	}

	@Test
	@Order(12)
	void jogoHakariAndHigurumaHudsShowWhileTheVowIsActive() {
		ServerPlayer host = TestHost.host();
		// The enemy is placed before the characters are chosen, so each vow HUD can show as soon
		// as its character is handed out.
		enemyNearby();
		become(host, SelectJogoProcedure::execute);
		assertTrue(texts().contains("METEORS  [\u25C6 \u25C6]"), texts().toString());
		become(host, SelectHakariProcedure::execute);
		assertTrue(texts().contains("PRE-JACKPOT"), texts().toString());
		// Becoming Hakari must remove Jogo's meteor line.
		assertTrue(texts().stream().noneMatch(t -> t.startsWith("METEORS")), texts().toString());
		become(host, SelectHigurumaProcedure::execute);
		assertTrue(texts().contains("JUDGMENTS  [\u25C6 \u25C6]"), texts().toString());
		// out of danger the vow rests and the HUD hides
		TestHost.type(host, "/gamemode adventure Bob");
		TestHost.ticks(40);
		assertTrue(texts().stream().noneMatch(t -> t.startsWith("JUDGMENTS")), texts().toString());
	}

	@Test
	@Order(13)
	void kashimoSendsTheChargeOfTargetsWithin64Blocks() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = enemyNearby();
		// Bob's Thunder value is the charge that Kashimo's snapshot must report for him.
		bob.getPersistentData().m_128347_("Thunder", 7.5);
		become(host, SelectKashimoProcedure::execute);
		SimpleChannel channel = NetworkRegistry.channel(new ResourceLocation("culling", "kashimo_lightning_hud"));
		// The last Snapshot delivered on the kashimo_lightning_hud channel is taken; it must be
		// addressed to the host and carry a meter for Bob at 7.5.
		KashimoLightningHudNetwork.Snapshot snapshot = channel.deliveries().stream()
				.map(SimpleChannel.Delivery::message).filter(m -> m instanceof KashimoLightningHudNetwork.Snapshot)
				.map(m -> (KashimoLightningHudNetwork.Snapshot) m).reduce((a, b) -> b).orElse(null);
		assertNotNull(snapshot);
		assertEquals(host.m_20148_(), snapshot.viewer());
		assertTrue(snapshot.meters().stream().anyMatch(m -> m.target().equals(bob.m_20148_()) && m.charge() == 7.5F), snapshot.toString());
		// the level pass draws the label over Bob
		TestHost.ticks(1);
		// The label drawn over Bob shows the charge out of 15.
		assertTrue(Minecraft.m_91087_().f_91062_.drawnInBatch().contains("CHARGE  7.5/15"), Minecraft.m_91087_().f_91062_.drawnInBatch().toString());
		// a tenth that a float holds just below itself still shows as that tenth
		bob.getPersistentData().m_128347_("Thunder", 2.3);
		// Four ticks give time for a new snapshot carrying the changed value.
		TestHost.ticks(4);
		assertTrue(Minecraft.m_91087_().f_91062_.drawnInBatch().contains("CHARGE  2.3/15"), Minecraft.m_91087_().f_91062_.drawnInBatch().toString());
	}

	@Test
	@Order(14)
	void aPerfectBlockSendsASparkToPlayersNearby() {
		ServerPlayer bob = enemyNearby();
		Minecraft minecraft = Minecraft.m_91087_();
		// The particle count is taken first, so exactly one new particle can be attributed to the
		// perfect block.
		int before = minecraft.f_91061_.particles().size();
		// jujutsucraft's perfect guard: guard at amplifier 1 for 15 ticks
		JustGuardProcedure.execute(bob);
		assertEquals(before + 1, minecraft.f_91061_.particles().size());
		assertEquals("PerfectBlockSparkParticle", minecraft.f_91061_.particles().get(before).getClass().getSimpleName());
		// an ordinary guard sends none
		TestHost.type(TestHost.host(), "/effect give Bob jujutsucraft:guard 1 1");
		// An ordinary guard at amplifier 1 given by command must leave the count unchanged.
		assertEquals(before + 1, minecraft.f_91061_.particles().size());
	}
}
