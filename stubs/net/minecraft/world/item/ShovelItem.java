// Stand-in for the game/Forge class net.minecraft.world.item.ShovelItem: only the members this mod calls.
package net.minecraft.world.item;

public class ShovelItem extends net.minecraft.world.item.TieredItem {
    public ShovelItem(Tier tier, float attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, properties);
        addAttackDamage(attackDamageModifier + tier.m_6631_());
    }
}
