package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.TestHost.jjc;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/** Shared steps of the vow and augment tests: a character is taken as the draft takes it, fights happen through hurt. */
final class VowKit {
	private VowKit() {
	}

	/** Joins a survival player and gives it a character through jujutsucraft's Select procedure, as the draft does. */
	static ServerPlayer character(String name, String selectProcedure) {
		ServerPlayer player = TestHost.join(name);
		TestHost.ticks(12);
		TestHost.type(TestHost.host(), "/gamemode survival " + name);
		// each character stands alone, far from the others, until it meets someone
		TestHost.type(TestHost.host(), "/tp " + name + " " + (placed += 500) + " 100 0");
		try {
			Class.forName("net.mcreator.jujutsucraft.procedures." + selectProcedure)
					.getMethod("execute", net.minecraft.world.level.LevelAccessor.class, double.class, double.class, double.class, Entity.class)
					.invoke(null, player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		TestHost.heard(player);
		return TestHost.player(name);
	}

	private static int placed;

	/** The second player walks up to the first. */
	static void meet(ServerPlayer first, ServerPlayer second) {
		TestHost.type(TestHost.host(), "/tp " + second.m_6302_() + " " + (first.m_20185_() + 1) + " " + first.m_20186_() + " " + first.m_20189_());
	}

	static void op(String command) {
		TestHost.type(TestHost.host(), command);
	}

	static CullingModVariables.PlayerVariables culling(ServerPlayer player) {
		return player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElseThrow(IllegalStateException::new);
	}

	/** The attacker hits the victim as a player attack, which puts the victim in combat. */
	static void hit(ServerPlayer attacker, ServerPlayer victim, float amount) {
		victim.f_19802_ = 0;
		victim.m_6469_(victim.m_269291_().m_269075_(attacker), amount);
	}

	/** Both players hit each other, so both are in combat. */
	static void fight(ServerPlayer first, ServerPlayer second) {
		meet(first, second);
		hit(first, second, 1.0F);
		hit(second, first, 1.0F);
	}

	static MobEffectInstance effectOn(ServerPlayer player, String id) {
		return player.m_21124_(effect(id));
	}

	/**
	 * A confirmed Black Flash as jujutsucraft makes one: a charged physical hit, then its black flash entity where the victim
	 * stands, then the server tick.
	 */
	static void blackFlash(ServerPlayer attacker, ServerPlayer victim) {
		// jujutsucraft's physical attack, charged in full (cnt6 = 5) and swinging
		jjc(attacker).PhysicalAttack = true;
		attacker.getPersistentData().m_128347_("cnt6", 5.0);
		attacker.getPersistentData().m_128379_("attack", true);
		hit(attacker, victim, 2.0F);
		Entity flash = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", "entity_black_flash")).m_20615_(victim.m_9236_());
		flash.m_6034_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
		victim.m_9236_().m_7967_(flash);
		jjc(attacker).PhysicalAttack = false;
		attacker.getPersistentData().m_128347_("cnt6", 0.0);
		attacker.getPersistentData().m_128379_("attack", false);
		TestHost.ticks(1);
	}
}
