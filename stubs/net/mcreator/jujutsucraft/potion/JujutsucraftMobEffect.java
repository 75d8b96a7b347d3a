// Stand-in for the jujutsucraft mod's status-effect classes: one plain effect type for every jujutsucraft effect id the culling mod reaches.
package net.mcreator.jujutsucraft.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class JujutsucraftMobEffect extends MobEffect {
    public JujutsucraftMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
