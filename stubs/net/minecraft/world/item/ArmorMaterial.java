// Stand-in for the game/Forge class net.minecraft.world.item.ArmorMaterial: only the members this mod calls.
package net.minecraft.world.item;

public interface ArmorMaterial {
    String m_6082_(); // getName
}
