/*
 * Defines a harmful status effect with colour value -1, whose overridden duration-and-amplifier
 * check returns true for every input.
 */
package net.mcreator.culling.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class GuardBrokenMobEffect extends MobEffect {

    public GuardBrokenMobEffect() {
        super(MobEffectCategory.HARMFUL, -1);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}
