/*
 * On a player's first login, queues work with a delay of 40 that runs a clear command removing
 * jujutsucraft:cursed_technique_changer from that player, then tags them with FIRST_JOIN_COMPLETE
 * so it never runs again.
 */
package net.mcreator.culling;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FirstJoinsProcedure {
    private static final String FIRST_JOIN_COMPLETE = "cc_first_join_complete";

    private FirstJoinsProcedure() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_19880_().contains(FIRST_JOIN_COMPLETE))
            return;

        MinecraftServer server = player.m_20194_();
        if (server == null)
            return;

        UUID playerId = player.m_20148_();
        CullingMod.queueServerWork(40, () -> {
            // The player is looked up again by UUID, because they may have left or rejoined during
            // the delay; the tag is checked again so two queued runs can't both clear.
            ServerPlayer onlinePlayer = server.m_6846_().m_11259_(playerId);
            if (onlinePlayer == null || onlinePlayer.m_19880_().contains(FIRST_JOIN_COMPLETE))
                return;

            // The command is run from a source derived from the player's own command source, with
            // the argument 4 applied, and @s resolves to that player.
            server.m_129892_().m_230957_(onlinePlayer.m_20203_().m_81325_(4).m_81324_(), "clear @s jujutsucraft:cursed_technique_changer");
            onlinePlayer.m_20049_(FIRST_JOIN_COMPLETE);
        });
    }
}
