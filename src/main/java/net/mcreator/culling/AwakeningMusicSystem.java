/*
 * Keeps one awakening track per online player in step with that player's state, checked on the end
 * phase of server ticks. The character comes from a draft name stored in the player's persistent
 * data, or else from the jujutsucraft technique number read through reflection. When Six Eyes is
 * active it plays for the player even if they are not awakened. ACTIVE records which cue each
 * player has started, so a track is only restarted when the cue changes and is stopped when the
 * player stops qualifying, disconnects or music is locked. ACTIVE is cleared when the server
 * stops.
 */
package net.mcreator.culling;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays a character's awakening theme while the player is awakened. Six Eyes
 * Awakening overrides any active theme.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AwakeningMusicSystem {
	/**
	 * Persistent-data key holding a draft character name; once normalized, if it matches a
	 * CHARACTER_TRACKS key it wins over the technique lookup.
	 */
	private static final String DRAFT_CHARACTER_KEY = "culling_draft_character";

	/**
	 * Maps a normalized character name to a track path in the culling namespace; keys must already
	 * be lowercase with no spaces or underscores, or normalizeCharacter output can never match
	 * them.
	 */
	private static final java.util.Map<String, String> CHARACTER_TRACKS = java.util.Map.ofEntries(
			java.util.Map.entry("ishigori", "jane"),
			java.util.Map.entry("hakari", "tripping_on_love"),
			java.util.Map.entry("yuta", "aizo"),
			java.util.Map.entry("nanami", "working_overtime"),
			java.util.Map.entry("gojo", "hollow_purple"),
			java.util.Map.entry("jogo", "thunderclap"),
			java.util.Map.entry("mahoraga", "malevolent_shrine"),
			java.util.Map.entry("sukuna", "coracao_sujo"),
			java.util.Map.entry("todo", "highest_jumping"),
			java.util.Map.entry("mahito", "transformation_metamorphosis"),
			java.util.Map.entry("naoya", "projection"),
			java.util.Map.entry("higuruma", "genius_lawyer"),
			java.util.Map.entry("yorozu", "miss_alissa"),
			java.util.Map.entry("yoruzo", "miss_alissa"),
			java.util.Map.entry("kashimo", "tuca_donka"),
			java.util.Map.entry("hanami", "tous_les_memes"),
			java.util.Map.entry("uraume", "september"),
			java.util.Map.entry("uruame", "september"),
			java.util.Map.entry("uro", "free_bird"),
			java.util.Map.entry("itadori", "yuji_awakening"),
			java.util.Map.entry("yuji", "yuji_awakening"),
			java.util.Map.entry("dagon", "rin"),
			java.util.Map.entry("geto", "ao_no_sumika"),
			java.util.Map.entry("kenjaku", "ao_no_sumika"),
			java.util.Map.entry("megumi", "kaikai_kitan"),
			java.util.Map.entry("kurourushi", "awakening_of_barou"),
			java.util.Map.entry("yuki", "my_eyes"),
			java.util.Map.entry("choso", "crank"));

	/**
	 * Technique number to character name; a number with no entry here (for example 3 or 11) maps
	 * to "" and so gets no character track.
	 */
	private static final java.util.Map<Integer, String> TECHNIQUE_CHARACTERS = java.util.Map.ofEntries(
			java.util.Map.entry(1, "sukuna"),
			java.util.Map.entry(2, "gojo"),
			java.util.Map.entry(4, "jogo"),
			java.util.Map.entry(5, "yuta"),
			java.util.Map.entry(6, "megumi"),
			java.util.Map.entry(7, "kashimo"),
			java.util.Map.entry(8, "dagon"),
			java.util.Map.entry(9, "yuki"),
			java.util.Map.entry(10, "choso"),
			java.util.Map.entry(12, "ishigori"),
			java.util.Map.entry(13, "nanami"),
			java.util.Map.entry(14, "hanami"),
			java.util.Map.entry(15, "mahito"),
			java.util.Map.entry(16, "mahoraga"),
			java.util.Map.entry(18, "geto"),
			java.util.Map.entry(19, "naoya"),
			java.util.Map.entry(20, "todo"),
			java.util.Map.entry(21, "itadori"),
			java.util.Map.entry(23, "kurourushi"),
			java.util.Map.entry(24, "uraume"),
			java.util.Map.entry(27, "higuruma"),
			java.util.Map.entry(29, "hakari"),
			java.util.Map.entry(38, "uro"),
			java.util.Map.entry(39, "yorozu"));

	/**
	 * Player UUID to the cue last started for them; it is only touched from the server tick and
	 * stop handlers.
	 */
	private static final java.util.Map<UUID, String> ACTIVE = new java.util.HashMap<>();

	private AwakeningMusicSystem() {
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
		// Does nothing while no server is running, and only goes on when m_129921_() is a multiple
		// of 5.
		if (server == null || server.m_129921_() % 5 != 0)
			return;
		// While music is locked, every cue still recorded is stopped and forgotten, so unlocking
		// later starts tracks fresh.
		if (!CullingMusicSystem.isMusicUnlocked(server)) {
			stopAll(server);
			return;
		}

		java.util.Set<UUID> online = new java.util.HashSet<>();
		for (ServerPlayer serverPlayer : server.m_6846_().m_11314_()) {
			UUID playerId = serverPlayer.m_20148_();
			online.add(playerId);

			// A draft of " Hakari " becomes "hakari" and picks its track; a draft like "Yuji
			// Itadori" becomes "yujiitadori", matches no key, and the technique is used instead.
			String previewCharacter = normalizeCharacter(
					serverPlayer.getPersistentData().m_128461_(DRAFT_CHARACTER_KEY));
			String character = CHARACTER_TRACKS.containsKey(previewCharacter)
					? previewCharacter
					: TECHNIQUE_CHARACTERS.getOrDefault(getTechnique(serverPlayer), "");
			boolean sixEyesActive = RevivalPerkSystem.isSixEyesAwakeningActive(serverPlayer);
			// Six Eyes uses its own cue string, so switching between it and the character theme
			// counts as a cue change.
			String cue = sixEyesActive ? "six_eyes_awakening" : character;
			String track = sixEyesActive ? "gomen_amanai" : CHARACTER_TRACKS.get(character);
			String activeCue = ACTIVE.get(playerId);
			// An unknown technique gives character "" and a null track, so nothing plays unless
			// Six Eyes is active.
			boolean shouldPlay = track != null && (sixEyesActive || AwakenedSystem.isAwakened(serverPlayer));

			if (!shouldPlay) {
				if (activeCue != null) {
					stop(serverPlayer);
				}
				continue;
			}
			// Same cue as already started means the track is playing; skipping avoids restarting
			// it every check.
			if (cue.equals(activeCue)) {
				continue;
			}

			// The old track is stopped before the new one starts, e.g. an awakened Hakari entering
			// Six Eyes has tripping_on_love stopped and gomen_amanai started.
			if (activeCue != null) {
				CullingMusicSystem.stopAwakening(server, playerId);
			}
			ACTIVE.put(playerId, cue);
			CullingMusicSystem.startAwakening(serverPlayer, new ResourceLocation("culling", track), -1);
		}

		// Any UUID still in ACTIVE that was not seen in the online loop belongs to a player who
		// left, so its track is stopped by UUID and the entry dropped.
		java.util.Set<UUID> disconnected = new java.util.HashSet<>(ACTIVE.keySet());
		disconnected.removeAll(online);
		for (UUID playerId : disconnected) {
			ACTIVE.remove(playerId);
			CullingMusicSystem.stopAwakening(server, playerId);
		}
	}

	private static void stop(ServerPlayer player) {
		ACTIVE.remove(player.m_20148_());
		CullingMusicSystem.stopAwakening(player.m_20194_(), player.m_20148_());
	}

	/**
	 * The early return skips allocating a copy when nothing is tracked; otherwise each recorded
	 * player is stopped before the map is cleared.
	 */
	private static void stopAll(net.minecraft.server.MinecraftServer server) {
		if (ACTIVE.isEmpty()) {
			return;
		}
		for (UUID id : new java.util.HashSet<>(ACTIVE.keySet())) {
			CullingMusicSystem.stopAwakening(server, id);
		}
		ACTIVE.clear();
	}

	/**
	 * Null becomes "", and "Ishi_Gori " becomes "ishigori", so case, spaces and underscores in the
	 * stored name don't matter.
	 */
	private static String normalizeCharacter(String value) {
		return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT)
				.replace(" ", "").replace("_", "");
	}

	// Returns Integer.MIN_VALUE when the technique cannot be read.
	private static int getTechnique(Entity entity) {
		// The stored double is rounded, so 20.6 becomes 21, which TECHNIQUE_CHARACTERS maps to
		// itadori.
		try {
			Class<?> variablesType = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capability = variablesType.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			@SuppressWarnings("unchecked")
			LazyOptional<Object> optional = entity.getCapability((Capability<Object>) capability);
			Object variables = optional.resolve().orElse(null);
			if (variables == null) {
				return Integer.MIN_VALUE;
			}
			double value = variables.getClass().getField("PlayerCurseTechnique").getDouble(variables);
			return (int) Math.round(value);
		} catch (Throwable ignored) {
			return Integer.MIN_VALUE;
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Emptied so that a later server start in the same process does not treat old UUIDs as
		// already playing.
		ACTIVE.clear();
	}
}
