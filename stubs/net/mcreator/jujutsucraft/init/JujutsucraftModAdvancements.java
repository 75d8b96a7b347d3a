// Stand-in for the jujutsucraft mod's advancement files: the advancement ids the culling mod reaches, each with one criterion,
// added to the server's advancements when it starts.
package net.mcreator.jujutsucraft.init;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JujutsucraftModAdvancements {
    public static final String[] IDS = {"sorcerer_grade_4", "sorcerer_grade_3", "sorcerer_grade_2_semi", "sorcerer_grade_2",
            "sorcerer_grade_1_semi", "sorcerer_grade_1", "sorcerer_grade_special", "fame_1", "fame_2", "fame_3", "fame_special",
            "mastery_open_barrier_type_domain", "mastery_domain_expansion", "mastery_simple_domain", "mastery_falling_blossom_emotion",
            "skill_sukuna", "skill_dismantle_cut_the_world", "anti_open_barrier_type_domain", "skill_high_speed", "advancement_six_eyes",
            "skill_infinity", "black_flash", "domain_expansion"};

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        for (String id : IDS) {
            ResourceLocation location = new ResourceLocation("jujutsucraft", id);
            // The game reads advancements from data-pack JSON. Here each id is instead added from
            // code when the server starts, and only when no advancement with that id is already
            // loaded.
            if (event.getServer().m_129889_().m_136041_(location) == null)
                event.getServer().m_129889_().add(Advancement.of(location, "0"));
        }
    }
}
