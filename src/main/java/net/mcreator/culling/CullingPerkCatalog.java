/*
 * Holds a fixed catalog of 26 perks as an immutable list, with lookups over it. get finds a perk
 * by id with a linear scan, tier maps a character name to a tier letter after passing it through
 * normalize, and Perk.eligible combines a perk's excluded set with a tier gate that applies to a
 * single perk. eligible does not normalize its inputs, so it matches only when given the lowercase
 * form normalize produces and the letter tier returns. Nothing here changes after class
 * initialization.
 */
package net.mcreator.culling;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static-only holder; the private constructor at the end blocks instances.
 */
public final class CullingPerkCatalog {
	/**
	 * title, theme, icon, flavor and description are display text; description marks emphasis with
	 * double asterisks and separates lines with \n. restrictions is the readable rule, empty when
	 * there is none, while excluded holds the lowercase names that eligible actually checks; the
	 * two are kept in step by hand, as justice_prevails lists the same six names in both.
	 * startingOnly is true only for potential_man, and rollable is true for every entry.
	 */
	public record Perk(String id, String title, String theme, String icon, String flavor, String description,
			String restrictions, Set<String> excluded, boolean startingOnly, boolean rollable) {
		/**
		 * A perk is eligible when the character is not in excluded and, for stand_proud only, the
		 * tier is exactly "A" or "B". Examples: max_volume with "toji" is false; stand_proud with
		 * tier "S" is false; stand_proud with tier "A" is true. Neither startingOnly nor rollable
		 * is consulted.
		 */
		public boolean eligible(String character, String tier) {
			// Matching is exact and case-sensitive, so "Toji" would pass excluded; Set.of sets
			// throw on contains(null), and a null tier throws only for stand_proud because the id
			// test short-circuits first.
			return !excluded.contains(character) && !(id.equals("stand_proud") && !tier.equals("A") && !tier.equals("B"));
		}
	}
	/**
	 * Ids are unique, so list order only decides iteration order. Lowercased, each theme matches
	 * exactly one name in tier, and the excluded sets use those same lowercase names.
	 */
	public static final List<Perk> ALL = List.of(
			new Perk("water_barrier", "Dagon's Water Barrier", "Dagon", "dagonperk",
					"The ocean rises to protect its own.",
					"**Begin sneaking** to activate Water Barrier, granting **Infinity** for **2 seconds**.\nOnce activated, Water Barrier enters an **18-second cooldown**.", "",
					Set.of(), false, true),
			new Perk("shining_star", "Uraume's Shining Star", "Uraume", "uraumeperk",
					"We're yet to go all out.",
					"Gain **one additional health bar**.\nReduce the cursed energy consumed by **Reverse Cursed Technique** by **2 CE per expenditure**.", "",
					Set.of(), false, true),
			new Perk("toughest_skin", "Hanami's Toughest Skin", "Hanami", "hanamiperk",
					"Plants are the true humans after all…",
					"Gain **+0.15 defense** and **+0.25 knockback resistance**.", "",
					Set.of(), false, true),
			new Perk("space_bender", "Uro's Space Bender", "Uro", "uroperk",
					"Are you that afraid of me becoming somebody?!",
					"Gain **2 additional air jumps**.\nWhile airborne for more than **1 second**, your attacks deal **30% more damage**.", "",
					Set.of(), false, true),
			new Perk("overtime_worker", "Nanami's Overtime Worker", "Nanami", "nanamiperk",
					"I have already given this fight enough time.",
					"Before accumulating **10 minutes In Combat**, deal **10% less damage**.\nAfter accumulating **10 minutes In Combat**, instead deal **20% more damage** and reduce technique cooldowns, excluding **Domain Expansion**, by **50%**.\nOvertime lasts until the **end of the round**. Your combat timer resets each round.", "",
					Set.of(), false, true),
			new Perk("speed_curse", "Naoya's Speed Curse", "Naoya", "naoyaperk",
					"Don't you dare look down on me!",
					"Gain **+0.25 speed**.\nLow health no longer applies its movement slowdown.", "",
					Set.of(), false, true),
			new Perk("justice_prevails", "Higuruma's Justice Prevails", "Higuruma", "higurumaperk",
					"Even the strongest must answer.",
					"Gain **20% more clashing power** for both **Domain Expansion** and **technique clashes**.\nGain permanent access to **Anti-Open Barrier**.",
					"Unavailable to Higuruma, Hakari, Toji, Yuji, Kashimo and Mahoraga.",
					Set.of("higuruma", "hakari", "toji", "yuji", "kashimo", "mahoraga"), false, true),
			new Perk("irredeemable_monster", "Kenjaku's Irredeemable Monster", "Kenjaku", "kenjakuperk",
					"I feel like a toddler with a crayon…",
					"NPCs will not target you unless you attack them first. **Summoned NPCs are unaffected**.\n**Hold crouch within 4 blocks** of a teammate or enemy corpse for **20 uninterrupted seconds** to claim their **Minecraft skin, cursed technique, and character binding vows**. Only players who **can no longer respawn that round** leave eligible bodies.\nTaking damage, using a move, releasing crouch, or leaving range cancels the transfer.\nKeep your own **grade, mastery, perks, and team**. A successful takeover consumes the corpse and can happen **once per round**.\nReturn to your original body at the beginning of the **next round**.", "",
					Set.of(), false, true),
			new Perk("avenger", "Choso's Avenger", "Choso", "chosoperk",
					"My brothers live on with me.",
					"When you become your team’s **last remaining player**, fully restore your health and **RCT output** and receive **1,500 CE**.\nWhile active, gain **+0.2 damage** and **+0.1 durability**.\nGain the **Flow** effect.\n*Avenger is inactive during a one-versus-one confrontation.*", "",
					Set.of(), false, true),
			new Perk("the_exception", "Todo's The Exception", "Todo", "todoperk",
					"Wake up brother! Our battle has just begun!",
					"Your teammate teleport can be used even while **you or your teammate are In Combat**.\nUsing this teleport triggers a **10-minute cooldown**.\nLanding a **Black Flash** grants your teammates **Zone Level 1 for 2 minutes** and **400 CE**.", "",
					Set.of(), false, true),
			new Perk("iron_cock", "Kurourushi's The Iron Cock", "Kurourushi", "kurourushiperk",
					"Let me see what your insides look like!",
					"Every **15 seconds**, empower your next attack to deal **50% more damage**.\nThe bonus is consumed after **one attack**.", "",
					Set.of(), false, true),
			new Perk("stand_proud", "Jogo's Stand Proud", "Jogo", "jogoperk",
					"Their strength is no reason to doubt your own.",
					"While a higher-tier enemy is within **10 blocks**, increase your technique charging speed according to the **highest-tier enemy nearby**:\n**1 tier above:** charge **20% faster**.\n**2 tiers above:** charge **45% faster**.\n**3 or more tiers above:** charge **60% faster**.\nThe bonus ends when no qualifying enemy remains within range.", "This perk can only be assigned to B-tier and A-tier characters.",
					Set.of(), false, true),
			new Perk("max_volume", "Kashimo's Max Volume!", "Kashimo", "kashimoperk",
					"What does it take to be at the top?",
					"Remain in **at least Zone Level 1** at all times.\nYour attacks **bypass Guard**, except for **Perfect Guards**.", "Unavailable to Toji.",
					Set.of("toji"), false, true),
			new Perk("creation", "Yorozu's Creation", "Yorozu", "yorozuperk",
					"Better to choose your battle ground, right?",
					"Receive **2 different weapons of your choice**.\nDuring your first **120 accumulated seconds In Combat**, you cannot receive **Air Jump Cooldown**.", "",
					Set.of(), false, true),
			new Perk("my_dessert", "Ishigori's My Dessert", "Ishigori", "ishigoriperk",
					"Are you the one to satisfy this hunger?",
					"Ending your **Domain Expansion** no longer applies **Unstable**.", "Unavailable to Gojo, Kashimo, Higuruma, Mahoraga and Toji.",
					Set.of("gojo", "kashimo", "higuruma", "mahoraga", "toji"), false, true),
			new Perk("tenth_treasure", "Mahoraga's The Tenth Treasure", "Mahoraga", "mahoragaperk",
					"The Eight Handled wheel has spun",
					"Once per game, upon receiving lethal damage **while In Combat**, become **stunned for 3 seconds**, then die and summon a **tamed Mahoraga** in your place.\nIf that Mahoraga survives for **20 seconds**, return to life at his location with **full health** and **800 CE**.\nYou still count as alive for team elimination and perks throughout the revival attempt.\n*If Mahoraga dies before the timer expires, you do not revive.*\n**Click this perk** in your Perks menu to turn it **on or off**.\nIf both revival perks are enabled, the **first one unlocked** activates first. Only one is spent per activation.", "",
					Set.of(), false, true),
			new Perk("obey_me_monkeys", "Geto's Obey Me Monkeys", "Geto", "getoperk",
					"As of this Moment, you are all mine.",
					"Deal **8% more damage for each Zone level** your opponent possesses.\nThis bonus reaches **40%** against an opponent in **Zone Level 5**.\n*This perk provides no damage bonus while you are in Zone yourself.*", "",
					Set.of(), false, true),
			new Perk("planet_hotline", "Yuki's Planet Hotline", "Yuki", "yukiperk",
					"Some people need a little more weight behind the message.",
					"Your attacks apply **50% more knockback**.\nWhile inside your active **Domain Expansion**, gain **30% Star Rage**.",
					"Unavailable to Gojo, Kashimo, Higuruma, Mahoraga, Toji and Yuki.",
					Set.of("gojo", "kashimo", "higuruma", "mahoraga", "toji", "yuki"), false, true),
			new Perk("potential_man", "Megumi's Potential Man", "Megumi", "megumiperk",
					"Ill be the first to pass on.",
					"Gain **100% more fame**.\nYour **Domain Expansion** mastery requirement is reduced to **3,500 technique mastery**.\nYour domain costs **20% less CE** and its cooldown is reduced by **20 seconds**.\nGain access to **Falling Blossom Emotion**.",
					"This perk can only be assigned when first spawning into the game.", Set.of(), true, true),
			new Perk("utterly_immaculate", "Sukuna's Utterly Immaculate", "Sukuna", "sukunaperk",
					"How greedy…",
					"Your cursed techniques begin at **50% charge**.", "Unavailable to Hakari, Todo, Toji and Geto.",
					Set.of("hakari", "todo", "toji", "geto"), false, true),
			new Perk("six_eyes_awakening", "Gojo's Six Eyes Awakening", "Gojo", "gojoperk",
					"I feel most alive when rapidly approaching my death!",
					"Once per game, receiving lethal damage **while In Combat** instead restores you to **full health**, sets your cursed energy to **1,500 CE**, and resets your **RCT output to 1.00**.\nUpon activation, gain **Six Eyes for 30 seconds**, alongside **Levitation and Infinity for 8 seconds**.\n**Click this perk** in your Perks menu to turn it **on or off**.\nIf both revival perks are enabled, the **first one unlocked** activates first. Only one is spent per activation.", "Unavailable to Toji.",
					Set.of("toji"), false, true),
			new Perk("true_essence", "Mahito's True Essence", "Mahito", "mahitoperk",
					"This is OUR LAST CHANCE TO CURSE EACH OTHER!",
					"Landing a **Black Flash** empowers your next cursed technique to deal **50% more damage**.\nThe bonus is consumed when you use that technique.", "Unavailable to Toji.",
					Set.of("toji"), false, true),
			new Perk("physical_gift", "Toji's Physical Gift", "Toji", "tojiperk",
					"You guys, with your blessed talents… lost to me",
					"Gain **1 additional air jump**, **1 additional dash charge**, and **+0.1 speed**.\nGain access to a **strong Overhead attack** and receive an **Inventory Curse**.\nYour dashes use **Flashstep**.\nGeto and Kenjaku can use **/CZStrongOverhead** to activate Strong Overhead Attack.", "",
					Set.of(), false, true),
			new Perk("restless_gambler", "Hakari's Restless Gambler", "Hakari", "hakariperk",
					"I love the fever!",
					"Every **2 minutes spent outside combat**, receive a **Stevenson**.\nEntering **In Combat** for the first time each **round** grants **500 CE**.", "",
					Set.of(), false, true),
			new Perk("bottomless_well", "Yuta's Bottomless Well", "Yuta", "yutaperk",
					"Never think I'm truly out.",
					"Increase your maximum cursed energy by **1,000 CE**.\nFor **Yuta and Six Eyes users**, this increase is instead **500 CE**.", "Unavailable to Toji.",
					Set.of("toji"), false, true),
			new Perk("blessed_by_sparks", "Yuji's Blessed by Sparks", "Yuji", "yujiperk",
					"Unleash your potential with a single blow.",
					"Gain **+0.2 Black Flash chance** and the ability to reach **Zone Level 5**.\nEntering **Zone Level 5** grants **300 CE**.", "Unavailable to Toji.",
					Set.of("toji"), false, true));
	/**
	 * Linear scan over the list; an unknown id returns null, and so does a null id, since
	 * id().equals(null) is false.
	 */
	public static Perk get(String id) {
		return ALL.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
	}

	/**
	 * Normalizes first, so "  Itadori " becomes "yuji" and yields "Z"; unmatched names return an
	 * empty string, which fails stand_proud's A-or-B test.
	 */
	public static String tier(String character) {
		return switch (normalize(character)) {
			// Groups hold five Z, six S, nine A and six B names, 26 in all, one per perk theme.
			case "yuji", "yuta", "hakari", "toji", "mahito" -> "Z";
			case "gojo", "sukuna", "yuki", "mahoraga", "megumi", "geto" -> "S";
			case "yorozu", "kashimo", "jogo", "ishigori", "higuruma", "choso", "kurourushi",
					"kenjaku", "todo" -> "A";
			case "nanami", "naoya", "hanami", "uraume", "dagon", "uro" -> "B";
			default -> "";
		};
	}

	/**
	 * Lowercases with Locale.ROOT so the result does not depend on the default locale, then trims;
	 * a null name throws.
	 */
	public static String normalize(String name) {
		String n = name.toLowerCase(Locale.ROOT).trim();
		return switch (n) {
			// Aliases: "itadori" becomes "yuji" and "maki" becomes "toji", so tier("Maki") returns
			// "Z" and the result matches toji entries in excluded sets such as max_volume's.
			case "itadori" -> "yuji";
			case "maki" -> "toji";
			// Maps to itself, giving the same result the default branch would.
			case "ishigori" -> "ishigori";
			default -> n;
		};
	}

	/**
	 * Private so the class cannot be instantiated.
	 */
	private CullingPerkCatalog() {
	}
}
