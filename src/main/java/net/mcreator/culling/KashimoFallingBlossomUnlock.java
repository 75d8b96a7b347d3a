/*
 * On each end-phase server player tick, reads the selected technique from the jujutsucraft player
 * capability by reflection and, when it is 7, completes any criteria of the Falling Blossom
 * Emotion mastery advancement that the player still lacks.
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
public class KashimoFallingBlossomUnlock {
	private static final double KASHIMO_TECHNIQUE = 7.0;
	private static final ResourceLocation FALLING_BLOSSOM_ADVANCEMENT =
			new ResourceLocation("jujutsucraft", "mastery_falling_blossom_emotion");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Runs every tick for matching players; grantAdvancement returns early once the
        // advancement is done.
        double selectedTechnique = getSelectedTechnique(player);
        if (selectedTechnique != KASHIMO_TECHNIQUE) {
            return;
        }

        grantAdvancement(player, FALLING_BLOSSOM_ADVANCEMENT);
    }

    /**
     * Returns -1.0, which never equals 7, when the capability object is missing or of another
     * type, the player has no variables, or a reflective lookup fails; only
     * ReflectiveOperationException is caught.
     */
    private static double getSelectedTechnique(ServerPlayer player) {
        try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capabilityObject instanceof Capability<?> capability)) {
                return -1.0;
            }

            Object variables = player.getCapability(capability).resolve().orElse(null);
            if (variables == null) {
                return -1.0;
            }

            Field techniqueField = variables.getClass().getField("PlayerCurseTechnique");
            return techniqueField.getDouble(variables);
        } catch (ReflectiveOperationException exception) {
            return -1.0;
        }
    }

    private static void grantAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        // Null when no advancement with this id is loaded, so nothing is granted.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(advancementId);
        if (advancement == null) {
            return;
        }

        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) {
            return;
        }

        // Awards each remaining criterion in turn, which completes the advancement.
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
