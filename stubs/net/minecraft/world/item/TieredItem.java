// Stand-in for the game/Forge class net.minecraft.world.item.TieredItem: only the members this mod calls.
package net.minecraft.world.item;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TieredItem extends Item {
    protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF"); // BASE_ATTACK_DAMAGE_UUID
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public Tier m_43314_() { return tier; } // getTier

    /** The main-hand attack damage modifier that tools and weapons carry. */
    protected void addAttackDamage(float attackDamage) { // host
        addDefaultModifier(EquipmentSlot.MAINHAND, Attributes.f_22281_,
                new AttributeModifier(f_41374_, "Weapon modifier", attackDamage, AttributeModifier.Operation.ADDITION));
    }
}
