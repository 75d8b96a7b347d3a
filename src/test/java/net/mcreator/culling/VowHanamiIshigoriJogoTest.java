/*
 * Checks the binding vows of Hanami, Ishigori and Jogo by putting each character against an enemy
 * player on the opposing team. The tests measure cursed energy, health or skill values before and
 * after a cast. The curse helper builds a curse-type damage source attributed to the owner, and
 * duel joins both players, sets their teams and puts the enemy five blocks further along x. Each
 * test then selects its character, lets a few ticks pass so the vow can activate, and writes skill
 * numbers into persistent data to choose the move in use.
 */
package net.mcreator.culling;

import static net.mcreator.culling.TestHost.jjc;
import static net.mcreator.culling.BindingVowTest.openDomain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.jujutsucraft.procedures.SelectHanamiProcedure;
import net.mcreator.jujutsucraft.procedures.SelectIshigoriProcedure;
import net.mcreator.jujutsucraft.procedures.SelectJogoProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Hanami's, Ishigori's and Jogo's vows. */
class VowHanamiIshigoriJogoTest {
	static DamageSource curse(ServerPlayer owner) {
		// The owner is passed as both the direct and the causing entity of the
		// jujutsucraft:damage_curse type.
		return owner.m_269291_().m_268998_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")), owner, owner);
	}

	static ServerPlayer[] duel(String character, String enemyName, double x) {
		ServerPlayer owner = TestHost.join(character);
		ServerPlayer enemy = TestHost.join(enemyName);
		TestHost.ticks(20);
		VowSukunaGojoTest.enemies(owner, "team1", enemy, "team2");
		owner.m_6034_(x, 64, 0);
		enemy.m_6034_(x + 5, 64, 0);
		return new ServerPlayer[] { owner, enemy };
	}

	@Test
	void hanamisDomainAndSkillsDrainTheEnemysEnergyAndChargeHerArm() {
		ServerPlayer[] duel = duel("Hanami", "Victim", 0);
		ServerPlayer hanami = duel[0], victim = duel[1];
		SelectHanamiProcedure.execute(hanami.m_9236_(), 0, 0, 0, hanami);
		ItemStack arm = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft:hanami_hand")));
		hanami.m_150109_().m_36054_(arm);
		TestHost.ticks(12);
		assertTrue(BindingVowContext.isActive(victim) && BindingVowContext.isActive(hanami));

		// A Roots hit drains 20 CE and charges the arm
		jjc(victim).PlayerCursePower = 500;
		hanami.getPersistentData().m_128347_("skill", 1405);
		victim.m_6469_(curse(hanami), 2);
		// Roots is skill 1405: from 500 CE the victim keeps 500 − 20 = 480.
		assertEquals(480, jjc(victim).PlayerCursePower, 0.001);
		// The arm is read from slot 0. After one Roots hit its name must end with the charge
		// percentage, 1%; the full name is the failure message.
		assertTrue(hanami.m_150109_().m_8020_(0).m_41786_().getString().endsWith(" (1%)"), hanami.m_150109_().m_8020_(0).m_41786_().getString());

		// Inside her domain an enemy loses 10 CE a second
		hanami.getPersistentData().m_128347_("skill", 0);
		// With skill back at 0, any further drain comes from the domain opened with skill_domain
		// 14. The 40 ticks are two seconds, so 480 − 2 × 10 = 460.
		hanami.getPersistentData().m_128347_("skill_domain", 14);
		openDomain(hanami, false);
		TestHost.ticks(40);
		assertEquals(460, jjc(victim).PlayerCursePower, 0.001);
	}

	@Test
	void ishigorisGraniteBlastsHitHarderAndTheHomingBlastFliesFurther() {
		ServerPlayer[] duel = duel("Ishigori", "Wall", 300);
		ServerPlayer ishigori = duel[0], wall = duel[1];
		SelectIshigoriProcedure.execute(ishigori.m_9236_(), 0, 0, 0, ishigori);
		TestHost.ticks(2);

		float before = wall.m_21223_();
		ishigori.getPersistentData().m_128347_("skill", 0);
		wall.m_6469_(curse(ishigori), 4);
		float plain = before - wall.m_21223_();
		TestHost.ticks(21); // past the hurt cooldown
		before = wall.m_21223_();
		// Skill 1205 is the Granite Blast. The same 4-damage hit must remove 1.17 times the plain
		// loss, so a loss of 3.0 becomes 3.51.
		ishigori.getPersistentData().m_128347_("skill", 1205);
		wall.m_6469_(curse(ishigori), 4);
		assertEquals(plain * 1.17f, before - wall.m_21223_(), 0.01);

		// The homing Granite Blast aimed at empty air is sent 384 blocks along its way
		Entity blast = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft:energy_ball_white")).m_20615_(ishigori.m_9236_());
		// The blast sits at x 300, and its target is 10 blocks along +x at the same height and z.
		blast.m_6034_(300, 66, 50);
		blast.getPersistentData().m_128347_("skill", 1206);
		blast.getPersistentData().m_128359_("OWNER_UUID", ishigori.m_20148_().toString());
		blast.getPersistentData().m_128347_("target_x", 310);
		blast.getPersistentData().m_128347_("target_y", 66);
		blast.getPersistentData().m_128347_("target_z", 50);
		ishigori.m_9236_().m_7967_(blast);
		TestHost.ticks(1);
		// One tick after spawning, target_x has moved from 310 to 684, so the target now lies 384
		// blocks from the blast in the same direction.
		assertEquals(300 + 384, blast.getPersistentData().m_128459_("target_x"), 0.01);
	}

	@Test
	void jogosMeteorNeedsTheZoneOrHisOwnDomain() {
		ServerPlayer[] duel = duel("Jogo", "Target", -300);
		ServerPlayer jogo = duel[0];
		SelectJogoProcedure.execute(jogo.m_9236_(), 0, 0, 0, jogo);
		TestHost.ticks(12);
		TestHost.heard(jogo);

		// Skill 415 is Maximum: Meteor. Outside the Zone and outside his domain it is refused
		// within one tick, and the skill is reset to -49.
		jogo.getPersistentData().m_128347_("skill", 415);
		TestHost.ticks(1);
		assertTrue(TestHost.heard(jogo).contains("Maximum: Meteor requires the Zone."));
		assertEquals(-49, jogo.getPersistentData().m_128459_("skill"));

		// Inside his own domain it is cast, and the cast ends the domain's timer
		openDomain(jogo, false);
		TestHost.ticks(2);
		// The culling:domain effect is the domain timer. Its removal right after the cast is how
		// the test sees that the timer ended.
		assertTrue(jogo.m_21023_(TestHost.effect("culling:domain")));
		jogo.getPersistentData().m_128347_("skill", 415);
		TestHost.ticks(1);
		assertEquals(415, jogo.getPersistentData().m_128459_("skill"));
		assertFalse(jogo.m_21023_(TestHost.effect("culling:domain")));
		// An empty message list shows that the cast inside the domain produced no refusal.
		assertEquals(java.util.List.of(), TestHost.heard(jogo));
	}

	@Test
	void aGraniteBlastIsBoostedByTheProjectilesOwnSkill() {
		ServerPlayer[] duel = duel("IshiB", "WallB", 1300);
		ServerPlayer ishigori = duel[0], wall = duel[1];
		SelectIshigoriProcedure.execute(ishigori.m_9236_(), 0, 0, 0, ishigori);
		TestHost.ticks(2);
		ishigori.getPersistentData().m_128347_("skill", 0);
		// The blast is created but never added to the level. It serves only as the direct entity
		// of the damage source, carrying skill 1205 while Ishigori's own skill is 0.
		Entity blast = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft:energy_ball_white")).m_20615_(ishigori.m_9236_());
		blast.m_6034_(1304, 64, 0);
		blast.getPersistentData().m_128347_("skill", 1205);
		blast.getPersistentData().m_128359_("OWNER_UUID", ishigori.m_20148_().toString());
		float before = wall.m_21223_();
		wall.m_6469_(curse(ishigori), 4);
		float plain = before - wall.m_21223_();
		TestHost.ticks(21);
		before = wall.m_21223_();
		wall.m_6469_(ishigori.m_269291_().m_268998_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")), blast, ishigori), 4);
		// The 1.17 boost must therefore come from the projectile's skill and not from the owner's.
		assertEquals(plain * 1.17f, before - wall.m_21223_(), 0.01);
	}
}
