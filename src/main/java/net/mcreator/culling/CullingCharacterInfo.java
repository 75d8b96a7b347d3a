/*
 * Builds NBT snapshots of a player's character and stats, plus a server-wide index of per-rank
 * base stats and which online players use each character. snapshot maps the technique number from
 * BindingVowContext to a character key, then adds a portrait, grade, tier and health. It then
 * gathers attribute multipliers and reflectively resolved stats, lets perk systems rewrite the
 * displayed values, and adds cursed-energy fields read from another mod's player capability.
 * indexSnapshot caches per-rank base stats for every indexed character for 100 server ticks. On
 * each call it copies that cache and attaches online players with their team colours. Reflection
 * handles are resolved lazily and kept in static fields; lookup failures are swallowed, and stat
 * failures print a single warning to stderr.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only helper whose caches live for the whole JVM; only the index cache can be reset,
 * through clearIndexCache.
 */
public final class CullingCharacterInfo {
	/**
	 * Capability used to fetch the other mod's per-player variables; it stays null until variables
	 * runs, and remains null if the lookup failed.
	 */
	private static Capability<Object> jjcCapability;
	/**
	 * Maps each snapshot key to the public double field read from the player variables object; the
	 * map is emptied on any lookup failure, so a partial set of fields never survives.
	 */
	private static final Map<String, Field> FIELDS = new LinkedHashMap<>();
	/**
	 * Set before the lookup starts, so a failed lookup is never retried on later calls.
	 */
	private static boolean lookupAttempted;

	/**
	 * Writes Character, Portrait, Grade, Tier and MaxHealth, then the stat block; perk adjustments
	 * apply only to keys that exist, so a failed stat lookup leaves those keys absent rather than
	 * zero.
	 */
	public static CompoundTag snapshot(ServerPlayer player) {
		CompoundTag data = new CompoundTag();
		String character = currentCharacter(player);
		data.m_128359_("Character", character);
		// Six Eyes counts if either the legitimate check passes or the six_eyes effect is active.
		data.m_128359_("Portrait", choosePortrait(character,
				PerfectBodySystem.hasPerfectBody(player),
				SixEyesSystem.hasLegitimateSixEyes(player) || hasEffect(player, "six_eyes"),
				hasEffect(player, "mythical_beast_amber_effect"),
				hasEffect(player, "instant_spirit_bodyof_distorted_killing_effect"),
				hasEffect(player, "sukuna_effect")));
		data.m_128359_("Grade", grade(player));
		// A missing CullingPerkTier reads as an empty string, because CompoundTag string reads
		// fall back to "".
		data.m_128359_("Tier", player.getPersistentData().m_128461_("CullingPerkTier"));
		data.m_128347_("MaxHealth", player.m_21233_());
		addJjrbStats(player, data);
		// Let perk systems adjust the displayed values.
		if (data.m_128441_("JjrbSpeed")) {
			// Each perk wraps the previous result, so the order matters: speed goes through the
			// speed curse first and then through the physical gift. Attack goes through Avenger
			// before Overtime Worker, and defense goes through Toughest Skin before Avenger.
			data.m_128347_("JjrbSpeed", PhysicalGiftPerkSystem.displayedSpeed(player, SpeedCursePerkSystem.displayedSpeed(player, data.m_128459_("JjrbSpeed"))));
		}
		if (data.m_128441_("JjrbAttack")) {
			data.m_128347_("JjrbAttack", OvertimeWorkerPerkSystem.displayedAttack(player,
					AvengerPerkSystem.displayedAttack(player, data.m_128459_("JjrbAttack"))));
		}
		if (data.m_128441_("JjrbDefense")) {
			data.m_128347_("JjrbDefense", AvengerPerkSystem.displayedDefense(player,
					ToughestSkinPerkSystem.displayedDefense(player, data.m_128459_("JjrbDefense"))));
		}

		// Null when the other mod's classes are missing or the player has no such capability; then
		// MaxCE, Fame and NativeLevel are omitted, and JjrbCeRegen keeps whatever addJjrbStats
		// wrote.
		Object variables = variables(player);
		if (variables != null) {
			for (Map.Entry<String, Field> entry : FIELDS.entrySet()) {
				try {
					double value = entry.getValue().getDouble(variables);
					// NaN or infinite field values are skipped, so the key stays absent instead of
					// carrying an unusable number.
					if (Double.isFinite(value)) {
						data.m_128347_(entry.getKey(), value);
					}
				} catch (IllegalAccessException ignored) {
				}
			}
			// Without cursed energy or a technique there is no regeneration to show.
			double maximum = data.m_128459_("MaxCE");
			if (maximum > 0.0 && BindingVowContext.getTechnique(player) != 0) {
				// Example: NativeLevel 20 at full health outside the zone gives a native rate of
				// 20, and it is added to a resolved JjrbCeRegen of 1.5 for 21.5. An absent
				// JjrbCeRegen reads as 0.
				double nativeRate = nativeRegenerationPerSecond(data.m_128459_("NativeLevel"),
						player.m_21223_() >= player.m_21233_(), hasEffect(player, "zone"));
				data.m_128347_("JjrbCeRegen", data.m_128459_("JjrbCeRegen") + nativeRate);
			} else {
				data.m_128347_("JjrbCeRegen", 0.0);
			}
		}
		return data;
	}

	/**
	 * On the first call, loads the variables holder and its inner class by name, reads the static
	 * capability field and registers three fields. Any reflective or linkage error leaves the
	 * capability null and the field map empty. Each call then asks the player for the capability
	 * and yields null when the player has none.
	 */
	private static Object variables(ServerPlayer player) {
		if (!lookupAttempted) {
			lookupAttempted = true;
			try {
				Class<?> holder = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
				Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");
				jjcCapability = (Capability<Object>) holder.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
				FIELDS.put("MaxCE", type.getField("PlayerCursePowerMAX"));
				FIELDS.put("Fame", type.getField("PlayerFame"));
				FIELDS.put("NativeLevel", type.getField("PlayerLevel"));
			} catch (ReflectiveOperationException | LinkageError ignored) {
				jjcCapability = null;
				FIELDS.clear();
			}
		}
		return jjcCapability == null ? null : player.getCapability(jjcCapability).orElse(null);
	}

	/**
	 * Maps the technique number to a lowercase character key. Technique 18 splits into kenjaku or
	 * geto, and -1 is toji. Unmapped numbers give "", which name and description treat as no
	 * selection and which indexSnapshot skips.
	 */
	private static String currentCharacter(ServerPlayer player) {
		return switch (BindingVowContext.getTechnique(player)) {
			case 1 -> "sukuna";
			case 2 -> "gojo";
			case 4 -> "jogo";
			case 5 -> "yuta";
			case 6 -> "megumi";
			case 7 -> "kashimo";
			case 8 -> "dagon";
			case 9 -> "yuki";
			case 10 -> "choso";
			case 12 -> "ishigori";
			case 13 -> "nanami";
			case 14 -> "hanami";
			case 15 -> "mahito";
			case 16 -> "mahoraga";
			case 18 -> GetoCompatibilitySystem.isKenjaku(player) ? "kenjaku" : "geto";
			case 19 -> "naoya";
			case 20 -> "todo";
			case 21 -> "yuji";
			case 23 -> "kurourushi";
			case 24 -> "uraume";
			case 27 -> "higuruma";
			case 29 -> "hakari";
			case 38 -> "uro";
			case 39 -> "yorozu";
			case -1 -> "toji";
			default -> "";
		};
	}

	/**
	 * Special forms are checked in priority order: vessel Yuji, Mahito's distorted killing body,
	 * then Kashimo's MBA variants, then perfect body, then six eyes. For example, kashimo with
	 * MBA, perfect body and six eyes gives "kashimo_mba_perfect_body", and jogo with both gives
	 * "jogo_perfect_body". Gojo with six eyes falls through to plain "gojo" because he is not in
	 * the six-eyes set.
	 */
	private static String choosePortrait(String character, boolean perfectBody, boolean sixEyes,
			boolean mba, boolean distortedKilling, boolean vesselSukuna) {
		if (character.equals("yuji") && vesselSukuna) {
			return "yuji_sukuna";
		}
		if (character.equals("mahito") && distortedKilling) {
			return "mahito_isbodk";
		}
		if (character.equals("kashimo") && mba) {
			return perfectBody ? "kashimo_mba_perfect_body" : sixEyes ? "kashimo_mba_six_eyes" : "kashimo_mba";
		}
		// Perfect body wins over six eyes for every character in both sets.
		if (perfectBody && Set.of("choso", "geto", "gojo", "higuruma", "ishigori", "jogo", "kashimo",
				"kurourushi", "megumi", "sukuna", "todo", "yorozu").contains(character)) {
			return character + "_perfect_body";
		}
		if (sixEyes && Set.of("choso", "higuruma", "ishigori", "jogo", "kashimo", "kurourushi", "todo", "yorozu").contains(character)) {
			return character + "_six_eyes";
		}
		return character;
	}

	/**
	 * Looks up the effect under the jujutsucraft namespace; a null lookup counts as the player not
	 * having it.
	 */
	private static boolean hasEffect(ServerPlayer player, String path) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
		return effect != null && player.m_21023_(effect);
	}

	/**
	 * Checks the sorcerer grade advancements from highest to lowest and returns the label of the
	 * first completed one. A player who completed both Grade 1 and Grade 3 therefore shows "Grade
	 * 1". Advancements missing from the server are skipped, and if none are completed the result
	 * is "Ungraded".
	 */
	private static String grade(ServerPlayer player) {
		String[][] grades = {{"special", "Special Grade"}, {"1", "Grade 1"}, {"1_semi", "Semi-Grade 1"},
				{"2", "Grade 2"}, {"2_semi", "Semi-Grade 2"}, {"3", "Grade 3"}, {"4", "Grade 4"}};
		for (String[] grade : grades) {
			Advancement advancement = player.f_8924_.m_129889_().m_136041_(
					new ResourceLocation("jujutsucraft", "sorcerer_grade_" + grade[0]));
			if (advancement != null && player.m_8960_().m_135996_(advancement).m_8193_()) {
				return grade[1];
			}
		}
		return "Ungraded";
	}

	/**
	 * Upper-cases only the first character and keeps the rest, so "kurourushi" becomes
	 * "Kurourushi"; a null or blank key gives the placeholder text.
	 */
	public static String name(String character) {
		if (character == null || character.isBlank()) {
			return "No character selected";
		}
		return Character.toUpperCase(character.charAt(0)) + character.substring(1);
	}

	/**
	 * Character keys listed in the index, each with the technique number passed to the base stat
	 * lookup. Geto and kenjaku share 18, and BaseStatAccess tells them apart by key.
	 */
	private static final Map<String, Integer> INDEX_TECHNIQUES = Map.ofEntries(
			Map.entry("yuji", 21), Map.entry("yuta", 5), Map.entry("hakari", 29),
			Map.entry("toji", -1), Map.entry("mahito", 15), Map.entry("gojo", 2),
			Map.entry("sukuna", 1), Map.entry("yuki", 9), Map.entry("mahoraga", 16),
			Map.entry("megumi", 6), Map.entry("geto", 18), Map.entry("yorozu", 39),
			Map.entry("kashimo", 7), Map.entry("jogo", 4), Map.entry("ishigori", 12),
			Map.entry("higuruma", 27), Map.entry("choso", 10), Map.entry("kurourushi", 23),
			Map.entry("kenjaku", 18), Map.entry("todo", 20), Map.entry("nanami", 13),
			Map.entry("naoya", 19), Map.entry("hanami", 14), Map.entry("uraume", 24),
			Map.entry("dagon", 8), Map.entry("uro", 38));
	/**
	 * Server the cached index was built for; a different server instance forces a rebuild.
	 */
	private static MinecraftServer indexServer;
	/**
	 * Tick at which the cached base index expires, set 100 ticks after each build.
	 */
	private static long baseRefreshTick;
	private static CompoundTag baseIndex;
	/**
	 * Whether the base stat lookup failure has already been printed; clearIndexCache re-arms it.
	 */
	private static boolean warnedIndex;

	/**
	 * Forgets the cached index so that the next indexSnapshot rebuilds it from scratch.
	 */
	public static void clearIndexCache() {
		indexServer = null;
		baseIndex = null;
		baseRefreshTick = 0L;
		warnedIndex = false;
	}

	/**
	 * For each indexed character, returns a compound with Base (per-rank stats) and Players (a
	 * list of Name/Color compounds for online players using that character).
	 */
	public static CompoundTag indexSnapshot(MinecraftServer server) {
		long now = server.m_129921_();
		// Rebuilds when there is no cache, the server differs, the expiry is reached, or the tick
		// count fell below the build tick. For example, built at tick 500 the expiry is 600: tick
		// 550 reuses the cache, tick 600 rebuilds, and tick 450 rebuilds because 450 < 600 - 100.
		if (baseIndex == null || indexServer != server || now >= baseRefreshTick || now < baseRefreshTick - 100L) {
			CompoundTag next = new CompoundTag();
			for (Map.Entry<String, Integer> entry : INDEX_TECHNIQUES.entrySet()) {
				CompoundTag character = new CompoundTag();
				try {
					// On failure that character keeps an empty compound with no Base key; the
					// warning prints once until clearIndexCache re-arms it.
					character.m_128365_("Base", BaseStatAccess.read(entry.getKey(), entry.getValue()));
				} catch (ReflectiveOperationException | LinkageError failure) {
					if (!warnedIndex) {
						warnedIndex = true;
						System.err.println("[Culling Index] Base stat lookup failed: " + failure);
					}
				}
				next.m_128365_(entry.getKey(), character);
			}
			baseIndex = next;
			indexServer = server;
			baseRefreshTick = now + 100L;
		}

		// A deep copy, so appending players never changes the cached base tag between calls.
		CompoundTag result = baseIndex.m_6426_();
		CullingModVariables.WorldVariables world = CullingModVariables.WorldVariables.get(server.m_129783_());
		// Each row holds one team's four member names from the world variables; the row index
		// selects the matching colour below.
		String[][] teams = {
				{world.Team1Member1, world.T1M2, world.T1M3, world.T1M4},
				{world.Team2Member1, world.T2M2, world.T2M3, world.T2M4},
				{world.Team3Member1, world.T3M2, world.T3M3, world.T3M4},
				{world.Team4Member1, world.T4M2, world.T4M3, world.T4M4}};
		int[] colors = {0xFFFF5555, 0xFF5555FF, 0xFFFFFF55, 0xFF55FF55};
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			String current = currentCharacter(player);
			String drafted = CullingPerkCatalog.normalize(player.getPersistentData().m_128461_("culling_draft_character"));
			// A drafted key known to the index wins over the live technique; otherwise the current
			// character is used, and it may be "" and skipped below.
			String character = INDEX_TECHNIQUES.containsKey(drafted) ? drafted : current;
			// A Geto draft is shown under kenjaku when the live technique already resolves to
			// kenjaku.
			if (character.equals("geto") && current.equals("kenjaku")) {
				character = current;
			}
			if (!INDEX_TECHNIQUES.containsKey(character)) {
				continue;
			}
			String username = player.m_36316_().getName();
			// Colour used for players who match no team member.
			int color = 0xFFF3F0D8;
			for (int team = 0; team < teams.length; team++) {
				for (String member : teams[team]) {
					// Matches the profile name or the display name, ignoring case; if a player is
					// listed in several teams, the later team's colour overwrites the earlier one.
					if (member != null && (member.equalsIgnoreCase(username)
							|| member.equalsIgnoreCase(player.m_5446_().getString()))) {
						color = colors[team];
					}
				}
			}
			CompoundTag owner = new CompoundTag();
			owner.m_128359_("Name", username);
			owner.m_128405_("Color", color);
			CompoundTag info = result.m_128469_(character);
			// 10 is the NBT compound tag type. A missing list comes back empty, so the first owner
			// starts a new list, and storing it back attaches it to the copied character tag.
			ListTag owners = info.m_128437_("Players", 10);
			owners.add(owner);
			info.m_128365_("Players", owners);
		}
		return result;
	}

	/**
	 * Resolves the rebalance mod's config and resolver classes and Geto's rank enum by reflection,
	 * then builds one compound per SorcererRank with MaxCE, Speed, Defense, Attack, CeRegen and
	 * CeRegenFull.
	 */
	private static final class BaseStatAccess {
		private static Method config;
		private static Method enabled;
		private static Object[] ranks;
		private static Object[] getoRanks;
		private static final Map<String, Method> resolvers = new LinkedHashMap<>();
		private static Field getoCe;
		private static Field getoRegen;
		private static Field getoDefense;

		/**
		 * config is assigned last so it doubles as the ready flag; a lookup that throws partway
		 * leaves config null, and the whole resolution is retried on the next call.
		 */
		private static void initialize() throws ReflectiveOperationException {
			if (config != null) {
				return;
			}
			Class<?> manager = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
			Class<?> rank = Class.forName("com.jujutsurebalanced.data.SorcererRank");
			ranks = rank.getEnumConstants();
			enabled = ct.getMethod("isEnabled");

			// Snapshot key paired with the resolver method name; each method takes a CTData and a
			// SorcererRank.
			String[][] keys = {{"MaxCE", "resolveCeMax"}, {"Speed", "resolveSpeed"},
					{"Defense", "resolveDefense"}, {"Attack", "resolveDamage"}, {"CeRegen", "resolveCeRegen"}};
			for (String[] key : keys) {
				resolvers.put(key[0], resolver.getMethod(key[1], ct, rank));
			}
			Class<?> geto = Class.forName("net.mcreator.culling.GetoCompatibilitySystem$Rank");
			getoRanks = geto.getEnumConstants();
			getoCe = geto.getDeclaredField("maximumCe");
			getoRegen = geto.getDeclaredField("ceRegeneration");
			getoDefense = geto.getDeclaredField("defense");
			// The declared fields are read with getDouble on enum constants, so access checks are
			// switched off once here.
			getoCe.setAccessible(true);
			getoRegen.setAccessible(true);
			getoDefense.setAccessible(true);
			config = manager.getMethod("getCtByTechniqueNumber", int.class);
		}

		private static CompoundTag read(String character, int technique) throws ReflectiveOperationException {
			initialize();
			CompoundTag result = new CompoundTag();
			Object ct = config.invoke(null, technique);
			boolean geto = technique == 18;
			// Geto's stats come from GetoCompatibilitySystem, so its enabled flag is not checked.
			if (!geto && ct != null && !Boolean.TRUE.equals(enabled.invoke(ct))) {
				return result;
			}
			// Iterates the resolver's rank constants, and each constant's name becomes the key in
			// the result.
			for (Object rank : ranks) {
				String key = ((Enum<?>) rank).name();
				CompoundTag stats = new CompoundTag();
				if (geto) {
					Object nativeRank = null;
					// Geto ranks are matched to resolver ranks by constant name; a resolver rank
					// with no Geto rank of the same name is skipped and gets no entry.
					for (Object candidate : getoRanks) {
						if (((Enum<?>) candidate).name().equals(key)) {
							nativeRank = candidate;
							break;
						}
					}
					if (nativeRank == null) {
						continue;
					}
					boolean kenjaku = character.equals("kenjaku");
					// Kenjaku uses fixed values of 3000 MaxCE and 1.2 defense, and gets +1 regen
					// on top of the Geto rank's value; speed and attack stay neutral for both.
					stats.m_128347_("MaxCE", kenjaku ? 3000.0 : getoCe.getDouble(nativeRank));
					stats.m_128347_("Speed", 1.0);
					stats.m_128347_("Attack", 1.0);
					stats.m_128347_("Defense", kenjaku ? 1.2 : getoDefense.getDouble(nativeRank));
					stats.m_128347_("CeRegen", getoRegen.getDouble(nativeRank) + (kenjaku ? 1.0 : 0.0));
				} else {
					for (Map.Entry<String, Method> entry : resolvers.entrySet()) {
						CullingCharacterInfo.putFinite(stats, entry.getKey(), entry.getValue().invoke(null, ct, rank));
					}
					// Toji's overrides apply after the resolvers: no CE or regen, and neutral
					// speed and attack, while defense keeps the resolved value.
					if (character.equals("toji")) {
						stats.m_128347_("MaxCE", 0.0);
						stats.m_128347_("CeRegen", 0.0);
						stats.m_128347_("Speed", 1.0);
						stats.m_128347_("Attack", 1.0);
					}
				}
				// Native regen is added only for characters with CE, and the rank name picks the
				// level fed into nativeRegenerationPerSecond. Example: SPECIAL_GRADE uses level
				// 20, so with a resolved bonus of 1.0, CeRegen is 1 + 10 = 11 and CeRegenFull is 1
				// + 20 = 21. Unlisted names use level 0, which gives 2 and 6.
				if (stats.m_128459_("MaxCE") > 0.0) {
					double bonus = stats.m_128459_("CeRegen");
					double level = switch (key) {
						case "GRADE_4" -> 2.0;
						case "GRADE_3" -> 4.0;
						case "SEMI_GRADE_2" -> 7.0;
						case "GRADE_2" -> 9.0;
						case "SEMI_GRADE_1" -> 11.0;
						case "GRADE_1" -> 13.0;
						case "SPECIAL_GRADE" -> 20.0;
						default -> 0.0;
					};
					stats.m_128347_("CeRegen", bonus + nativeRegenerationPerSecond(level, false, false));
					stats.m_128347_("CeRegenFull", bonus + nativeRegenerationPerSecond(level, true, false));
				} else {
					stats.m_128347_("CeRegen", 0.0);
					stats.m_128347_("CeRegenFull", 0.0);
				}
				result.m_128365_(key, stats);
			}
			return result;
		}
	}

	/**
	 * Computes 1 + (2 + level) / 1.1 * 0.2, doubles it at full health, multiplies by 1.2 in the
	 * zone, then rounds to a whole number and doubles, so results are always even. Level 0 gives
	 * 1.36, which rounds to 1, giving 2; at full health 2.73 rounds to 3, giving 6. Level 20 gives
	 * 5, so 10; at full health 20; at full health in the zone 24.
	 */
	private static double nativeRegenerationPerSecond(double level, boolean fullHealth, boolean zone) {
		double amount = 1.0 + (2.0 + level) / 1.1 * 0.2;
		if (fullHealth) {
			amount *= 2.0;
		}
		if (zone) {
			amount *= 1.2;
		}
		return Math.round(amount) * 2.0;
	}

	/**
	 * Modifier ids looked up on the movement speed and attack damage attributes; players on
	 * technique 18 use the second pair instead.
	 */
	private static final UUID JJRB_SPEED = UUID.fromString("c5e72a94-6b3f-4d2e-a7b1-3f8e9d2c1a05");
	private static final UUID JJRB_ATTACK = UUID.fromString("d6f83b05-7c40-5e3f-b8c2-4a9f0e3d2b16");
	private static final UUID GETO_SPEED = UUID.fromString("78f8a2a6-2b20-43d1-98ee-4882ba34ad18");
	private static final UUID GETO_ATTACK = UUID.fromString("b39a1de8-35e7-4097-ae02-3594fbdf302a");
	/**
	 * Limits stat lookup failures to one stderr line for the JVM's life; clearIndexCache does not
	 * reset it.
	 */
	private static boolean warnedStats;

	/**
	 * Returns 1 plus the modifier amount, so an amount of 0.25 gives 1.25; a missing attribute or
	 * modifier gives 1.0.
	 */
	private static double appliedMultiplier(ServerPlayer player, Attribute attribute, UUID id) {
		AttributeInstance instance = player.m_21051_(attribute);
		AttributeModifier modifier = instance == null ? null : instance.m_22111_(id);
		return modifier == null ? 1.0 : 1.0 + modifier.m_22218_();
	}

	/**
	 * Writes only finite numbers; null, non-numbers, NaN and infinities leave the key absent, so
	 * the perk adjustments in snapshot skip it.
	 */
	private static void putFinite(CompoundTag data, String key, Object value) {
		if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
			data.m_128347_(key, number.doubleValue());
		}
	}

	/**
	 * Speed and attack always come from attribute modifiers. Defense and CE regen come from Geto's
	 * rank for technique 18 and from the rebalance resolver otherwise. A reflective failure leaves
	 * only those two keys absent.
	 */
	private static void addJjrbStats(ServerPlayer player, CompoundTag data) {
		boolean geto = BindingVowContext.getTechnique(player) == 18;
		putFinite(data, "JjrbSpeed", appliedMultiplier(player, Attributes.f_22279_, geto ? GETO_SPEED : JJRB_SPEED));
		putFinite(data, "JjrbAttack", appliedMultiplier(player, Attributes.f_22281_, geto ? GETO_ATTACK : JJRB_ATTACK));
		try {
			if (geto) {
				GetoStatAccess.read(player, data);
			} else {
				JjrbStatAccess.read(player, data);
			}
		} catch (ReflectiveOperationException | LinkageError failure) {
			if (!warnedStats) {
				warnedStats = true;
				System.err.println("[Culling Character Menu] Stat lookup failed: " + failure);
			}
		}
	}

	/**
	 * Reflective handles into the rebalance mod's resolver, rank handler, leveling resolver and
	 * swap helper; ready is set last, so a failed initialization is retried on the next read.
	 */
	private static final class JjrbStatAccess {
		private static Method currentCt;
		private static Method currentRank;
		private static Method defense;
		private static Method regeneration;
		private static Method levelingActive;
		private static Method levelingDefense;
		private static Method levelingRegen;
		private static Method visibleTechnique;
		private static Method enabled;
		private static boolean ready;

		private static void initialize() throws ReflectiveOperationException {
			if (ready) {
				return;
			}
			Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
			Class<?> rank = Class.forName("com.jujutsurebalanced.data.SorcererRank");
			Class<?> handler = Class.forName("com.jujutsurebalanced.PlayerStatsHandler");
			Class<?> leveling = Class.forName("com.jujutsurebalanced.util.LevelingStatResolver");
			currentCt = resolver.getMethod("getCtForPlayer", Entity.class, int.class);
			currentRank = handler.getMethod("getRankFromAdvancements", ServerPlayer.class);
			defense = resolver.getMethod("resolveDefense", ct, rank);
			regeneration = resolver.getMethod("resolveCeRegen", ct, rank);
			enabled = ct.getMethod("isEnabled");
			levelingActive = leveling.getMethod("isActive");
			levelingDefense = leveling.getMethod("defense", UUID.class);
			levelingRegen = leveling.getMethod("ceRegen", UUID.class);
			visibleTechnique = Class.forName("com.jujutsurebalanced.util.ForeignSwapHelper")
					.getMethod("getVisibleTechnique", Entity.class);
			ready = true;
		}

		/**
		 * Picks the technique, possibly the one shown during a foreign swap, and finds its CT.
		 * Values then come from the leveling resolver when it is active, or otherwise from the CT
		 * and the player's advancement rank.
		 */
		private static void read(ServerPlayer player, CompoundTag data) throws ReflectiveOperationException {
			initialize();
			int technique = BindingVowContext.getTechnique(player);
			// While swapped, a positive visible technique replaces the bound one; zero, a negative
			// value or a non-number keeps the bound technique.
			if (player.getPersistentData().m_128471_("jjr_foreign_swap")) {
				Object visible = visibleTechnique.invoke(null, player);
				if (visible instanceof Number number && number.intValue() > 0) {
					technique = number.intValue();
				}
			}
			Object ct = currentCt.invoke(null, player, technique);
			// A missing or disabled CT shows neutral defense 1.0 and no regeneration.
			if (ct == null || !Boolean.TRUE.equals(enabled.invoke(ct))) {
				data.m_128347_("JjrbDefense", 1.0);
				data.m_128347_("JjrbCeRegen", 0.0);
				return;
			}
			// Leveling mode replaces rank-based resolution with per-player values keyed by the
			// player's UUID.
			if (Boolean.TRUE.equals(levelingActive.invoke(null))) {
				putFinite(data, "JjrbDefense", levelingDefense.invoke(null, player.m_20148_()));
				putFinite(data, "JjrbCeRegen", levelingRegen.invoke(null, player.m_20148_()));
				return;
			}
			Object rank = currentRank.invoke(null, player);
			putFinite(data, "JjrbDefense", defense.invoke(null, ct, rank));
			putFinite(data, "JjrbCeRegen", regeneration.invoke(null, ct, rank));
		}
	}

	/**
	 * Reads Geto's defense and regeneration through GetoCompatibilitySystem's non-public getRank
	 * and getDefenseMultiplier.
	 */
	private static final class GetoStatAccess {
		private static Method rank;
		private static Method defense;
		private static Field regeneration;

		private static void read(ServerPlayer player, CompoundTag data) throws ReflectiveOperationException {
			// rank guards the setup of all three handles, and regeneration is looked up on
			// whatever type getRank returns.
			if (rank == null) {
				rank = GetoCompatibilitySystem.class.getDeclaredMethod("getRank", ServerPlayer.class);
				defense = GetoCompatibilitySystem.class.getDeclaredMethod("getDefenseMultiplier", ServerPlayer.class);
				regeneration = rank.getReturnType().getDeclaredField("ceRegeneration");
				rank.setAccessible(true);
				defense.setAccessible(true);
				regeneration.setAccessible(true);
			}
			Object currentRank = rank.invoke(null, player);
			// Example: a rank regen of 2.0 for a kenjaku player who is awakened gives 2.0 + 1.0 +
			// 0.1 = 3.1.
			double regen = regeneration.getDouble(currentRank)
					+ (GetoCompatibilitySystem.isKenjaku(player) ? 1.0 : 0.0)
					+ (AwakenedSystem.isAwakened(player) ? 0.1 : 0.0);
			putFinite(data, "JjrbDefense", defense.invoke(null, player));
			putFinite(data, "JjrbCeRegen", regen);
		}
	}

	/**
	 * Returns the binding-vow text for a character key, with ** marking bold spans. "" or an
	 * unknown key gives the selection prompt. A null key makes the String switch throw
	 * NullPointerException, unlike name.
	 */
	public static String description(String character) {
		return switch (character) {
			case "yuji" -> """
					**Binding Vows:**

					Reach **Special Grade** to receive a Sukuna Finger. You cannot eat fingers during combat or before **Special Grade**.

					You can eat **one finger per opposing player**. Eating your first finger enables **friendly fire for the rest of the game**.

					You can only transform into Sukuna **once per round**.""";
			case "yuta" -> """
					**Binding Vows:**

					**Hollow Purple, Furnace, and Idle Transfiguration** cannot be used as the domain's sure-hit.

					**Maximum: Meteor** cannot be copied.

					**Rework:**

					Hold **Fully Manifest Rika** to fully heal Rika and gain **+0.50 RCT output**.

					Copied techniques can only be used with Full Manifestation or inside Yuta's own domain.

					Pure Love Cannon requires Full Manifestation.

					Full Manifestation lasts **5 minutes**. When it ends, Rika's abilities are locked until the **next round**.""";
			case "hakari" -> """
					**Binding Vows:**

					An **enemy player must be inside your domain** for Jackpot to activate.

					After your first Jackpot, using **manual RCT outside Jackpot** locks further Jackpots and your pachinko abilities for the **rest of the round**.""";
			case "toji" -> """
					**Binding Vows:**

					Gain **Regeneration II**.""";
			case "mahito" -> """
					**Binding Vows:**

					Activating **Instant Spirit Body of Distorted Killing** requires **Zone Level 2 or higher** or the **Black Flash** effect.

					You cannot use weapons during **Instant Spirit Body of Distorted Killing**.

					**Single Body Repel** carries the first target it hits, including enemies or teammates. A **Perfect Guard prevents the grab**.

					**Release while sneaking** to ride inside Single Body Repel yourself. You can ride alongside another target, positioned deeper inside it.""";
			case "gojo" -> """
					**Binding Vows:**

					**Unlimited Void requires you to be inside an enemy's active domain**.

					Landing a Black Flash gives you **15 seconds** to bypass this restriction. You can use this exception **twice per round**.

					After winning a clash, Unlimited Void lasts **3 seconds**. Players inside cannot use Simple Domain.

					While **In the Zone**, charging **Red or Hollow Purple in midair** grants up to **9 seconds of levitation**.

					**Purple Nuke** requires the Zone, cannot be used near a closed domain, and can be used **once per game**. It kills you.

					Press **B** to teleport up to **8 blocks** where you are looking.""";
			case "sukuna" -> """
					**Binding Vows:**

					**Malevolent Shrine requires you to be inside an enemy's active domain**.

					Landing a Black Flash gives you **15 seconds** to bypass this restriction. You can use this exception **twice per round**.

					You have **Open-Barrier Domain mastery** and all three **Dismantle Combos**.

					Malevolent Shrine lasts **40 seconds**.""";
			case "yuki" -> """
					**Binding Vows:**

					**Star Rage is capped at 30%** outside your domain or during a clash.

					**Black Hole** requires the Zone, cannot be used near a closed domain, and can be used **once per game**. It kills you.

					Yuki cannot use **Perfect Body**.

					**Perfect Guards remove Star Rage's bonus damage** from physical hits.""";
			case "mahoraga" -> """
					**Binding Vows:**

					Lose **all adaptations when entering Combat**.

					You cannot activate **RCT**. Landing a Black Flash grants **8 seconds of automatic RCT**.

					Mahoraga cannot use **Perfect Body**.

					Gain **Regeneration I**.

					**Rework:**

					After **10 continuous minutes in Combat**, gain access to **World Cutting Slash**. Each Black Flash reduces the remaining time by **2 minutes**.

					Your size is **2.2 times normal**.""";
			case "megumi" -> """
					**Binding Vows:**

					Lose **all adaptations when entering Combat**.

					Start with **Domain Expansion unlocked**. Summoning Mahoraga requires **Special Grade**.

					Megumi cannot eat **Sukuna Fingers**.

					**Rework:**

					**Right-click one of your shadows** to hide inside it. **Sneak to leave**. Unstable prevents hiding and forces you out.

					After **10 continuous minutes in Combat**, your Mahoraga gains access to **World Cutting Slash**. Each Black Flash reduces the remaining time by **2 minutes**.

					Press **B while aiming at your summon** to teleport beside it. If already hidden, stay hidden inside the next summon instead. **8-second cooldown**.""";
			case "geto" -> """
					Own up to **three special-grade curses** across your stored curses, summons, and curse balls.

					The limit includes **Mahito, Jogo, Dagon, Hanami, Cursed Spirit Naoya, and Rika**. Each copy takes one slot.

					Giving Geto **Six Eyes** turns him into **Kenjaku**.""";
			case "yorozu" -> "No additional binding vows.";
			case "kashimo" -> """
					Start with **Falling Blossom Emotion**.

					Activating **Mythical Beast Amber grants 1,000 CE**. **Turn Up the Volume grants 600 CE**. Both can exceed your maximum CE.

					Entering combat during MBA keeps you **in combat until MBA ends**.

					During MBA, you cannot use weapons.

					**Six Eyes removes MBA's passive CE drain**. Healing and techniques still cost CE.

					During MBA, gain **Regeneration II**.""";
			case "jogo" -> """
					**Maximum: Meteor requires the Zone or your own domain**. You have **two uses per round**.

					Landing a Black Flash gives you **15 seconds** to cast a **free Meteor without spending a use**.

					Casting Meteor inside your domain costs **0 CE**.

					You cannot cast Meteor near a closed domain, except from inside your own domain.""";
			case "ishigori" -> """
					Using **Granite Blast** inside your domain costs **0 CE**.""";
			case "higuruma" -> """
					**Binding Vows:**

					Higuruma has **two Judgments per round**. Landing a Black Flash gives **15 seconds** to use an extra Judgment without spending one.

					Confiscation disables weapons for **4 minutes**. Players without a weapon, or already under Weapon Confiscation, receive **Unstable for 60 seconds** instead.

					Starting another domain turns the Executioner's Sword into a Gavel. An enemy player's death removes the sword.

					**Rework:**

					Use Judgment with an enemy inside the domain to put **one random enemy player** on trial.

					The trial has **two rounds**. Both players secretly choose **Silence, Denial, or Confess** within **8 seconds**. No answer counts as Silence.

					The defendant must match Higuruma's choice:

					- **Two matches:** Innocent.
					- **One match:** Confiscation.
					- **No matches:** Confiscation and Death Penalty.

					If Higuruma chooses **Silence** and the defendant chooses **Confess**, Confiscation and Death Penalty happen immediately.

					The verdict affects **all enemy players caught by the trial**.

					Death Penalty gives an **Executioner's Sword that can target every sentenced enemy**.

					A successful Executioner's Sword hit deals **80% of the target's maximum health**.""";
			case "choso" -> """
					**Flowing Red Scale** grants **five extra armor bars** and at least **Speed IV**. Both bonuses end when the technique ends.""";
			case "kurourushi" -> """
					**Wave of Cockroaches** and **Onslaught of Cockroaches** cost **0 CE** inside your active domain.""";
			case "kenjaku" -> """
					You cannot summon **Mahito, Jogo, Dagon, Hanami, Cursed Spirit Naoya, or Rika**.

					Your domain always uses an **Open Barrier**.""";
			case "todo" -> """
					You can use **Plus Ultra inside your own domain**.""";
			case "nanami" -> "No additional binding vows.";
			case "naoya" -> """
					**Binding Vows:**

					Top Speed requires a **Black Flash**. Naoya has **15 seconds** to activate it.

					**Rework:**

					The Projection Sorcery trail moves with Naoya's position and aim.

					**Right-click an enemy or dash through them** to start a frame challenge. Right-clicking costs **40 CE**.

					The target has **3 seconds** to follow their trail. Failing adds **2 stacks**. They cannot be challenged again for **7 seconds after a challenge begins**.

					At **6 stacks**, the target is framed for **4 seconds**.

					A physical hit deals **2.5 times damage** and breaks the frame. Techniques also break it, without the damage bonus.

					Inside the domain, moving or attacking without **Simple Domain** causes damage and adds **1 stack per damaging pulse**.""";
			case "hanami" -> """
					Hitting a player with any technique adds **1% arm charge**, up to **100%**. **NPC hits do not count**. The arm's name shows its charge.

					Your techniques drain **20 CE per hit**. **Flower Offering adds arm charge but does not drain CE**.

					Enemies inside your domain lose **10 CE per second**. The drain stops during clashes or when domain protection blocks it.""";
			case "uraume" -> """
					Players frozen by your attacks lose their **Speed boosts, extra air jumps, and dashes** until the freeze ends.""";
			case "dagon" -> """
					Standing or swimming in water, or being inside your domain, grants **Sea King**. It lasts **3 seconds** after leaving.

					Sea King makes your techniques deal **50% more damage** and your summoned attacks **50% larger**.

					**Ferocious Fish Shikigami carries the first enemy or teammate it hits**. Perfect Guards prevent the grab.""";
			case "uro" -> """
					**Binding Vows:**

					Uro can only hold **Thin Ice Breaker for 3 seconds**.

					Thin Ice Breaker costs **0 CE inside Uro's own domain**.

					**Rework:**

					Thin Ice Breaker can grab **one enemy or teammate at a time** by passing through them.

					Perfect Blocking redirects attacks back toward their attacker.""";
			default -> "Select a character to view their Binding Vows.";
		};
	}
	private CullingCharacterInfo() {}
}
