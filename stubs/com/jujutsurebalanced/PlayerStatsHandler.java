// Stand-in for the jujutsurebalanced mod's PlayerStatsHandler: only the rank lookup from the jujutsucraft grade advancements.
package com.jujutsurebalanced;

import com.jujutsurebalanced.data.SorcererRank;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerStatsHandler {
    public static SorcererRank getRankFromAdvancements(ServerPlayer player) {
        if (has(player, "sorcerer_grade_special")) return SorcererRank.SPECIAL_GRADE;
        if (has(player, "sorcerer_grade_1")) return SorcererRank.GRADE_1;
        if (has(player, "sorcerer_grade_1_semi")) return SorcererRank.SEMI_GRADE_1;
        if (has(player, "sorcerer_grade_2")) return SorcererRank.GRADE_2;
        if (has(player, "sorcerer_grade_2_semi")) return SorcererRank.SEMI_GRADE_2;
        if (has(player, "sorcerer_grade_3")) return SorcererRank.GRADE_3;
        return SorcererRank.GRADE_4;
    }

    private static boolean has(ServerPlayer player, String path) {
        MinecraftServer server = player.m_20194_();
        if (server == null)
            return false;
        Advancement advancement = server.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", path));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }
}
