// Stand-in for the jujutsucraft mod's DomainExpansionEffectExpiresProcedure: when a domain expansion runs out, its caster's
// technique burns out (unstable for 600 ticks).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class DomainExpansionEffectExpiresProcedure {
    @SubscribeEvent
    public static void onExpired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() != null && event.getEffectInstance().m_19544_() == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
            execute(event.getEntity().m_9236_(), event.getEntity());
    }

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_())
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 600, 0, false, false));
    }
}
