/*
 * Builds a client-side catalogue of weapons in the jujutsucraft namespace for display. all() scans
 * the item registry and keeps items that have a rework profile, plus two specially handled paths.
 * It turns each kept item into a Weapon record with formatted damage, knockback and cooldown text,
 * numeric scores relative to the local player's unarmed baseline, and hit shapes. Profiles, the
 * MBA bonus, the technique cooldown and stack initialization are read by reflection from other
 * classes, and each falls back to neutral values when those classes or fields cannot be reached.
 * The remaining static helpers group weapons into families and versions, and turn scores into 1 to
 * 5 ratings, letter ranks and colors.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class CullingWeaponIndex {

	/**
	 * The last five entries are exactly the strings category() can return; "All" is never assigned
	 * to a weapon.
	 */
	public static final List<String> CATEGORIES = List.of("All", "Swords", "Daggers", "Staffs", "Axes & Hammers", "Other");

	/**
	 * Scores are ratios against the unarmed baseline, so 1 means no change. extra is null unless
	 * the weapon strikes twice.
	 */
	public record Weapon(ResourceLocation id, ItemStack icon, String name, String category, String damage, String knockback, String cooldown, double damageScore,
			double knockbackScore, double speedScore, Shape shape, Shape extra, String passive, String ability, String notes) {
		/**
		 * Locale.ROOT keeps lowercasing independent of the user's default locale, so search
		 * matching behaves the same everywhere.
		 */
		public String searchable() {
			return (name + " " + category + " " + id + " " + passive + " " + ability).toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * type is only a display label; reach, width and offset are already scaled by the weapon's
	 * range and reach.
	 */
	public record Shape(String type, double reach, double width, double offset) {
	}

	/**
	 * Step counts come from the rework system's profile objects. A positive narrow switches the
	 * main shape to a narrow thrust of width narrow * 2.
	 */
	private record Profile(int range, int damage, int knockback, int cooldown, double narrow) {
	}

	private CullingWeaponIndex() {
	}

	public static List<Weapon> all() {
		Map<?, ?> profiles = profiles();
		List<Weapon> result = new ArrayList<>();
		// Computed once per call so every weapon is measured against the same unarmed attack
		// value, effect levels and cooldown.
		AttackContext context = attackContext();
		for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
			ResourceLocation id = entry.getKey().m_135782_();
			Item item = entry.getValue();
			String path = id.m_135815_();
			boolean jjc = id.m_135827_().equals("jujutsucraft");
			ItemStack stack = new ItemStack(item);
			// hanami_hand is dropped even when it has a profile.
			if (!jjc || path.equals("hanami_hand")) {
				continue;
			}
			// The ball form has no profile of its own and is listed only when its parent
			// garuda_item has one.
			boolean variant = path.equals("garuda_item_ball") && profiles.containsKey("garuda_item");
			boolean special = path.equals("mythical_beast_amber_helmet");
			if (!profiles.containsKey(path) && !variant && !special) {
				continue;
			}
			// For the ball variant and the MBA helmet the lookup usually yields null, so build
			// applies neutral factors of 1.
			Profile profile = profile(profiles.get(path));
			result.add(build(id, stack, profile, context));
		}
		// Ordered by category, then name; copyOf returns an unmodifiable list.
		result.sort(Comparator.comparing(Weapon::category).thenComparing(Weapon::name));
		return List.copyOf(result);
	}

	private static Weapon build(ResourceLocation id, ItemStack stack, Profile p, AttackContext context) {
		String path = id.m_135815_();
		boolean jjc = id.m_135827_().equals("jujutsucraft");
		if (jjc) {
			// Runs before the tag reads below, so Range, Reach, CursePower, Power and Knockback
			// reflect the initialized stack.
			initializeDisplayStack(stack);
		}
		CompoundTag tag = stack.m_41784_();
		double range = tag.m_128459_("Range");
		double reach = tag.m_128459_("Reach");
		// Each damage step is worth 5%, with a floor of 0.05. Example: +2 steps gives 1.10, while
		// -30 steps would give -0.5 and is clamped to 0.05.
		double damageFactor = p == null ? 1 : Math.max(0.05, 1 + p.damage * 0.05);
		double kbFactor = p == null ? 1 : knockbackFactor(p.knockback);
		if (p != null) {
			// Positive range steps add 0.08 each to both values, but negative steps cost reach
			// only 0.02 each. Example: -2 steps lowers range by 0.16 and reach by 0.04. The -0.95
			// floor keeps 1 + value at or above 0.05.
			range = Math.max(-0.95, range + p.range * 0.08);
			reach = Math.max(-0.95, reach + p.range * (p.range < 0 ? 0.02 : 0.08));
		}
		String name = stack.m_41786_().getString();
		if (jjc && path.equals("cursed_technique_starter"))
			name = "Cursed Energy Fists";
		if (jjc && path.equals("mythical_beast_amber_helmet"))
			name = "MBA Strikes";
		String category = category(path, stack.m_41720_());
		boolean slash = stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof AxeItem || stack.m_41720_() instanceof PickaxeItem || stack.m_41720_() instanceof ShovelItem
				|| stack.m_41720_() instanceof HoeItem || tagged(stack, "forge:sword") || tagged(stack, "forge:whip");
		if (jjc && (path.equals("cursed_technique_starter") || path.equals("mythical_beast_amber_helmet")))
			slash = false;
		// A constant of about 1.0053 that multiplies every scaled shape.
		double body = Math.pow(1.008, 2.0 / 3.0);
		// Geometric mean of the range and reach multipliers. Example: range 0.16 and reach 0.16
		// give sqrt(1.16 * 1.16) = 1.16, then times body.
		double scale = body * Math.sqrt(Math.max(0.05, 1 + range) * Math.max(0.05, 1 + reach));
		Shape shape = slash ? new Shape("Sweep volume", 5.5 * scale, 6 * scale, 2.5 * scale)
				: new Shape("Forward strike", (Math.max(1, (int) (11 * (1 + reach))) * 0.5 + 1) * scale, 2 * scale, 0);
		// The narrow thrust replaces whichever shape was chosen above. Its reach skips both body
		// and the range term.
		if (p != null && p.narrow > 0)
			shape = new Shape("Narrow thrust", 11 * Math.max(0.05, 1 + reach), p.narrow * 2, 0);
		Shape extra = null;
		// The follow-up uses fixed lengths. For g_staff, pointScale = body * sqrt(0.30 * 18.64 /
		// 11) ≈ 0.717, giving reach (18 * 0.5 + 1) * 0.717 ≈ 7.17.
		if (jjc && (path.equals("hiten") || path.equals("g_staff"))) {
			boolean staff = path.equals("g_staff");
			double length = staff ? 18.64 : 14.63;
			double pointScale = body * Math.sqrt((staff ? 0.30 : 0.35) * length / 11.0);
			extra = new Shape("Follow-up strike", (Math.max(1, (int) length) * 0.5 + 1) * pointScale, 2 * pointScale, 0);
		}
		double cursePower = tag.m_128459_("CursePower");
		boolean mbaFists = path.equals("mythical_beast_amber_helmet");
		// This bonus is applied only to the MBA helmet path; every other path uses 1.0.
		double mbaBonus = mbaFists ? mbaFistsDamageOverCeFists() : 1.0;
		// The two fist paths count 5 extra attack points over the stack's own modifiers. Example:
		// ratio 1.2, factor 1.1 and CursePower 5 give 1.2 * 1.1 * 1.1 = 1.452, or about 0.871 for
		// a two-hit weapon.
		double damageScore = baseDamageMultiplier(attackDamageRatio(context, stack, path.equals("cursed_technique_starter") || mbaFists ? 5d : 0d), cursePower,
				damageFactor * mbaBonus, extra != null);
		double kbScore = kbFactor;
		// A negative Power value is treated as no bonus.
		double weaponChargeBonus = Math.max(0, tag.m_128459_("Power"));
		// Example: the general bonus of 1.0 (non-gifted) with Power 0.5 gives 2 * 1.5 - 1 = 2.0,
		// shown as +200%.
		double combinedChargeBonus = combinedFullChargeBonus(fullChargeDamageBonus(), weaponChargeBonus);
		String damage = "×" + fmt(damageScore) + "\nFully charged damage bonus: +" + fmt(combinedChargeBonus * 100) + "%";
		// Example: Knockback 0 gives a charged factor of 3.5. playful_cloud multiplies that by
		// 1.25 to 4.375, so the bonus is shown as +337.5%.
		double chargedKnockbackBonus = fullChargeKnockbackBonus(tag.m_128459_("Knockback"), path.equals("playful_cloud"));
		String knockback = "×" + fmt(kbScore) + "\nFully charged knockback bonus: +" + fmt(chargedKnockbackBonus * 100) + "%";
		// These fixed tick counts override the context cooldown and the profile delta.
		int fixed = path.equals("gavel_long") || path.equals("executioners_sword") ? 26 : path.equals("gavel_big") ? 36 : 0;
		int delta = p == null ? 0 : p.cooldown * 6;
		// Each cooldown step adds 6 ticks. The floor of 1 keeps the speedScore division below from
		// dividing by zero. Example: a 10-tick base with +1 step gives 16 ticks, "+0.3 seconds"
		// and a speed of 0.625.
		int adjustedTicks = fixed > 0 ? fixed : Math.max(1, context.cooldownTicks + delta);
		String cooldown = signed((adjustedTicks - context.cooldownTicks) / 20d) + " seconds";
		double speedScore = (double) context.cooldownTicks / adjustedTicks;
		String passive = passive(path);
		// The two-hit text replaces whatever passive() returned for these weapons.
		if (extra != null) {
			// The hiten follow-up uses the factor for one knockback step (1.25); g_staff reuses
			// the weapon's own factor.
			double followKnockback = path.equals("hiten") ? knockbackFactor(1) : kbFactor;
			passive = "Attack strikes twice. The displayed damage is per hit. Follow-up knockback: ×" + fmt(followKnockback) + ".";
		}
		if (cursePower < 0)
			passive += "\nAgainst cursed spirits, positive energy adds a ×" + fmt(1 + Math.abs(cursePower) * 0.2) + " damage multiplier.";
		// An infinite damage score rates as 5 and a knockback score of 0 rates as 1 in rating().
		if (path.equals("executioners_sword")) {
			damage = "80% maximum health";
			damageScore = Double.POSITIVE_INFINITY;
			knockback = "×0";
			kbScore = 0;
		}
		String notes = "";
		// Non-jujutsucraft ids pass an empty path, so ability falls through to its item-class
		// default.
		return new Weapon(id, stack, name, category, damage, knockback, cooldown, damageScore, kbScore, speedScore, shape, extra, passive, ability(jjc ? path : "", stack.m_41720_()), notes);
	}

	/**
	 * The two bonuses compound multiplicatively rather than adding. Example: 1.0 and 0.5 give 2.0,
	 * not 1.5.
	 */
	private static double combinedFullChargeBonus(double generalBonus, double weaponBonus) {
		return (1 + generalBonus) * (1 + Math.max(0, weaponBonus)) - 1;
	}

	private static double fullChargeKnockbackBonus(double weaponBonus, boolean playfulCloud) {
		double knockbackBonus = 2.50;
		double charged = 1 + combinedFullChargeBonus(knockbackBonus, weaponBonus);
		return charged * (playfulCloud ? 1.25 : 1) - 1;
	}

	/**
	 * Falls back to the non-gifted value when there is no local player, the effect is not
	 * registered, or the player does not have it.
	 */
	private static double fullChargeDamageBonus() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		MobEffect gifted = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "physical_gifted_effect"));
		return fullChargeDamageBonus(player != null && gifted != null && player.m_21023_(gifted));
	}

	/**
	 * Gives 5.00 * 0.20 = 1.0 (+100%) normally and 1.5 (+150%) when physically gifted.
	 */
	private static double fullChargeDamageBonus(boolean physicalGifted) {
		double baseDamageBonus = 5.00;
		double blackFlashMultiplier = physicalGifted ? 0.30 : 0.20;
		return baseDamageBonus * blackFlashMultiplier;
	}

	/**
	 * Positive curse power adds 2% per point and negative curse power adds nothing here. Two-hit
	 * weapons are scaled to 60% per hit.
	 */
	private static double baseDamageMultiplier(double attributeRatio, double cursePower, double reworkFactor, boolean twoHit) {
		return attributeRatio * reworkFactor * (1 + Math.max(0, cursePower) * 0.02) * (twoHit ? 0.6 : 1);
	}

	/**
	 * Both gavel variants map to the plain gavel id and the ball maps to garuda_item, so variants
	 * group with their base item.
	 */
	public static String familyId(Weapon weapon) {
		String path = weapon.id().m_135815_();
		String resourceId = weapon.id().toString();
		return switch (path) {
			case "gavel_long", "gavel_big" -> "jujutsucraft:gavel";
			case "garuda_item_ball" -> "jujutsucraft:garuda_item";
			default -> resourceId;
		};
	}

	public static String versionName(Weapon weapon) {
		return switch (weapon.id().m_135815_()) {
			case "gavel_long" -> "Long";
			case "gavel_big" -> "Giant";
			case "garuda_item_ball" -> "Ball";
			default -> "Normal";
		};
	}

	/**
	 * Orders a family as Normal, then Long or Ball, then Giant. Stream sorting is stable, so ties
	 * keep input order.
	 */
	public static List<Weapon> versions(List<Weapon> all, String family) {
		return all.stream().filter(w -> familyId(w).equals(family))
				.sorted(Comparator.comparingInt(w -> switch (versionName(w)) { case "Normal" -> 0; case "Long", "Ball" -> 1; default -> 2; })).toList();
	}

	/**
	 * The first weapon seen for a family is kept, unless a later weapon's own id equals the family
	 * id. Example: if gavel_big, gavel_long and gavel all appear, gavel represents the family;
	 * without gavel, whichever variant came first does.
	 */
	public static List<Weapon> families(List<Weapon> all) {
		Map<String, Weapon> roots = new LinkedHashMap<>();
		for (Weapon weapon : all) {
			String family = familyId(weapon);
			if (!roots.containsKey(family) || weapon.id().toString().equals(family))
				roots.put(family, weapon);
		}
		return roots.values().stream().sorted(Comparator.comparing(Weapon::category).thenComparing(Weapon::name)).toList();
	}

	/**
	 * ARGB colors with full alpha. Rating 5 and any value outside 1 to 4 get the last color.
	 */
	public static int ratingColor(int rating) {
		return switch (rating) {
			case 1 -> 0xFFFF7777;
			case 2 -> 0xFFFFB36B;
			case 3 -> 0xFFFFDF7F;
			case 4 -> 0xFF9CDF83;
			default -> 0xFF6DDFCB;
		};
	}

	/**
	 * NaN and values within 1e-6 of 1 rate as 3. Values at or below 0.75 rate 1, and other values
	 * below 1 rate 2. Above 1, the value needed for 5 is 2 for stat 0, 4 for stat 2 and 1.5
	 * otherwise. Example: 1.6 rates 5 for stat 1 but 4 for stat 0.
	 */
	public static int rating(double value, List<Weapon> all, int stat) {
		if (Double.isNaN(value))
			return 3;
		if (Math.abs(value - 1) <= 1.0E-6)
			return 3;
		if (value < 1)
			return value <= 0.75 ? 1 : 2;
		double excellent = stat == 0 ? 2 : stat == 2 ? 4 : 1.5;
		return value >= excellent - 1.0E-6 ? 5 : 4;
	}

	/**
	 * Stat 0 selects damage, 1 selects knockback, and any other value selects speed.
	 */
	public static double score(Weapon w, int stat) {
		return stat == 0 ? w.damageScore : stat == 1 ? w.knockbackScore : w.speedScore;
	}

	/**
	 * Out-of-range ratings are clamped, so 0 gives D and 9 gives S.
	 */
	public static String rank(int rating) {
		return new String[] { "D", "C", "B", "A", "S" }[Math.max(0, Math.min(4, rating - 1))];
	}

	public static String blocks(double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	/**
	 * Rounds to two decimals, then strips trailing zeros and a bare dot. Examples: 2.50 becomes
	 * "2.5", 10.00 becomes "10", and 0.00 becomes "0".
	 */
	public static String fmt(double value) {
		return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/**
	 * Zero counts as non-negative and shows "+0"; negative values keep the minus sign from fmt.
	 */
	private static String signed(double value) {
		return (value >= 0 ? "+" : "") + fmt(value);
	}

	/**
	 * -2 or lower gives 0.6, -1 gives 0.8, 0 gives 1, +1 gives 1.25, and +2 or higher gives 1.5.
	 */
	private static double knockbackFactor(int s) {
		return s <= -2 ? 0.6 : s == -1 ? 0.8 : s == 1 ? 1.25 : s >= 2 ? 1.5 : 1;
	}

	/**
	 * Checks run in order and use substring tests. For example, a path containing both "staff" and
	 * "axe" lands in Staffs before the axe test is reached.
	 */
	private static String category(String p, Item item) {
		if (p.equals("hiten") || p.equals("naginata") || item instanceof TridentItem)
			return "Staffs";
		if (p.contains("staff") || p.equals("playful_cloud") || p.equals("broom"))
			return "Staffs";
		if (item instanceof AxeItem || p.contains("axe") || p.startsWith("gavel") || p.equals("hammer"))
			return "Axes & Hammers";
		if (p.equals("claws") || p.equals("scissors") || p.equals("sickle") || p.equals("harisen"))
			return "Other";
		if (p.contains("knife") || p.equals("slaughter_demon") || p.equals("inverted_spear_of_heaven"))
			return "Daggers";
		if (p.startsWith("sword") || p.equals("blazing_courage") || p.equals("dragon_bone") || p.equals("fester_life_blade") || p.equals("executioners_sword")
				|| p.equals("split_soul_katana"))
			return "Swords";
		// A SwordItem whose path contains "hand" or "arm" falls to Other.
		return item instanceof SwordItem && !p.contains("hand") && !p.contains("arm") ? "Swords" : "Other";
	}

	private static String passive(String p) {
		return switch (p) {
			case "playful_cloud" -> "No additional passive beyond the weapon's listed stats.";
			case "split_soul_katana" -> "No additional passive beyond the weapon's listed stats.";
			case "hiten", "g_staff" -> "Attack adds a second narrow strike. Each hit deals 60% damage. Hiten's follow-up has increased knockback.";
			case "fester_life_blade" -> "Eligible unguarded hits trigger JJC's cockroach-larva infestation and its associated debuffs. Cooldown: 10s.";
			case "weapon_nanami" -> "Your Ratio mark is consumed by a successful marked hit for 50% more damage.";
			case "dragon_bone" -> "Stored energy powers the weapon's propelled attack.";
			case "harisen" -> "While Comedian is active, swinging the fan triggers its comedy interaction.";
			case "executioners_sword" -> "Only sentenced enemies can receive the execution strike. It deals 80% maximum health; ordinary M1 is disabled.";
			case "cursed_technique_starter" -> "Reworked into Cursed Energy Fists. Technique extraction is disabled.";
			case "mythical_beast_amber_helmet" -> "Deals 25% more damage than Cursed Energy Fists at equal stats and charge, with the same Attack cooldown. Deleted when dropped.";
			case "inverted_spear_of_heaven", "black_rope" -> "Attack hits disrupt cursed techniques and remove Infinity while the tool is ready.";
			default -> "No additional passive beyond the weapon's listed stats.";
		};
	}

	/**
	 * The default branch picks text by item class for bows, crossbows and tridents.
	 */
	private static String ability(String p, Item item) {
		return switch (p) {
			case "dragon_bone" -> "Right-click: release Dragon Bone's propelled attack. Crouching selects its alternate behavior; stored energy affects the attack. Cooldown: 1s.";
			case "nyoi_staff" -> "Right-click a block: place the staff in the world, consuming the held staff. Cooldown: 5s.";
			case "broom" -> "Right-click: summon the rideable broom, consuming the held item.";
			case "garuda_item", "garuda_item_ball" -> "Right-click: switch Garuda between its normal and ball forms. Cooldown: 1s.";
			case "sword_okkotsu_yuta" -> "Right-click: use the copied technique stored in the sword, when one is present. Yuta's manifestation and domain restrictions still apply.";
			case "weapon_nanami" -> "Right-click: mark valid targets around your aimed point for 3s. The follow-up Ratio hit deals 50% more damage. Costs 25 CE; 12s cooldown.";
			case "daitengu_fan" -> "Right-click: release a gust of wind. Crouching changes the gust behavior. Cooldown: 10s.";
			case "supreme_martial_solution" -> "Right-click: call down the lightning impact on targets near your aimed point. Cooldown: 10s.";
			case "loudspeaker" -> "Right-click: activate the selected cursed technique through loudspeaker.";
			case "pistol" -> "Right-click: use JJC's firearm attack; crouching changes the firing selection. Requires the ammunition rules.";
			case "gavel", "gavel_long", "gavel_big", "executioners_sword" -> "Higuruma's right-click controls switch the gavel's form. Giant Gavel also supports the charged weapon move. Trial and sword restrictions still apply.";
			case "cursed_technique_starter" -> "No right-click ability; technique extraction is disabled.";
			case "mythical_beast_amber_helmet" -> "No separate right-click attack. Used as the MBA hand weapon.";
			default -> item instanceof BowItem || item instanceof CrossbowItem ? "Right-click: draw or load, then fire using the weapon's normal controls."
					: item instanceof TridentItem ? "Hold right-click and release to throw; enchantments change its behavior." : "No dedicated right-click combat ability.";
		};
	}

	/**
	 * Builds the tag key from the given string on every call.
	 */
	private static boolean tagged(ItemStack stack, String id) {
		return stack.m_204117_(ItemTags.create(new ResourceLocation(id)));
	}

	/**
	 * If the class or field cannot be reached, 1.0 leaves MBA damage equal to the fists.
	 */
	private static double mbaFistsDamageOverCeFists() {
		try {
			Field field = Class.forName("net.mcreator.culling.JjcWeaponReworkSystem").getDeclaredField("MBA_FISTS_DAMAGE_OVER_CE_FISTS");
			field.setAccessible(true);
			return ((Number) field.get(null)).doubleValue();
		} catch (ReflectiveOperationException | LinkageError ignored) {
			return 1.0;
		}
	}

	/**
	 * unarmed is a detached attribute copy without the held item's modifiers. effectAdjustment is
	 * strength levels minus weakness levels, and cooldownTicks is the technique cooldown.
	 */
	private record AttackContext(AttributeInstance unarmed, double effectAdjustment, int cooldownTicks) {
	}

	/**
	 * The copy uses a no-op change callback, so edits made while scoring never reach the player's
	 * own attribute. With no source it starts from 1.0.
	 */
	private static AttributeInstance attributeCopy(AttributeInstance source) {
		AttributeInstance copy = new AttributeInstance(Attributes.f_22281_, ignored -> {
		});
		copy.m_22100_(source == null ? 1.0 : source.m_22115_());
		if (source != null) {
			for (AttributeModifier modifier : source.m_22122_())
				copy.m_22118_(modifier);
		}
		return copy;
	}

	private static AttackContext attackContext() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		AttributeInstance unarmed = attributeCopy(player == null ? null : player.m_21051_(Attributes.f_22281_));
		double effects = 0;
		if (player != null) {
			// Removes the held item's modifiers by the id from modifier.m_22209_(), so the
			// baseline is the player unarmed. Each weapon's own modifiers are applied later in
			// attackDamageRatio.
			for (AttributeModifier modifier : player.m_21205_().m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_))
				unarmed.m_22120_(modifier.m_22209_());
			MobEffectInstance strength = player.m_21124_(MobEffects.f_19600_);
			MobEffectInstance weakness = player.m_21124_(MobEffects.f_19613_);
			// Amplifiers are zero-based, so Strength II adds 2 levels.
			if (strength != null)
				effects += strength.m_19564_() + 1;
			if (weakness != null)
				effects -= weakness.m_19564_() + 1;
		}
		return new AttackContext(unarmed, effects, attackCooldown(player));
	}

	/**
	 * Compares the same formula with and without the weapon's modifiers and returns a value that
	 * is never negative.
	 */
	private static double attackDamageRatio(AttackContext context, ItemStack stack, double extraAttack) {
		AttributeInstance equipped = attributeCopy(context.unarmed);
		for (AttributeModifier modifier : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
			// Removing by id before adding lets a weapon modifier replace one with the same id
			// still on the copy.
			equipped.m_22120_(modifier.m_22209_());
			equipped.m_22118_(modifier);
		}
		// Example: an unarmed value of 1 with no effects gives before = 1 + 0.333 * 0.333 ≈ 1.111.
		// A weapon value of 7 gives after ≈ 1.776, a ratio of about 1.6.
		double before = 1 + (context.unarmed.m_22135_() * 0.333 + context.effectAdjustment) * 0.333;
		double after = 1 + ((equipped.m_22135_() + extraAttack) * 0.333 + context.effectAdjustment) * 0.333;
		// A baseline at or below 0.01 yields a neutral 1 instead of dividing by a tiny or negative
		// number.
		return before > 0.01 ? Math.max(0, after / before) : 1;
	}

	/**
	 * Any missing player, class, field, ability or non-positive result falls back to 10 ticks.
	 */
	private static int attackCooldown(Entity player) {
		if (player == null)
			return 10;
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Capability capability = (Capability) variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			Object variables = player.getCapability(capability).resolve().orElse(null);
			if (variables == null)
				return 10;
			boolean second = variables.getClass().getField("SecondTechnique").getBoolean(variables);
			// The second technique slot is read when SecondTechnique is set. The technique number
			// times 100 is passed as the skill id, so technique 6 looks up 600.
			int technique = (int) Math.round(variables.getClass().getField(second ? "PlayerCurseTechnique2" : "PlayerCurseTechnique").getDouble(variables));
			Object ability = Class.forName("com.jujutsurebalanced.data.CTResolver").getMethod("getAbilityBySkillIdForPlayer", Entity.class, int.class).invoke(null, player, technique * 100);
			if (ability == null)
				return 10;
			Object value = ability.getClass().getMethod("getCooldownTicks").invoke(ability);
			return value instanceof Number n && n.intValue() > 0 ? n.intValue() : 10;
		} catch (ReflectiveOperationException | LinkageError ignored) {
			return 10;
		}
	}

	/**
	 * Failures are swallowed, leaving the stack unchanged.
	 */
	private static void initializeDisplayStack(ItemStack stack) {
		try {
			Class.forName("net.mcreator.jujutsucraft.procedures.SetAttributeMainhandProcedure").getMethod("execute", ItemStack.class).invoke(null, stack);
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
	}

	/**
	 * An empty map makes all() list only the MBA helmet, since no path or garuda_item can match.
	 */
	private static Map<?, ?> profiles() {
		try {
			Field field = Class.forName("net.mcreator.culling.JjcWeaponReworkSystem").getDeclaredField("PROFILES");
			field.setAccessible(true);
			Object result = field.get(null);
			if (result instanceof Map<?, ?> map)
				return map;
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
		return Map.of();
	}

	/**
	 * The int casts truncate the doubles read by field(). Any missing field yields null, which
	 * build treats as neutral.
	 */
	private static Profile profile(Object p) {
		if (p == null)
			return null;
		try {
			return new Profile((int) field(p, "rangeSteps"), (int) field(p, "damageSteps"), (int) field(p, "knockbackSteps"), (int) field(p, "cooldownSteps"),
					field(p, "narrowWidth"));
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Accepts any Number field, including private ones, and widens it to double.
	 */
	private static double field(Object object, String name) throws ReflectiveOperationException {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return ((Number) field.get(object)).doubleValue();
	}
}
