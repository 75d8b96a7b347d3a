package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.jujutsualm.client.gui.AlmScreen;
import com.jujutsualm.client.gui.PartyScreen;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.ragdollcorpses.config.ServerConfig;
import dev.ragdollcorpses.server.ServerCorpseManager;
import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.client.animation.PlayerAttackAnimatable;
import net.bettercombat.logic.WeaponRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import vazkii.neat.NeatConfig;

/** What the mod does when other mods are loaded, each reached through its stand-in. */
class CompatTest {
	private static ItemStack stack(String id) {
		return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
	}

	// once the server has started, the MBA helmet and the CE fists attack with itadori_arm's profile (here bettercombat's fist).
	@Test
	void fistsShareTheItadoriArmProfile() {
		TestHost.server();
		WeaponAttributes arm = WeaponRegistry.getAttributes(stack("jujutsucraft:itadori_arm"));
		assertNotNull(arm);
		assertEquals("fist", arm.category());
		assertSame(arm, WeaponRegistry.getAttributes(stack("jujutsucraft:cursed_technique_starter")));
		assertSame(arm, WeaponRegistry.getAttributes(stack("jujutsucraft:mythical_beast_amber_helmet")));
		assertTrue(WeaponRegistry.getEncodedRegistry().contains("jujutsucraft:cursed_technique_starter"));
		assertNull(WeaponRegistry.getAttributes(stack("jujutsucraft:hammer")));
	}

	// an attack with the CE fists plays bettercombat's swing, which stops while jujutsucraft's player_animation layer plays.
	@Test
	void techniqueAnimationStopsTheBetterCombatSwing() {
		ServerPlayer host = TestHost.host();
		Minecraft minecraft = Minecraft.m_91087_();
		minecraft.m_91152_(null);
		host.m_150109_().f_35977_ = 0;
		host.m_150109_().m_6836_(0, stack("jujutsucraft:cursed_technique_starter"));
		TestHost.ticks(1);
		PlayerAttackAnimatable local = (PlayerAttackAnimatable) minecraft.f_91074_;

		minecraft.f_91066_.f_92096_.press();
		TestHost.ticks(1);
		minecraft.f_91066_.f_92096_.release();
		assertTrue(local.isAttackAnimationPlaying());

		boolean[] playing = {true};
		PlayerAnimationAccess.getPlayerAssociatedData(minecraft.f_91074_).set(new ResourceLocation("jujutsucraft", "player_animation"), () -> playing[0]);
		TestHost.ticks(1);
		assertFalse(local.isAttackAnimationPlaying());
		minecraft.f_91066_.f_92096_.press();
		TestHost.ticks(1);
		minecraft.f_91066_.f_92096_.release();
		assertFalse(local.isAttackAnimationPlaying());

		playing[0] = false;
		minecraft.f_91066_.f_92096_.press();
		TestHost.ticks(1);
		minecraft.f_91066_.f_92096_.release();
		assertTrue(local.isAttackAnimationPlaying());
		host.m_150109_().m_6836_(0, ItemStack.f_41583_);
	}

	// on the client, neat is told to skip players (the mod draws their bars) and its blacklist gains the domain entities; a config
	// neat reloads is wrapped again and its own list kept first; the mod draws the players' bars.
	@Test
	void neatSkipsPlayersAndTheDomainEntities() {
		TestHost.ticks(1);
		NeatConfig.ConfigAccess config = NeatConfig.instance;
		assertFalse(config instanceof NeatConfig.Settings);
		assertFalse(config.showOnPlayers());
		assertEquals(25, config.plateSize());
		List<String> blacklist = config.blacklist();
		assertEquals("minecraft:shulker", blacklist.get(0));
		assertTrue(blacklist.containsAll(List.of("jujutsucraft:domain_expansion_entity", "jujutsucraft:entity_witness_stand",
				"jujutsucraft:entity_unlimited_void", "jujutsucraft:entity_guillotine")));
		assertEquals(7 + 18, blacklist.size());

		NeatConfig.Settings reloaded = new NeatConfig.Settings();
		reloaded.blacklist = List.of("minecraft:bat", "jujutsucraft:entity_guillotine");
		NeatConfig.instance = reloaded;
		TestHost.ticks(1);
		assertNotSame(reloaded, NeatConfig.instance);
		assertFalse(NeatConfig.instance.showOnPlayers());
		assertEquals("minecraft:bat", NeatConfig.instance.blacklist().get(0));
		assertEquals(1 + 18, NeatConfig.instance.blacklist().size());

		// the mod draws a hurt player's bar itself, with neat's settings
		ServerPlayer nia = TestHost.join("Nia");
		nia.m_6021_(TestHost.host().m_20185_() + 3, TestHost.host().m_20186_(), TestHost.host().m_20189_());
		nia.m_21153_(10.0F);
		TestHost.ticks(1);
		assertTrue(Minecraft.m_91087_().f_91062_.drawnInBatch().contains("10 / 20  50%"), Minecraft.m_91087_().f_91062_.drawnInBatch().toString());
	}

	// from the start corpsebound leaves no corpse of a dead player (mobs still leave theirs).
	@Test
	void noAutomaticPlayerCorpses() {
		ServerPlayer victim = TestHost.join("Victim");
		TestHost.ticks(45);
		assertTrue(ServerConfig.ENTITY_BLACKLIST.get().contains("minecraft:player"));
		victim.m_6469_(victim.m_269291_().m_269264_(), 1000.0F);
		assertFalse(victim.m_6084_());
		TestHost.ticks(5);
		assertNull(ServerCorpseManager.findNewCorpseId(TestHost.server(), victim.m_20148_(), 100));

		EntityType<?> jogoType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", "jogo"));
		Entity jogo = jogoType.m_20615_(victim.m_9236_());
		jogo.m_6034_(3000, 100, 0);
		victim.m_9236_().m_7967_(jogo);
		((LivingEntity) jogo).m_6469_(jogo.m_269291_().m_269264_(), 1000.0F);
		assertNotNull(ServerCorpseManager.findNewCorpseId(TestHost.server(), jogo.m_20148_(), 100));
	}

	// every jujutsualm screen but the party screen is closed as it opens.
	@Test
	void jujutsualmScreensOtherThanThePartyAreBlocked() {
		TestHost.server();
		Minecraft minecraft = Minecraft.m_91087_();
		minecraft.m_91152_(null);
		minecraft.m_91152_(new AlmScreen());
		assertNull(minecraft.f_91080_);
		minecraft.m_91152_(new PartyScreen());
		assertInstanceOf(PartyScreen.class, minecraft.f_91080_);
		minecraft.m_91152_(null);
	}

	// tinyinv takes 3 hotbar and 25 inventory slots from a player at login and again after each respawn.
	@Test
	void tinyInventoryAtLoginAndAfterRespawn() {
		ServerPlayer tiny = TestHost.join("Tiny");
		Attribute hotbar = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("tinyinv", "hotbar_slots"));
		Attribute slots = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("tinyinv", "slots"));
		assertEquals(-3.0, tiny.m_21133_(hotbar));
		assertEquals(-25.0, tiny.m_21133_(slots));

		TestHost.ticks(45);
		tiny.m_6469_(tiny.m_269291_().m_269264_(), 1000.0F);
		TestHost.ticks(25);
		ServerPlayer respawned = TestHost.player("Tiny");
		assertNotSame(tiny, respawned);
		assertEquals(-3.0, respawned.m_21133_(hotbar));
		assertEquals(-25.0, respawned.m_21133_(slots));
	}
}
