// Stand-in for the game/Forge class net.minecraft.world.item.Tier: only the members this mod calls.
package net.minecraft.world.item;

public interface Tier {
    float m_6631_(); // getAttackDamageBonus
}
