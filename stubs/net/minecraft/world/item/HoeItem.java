// Stand-in for the game/Forge class net.minecraft.world.item.HoeItem: only the members this mod calls.
package net.minecraft.world.item;

public class HoeItem extends net.minecraft.world.item.TieredItem {
    public HoeItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, properties);
        addAttackDamage((float) attackDamageModifier + tier.m_6631_());
    }
}
