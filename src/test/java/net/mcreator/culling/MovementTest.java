package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.TestHost.jjc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Movement, driven by keys on the client stand-in, by damage, by ticks and by landings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MovementTest {
	private static int placed;

	/** The operator, alive at full health with no effects, standing in the air at a fresh spot looking south (+Z). */
	private static ServerPlayer fresh(double technique) {
		if (placed == 0)
			TestHost.ticks(20); // the operator's onboarding moves it into the setup box 10 ticks after joining
		ServerPlayer host = TestHost.host();
		TestHost.type(host, "/effect clear Host");
		TestHost.type(host, "/tp Host " + (placed += 300) + ".5 100 0.5");
		host.m_146922_(0.0F);
		host.m_146926_(0.0F);
		host.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		host.m_6853_(true); // the game's physics: standing on the ground
		host.m_6858_(false);
		host.m_5634_(40.0F);
		JujutsucraftModVariables.PlayerVariables jjc = jjc(host);
		jjc.PlayerCurseTechnique = technique;
		jjc.PlayerProfession = 0;
		jjc.PlayerCursePower = 0;
		jjc.PlayerCursePowerMAX = 0;
		jjc.PlayerLevel = 0;
		TestHost.ticks(1);
		TestHost.heard(host);
		return host;
	}

	private static KeyMapping key(String name) {
		return Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_).filter(k -> k.m_90860_().equals(name)).findFirst().orElseThrow();
	}

	private static void tap(KeyMapping key) {
		key.press();
		TestHost.ticks(1);
		key.release();
	}

	private static void set(Level level, int x, int y, int z, Block block) {
		level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
	}

	private static int[] dashQueue(ServerPlayer player) {
		return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("CullingDash").m_128465_("Cooldowns");
	}

	// T sends a dash request; the server dashes the player 6 blocks forward through a weak wall, with a dash sound.
	@Test
	@Order(1)
	void dashKeyDashesForwardThroughAWeakWallAndSpendsACharge() {
		ServerPlayer host = fresh(1);
		Level level = host.m_9236_();
		int x = placed;
		set(level, x, 100, 3, Blocks.f_50058_); // glass, hardness 0.3
		set(level, x, 101, 3, Blocks.f_50058_);
		double startZ = host.m_20189_();
		int soundsBefore = level.sounds().size();

		tap(key("Dash"));
		TestHost.ticks(4);

		assertTrue(host.m_20189_() >= startZ + 6.0, "moved to z " + host.m_20189_());
		assertEquals(Blocks.f_50016_, level.m_8055_(new BlockPos(x, 100, 3)).m_60734_());
		assertTrue(level.sounds().subList(soundsBefore, level.sounds().size()).stream()
				.anyMatch(s -> s.sound().m_11660_().m_135815_().startsWith("dash")));
		assertArrayEquals(new int[] {176}, dashQueue(host));

		// an enhanced dash (physically gifted) makes the player invisible and sends flashstep particles to the watchers
		host.m_6853_(true); // landed
		host.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:physical_gifted_effect"), 200, 0));
		SimpleChannel dash = NetworkRegistry.channel(new ResourceLocation("culling", "dash"));
		int sent = dash.deliveries().size();
		tap(key("Dash"));
		TestHost.ticks(4);
		assertTrue(host.m_21023_(MobEffects.f_19609_));
		assertTrue(dash.deliveries().subList(sent, dash.deliveries().size()).stream()
				.anyMatch(d -> d.message() instanceof DashSystem.FlashStepParticleMessage));
		host.m_21195_(effect("jujutsucraft:physical_gifted_effect"));
	}

	// the dash rules: three charges, the fourth press does nothing; the front charge comes back after 180 ticks; no dash for a non-sorcerer,
	// while stunned, or into a wall too hard to break.
	@Test
	@Order(2)
	void dashChargesRechargeOneAfterAnotherAndRefusalsCostNothing() {
		ServerPlayer host = fresh(1);
		while (dashQueue(host).length < 3) {
			tap(key("Dash"));
			TestHost.ticks(5);
			host.m_6853_(true); // landed
			host.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		}
		assertEquals(3, dashQueue(host).length);
		double z = host.m_20189_();
		tap(key("Dash"));
		TestHost.ticks(3);
		assertEquals(z, host.m_20189_(), 1e-6);

		TestHost.ticks(dashQueue(host)[0]);
		assertEquals(2, dashQueue(host).length);

		jjc(host).PlayerCurseTechnique = 0;
		tap(key("Dash"));
		TestHost.ticks(3);
		assertEquals(2, dashQueue(host).length);

		jjc(host).PlayerCurseTechnique = 1;
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:stun"), 100, 0));
		tap(key("Dash"));
		TestHost.ticks(3);
		assertEquals(2, dashQueue(host).length);
		host.m_21195_(effect("jujutsucraft:stun"));

		int x = (int) Math.floor(host.m_20185_());
		int wallZ = (int) Math.floor(host.m_20189_()) + 2;
		for (int y = 100; y < 103; y++)
			set(host.m_9236_(), x, y, wallZ, Blocks.f_50752_); // bedrock
		tap(key("Dash"));
		TestHost.ticks(1);
		assertTrue(host.m_20189_() < wallZ - 0.29, "stopped before the wall at " + host.m_20189_());
		assertEquals(Blocks.f_50752_, host.m_9236_().m_8055_(new BlockPos(x, 100, wallZ)).m_60734_());
	}

	// a grade 1 sorcerer standing on a block keeps the double jump at level 0 (special grade: 1); at half health it is taken away
	// and culling:air_jump_cooldown holds it off.
	@Test
	void doubleJumpFollowsGradeAndIsLostAtHalfHealth() {
		ServerPlayer host = fresh(1);
		MobEffect doubleJump = effect("jujutsucraft:double_jump_effect");
		set(host.m_9236_(), placed, 99, 0, Blocks.f_50069_);
		TestHost.ticks(2);
		assertNull(host.m_21124_(doubleJump));

		TestHost.type(host, "/advancement grant Host only jujutsucraft:sorcerer_grade_1");
		TestHost.ticks(2);
		assertEquals(0, host.m_21124_(doubleJump).m_19564_());
		assertTrue(host.m_21124_(doubleJump).m_19557_() > 1_000_000_000);

		TestHost.type(host, "/advancement grant Host only jujutsucraft:sorcerer_grade_special");
		TestHost.ticks(2);
		assertEquals(1, host.m_21124_(doubleJump).m_19564_());

		host.f_19802_ = 0;
		host.m_6469_(host.m_269291_().m_269264_(), 10.0F);
		TestHost.ticks(1);
		assertNull(host.m_21124_(doubleJump));
		assertTrue(host.m_21023_(effect("culling:air_jump_cooldown")));

		host.m_5634_(20.0F);
		TestHost.ticks(75);
		assertEquals(1, host.m_21124_(doubleJump).m_19564_());
		TestHost.type(host, "/advancement revoke Host only jujutsucraft:sorcerer_grade_special");
		TestHost.type(host, "/advancement revoke Host only jujutsucraft:sorcerer_grade_1");
	}

	// any damage gives Slowness I for 100 ticks and the air jump cooldown for 60; flight is taken away and refused meanwhile.
	@Test
	void damageSlowsAndGroundsThePlayer() {
		ServerPlayer host = fresh(1);
		MobEffect fly = effect("jujutsucraft:fly_effect");
		host.m_7292_(new MobEffectInstance(fly, 400, 0));
		host.f_19802_ = 0;
		host.m_6469_(host.m_269291_().m_269264_(), 2.0F);

		assertEquals(0, host.m_21124_(MobEffects.f_19597_).m_19564_());
		assertEquals(100, host.m_21124_(MobEffects.f_19597_).m_19557_());
		assertEquals(60, host.m_21124_(effect("culling:air_jump_cooldown")).m_19557_());
		assertFalse(host.m_21023_(fly));
		assertFalse(host.m_7292_(new MobEffectInstance(fly, 400, 0)));

		TestHost.ticks(61);
		assertTrue(host.m_7292_(new MobEffectInstance(fly, 400, 0)));
		host.m_21195_(fly);
	}

	// Gojo's B key blinks 8 blocks ahead, then 160 ticks of cooldown shown on the HUD; a blocked path is refused with a reason and
	// costs no cooldown; a player of another character does not move.
	@Test
	void gojoTeleportKeyBlinksAheadWithCooldown() {
		ServerPlayer host = fresh(2);
		Level level = host.m_9236_();
		int x = placed;
		for (int y = 100; y < 102; y++)
			set(level, x, y, 1, Blocks.f_50069_);
		double z = host.m_20189_();

		tap(key("Culling: Teleport"));
		assertTrue(TestHost.heard(host).contains("Teleport path blocked."));
		assertEquals(z, host.m_20189_(), 1e-6);

		host.m_146922_(180.0F); // turns to face north (-Z)
		TestHost.ticks(5);
		tap(key("Culling: Teleport"));
		assertEquals(z - 8.0, host.m_20189_(), 1e-6);
		assertTrue(Minecraft.m_91087_().lastGui.texts().stream().anyMatch(t -> t.startsWith("Teleport ") && t.endsWith("s")),
				String.valueOf(Minecraft.m_91087_().lastGui.texts()));

		TestHost.ticks(5);
		tap(key("Culling: Teleport"));
		assertEquals(z - 8.0, host.m_20189_(), 1e-6);

		TestHost.ticks(160);
		tap(key("Culling: Teleport"));
		assertEquals(z - 16.0, host.m_20189_(), 1e-6);

		jjc(host).PlayerCurseTechnique = 1;
		TestHost.ticks(165);
		tap(key("Culling: Teleport"));
		assertEquals(z - 16.0, host.m_20189_(), 1e-6);
	}

	// Megumi's B key jumps to the owned shadow looked at, landing beside it.
	@Test
	void megumiTeleportKeyJumpsToAnOwnedShadow() {
		ServerPlayer host = fresh(6);
		LivingEntity dog = spawn("jujutsucraft:divine_dog_white", host.m_9236_(), host.m_20185_(), 100, 6.5);
		LivingEntity stray = spawn("jujutsucraft:divine_dog_black", host.m_9236_(), host.m_20185_(), 100, 3.5);
		dog.getPersistentData().m_128359_("OWNER_UUID", host.m_20148_().toString());
		TestHost.ticks(5);
		tap(key("Culling: Teleport"));
		assertEquals(6.5 - 0.95, host.m_20189_(), 1e-6);
		assertEquals(100.0, host.m_20186_(), 1e-6);
		dog.m_146870_();
		stray.m_146870_();
	}

	// a player at the water's surface stands on it; "." turns water walking off and on, with the status shown.
	@Test
	void playerWalksOnWaterUntilToggledOff() {
		ServerPlayer host = fresh(1);
		set(host.m_9236_(), placed, 99, 0, Blocks.f_49990_);
		host.m_20256_(new net.minecraft.world.phys.Vec3(0, -0.3, 0));
		TestHost.ticks(1);
		double surface = 99 + 8.0 / 9.0;
		assertEquals(surface + 0.02, host.m_20186_(), 1e-4);
		assertTrue(host.m_20068_());
		assertTrue(host.m_20096_());

		tap(PlayerWaterWalking.ClientModEvents.TOGGLE_WATER_WALKING);
		assertTrue(TestHost.heard(host).contains("Water Walking: OFF"));
		assertFalse(host.m_20068_());
		host.m_20256_(new net.minecraft.world.phys.Vec3(0, -0.3, 0));
		TestHost.ticks(1);
		assertTrue(host.m_20186_() < surface - 0.2);

		tap(PlayerWaterWalking.ClientModEvents.TOGGLE_WATER_WALKING);
		assertTrue(TestHost.heard(host).contains("Water Walking: ON"));
	}

	// the client's new player after a respawn keeps water walking off, so the next tap turns it on
	@Test
	@Order(Integer.MAX_VALUE)
	void waterWalkingStaysOffThroughARespawn() {
		ServerPlayer host = fresh(1);
		tap(PlayerWaterWalking.ClientModEvents.TOGGLE_WATER_WALKING);
		assertTrue(TestHost.heard(host).contains("Water Walking: OFF"));
		host.m_6469_(host.m_269291_().m_269264_(), 1000);
		TestHost.ticks(3);
		TestHost.heard(TestHost.host());
		tap(PlayerWaterWalking.ClientModEvents.TOGGLE_WATER_WALKING);
		assertTrue(TestHost.heard(TestHost.host()).contains("Water Walking: ON"));
	}

	// jujutsucraft NPCs of the water-walking list stand on water; others sink.
	@Test
	void listedNpcsWalkOnWater() {
		ServerPlayer host = fresh(1);
		Level level = host.m_9236_();
		set(level, placed + 5, 99, 0, Blocks.f_49990_);
		set(level, placed + 8, 99, 0, Blocks.f_49990_);
		LivingEntity jogo = spawn("jujutsucraft:jogo", level, placed + 5.5, 99.7, 0.5);
		LivingEntity screen = spawn("jujutsucraft:stevenson_screen", level, placed + 8.5, 99.7, 0.5);
		TestHost.ticks(1);
		assertEquals(99 + 8.0 / 9.0 + 0.02, jogo.m_20186_(), 1e-4);
		assertTrue(jogo.m_20096_());
		assertEquals(99.7, screen.m_20186_(), 1e-6);
		jogo.m_146870_();
		screen.m_146870_();
	}

	private static LivingEntity spawn(String id, Level level, double x, double y, double z) {
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
		Entity entity = type.m_20615_(level);
		entity.m_6034_(x, y, z);
		level.m_7967_(entity);
		return (LivingEntity) entity;
	}

	// sprinting Gojo with cursed energy at half or less, or a wounded physically gifted player, gains running speed one level at a
	// time; with more energy it comes at once.
	@Test
	void slowAccelerationCapsTheSprintSpeedRise() {
		ServerPlayer host = fresh(2);
		jjc(host).PlayerLevel = 21; // the running procedure's level 10
		jjc(host).PlayerCursePowerFormer = 1000;
		jjc(host).PlayerCursePowerMAX = 1000;
		jjc(host).PlayerCursePower = 400;
		host.m_6858_(true);
		TestHost.ticks(1);
		assertEquals(0, host.m_21124_(MobEffects.f_19596_).m_19564_());
		TestHost.ticks(2);
		assertEquals(2, host.m_21124_(MobEffects.f_19596_).m_19564_());

		host.m_21195_(MobEffects.f_19596_);
		jjc(host).PlayerCursePower = 900;
		TestHost.ticks(1);
		assertEquals(10, host.m_21124_(MobEffects.f_19596_).m_19564_());

		host.m_21195_(MobEffects.f_19596_);
		jjc(host).PlayerCurseTechnique = 1;
		jjc(host).PlayerCursePowerFormer = 0; // physically gifted
		jjc(host).PlayerCursePower = 0;
		host.f_19802_ = 0;
		host.m_6469_(host.m_269291_().m_269264_(), 12.0F);
		TestHost.ticks(1);
		assertEquals(0, host.m_21124_(MobEffects.f_19596_).m_19564_());
		host.m_6858_(false);
	}

	// Speed II in short pulses while cursed energy is above half; gone once it is not.
	@Test
	void cursedEnergyAboveHalfGivesSpeedTwo() {
		ServerPlayer host = fresh(1);
		jjc(host).PlayerCursePowerMAX = 200;
		jjc(host).PlayerCursePower = 150;
		TestHost.ticks(2);
		MobEffectInstance speed = host.m_21124_(MobEffects.f_19596_);
		assertNotNull(speed);
		assertEquals(1, speed.m_19564_());
		assertTrue(speed.m_19557_() <= 5);

		jjc(host).PlayerCursePower = 100;
		TestHost.ticks(1);
		assertNull(host.m_21124_(MobEffects.f_19596_));

		// a Speed II potion drunk above half CE is kept, also once CE falls to half
		jjc(host).PlayerCursePower = 150;
		TestHost.ticks(2);
		host.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1800, 1));
		TestHost.ticks(1);
		assertTrue(host.m_21124_(MobEffects.f_19596_).m_19557_() > 1000, "the potion's speed is kept");
		jjc(host).PlayerCursePower = 100;
		TestHost.ticks(1);
		assertNotNull(host.m_21124_(MobEffects.f_19596_), "and is not taken at half CE");
		host.m_21195_(MobEffects.f_19596_);

		jjc(host).PlayerCursePower = 150;
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:physical_gifted_effect"), 100, 0));
		TestHost.ticks(2);
		assertNull(host.m_21124_(MobEffects.f_19596_));
	}

	// jujutsucraft's fall handler is replaced; a landing after 8-22 blocks hurts as in vanilla unless flying or strong enough.
	@Test
	void hardLandingsHurtUnlessImmuneOrStrongEnough() {
		ServerPlayer host = fresh(1);
		assertFalse(((EventBus) MinecraftForge.EVENT_BUS).isRegistered(net.mcreator.jujutsucraft.procedures.WhenEntityFallProcedure.class));

		host.f_19802_ = 0;
		host.m_7292_(new MobEffectInstance(effect("jujutsucraft:fly_effect"), 200, 0));
		assertFalse(host.m_142535_(20.0F, 1.0F, host.m_269291_().m_268989_()));
		assertEquals(20.0F, host.m_21223_(), 1e-4);
		host.m_21195_(effect("jujutsucraft:fly_effect"));

		assertTrue(host.m_142535_(15.0F, 1.0F, host.m_269291_().m_268989_()));
		assertEquals(8.0F, host.m_21223_(), 1e-4);

		host.m_5634_(20.0F);
		host.f_19802_ = 0;
		host.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 12));
		assertFalse(host.m_142535_(15.0F, 1.0F, host.m_269291_().m_268989_()));
		assertTrue(host.m_142535_(18.0F, 1.0F, host.m_269291_().m_268989_()));
		assertEquals(5.0F, host.m_21223_(), 1e-4);
	}

	// a dash that ends just before the player leaves gives the silence flag back before the save
	@Test
	void aDashEndingJustBeforeLeavingLeavesThePlayerAudible() {
		TestHost.ticks(20);
		ServerPlayer dina = TestHost.join("Dina");
		TestHost.ticks(12);
		TestHost.type(TestHost.host(), "/tp Dina 9000.5 100 0.5");
		dina = TestHost.player("Dina");
		dina.m_146922_(0.0F);
		dina.m_146926_(0.0F);
		dina.m_6853_(true);
		jjc(dina).PlayerCurseTechnique = 1;
		for (int y = 100; y < 103; y++)
			set(dina.m_9236_(), 9000, y, 2, Blocks.f_50752_); // bedrock: the dash ends on its first tick
		io.netty.buffer.ByteBuf raw = io.netty.buffer.Unpooled.buffer();
		raw.writeByte(0);
		NetworkRegistry.channel(new ResourceLocation("culling", "dash")).receiveFromClient(dina, new net.minecraft.network.FriendlyByteBuf(raw));
		TestHost.ticks(1);
		assertTrue(dina.m_20189_() > 0.6, "dashed to z " + dina.m_20189_());
		TestHost.server().logout(dina);
		dina = TestHost.join("Dina");
		TestHost.ticks(1);
		assertFalse(dina.m_20067_(), "not silent after the relog");
	}
}
