// Stand-in for the game/Forge class net.minecraft.world.item.ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null); // EMPTY
    public static final ItemStack EMPTY = f_41583_;

    private final Item item;
    private int count;
    private CompoundTag tag;
    /**
     * The game keeps a custom name inside the tag, under display.Name; this stub keeps it in its
     * own field, so m_41782_, the tag compare in m_150942_ and the tag m_41783_ returns never see
     * it.
     */
    private Component customName;
    private List<Map.Entry<Attribute, AttributeModifier>> modifiers; // per-stack modifiers, each with its slot in modifierSlots
    private List<EquipmentSlot> modifierSlots;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() { // isEmpty
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean isEmpty() { return m_41619_(); }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; } // getItem

    public int m_41613_() { return m_41619_() ? 0 : count; } // getCount

    public void m_41764_(int count) { this.count = count; } // setCount

    public void m_41769_(int amount) { m_41764_(count + amount); } // grow

    public void m_41774_(int amount) { m_41769_(-amount); } // shrink

    public int m_41741_() { return m_41720_().m_41459_(); } // getMaxStackSize

    public boolean m_41753_() { return m_41741_() > 1; } // isStackable

    public ItemStack m_41620_(int amount) { // split
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_41777_();
        part.m_41764_(taken);
        m_41774_(taken);
        return part;
    }

    public ItemStack m_41777_() { // copy
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        copy.customName = customName;
        if (modifiers != null) {
            copy.modifiers = new ArrayList<>(modifiers);
            copy.modifierSlots = new ArrayList<>(modifierSlots);
        }
        return copy;
    }

    public boolean m_150930_(Item item) { return m_41720_() == item; } // is

    public boolean is(Item item) { return m_150930_(item); }

    public boolean m_204117_(TagKey<Item> tag) { return m_41720_().isIn(tag); } // is(tag)

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); } // hasTag

    public boolean hasTag() { return m_41782_(); }

    public CompoundTag m_41783_() { return tag; } // getTag

    public CompoundTag getTag() { return m_41783_(); }

    public CompoundTag m_41784_() { // getOrCreateTag
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag getOrCreateTag() { return m_41784_(); }

    public void m_41751_(CompoundTag tag) { this.tag = tag; } // setTag

    public String m_41778_() { return m_41720_().m_5671_(this); } // getDescriptionId

    public String getDescriptionId() { return m_41778_(); }

    public Component m_41786_() { return customName != null ? customName : m_41720_().m_7626_(this); } // getHoverName

    public Component getHoverName() { return m_41786_(); }

    public boolean m_41788_() { return customName != null; } // hasCustomHoverName

    public boolean hasCustomHoverName() { return m_41788_(); }

    public ItemStack m_41714_(Component name) { customName = name; return this; } // setHoverName

    public ItemStack setHoverName(Component name) { return m_41714_(name); }

    public Map<Attribute, Collection<AttributeModifier>> m_41638_(EquipmentSlot slot) { // getAttributeModifiers
        if (modifiers == null) return m_41720_().m_7167_(slot);
        List<Map.Entry<Attribute, AttributeModifier>> forSlot = new ArrayList<>();
        for (int i = 0; i < modifiers.size(); i++) {
            if (modifierSlots.get(i) == null || modifierSlots.get(i) == slot) forSlot.add(modifiers.get(i));
        }
        return Item.modifierMap(forSlot);
    }

    public void m_41643_(Attribute attribute, AttributeModifier modifier, EquipmentSlot slot) { // addAttributeModifier
        if (modifiers == null) {
            modifiers = new ArrayList<>();
            modifierSlots = new ArrayList<>();
        }
        modifiers.add(Map.entry(attribute, modifier));
        modifierSlots.add(slot);
    }

    /** Same item and same tag, counts aside. */
    public static boolean m_150942_(ItemStack a, ItemStack b) { // isSameItemSameTags
        // Since this stub keeps custom names and per-stack modifiers outside the tag, two stacks
        // differing only in those count as equal here, unlike in the game.
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return Objects.equals(a.tag, b.tag);
    }

    /** Right-click with this stack: the item's use. The host's use-item action calls it. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { // host
        return m_41720_().m_7203_(level, player, hand);
    }

    /**
     * In the game the custom name is saved inside the tag; this stub writes it as a separate
     * top-level CustomName string, and m_41712_ reads it back as literal text.
     */
    public CompoundTag m_41739_(CompoundTag out) { // save
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128405_("Count", count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        if (customName != null) out.m_128359_("CustomName", customName.getString());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) { // of
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(in.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        if (in.m_128441_("CustomName")) stack.customName = Component.m_237113_(in.m_128461_("CustomName"));
        return stack;
    }

    public String toString() { return m_41613_() + " " + m_41720_(); }
}
