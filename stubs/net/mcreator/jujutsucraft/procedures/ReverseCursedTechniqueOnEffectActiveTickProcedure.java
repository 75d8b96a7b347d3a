// Stand-in for the jujutsucraft mod's ReverseCursedTechniqueOnEffectActiveTickProcedure (with the CE_CHANGE_BEFORE and FATIGUE_BEFORE
// markers jujutsurebalanced adds): each tick of the reverse_cursed_technique effect on a hurt player with enough cursed energy heals
// max health x (12.5 + 7.5 x amplifier) / 1600 (the native rate RctOutputSystem takes back), spends 10 cursed energy (5 for a cursed
// spirit) over the fatigue multiplier, and adds a tick of fatigue.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ReverseCursedTechniqueOnEffectActiveTickProcedure {
    private static final ThreadLocal<Number> CE_CHANGE_BEFORE = new ThreadLocal<>();
    private static final ThreadLocal<Number> FATIGUE_BEFORE = new ThreadLocal<>();

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_9236_().m_5776_() && entity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()))
            execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living))
            return;
        JujutsucraftModVariables.PlayerVariables variables = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        MobEffectInstance rct = living.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        if (variables == null || rct == null || living.m_21223_() >= living.m_21233_())
            return;
        MobEffectInstance fatigue = living.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
        int fatigueTicks = fatigue == null ? 0 : fatigue.m_19557_();
        double multiplier = 1.0D + Math.min(Math.max(fatigueTicks, 0) / 600, 10) * 0.4D;
        double cost = (entity.getPersistentData().m_128471_("CursedSpirit") ? 5.0D : 10.0D) / multiplier;
        if (variables.PlayerCursePower + variables.PlayerCursePowerChange < cost)
            return;
        CE_CHANGE_BEFORE.set(variables.PlayerCursePowerChange);
        FATIGUE_BEFORE.set(fatigueTicks);
        try {
            living.m_5634_(living.m_21233_() * (12.5F + 7.5F * Math.abs(rct.m_19564_())) / 1600.0F);
            variables.PlayerCursePowerChange = variables.PlayerCursePowerChange - cost;
            variables.syncPlayerVariables(entity);
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), fatigueTicks + 2, 0, false, false));
        } finally {
            CE_CHANGE_BEFORE.remove();
            FATIGUE_BEFORE.remove();
        }
    }
}
