// Stand-in for the jujutsucraft mod's cursed_technique effect: each tick it is active it runs CursedTechniqueOnPotionActiveTickProcedure
// (only the names the culling mod looks for on the call stack are used).
package net.mcreator.jujutsucraft.potion;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class CursedTechniqueMobEffect extends JujutsucraftMobEffect {
    public CursedTechniqueMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xf38ed0);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        CursedTechniqueOnPotionActiveTickProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }
}
