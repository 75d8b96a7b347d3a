/*
 * Defines a neutral mob effect with colour argument -1, whose overridden tick check answers true
 * for any duration and amplifier.
 */
package net.mcreator.culling.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class AroundDomainMobEffect extends MobEffect {

    public AroundDomainMobEffect() {
        super(MobEffectCategory.NEUTRAL, -1);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}
