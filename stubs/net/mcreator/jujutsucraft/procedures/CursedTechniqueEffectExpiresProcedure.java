// Stand-in for the jujutsucraft mod's end of a technique (the cursed_technique effect expiring or being removed): the entity's
// "skill" goes back to 0.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class CursedTechniqueEffectExpiresProcedure {
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExpired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() != null && event.getEffectInstance().m_19544_() == JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
            execute(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRemoved(MobEffectEvent.Remove event) {
        if (event.getEffect() == JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
            execute(event.getEntity());
    }

    public static void execute(LivingEntity entity) {
        if (entity != null && !entity.m_9236_().m_5776_())
            entity.getPersistentData().m_128347_("skill", 0);
    }
}
