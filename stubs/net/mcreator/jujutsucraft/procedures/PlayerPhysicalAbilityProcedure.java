// Stand-in for the jujutsucraft mod's PlayerPhysicalAbilityProcedure (its per-tick player procedure): the cursed-energy bookkeeping,
// which applies the pending change to the player's cursed energy, capped at the maximum (energy already above it is kept), and the
// running speed: while a player sprints it keeps Speed for 10 ticks at amplifier (PlayerLevel - 1) / 2, rounded and at most 15
// (none when that is 0).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class PlayerPhysicalAbilityProcedure {
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().m_5776_())
            execute(event.player);
    }

    public static void execute(Entity entity) {
        if (entity == null)
            return;
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            if (entity instanceof LivingEntity living && living.m_6084_() && living.m_20142_()) {
                long level = Math.round(Math.min((capability.PlayerLevel - 1.0) * 0.5, 15.0));
                if (level > 0)
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 10, (int) level, false, false));
            }
            if (capability.PlayerCursePowerChange == 0)
                return;
            double power = capability.PlayerCursePower + capability.PlayerCursePowerChange;
            capability.PlayerCursePower = Math.min(power, Math.max(capability.PlayerCursePowerMAX, capability.PlayerCursePower));
            capability.PlayerCursePowerChange = 0;
            capability.syncPlayerVariables(entity);
        });
    }
}
