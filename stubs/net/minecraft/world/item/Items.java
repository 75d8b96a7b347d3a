// Stand-in for the game/Forge class net.minecraft.world.item.Items: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Vanilla items as plain entries under minecraft: ids; only AIR is named by the mod, the rest serve lookups by id. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties())); // AIR
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().m_41487_(16))); // host
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON))); // host
    /**
     * The game's golden apples are food items; this stub gives both apples only their rarity, with
     * no food properties.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().m_41497_(Rarity.RARE))); // host
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().m_41497_(Rarity.EPIC))); // host
    public static final Item STICK = register("stick", new Item(new Item.Properties())); // host
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties())); // host
    public static final ArmorItem LEATHER_HELMET = register("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, tool())); // host
    public static final ArmorItem LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, tool())); // host
    public static final ArmorItem LEATHER_LEGGINGS = register("leather_leggings", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, tool())); // host
    public static final ArmorItem LEATHER_BOOTS = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, tool())); // host
    public static final ArmorItem CHAINMAIL_HELMET = register("chainmail_helmet", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, tool())); // host
    public static final ArmorItem CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, tool())); // host
    public static final ArmorItem CHAINMAIL_LEGGINGS = register("chainmail_leggings", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, tool())); // host
    public static final ArmorItem CHAINMAIL_BOOTS = register("chainmail_boots", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, tool())); // host
    public static final ArmorItem IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, tool())); // host
    public static final ArmorItem IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, tool())); // host
    public static final ArmorItem IRON_LEGGINGS = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, tool())); // host
    public static final ArmorItem IRON_BOOTS = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, tool())); // host
    public static final ArmorItem GOLDEN_HELMET = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, tool())); // host
    public static final ArmorItem GOLDEN_CHESTPLATE = register("golden_chestplate", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, tool())); // host
    public static final ArmorItem GOLDEN_LEGGINGS = register("golden_leggings", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS, tool())); // host
    public static final ArmorItem GOLDEN_BOOTS = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, tool())); // host
    public static final ArmorItem DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, tool())); // host
    public static final ArmorItem DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, tool())); // host
    public static final ArmorItem DIAMOND_LEGGINGS = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, tool())); // host
    public static final ArmorItem DIAMOND_BOOTS = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, tool())); // host
    /**
     * In the game, netherite armor and tools are fire resistant; these stub entries don't call
     * m_41486_, so m_41475_ answers false for them.
     */
    public static final ArmorItem NETHERITE_HELMET = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, tool())); // host
    public static final ArmorItem NETHERITE_CHESTPLATE = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, tool())); // host
    public static final ArmorItem NETHERITE_LEGGINGS = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, tool())); // host
    public static final ArmorItem NETHERITE_BOOTS = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, tool())); // host
    public static final ArmorItem TURTLE_HELMET = register("turtle_helmet", new ArmorItem(ArmorMaterials.TURTLE, ArmorItem.Type.HELMET, tool())); // host
    public static final SwordItem WOODEN_SWORD = register("wooden_sword", new SwordItem(Tiers.WOOD, 3, -2.4F, tool())); // host
    public static final SwordItem STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, 3, -2.4F, tool())); // host
    public static final SwordItem IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, tool())); // host
    public static final SwordItem GOLDEN_SWORD = register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4F, tool())); // host
    public static final SwordItem DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, tool())); // host
    public static final SwordItem NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, tool())); // host
    public static final AxeItem IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, tool())); // host
    public static final AxeItem DIAMOND_AXE = register("diamond_axe", new AxeItem(Tiers.DIAMOND, 5.0F, -3.0F, tool())); // host
    public static final AxeItem NETHERITE_AXE = register("netherite_axe", new AxeItem(Tiers.NETHERITE, 5.0F, -3.0F, tool())); // host
    public static final PickaxeItem IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8F, tool())); // host
    public static final ShovelItem IRON_SHOVEL = register("iron_shovel", new ShovelItem(Tiers.IRON, 1.5F, -3.0F, tool())); // host
    public static final HoeItem IRON_HOE = register("iron_hoe", new HoeItem(Tiers.IRON, -2, -1.0F, tool())); // host
    public static final BowItem BOW = register("bow", new BowItem(tool())); // host
    public static final CrossbowItem CROSSBOW = register("crossbow", new CrossbowItem(tool())); // host
    public static final TridentItem TRIDENT = register("trident", new TridentItem(tool())); // host

    /**
     * In the game, tools, armor, bows, crossbows and the trident get durability (from tier,
     * material or a fixed value), which also limits stacks to 1; this stub sets only the stack
     * size of 1 and gives them no durability.
     */
    private static Item.Properties tool() {
        return new Item.Properties().m_41487_(1);
    }

    private static <T extends Item> T register(String path, T item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
