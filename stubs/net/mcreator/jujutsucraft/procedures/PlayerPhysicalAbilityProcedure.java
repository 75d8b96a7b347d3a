// Stand-in for the jujutsucraft mod's PlayerPhysicalAbilityProcedure (its per-tick player procedure): only the cursed-energy bookkeeping,
// which applies the pending change to the player's cursed energy, capped at the maximum (energy already above it is kept).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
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
            if (capability.PlayerCursePowerChange == 0)
                return;
            double power = capability.PlayerCursePower + capability.PlayerCursePowerChange;
            capability.PlayerCursePower = Math.min(power, Math.max(capability.PlayerCursePowerMAX, capability.PlayerCursePower));
            capability.PlayerCursePowerChange = 0;
            capability.syncPlayerVariables(entity);
        });
    }
}
