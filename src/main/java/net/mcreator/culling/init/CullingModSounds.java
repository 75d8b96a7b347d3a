/*
 * Declares the mod's sound events through Forge's deferred registration. A single
 * DeferredRegister, bound to the sound-event registry and the "culling" namespace, collects one
 * entry per constant. Each entry is a supplier that builds a SoundEvent from a matching
 * ResourceLocation, so no event is created while the class loads. When Forge fires its register
 * event, it runs those suppliers and fills in each RegistryObject; after that, other code reads a
 * sound through get(). This only happens if REGISTRY is registered on the mod event bus during mod
 * construction, and get() on any constant is only usable after that registration pass has run.
 */
package net.mcreator.culling.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The class holds only static constants, and every field below depends on REGISTRY. Java runs
 * static initializers in textual order, so REGISTRY must stay above every register call. If it
 * were moved below any of them, it would still be null at that point and class initialization
 * would fail with a NullPointerException.
 */
public class CullingModSounds {
	/**
	 * The namespace given here is prefixed to every name passed to register, so the name "gong"
	 * becomes the registry key culling:gong. Calling register only queues an entry. The queue has
	 * to be attached to the mod event bus before the sound-event registry is filled, and Forge
	 * rejects register calls made after its register event has fired.
	 */
	public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "culling");
	/**
	 * The lambda is a Supplier, so m_262824_ runs at registration time, not during class loading.
	 * The ResourceLocation repeats the register's namespace and name, giving culling:gong, so the
	 * event's own location equals its registry key. The client looks up the key "gong" in the
	 * culling namespace's sounds.json; without an entry there it has no sound files to play for
	 * this event.
	 */
	public static final RegistryObject<SoundEvent> GONG = REGISTRY.register("gong", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "gong")));
	/**
	 * Each name must be unique within this register. A second register call with an existing name
	 * throws IllegalArgumentException as the class initializes. The Java field name can be renamed
	 * freely, but the string is the identifier that commands and the client's sound definitions
	 * resolve, so changing it breaks those lookups.
	 */
	public static final RegistryObject<SoundEvent> INTRO = REGISTRY.register("intro", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "intro")));
	public static final RegistryObject<SoundEvent> STARTGAME = REGISTRY.register("startgame", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "startgame")));
	public static final RegistryObject<SoundEvent> CONTINUE = REGISTRY.register("continue", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "continue")));
	public static final RegistryObject<SoundEvent> ENDGAME = REGISTRY.register("endgame", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "endgame")));
	/**
	 * STARTGAME1 registers culling:startgame1, a key distinct from the culling:startgame above.
	 * The trailing digit makes it a separate event with its own sound definition and its own
	 * RegistryObject, not an alternative file chosen under the same event.
	 */
	public static final RegistryObject<SoundEvent> STARTGAME1 = REGISTRY.register("startgame1", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "startgame1")));
	public static final RegistryObject<SoundEvent> STORM = REGISTRY.register("storm", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "storm")));
	public static final RegistryObject<SoundEvent> SHIELDBREAK = REGISTRY.register("shieldbreak", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "shieldbreak")));
	public static final RegistryObject<SoundEvent> DASH1 = REGISTRY.register("dash1", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "dash1")));
	public static final RegistryObject<SoundEvent> DASH2 = REGISTRY.register("dash2", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "dash2")));
	/**
	 * DASH1, DASH2, FASTDASH1 and FASTDASH2 are four independent events. Declaring FASTDASH2
	 * before FASTDASH1 has no effect on lookup, because each RegistryObject resolves by its own
	 * name, not by its position in the class.
	 */
	public static final RegistryObject<SoundEvent> FASTDASH2 = REGISTRY.register("fastdash2", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "fastdash2")));
	public static final RegistryObject<SoundEvent> FASTDASH1 = REGISTRY.register("fastdash1", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "fastdash1")));
	public static final RegistryObject<SoundEvent> CHARACTERSELECT = REGISTRY.register("characterselect", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "characterselect")));
	public static final RegistryObject<SoundEvent> JACKPOT1 = REGISTRY.register("jackpot1", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "jackpot1")));
	public static final RegistryObject<SoundEvent> JACKPOT2 = REGISTRY.register("jackpot2", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "jackpot2")));
	/**
	 * Underscores are allowed in a path. In that part, ResourceLocation accepts only lowercase
	 * letters, digits, underscore, hyphen, dot and slash, so this key is culling:takagi_vs_tadori
	 * exactly as written.
	 */
	public static final RegistryObject<SoundEvent> TAKAGI_VS_TADORI = REGISTRY.register("takagi_vs_tadori", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "takagi_vs_tadori")));
	/**
	 * An uppercase letter or a space in the name string fails. DeferredRegister.register builds
	 * its own key immediately, so the ResourceLocationException surfaces while this class
	 * initializes, before the supplier ever runs. The same mistake only in the inner
	 * ResourceLocation would instead fail later, when the supplier runs during registration.
	 */
	public static final RegistryObject<SoundEvent> BE_PREPARED = REGISTRY.register("be_prepared", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "be_prepared")));
	public static final RegistryObject<SoundEvent> CURSED_CORPSE = REGISTRY.register("cursed_corpse", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "cursed_corpse")));
	public static final RegistryObject<SoundEvent> STRAW_DOLL = REGISTRY.register("straw_doll", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "straw_doll")));
	public static final RegistryObject<SoundEvent> POWER_OF_SPECIAL_GRADE = REGISTRY.register("power_of_special_grade", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "power_of_special_grade")));
	public static final RegistryObject<SoundEvent> JUJUTSU_KAISEN = REGISTRY.register("jujutsu_kaisen", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "jujutsu_kaisen")));
	public static final RegistryObject<SoundEvent> MEMORIES = REGISTRY.register("memories", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "memories")));
	/**
	 * Callers should keep calling get() on this shared final handle rather than storing a
	 * SoundEvent taken early. Before the register event has run, the handle has no value, and
	 * get() fails instead of returning a default.
	 */
	public static final RegistryObject<SoundEvent> HURT = REGISTRY.register("hurt", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "hurt")));
	public static final RegistryObject<SoundEvent> LIMITLESS = REGISTRY.register("limitless", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "limitless")));
	public static final RegistryObject<SoundEvent> NO_HESITATION = REGISTRY.register("no_hesitation", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "no_hesitation")));
	public static final RegistryObject<SoundEvent> ARROGANCE = REGISTRY.register("arrogance", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "arrogance")));
	public static final RegistryObject<SoundEvent> RECAPTURE = REGISTRY.register("recapture", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "recapture")));
	public static final RegistryObject<SoundEvent> EQUILIBRIUM = REGISTRY.register("equilibrium", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "equilibrium")));
	/**
	 * Only a location is passed to m_262824_. Which files play, and any per-file volume or pitch,
	 * therefore come from the client's sounds.json entry under the same key, culling:red_scale,
	 * not from this code.
	 */
	public static final RegistryObject<SoundEvent> RED_SCALE = REGISTRY.register("red_scale", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "red_scale")));
	public static final RegistryObject<SoundEvent> FLUCTUATIONS = REGISTRY.register("fluctuations", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "fluctuations")));
	public static final RegistryObject<SoundEvent> NOBARA = REGISTRY.register("nobara", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "nobara")));
	public static final RegistryObject<SoundEvent> DETESTABLE_PERSON = REGISTRY.register("detestable_person", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "detestable_person")));
	public static final RegistryObject<SoundEvent> OPERATION = REGISTRY.register("operation", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "operation")));
	public static final RegistryObject<SoundEvent> HIDDEN_SIDE = REGISTRY.register("hidden_side", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "hidden_side")));
	public static final RegistryObject<SoundEvent> COLONY = REGISTRY.register("colony", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "colony")));
	public static final RegistryObject<SoundEvent> TURBULENCE = REGISTRY.register("turbulence", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "turbulence")));
	public static final RegistryObject<SoundEvent> FIGHT_AGAIN = REGISTRY.register("fight_again", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "fight_again")));
	public static final RegistryObject<SoundEvent> PREDESTINED_HARMONY = REGISTRY.register("predestined_harmony", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "predestined_harmony")));
	/**
	 * This is a worked trace of one entry. The name "stalemate_and_conquer" plus the namespace
	 * gives the key culling:stalemate_and_conquer. The supplier builds a SoundEvent whose location
	 * is that same string, and STALEMATE_AND_CONQUER.get() returns it once registration is done.
	 */
	public static final RegistryObject<SoundEvent> STALEMATE_AND_CONQUER = REGISTRY.register("stalemate_and_conquer", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "stalemate_and_conquer")));
	public static final RegistryObject<SoundEvent> ACRUX = REGISTRY.register("acrux", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "acrux")));
	public static final RegistryObject<SoundEvent> HELP_YOU = REGISTRY.register("help_you", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "help_you")));
	public static final RegistryObject<SoundEvent> RED_IS = REGISTRY.register("red_is", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "red_is")));
	public static final RegistryObject<SoundEvent> THE_SHADOW = REGISTRY.register("the_shadow", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "the_shadow")));
	public static final RegistryObject<SoundEvent> RIPPLE = REGISTRY.register("ripple", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "ripple")));
	public static final RegistryObject<SoundEvent> DISASTER = REGISTRY.register("disaster", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "disaster")));
	public static final RegistryObject<SoundEvent> CHANGING_WORLD = REGISTRY.register("changing_world", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "changing_world")));
	public static final RegistryObject<SoundEvent> SOURCE_OF_CURSE = REGISTRY.register("source_of_curse", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "source_of_curse")));
	public static final RegistryObject<SoundEvent> RYOMEN_SUKUNA = REGISTRY.register("ryomen_sukuna", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "ryomen_sukuna")));
	/**
	 * If the namespace in an inner ResourceLocation ever differed from the register's "culling",
	 * the entry would still be stored under culling:the_scariest. However, the event would report
	 * a different location, and the client would look for its sound definition under that other
	 * namespace.
	 */
	public static final RegistryObject<SoundEvent> THE_SCARIEST = REGISTRY.register("the_scariest", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "the_scariest")));
	public static final RegistryObject<SoundEvent> CURSE_WOMB = REGISTRY.register("curse_womb", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "curse_womb")));
	public static final RegistryObject<SoundEvent> UNFAIR_REALITY = REGISTRY.register("unfair_reality", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "unfair_reality")));
	public static final RegistryObject<SoundEvent> THE_SEARCH = REGISTRY.register("the_search", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "the_search")));
	public static final RegistryObject<SoundEvent> TOJI = REGISTRY.register("toji", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "toji")));
	public static final RegistryObject<SoundEvent> FELLOW_CORPSES = REGISTRY.register("fellow_corpses", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "fellow_corpses")));
	public static final RegistryObject<SoundEvent> WITH_RAGE = REGISTRY.register("with_rage", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "with_rage")));
	public static final RegistryObject<SoundEvent> LITTLE_HAND = REGISTRY.register("little_hand", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "little_hand")));
	/**
	 * Like every entry here, this one is only a registration. Nothing in this class plays the
	 * sound; playing it requires code elsewhere to pass DOMAIN_EXPANSION.get() to a play-sound
	 * call on a level or entity.
	 */
	public static final RegistryObject<SoundEvent> DOMAIN_EXPANSION = REGISTRY.register("domain_expansion", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "domain_expansion")));
	public static final RegistryObject<SoundEvent> DULL_KNIFE = REGISTRY.register("dull_knife", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "dull_knife")));
	public static final RegistryObject<SoundEvent> AWAKEN = REGISTRY.register("awaken", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "awaken")));
	public static final RegistryObject<SoundEvent> COLD_OPEN = REGISTRY.register("cold_open", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "cold_open")));
	public static final RegistryObject<SoundEvent> ONE_MORE_TIME = REGISTRY.register("one_more_time", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "one_more_time")));
	public static final RegistryObject<SoundEvent> LINEAGE = REGISTRY.register("lineage", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "lineage")));
	public static final RegistryObject<SoundEvent> RINGS_THE_BELL = REGISTRY.register("rings_the_bell", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "rings_the_bell")));
	public static final RegistryObject<SoundEvent> SHORELINE = REGISTRY.register("shoreline", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "shoreline")));
	/**
	 * A short name such as "curse" only has to be unique within the culling namespace. Another
	 * namespace can register its own curse without clashing, because the full keys differ.
	 */
	public static final RegistryObject<SoundEvent> CURSE = REGISTRY.register("curse", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "curse")));
	public static final RegistryObject<SoundEvent> DEVOUR = REGISTRY.register("devour", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "devour")));
	public static final RegistryObject<SoundEvent> INTRUDER = REGISTRY.register("intruder", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "intruder")));
	public static final RegistryObject<SoundEvent> RAVAGED = REGISTRY.register("ravaged", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "ravaged")));
	public static final RegistryObject<SoundEvent> THREE_CORNERED = REGISTRY.register("three_cornered", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "three_cornered")));
	public static final RegistryObject<SoundEvent> THIRST = REGISTRY.register("thirst", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "thirst")));
	public static final RegistryObject<SoundEvent> BLINDING = REGISTRY.register("blinding", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "blinding")));
	public static final RegistryObject<SoundEvent> CAUGHT_OFF_GUARD = REGISTRY.register("caught_off_guard", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "caught_off_guard")));
	/**
	 * Digits can appear anywhere in the path, as in "tokyo_n1", whose full key is
	 * culling:tokyo_n1. Only the allowed character set matters, not where the digits sit.
	 */
	public static final RegistryObject<SoundEvent> TOKYO_N1 = REGISTRY.register("tokyo_n1", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "tokyo_n1")));
	public static final RegistryObject<SoundEvent> PROHIBITION = REGISTRY.register("prohibition", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "prohibition")));
	public static final RegistryObject<SoundEvent> DEFEAT_HERE = REGISTRY.register("defeat_here", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "defeat_here")));
	public static final RegistryObject<SoundEvent> SUDDEN_BLOW = REGISTRY.register("sudden_blow", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "sudden_blow")));
	public static final RegistryObject<SoundEvent> BURYING = REGISTRY.register("burying", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "burying")));
	public static final RegistryObject<SoundEvent> OPPOSE = REGISTRY.register("oppose", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "oppose")));
	public static final RegistryObject<SoundEvent> ELDEST_SIBLING = REGISTRY.register("eldest_sibling", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "eldest_sibling")));
	public static final RegistryObject<SoundEvent> FRONT_OF_THE_BACK = REGISTRY.register("front_of_the_back", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "front_of_the_back")));
	/**
	 * Registry keys are case-sensitive strings. The upper-case Java name HUNTER has no bearing on
	 * the key, which is the lower-case "hunter" passed on both sides.
	 */
	public static final RegistryObject<SoundEvent> HUNTER = REGISTRY.register("hunter", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "hunter")));
	public static final RegistryObject<SoundEvent> ENTRUSTED = REGISTRY.register("entrusted", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "entrusted")));
	public static final RegistryObject<SoundEvent> RESOLVE = REGISTRY.register("resolve", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "resolve")));
	public static final RegistryObject<SoundEvent> FIGHT_ALONGSIDE = REGISTRY.register("fight_alongside", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "fight_alongside")));
	public static final RegistryObject<SoundEvent> BAD_SITUATION = REGISTRY.register("bad_situation", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "bad_situation")));
	public static final RegistryObject<SoundEvent> EVENING_FESTIVAL = REGISTRY.register("evening_festival", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "evening_festival")));
	public static final RegistryObject<SoundEvent> JUJUTSU_SORCERER = REGISTRY.register("jujutsu_sorcerer", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "jujutsu_sorcerer")));
	public static final RegistryObject<SoundEvent> MECHAMARU = REGISTRY.register("mechamaru", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "mechamaru")));
	/**
	 * Adding a sound takes one more field in this same form: the name written twice, once as the
	 * register name and once as the ResourceLocation path, plus a matching sounds.json entry.
	 * Removing a field removes the key, and any other code that still calls get() on it stops
	 * compiling.
	 */
	public static final RegistryObject<SoundEvent> DELIRIOUS = REGISTRY.register("delirious", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "delirious")));
	public static final RegistryObject<SoundEvent> PHYSICAL_PROWESS = REGISTRY.register("physical_prowess", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "physical_prowess")));
	public static final RegistryObject<SoundEvent> SEARCHING_FOR_RIKO = REGISTRY.register("searching_for_riko", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "searching_for_riko")));
	public static final RegistryObject<SoundEvent> REMEMBER = REGISTRY.register("remember", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "remember")));
	public static final RegistryObject<SoundEvent> BOOGIE_WOOGIE = REGISTRY.register("boogie_woogie", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "boogie_woogie")));
	public static final RegistryObject<SoundEvent> SELF_PERFECTION = REGISTRY.register("self_perfection", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "self_perfection")));
	public static final RegistryObject<SoundEvent> SEVEN_TO_THREE = REGISTRY.register("seven_to_three", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "seven_to_three")));
	public static final RegistryObject<SoundEvent> COUNTERMEASURE = REGISTRY.register("countermeasure", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "countermeasure")));
	public static final RegistryObject<SoundEvent> YOUR_BATTLE_MY_BATTLE = REGISTRY.register("your_battle_my_battle", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "your_battle_my_battle")));
	public static final RegistryObject<SoundEvent> IMPATIENCE = REGISTRY.register("impatience", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "impatience")));
	/**
	 * IN_COMBAT and IN_DANGER share the "in_" prefix but register two unrelated keys. The registry
	 * applies no grouping or prefix matching to names.
	 */
	public static final RegistryObject<SoundEvent> IN_COMBAT = REGISTRY.register("in_combat", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "in_combat")));
	public static final RegistryObject<SoundEvent> IN_DANGER = REGISTRY.register("in_danger", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "in_danger")));
	public static final RegistryObject<SoundEvent> TRIPPING_ON_LOVE = REGISTRY.register("tripping_on_love", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "tripping_on_love")));
	public static final RegistryObject<SoundEvent> JANE = REGISTRY.register("jane", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "jane")));
	public static final RegistryObject<SoundEvent> AIZO = REGISTRY.register("aizo", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "aizo")));
	public static final RegistryObject<SoundEvent> WORKING_OVERTIME = REGISTRY.register("working_overtime", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "working_overtime")));
	public static final RegistryObject<SoundEvent> HOLLOW_PURPLE = REGISTRY.register("hollow_purple", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "hollow_purple")));
	public static final RegistryObject<SoundEvent> THUNDERCLAP = REGISTRY.register("thunderclap", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "thunderclap")));
	public static final RegistryObject<SoundEvent> MALEVOLENT_SHRINE = REGISTRY.register("malevolent_shrine", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "malevolent_shrine")));
	/**
	 * Accented letters are outside the allowed path characters, so every name here must stay plain
	 * lowercase ASCII, as "coracao_sujo" does.
	 */
	public static final RegistryObject<SoundEvent> CORACAO_SUJO = REGISTRY.register("coracao_sujo", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "coracao_sujo")));
	public static final RegistryObject<SoundEvent> HIGHEST_JUMPING = REGISTRY.register("highest_jumping", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "highest_jumping")));
	/**
	 * Long names are accepted. "transformation_metamorphosis" stays well within the path rules,
	 * and the only constraint that matters is the character set, not the length.
	 */
	public static final RegistryObject<SoundEvent> TRANSFORMATION_METAMORPHOSIS = REGISTRY.register("transformation_metamorphosis", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "transformation_metamorphosis")));
	public static final RegistryObject<SoundEvent> PROJECTION = REGISTRY.register("projection", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "projection")));
	public static final RegistryObject<SoundEvent> GENIUS_LAWYER = REGISTRY.register("genius_lawyer", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "genius_lawyer")));
	public static final RegistryObject<SoundEvent> MISS_ALISSA = REGISTRY.register("miss_alissa", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "miss_alissa")));
	public static final RegistryObject<SoundEvent> TUCA_DONKA = REGISTRY.register("tuca_donka", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "tuca_donka")));
	public static final RegistryObject<SoundEvent> TOUS_LES_MEMES = REGISTRY.register("tous_les_memes", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "tous_les_memes")));
	public static final RegistryObject<SoundEvent> SEPTEMBER = REGISTRY.register("september", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "september")));
	/**
	 * Registration happens in one pass for the whole register. If one supplier throws, Forge's
	 * register event fails for this mod, not just for that single sound.
	 */
	public static final RegistryObject<SoundEvent> FREE_BIRD = REGISTRY.register("free_bird", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "free_bird")));
	public static final RegistryObject<SoundEvent> YUJI_AWAKENING = REGISTRY.register("yuji_awakening", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "yuji_awakening")));
	public static final RegistryObject<SoundEvent> RIN = REGISTRY.register("rin", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "rin")));
	public static final RegistryObject<SoundEvent> AO_NO_SUMIKA = REGISTRY.register("ao_no_sumika", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "ao_no_sumika")));
	public static final RegistryObject<SoundEvent> KAIKAI_KITAN = REGISTRY.register("kaikai_kitan", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "kaikai_kitan")));
	public static final RegistryObject<SoundEvent> AWAKENING_OF_BAROU = REGISTRY.register("awakening_of_barou", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "awakening_of_barou")));
	public static final RegistryObject<SoundEvent> MY_EYES = REGISTRY.register("my_eyes", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "my_eyes")));
	public static final RegistryObject<SoundEvent> CRANK = REGISTRY.register("crank", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "crank")));
	public static final RegistryObject<SoundEvent> BLACKFLASH = REGISTRY.register("blackflash", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "blackflash")));
	/**
	 * DOMAIN_CLASH and DOMAIN_SHATTER follow the same pattern as DOMAIN_EXPANSION. The shared
	 * "domain_" prefix creates no link between them in the registry.
	 */
	public static final RegistryObject<SoundEvent> DOMAIN_CLASH = REGISTRY.register("domain_clash", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "domain_clash")));
	public static final RegistryObject<SoundEvent> DOMAIN_SHATTER = REGISTRY.register("domain_shatter", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "domain_shatter")));
	public static final RegistryObject<SoundEvent> BLOOD = REGISTRY.register("blood", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "blood")));
	public static final RegistryObject<SoundEvent> RIKA_SUMMON = REGISTRY.register("rika_summon", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "rika_summon")));
	public static final RegistryObject<SoundEvent> WHEEL = REGISTRY.register("wheel", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "wheel")));
	public static final RegistryObject<SoundEvent> GUILLOTINE = REGISTRY.register("guillotine", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "guillotine")));
	public static final RegistryObject<SoundEvent> NAOYA_FRAME = REGISTRY.register("naoya_frame", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "naoya_frame")));
	/**
	 * This is the last queued entry. REGISTRY is public, so other classes could also queue entries
	 * on it, but only before the register event fires. After that, Forge rejects further register
	 * calls.
	 */
	public static final RegistryObject<SoundEvent> GOMEN_AMANAI = REGISTRY.register("gomen_amanai", () -> SoundEvent.m_262824_(new ResourceLocation("culling", "gomen_amanai")));
}
