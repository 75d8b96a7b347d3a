// Stand-in for the game/Forge class net.minecraft.world.item.ArmorMaterials: only the members this mod calls.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather"),
    CHAIN("chainmail"),
    IRON("iron"),
    GOLD("gold"),
    DIAMOND("diamond"),
    TURTLE("turtle"),
    NETHERITE("netherite");

    private final String name;

    ArmorMaterials(String name) {
        this.name = name;
    }

    public String m_6082_() { return name; } // getName
}
