package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.mcreator.jujutsucraft.procedures.SelectGojoProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What the first player's client hears. The tests share one host and run in order: the
 * stage lock unlocks the music first, and the fight comes last because combat lasts 55 s.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MusicTest {
	private static final Set<String> NORMAL = Set.of("takagi_vs_tadori", "be_prepared", "cursed_corpse", "straw_doll",
			"power_of_special_grade", "jujutsu_kaisen", "memories", "hurt", "limitless", "no_hesitation", "arrogance",
			"recapture", "equilibrium", "red_scale", "fluctuations", "nobara", "detestable_person", "operation",
			"hidden_side", "colony", "turbulence", "fight_again", "predestined_harmony", "stalemate_and_conquer", "acrux",
			"help_you", "red_is", "the_shadow", "ripple", "disaster", "changing_world");
	private static final Set<String> DANGER = Set.of("source_of_curse", "ryomen_sukuna", "the_scariest", "curse_womb",
			"unfair_reality", "the_search", "toji", "fellow_corpses", "with_rage", "little_hand", "domain_expansion",
			"dull_knife", "awaken", "cold_open", "one_more_time", "lineage", "rings_the_bell", "shoreline", "curse",
			"the_shadow", "devour", "intruder");

	private static SoundManager sounds() {
		return Minecraft.m_91087_().m_91106_();
	}

	/** Forgets what the client has played and stopped so far. */
	private static void mark() {
		sounds().played().clear();
		sounds().stopped().clear();
	}

	private static List<String> played() {
		return sounds().played().stream().map(sound -> sound.m_7904_().toString()).collect(Collectors.toList());
	}

	private static SoundInstance playedFrom(Set<String> tracks) {
		return sounds().played().stream().filter(sound -> sound.m_7904_().m_135827_().equals("culling")
				&& tracks.contains(sound.m_7904_().m_135815_())).reduce((first, second) -> second).orElse(null);
	}

	private static ServerPlayer bob() {
		return TestHost.join("Bob");
	}

	@Test
	@Order(1)
	void stageCommandsMoveStageSoundsToRecordsAndLockTheMusicForTheIntro() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = bob();
		TestHost.ticks(40);
		// a fresh world has not started its game: music stays locked
		assertTrue(played().stream().noneMatch(id -> id.startsWith("culling:")), played().toString());

		// the stage music is moved from master to record; other sounds keep their source
		host.f_8906_.sentPackets().clear();
		TestHost.type(host, "/playsound culling:intro master @a");
		TestHost.type(host, "/playsound culling:jackpot1 master @a");
		List<String> heard = host.f_8906_.sentPackets().stream().filter(p -> p instanceof ClientboundSoundPacket)
				.map(p -> ((ClientboundSoundPacket) p).getSound() + " " + ((ClientboundSoundPacket) p).getSource()).toList();
		assertEquals(List.of("culling:intro record", "culling:jackpot1 master"), heard);

		// A refused command (Bob is no operator) leaves the music locked.
		TestHost.type(bob, "/CCGameContinue");
		TestHost.ticks(670);
		assertNull(playedFrom(NORMAL), played().toString());

		// Once the game runs, the continue root locks the music for its 33 s intro, then unlocks it.
		CullingGameFlowSystem.markCharactersSelected(TestHost.server());
		TestHost.type(host, "/CCGameStart");
		TestHost.ticks(81 * 20 + 30);
		mark();
		TestHost.type(host, "/CCGameContinue");
		TestHost.ticks(640);
		assertNull(playedFrom(NORMAL), played().toString());
		TestHost.ticks(30);
		SoundInstance track = playedFrom(NORMAL);
		assertNotNull(track, played().toString());
		assertEquals(0.2F, track.m_7769_());
		assertEquals(SoundSource.RECORDS, track.m_8070_());
		assertTrue(sounds().m_120403_(track));

		// The end root stops the playing track at once and locks again for 37 s.
		mark();
		TestHost.type(host, "/CCGameEnd");
		assertTrue(sounds().stopped().contains(track));
		TestHost.ticks(720);
		assertTrue(played().stream().noneMatch(id -> id.startsWith("culling:")), played().toString());
		TestHost.ticks(30);
		assertNotNull(playedFrom(NORMAL), played().toString());
		// the start spread the players; the next tests want them together
		TestHost.type(host, "/tp Bob Host");
	}

	@Test
	@Order(2)
	void czMusicTurnsTheBaseMusicOffAndOn() {
		ServerPlayer host = TestHost.host();
		TestHost.ticks(10);
		SoundInstance playing = sounds().active().stream().filter(s -> NORMAL.contains(s.m_7904_().m_135815_())).findFirst().orElse(null);
		assertNotNull(playing, played().toString());
		mark();
		TestHost.heard(host);
		TestHost.type(host, "/CZMusic off");
		assertEquals(List.of("Culling client music disabled. Jackpot and Awakening remain enabled."), TestHost.heard(host));
		assertTrue(sounds().stopped().contains(playing));
		assertTrue(host.getPersistentData().m_128471_("CullingBaseMusicDisabled"));
		TestHost.ticks(40);
		assertTrue(played().isEmpty(), played().toString());

		TestHost.type(host, "/CZMusic on");
		assertEquals(List.of("Culling client music enabled."), TestHost.heard(host));
		assertNotNull(playedFrom(NORMAL), played().toString());

		// every track the playlist picks is a sound the mod registers, takagi_vs_tadori included
		// (VERSIONS_SLIPS (b) 1): each off/on picks another track
		for (int toggle = 0; toggle < 600 && !played().contains("culling:takagi_vs_tadori"); toggle++) {
			TestHost.type(host, "/CZMusic off");
			TestHost.type(host, "/CZMusic on");
		}
		TestHost.heard(host);
		assertTrue(played().contains("culling:takagi_vs_tadori"), played().toString());
		for (SoundInstance sound : sounds().played())
			assertTrue(ForgeRegistries.SOUND_EVENTS.containsKey(sound.m_7904_()), sound.m_7904_().toString());

		// a track ended by /stopsound is followed by the next after a gap of 400 to 900 ticks
		TestHost.ticks(10);
		mark();
		TestHost.type(host, "/stopsound Host record");
		TestHost.ticks(400);
		assertNull(playedFrom(NORMAL), played().toString());
		TestHost.ticks(510); // the client sees the track end on its next tick, so a few ticks of margin
		assertNotNull(playedFrom(NORMAL), played().toString());
	}

	@Test
	@Order(3)
	void jackpotPlaysOneOfTwoTracksAroundHakariUntilItEnds() {
		ServerPlayer host = TestHost.host();
		// the roll gives jackpot1 or jackpot2 (40% each) or nothing (20%); each new Jackpot rolls again
		SoundInstance track = null;
		for (int attempt = 0; attempt < 30 && track == null; attempt++) {
			mark();
			TestHost.type(host, "/effect give Host jujutsucraft:jackpot 1");
			TestHost.ticks(1);
			List<SoundInstance> jackpots = sounds().played().stream()
					.filter(s -> Set.of("culling:jackpot1", "culling:jackpot2").contains(s.m_7904_().toString())).toList();
			assertTrue(jackpots.size() <= 1, played().toString());
			if (!jackpots.isEmpty()) {
				track = jackpots.get(0);
				break;
			}
			TestHost.ticks(25);
		}
		assertNotNull(track, "no jackpot track in 30 rolls");
		assertEquals(SoundSource.RECORDS, track.m_8070_());
		// the jackpot takes over: the base playlist is stopped
		assertTrue(sounds().stopped().stream().anyMatch(s -> NORMAL.contains(s.m_7904_().m_135815_())
				|| DANGER.contains(s.m_7904_().m_135815_())), sounds().stopped().toString());
		assertTrue(sounds().m_120403_(track));
		// the effect ends: the track stops
		TestHost.ticks(25);
		assertFalse(sounds().m_120403_(track));
		assertTrue(sounds().stopped().contains(track));
	}

	@Test
	@Order(4)
	void domainClashLoopsInsideTheClashingBarrierAndABrokenBarrierShatters() {
		ServerPlayer host = TestHost.host();
		mark();
		// jujutsucraft marks a clashing domain's caster "Failed" and keeps its centre
		TestHost.type(host, "/effect give Host jujutsucraft:domain_expansion 30");
		host.getPersistentData().m_128347_("x_pos_doma", host.m_20185_());
		host.getPersistentData().m_128347_("y_pos_doma", host.m_20186_());
		host.getPersistentData().m_128347_("z_pos_doma", host.m_20189_());
		TestHost.ticks(2);
		assertFalse(played().contains("culling:domain_clash"), played().toString());
		host.getPersistentData().m_128379_("Failed", true);
		TestHost.ticks(2);
		SoundInstance clash = sounds().played().stream().filter(s -> s.m_7904_().toString().equals("culling:domain_clash"))
				.findFirst().orElse(null);
		assertNotNull(clash, played().toString());
		TestHost.ticks(20);
		assertTrue(sounds().m_120403_(clash));
		assertEquals(1, played().stream().filter("culling:domain_clash"::equals).count());
		// the clash is over: the loop stops
		host.getPersistentData().m_128379_("Failed", false);
		TestHost.ticks(2);
		assertFalse(sounds().m_120403_(clash));
		TestHost.type(host, "/effect clear Host jujutsucraft:domain_expansion");

		// a barrier entity that jujutsucraft marks "Break" shatters once for players near it
		Entity barrier = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", "domain_expansion_entity"))
				.m_20615_(host.m_9236_());
		barrier.m_6034_(host.m_20185_() + 5, host.m_20186_(), host.m_20189_());
		host.m_9236_().m_7967_(barrier);
		host.f_8906_.sentPackets().clear();
		TestHost.ticks(2);
		barrier.getPersistentData().m_128379_("Break", true);
		TestHost.ticks(10);
		List<String> shatters = host.f_8906_.sentPackets().stream().filter(p -> p instanceof ClientboundSoundPacket)
				.map(p -> ((ClientboundSoundPacket) p).getSound().toString()).filter("culling:domain_shatter"::equals).toList();
		assertEquals(1, shatters.size(), host.f_8906_.sentPackets().toString());
		barrier.m_146870_();
	}

	@Test
	@Order(5)
	void dangerAndCombatSwitchThePlaylistAndShareTheCombatTrack() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = bob();
		TestHost.ticks(450);
		mark();
		// an enemy in survival close by puts the host In Danger: cue, then a danger track at 0.4
		TestHost.type(host, "/gamemode survival @a");
		TestHost.ticks(30);
		assertTrue(played().contains("culling:in_danger"), played().toString());
		SoundInstance danger = playedFrom(DANGER);
		assertNotNull(danger, played().toString());
		assertEquals(0.4F, danger.m_7769_());

		// Bob hits the host: In Combat, the combat cue and a combat track at 0.4, also sent to Bob
		mark();
		bob.m_5706_(host);
		TestHost.ticks(20);
		assertTrue(sounds().stopped().contains(danger));
		assertTrue(played().contains("culling:in_combat"), played().toString());
		SimpleChannel music = NetworkRegistry.channel(new ResourceLocation("culling", "adaptive_music"));
		List<SimpleChannel.Delivery> combat = music.deliveries().stream()
				.filter(d -> d.message() instanceof CullingMusicSystem.MusicMessage m && m.type() == 1).toList();
		assertEquals(Set.of("Host", "Bob"), combat.stream().flatMap(d -> d.recipients().stream())
				.map(p -> p.m_36316_().getName()).collect(Collectors.toSet()));
		CullingMusicSystem.MusicMessage message = (CullingMusicSystem.MusicMessage) combat.get(0).message();
		assertTrue(combat.stream().map(d -> (CullingMusicSystem.MusicMessage) d.message())
				.allMatch(m -> m.track().equals(message.track()) && m.sessionId().equals(message.sessionId())));
		SoundInstance track = sounds().played().stream().filter(s -> s.m_7904_().equals(message.track())).findFirst().orElse(null);
		assertNotNull(track, played().toString());
		assertEquals(0.4F, track.m_7769_());

		// the combat track ends (here by /stopsound); the client reports it and the next comes 200 to 500 ticks later
		mark();
		TestHost.type(host, "/stopsound Host record");
		Predicate<SimpleChannel.Delivery> next = d -> d.message() instanceof CullingMusicSystem.MusicMessage m && m.type() == 1
				&& m.sessionId().equals(message.sessionId()) && m.sequence() == message.sequence() + 1;
		TestHost.ticks(200);
		assertTrue(music.deliveries().stream().noneMatch(next));
		TestHost.ticks(310); // the report reaches the server a tick or two after the stop, so a few ticks of margin
		ResourceLocation following = ((CullingMusicSystem.MusicMessage) music.deliveries().stream().filter(next).findFirst().orElseThrow().message()).track();
		assertTrue(played().contains(following.toString()), played().toString());

		// the last listener of a running combat track logs out: the session starts a new track for the next listener
		int sequence = message.sequence() + 1;
		TestHost.type(host, "/CZMusic off");
		TestHost.server().logout(bob);
		TestHost.type(host, "/CZMusic on");
		TestHost.ticks(220);
		assertTrue(music.deliveries().stream().anyMatch(d -> d.message() instanceof CullingMusicSystem.MusicMessage m && m.type() == 1
				&& m.sessionId().equals(message.sessionId()) && m.sequence() == sequence + 1), "no track after the listener left");
		bob();
	}

	@Test
	@Order(6)
	void awakeningThemesPlayForTheCharacterAndForSixEyes() {
		ServerPlayer host = TestHost.host();
		ServerPlayer bob = bob();
		// the draft gives Gojo through jujutsucraft; an operator hands out the perk
		SelectGojoProcedure.execute(host.m_9236_(), host.m_20185_(), host.m_20186_(), host.m_20189_(), host);
		TestHost.heard(host);
		TestHost.type(host, "/CZperks give Host 3 six_eyes_awakening");
		// where the roll already put it in another slot, it is unlocked there
		TestHost.heard(host).stream().filter(message -> message.startsWith("Host: already has this perk in slot ")).findFirst()
				.ifPresent(message -> TestHost.type(host, "/CZperks give Host " + message.replaceAll("\\D", "") + " six_eyes_awakening"));
		TestHost.ticks(5);
		mark();
		// a Black Flash at zone 4 in combat (from the previous test) awakens Gojo: his theme plays
		for (int flash = 0; flash < 5; flash++) {
			TestHost.blackFlash(host, bob);
			TestHost.ticks(3);
		}
		TestHost.ticks(10);
		SoundInstance theme = sounds().played().stream().filter(s -> s.m_7904_().toString().equals("culling:hollow_purple"))
				.findFirst().orElse(null);
		assertNotNull(theme, played().toString());
		assertTrue(sounds().m_120403_(theme));

		// a lethal hit while In Combat awakens the Six Eyes instead
		mark();
		host.m_6469_(host.m_269291_().m_269075_(bob), 1000.0F);
		assertTrue(host.m_6084_());
		// the splash plays the totem sound on the client and draws the perk's icon
		assertTrue(played().contains("minecraft:item.totem.use"), played().toString());
		TestHost.ticks(1);
		assertTrue(Minecraft.m_91087_().lastGui.drawn().stream().anyMatch(d -> d.kind().equals("blit")
				&& d.text().equals("culling:textures/screens/gojoperk.png")), Minecraft.m_91087_().lastGui.drawn().toString());
		// gomen_amanai replaces the theme, sent to the players within 60 blocks
		TestHost.ticks(10);
		assertFalse(sounds().m_120403_(theme));
		SoundInstance eyes = sounds().played().stream().filter(s -> s.m_7904_().toString().equals("culling:gomen_amanai"))
				.findFirst().orElse(null);
		assertNotNull(eyes, played().toString());
		assertTrue(sounds().m_120403_(eyes));
		SimpleChannel music = NetworkRegistry.channel(new ResourceLocation("culling", "adaptive_music"));
		assertTrue(music.deliveries().stream().anyMatch(d -> d.message() instanceof CullingMusicSystem.MusicMessage m
				&& m.type() == 2 && "culling:gomen_amanai".equals(String.valueOf(m.track()))
				&& d.recipients().stream().anyMatch(p -> p.m_36316_().getName().equals("Bob"))));
	}
}
