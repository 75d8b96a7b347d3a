/*
 * Each END-phase server tick, gives players whose selected technique reads 1.0 and who have the
 * skill_sukuna advancement every criterion of the open-barrier domain mastery advancement. The
 * technique is read by reflection from the jujutsucraft player-variables capability, with -1.0 on
 * any failure, so no grant happens then.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SukunaOpenDomainUnlock {

    /**
     * Compared by exact equality with the double read from PlayerCurseTechnique.
     */
    private static final double SUKUNA_TECHNIQUE = 1.0D;
    private static final ResourceLocation SUKUNA_CHARACTER_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "skill_sukuna");
    private static final ResourceLocation OPEN_DOMAIN_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "mastery_open_barrier_type_domain");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        if (event.player instanceof ServerPlayer player) {
            if (getSelectedTechnique(player) != SUKUNA_TECHNIQUE) return;
            if (!hasAdvancement(player, SUKUNA_CHARACTER_ADVANCEMENT)) return;
            grantAdvancement(player, OPEN_DOMAIN_ADVANCEMENT);
        }
    }

    /**
     * Reflection runs again on every call. A missing class or field, a non-capability value or an
     * absent capability gives -1.0.
     */
    private static double getSelectedTechnique(ServerPlayer player) {
        try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capabilityObject instanceof Capability<?> rawCapability)) return -1.0D;
            @SuppressWarnings("unchecked")
            Capability<Object> capability = (Capability<Object>) rawCapability;
            Object variables = player.getCapability(capability).resolve().orElse(null);
            if (variables == null) return -1.0D;
            Field techniqueField = variables.getClass().getField("PlayerCurseTechnique");
            return techniqueField.getDouble(variables);
        } catch (ReflectiveOperationException exception) {
            return -1.0D;
        }
    }

    /**
     * False when the advancement is not registered on this server.
     */
    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(advancementId);
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Returns early when the advancement is unknown or already complete. Otherwise it awards each
     * criterion the progress lists, so later ticks do nothing once it is done.
     */
    private static void grantAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(advancementId);
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) return;
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
