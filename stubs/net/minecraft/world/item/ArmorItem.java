// Stand-in for the game/Forge class net.minecraft.world.item.ArmorItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends net.minecraft.world.item.Item {
    private final ArmorMaterial material;
    private final ArmorItem.Type type;

    /**
     * This stub keeps only the material and type, unlike the game's ArmorItem, whose constructor
     * also gives the item's equipment slot armor and toughness attribute modifiers from the
     * material, so here m_7167_ answers no modifiers for armor.
     */
    public ArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public ArmorMaterial m_40401_() { return material; } // getMaterial

    public ArmorItem.Type m_266204_() { return type; } // getType

    public EquipmentSlot m_40402_() { return type.m_266308_(); } // getEquipmentSlot

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot m_266308_() { return slot; } // getSlot

        public String m_266355_() { return name; } // getName
    }
}
