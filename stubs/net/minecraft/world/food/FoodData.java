// Stand-in for the game class net.minecraft.world.food.FoodData: a player's food level and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int m_38702_() { return foodLevel; } // getFoodLevel
    public void m_38705_(int foodLevel) { this.foodLevel = foodLevel; } // setFoodLevel
    public float m_38722_() { return saturationLevel; } // getSaturationLevel
    public void m_38717_(float saturation) { this.saturationLevel = saturation; } // setSaturation
}
