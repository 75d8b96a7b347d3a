package net.mcreator.culling;

import static net.mcreator.culling.TestHost.effect;
import static net.mcreator.culling.TestHost.jjc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Binding vows shared by every character: domain tracking. */
class BindingVowTest {

	static CullingModVariables.PlayerVariables culling(ServerPlayer player) {
		return player.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** The jujutsucraft domain as that mod opens it: the effect, the stored centre and, when closed, the barrier entity. */
	static Entity openDomain(ServerPlayer owner, boolean closed) {
		owner.getPersistentData().m_128347_("x_pos_doma", owner.m_20185_());
		owner.getPersistentData().m_128347_("y_pos_doma", owner.m_20186_());
		owner.getPersistentData().m_128347_("z_pos_doma", owner.m_20189_());
		owner.m_7292_(new MobEffectInstance(effect("jujutsucraft:domain_expansion"), 1200, 0));
		if (!closed)
			return null;
		Entity barrier = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft:domain_expansion_entity")).m_20615_(owner.m_9236_());
		barrier.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
		owner.m_9236_().m_7967_(barrier);
		return barrier;
	}

	@Test
	void closedDomainMarksPlayersAroundItAndBlocksTeleportsAcrossItsWall() {
		ServerPlayer gojo = TestHost.host(); // the local client's player presses the key
		ServerPlayer owner = TestHost.join("Bob");
		TestHost.ticks(20); // the setup onboarding moves new players into the box after 10 t
		owner.m_6034_(0, 64, 0);
		gojo.m_6034_(45, 64, 0);
		TestHost.ticks(5);
		MobEffect around = effect("culling:around_domain");
		assertFalse(gojo.m_21023_(around));

		Entity barrier = openDomain(owner, true);
		TestHost.ticks(5);
		assertTrue(gojo.m_21023_(around), "45 blocks from a closed domain of radius 22");
		assertTrue(owner.m_21023_(around));

		// Gojo's blink (key B) from outside the wall, straight at it, stops short of it
		jjc(gojo).PlayerCurseTechnique = 2;
		gojo.m_6034_(24, 64, 0);
		gojo.m_146922_(90.0F);
		KeyMapping teleport = Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_)
				.filter(key -> key.m_90860_().equals("Culling: Teleport")).findFirst().orElseThrow();
		teleport.press();
		teleport.release();
		TestHost.ticks(2);
		assertTrue(gojo.m_20185_() > 22.0 && gojo.m_20185_() < 24.0, "stopped at the wall: " + gojo.m_20185_());

		// Once the barrier breaks, the mark wears off
		barrier.m_146870_();
		TestHost.ticks(20);
		assertFalse(gojo.m_21023_(around));
	}
}
