// Stand-in for the game/Forge class net.minecraft.world.entity.ai.attributes.RangedAttribute: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

/**
 * Unlike the game class, construction never throws for inverted bounds or out-of-range defaults.
 */
public class RangedAttribute extends net.minecraft.world.entity.ai.attributes.Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double m_147362_() { return minValue; } // getMinValue
    public double m_147363_() { return maxValue; } // getMaxValue

    @Override
    public double m_6740_(double value) { // sanitizeValue
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
