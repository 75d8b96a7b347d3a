// Stand-in for the jujutsurebalanced mod's LevelingStatResolver: the leveling stats (active only when the overall config enables leveling).
package com.jujutsurebalanced.util;

import java.util.UUID;

import com.jujutsurebalanced.PlayerStatsHandler;
import com.jujutsurebalanced.data.CTData;
import com.jujutsurebalanced.data.CTResolver;
import com.jujutsurebalanced.data.OverallConfigManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class LevelingStatResolver {
    public static boolean isActive() {
        return OverallConfigManager.getConfig().isLevelingEnabled();
    }

    private static ServerPlayer player(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(uuid);
    }

    public static double defense(UUID uuid) {
        ServerPlayer player = player(uuid);
        if (player == null)
            return 0;
        CTData data = CTResolver.getCurrentCtForPlayer(player);
        return data == null ? 0 : CTResolver.resolveDefense(data, PlayerStatsHandler.getRankFromAdvancements(player));
    }

    public static double ceRegen(UUID uuid) {
        ServerPlayer player = player(uuid);
        if (player == null)
            return 0;
        CTData data = CTResolver.getCurrentCtForPlayer(player);
        return data == null ? 0 : CTResolver.resolveCeRegen(data, PlayerStatsHandler.getRankFromAdvancements(player));
    }
}
