// Stand-in for the game/Forge class net.minecraft.world.item.Item: only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements net.minecraft.world.level.ItemLike {
    private final int maxStackSize;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final Map<EquipmentSlot, List<Map.Entry<Attribute, AttributeModifier>>> defaultModifiers = new LinkedHashMap<>();
    private final Set<TagKey<Item>> tags = new HashSet<>();
    private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
    }

    public Item m_5456_() { return this; } // asItem

    public int m_41459_() { return maxStackSize; } // getMaxStackSize

    public Rarity m_41460_(ItemStack stack) { return rarity; } // getRarity

    public boolean m_41475_() { return fireResistant; } // isFireResistant

    public int m_8105_(ItemStack stack) { return 0; } // getUseDuration

    public ItemStack m_5922_(ItemStack stack, Level level, net.minecraft.world.entity.LivingEntity entity) { return stack; } // finishUsingItem

    /** Right-click with the item; items that do something override this. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public String m_5524_() { // getDescriptionId
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); } // getDescriptionId(stack)

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); } // getName

    /**
     * The game answers a Guava Multimap here; this stub answers a Map whose get gives an empty
     * collection for an attribute without modifiers, as Multimap.get does.
     */
    public Map<Attribute, Collection<AttributeModifier>> m_7167_(EquipmentSlot slot) { // getDefaultAttributeModifiers
        return modifierMap(defaultModifiers.getOrDefault(slot, List.of()));
    }

    public void addDefaultModifier(EquipmentSlot slot, Attribute attribute, AttributeModifier modifier) { // host
        defaultModifiers.computeIfAbsent(slot, s -> new ArrayList<>()).add(Map.entry(attribute, modifier));
    }

    public void addTag(TagKey<Item> tag) { tags.add(tag); } // host: item tag membership (no data packs here)

    public boolean isIn(TagKey<Item> tag) { return tags.contains(tag); } // host

    /** Attribute to modifiers, answering an empty collection for an attribute without any. */
    static Map<Attribute, Collection<AttributeModifier>> modifierMap(List<Map.Entry<Attribute, AttributeModifier>> entries) {
        Map<Attribute, Collection<AttributeModifier>> map = new LinkedHashMap<>() {
            @Override
            public Collection<AttributeModifier> get(Object key) {
                return getOrDefault(key, List.of());
            }
        };
        for (Map.Entry<Attribute, AttributeModifier> entry : entries) {
            map.computeIfAbsent(entry.getKey(), a -> new ArrayList<>()).add(entry.getValue());
        }
        return map;
    }

    /**
     * The game's Item.toString gives only the registry path, such as stick; this stub gives the
     * whole id, such as minecraft:stick, and falls back to the object's default text when
     * unregistered.
     */
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties() {
        }

        public Item.Properties m_41487_(int maxStackSize) { this.maxStackSize = maxStackSize; return this; } // stacksTo

        public Item.Properties m_41486_() { this.fireResistant = true; return this; } // fireResistant

        public Item.Properties m_41497_(Rarity rarity) { this.rarity = rarity; return this; } // rarity
    }
}
