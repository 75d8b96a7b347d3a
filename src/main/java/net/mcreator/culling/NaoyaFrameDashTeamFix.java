/*
 * Two listeners at opposite priorities wrap each server player tick. beforePlayerTick, at START,
 * updates the remembered culling team and queues a restore while the selected skill is 1905.
 * afterPlayerTick, at END, takes that queued entry and re-adds a teamless player. A remembered
 * team lasts across ticks, but a queued restore lives only from START to END of one tick.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// ============================================================================
// ========================== NAOYA FRAME DASH TEAM FIX ========================
// ============================================================================

/**
 * Remembers each player's culling team at the start of the tick. On a tick
 * where Frame Dash is selected, the player is put back into that team at the
 * end of the tick if they ended up without any team.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NaoyaFrameDashTeamFix {
    private static final int FRAME_DASH_SKILL = 1905;
    /**
     * Updated only while the player is in one of the four culling teams, so it still holds the
     * last one after the player loses their team.
     */
    private static final Map<UUID, String> LAST_CULLING_TEAMS = new ConcurrentHashMap<>();
    /**
     * One-tick queue filled at START and emptied at END of the same tick.
     */
    private static final Map<UUID, String> PENDING_RESTORES = new ConcurrentHashMap<>();

    private NaoyaFrameDashTeamFix() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
            return;

        Scoreboard scoreboard = player.m_36329_();
        PlayerTeam currentTeam = scoreboard.m_83500_(player.m_6302_());
        // Membership in any other team leaves the previous entry untouched.
        if (currentTeam != null && isCullingTeam(currentTeam.m_5758_())) {
            LAST_CULLING_TEAMS.put(player.m_20148_(), currentTeam.m_5758_());
        }

        // Without a remembered team nothing is queued, even while Frame Dash is selected.
        if (getSelectedSkill(player) == FRAME_DASH_SKILL) {
            String rememberedTeam = LAST_CULLING_TEAMS.get(player.m_20148_());
            if (rememberedTeam != null) {
                PENDING_RESTORES.put(player.m_20148_(), rememberedTeam);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;

        // Removed here, so each queued restore is used at most once.
        String rememberedTeam = PENDING_RESTORES.remove(player.m_20148_());
        if (rememberedTeam == null)
            return;

        Scoreboard scoreboard = player.m_36329_();
        PlayerTeam currentTeam = scoreboard.m_83500_(player.m_6302_());
        // A player in any team, culling or not, is left alone.
        if (currentTeam != null)
            return;

        // A remembered team that no longer exists on the scoreboard is skipped.
        PlayerTeam originalTeam = scoreboard.m_83489_(rememberedTeam);
        if (originalTeam != null) {
            scoreboard.m_6546_(player.m_6302_(), originalTeam);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // If both entities share a UUID, the remembered team is dropped too and is learned again
        // at the next START.
        clearPlayer(event.getOriginal().m_20148_());
        PENDING_RESTORES.remove(event.getEntity().m_20148_());
    }

    private static void clearPlayer(UUID uuid) {
        LAST_CULLING_TEAMS.remove(uuid);
        PENDING_RESTORES.remove(uuid);
    }

    private static boolean isCullingTeam(String name) {
        return "team1".equals(name) || "team2".equals(name)
                || "team3".equals(name) || "team4".equals(name);
    }

    private static int getSelectedSkill(ServerPlayer player) {
        // The skill is stored as a double and rounded, so 1904.6 counts as 1905.
        return (int) Math.round(player.getPersistentData().m_128459_("skill"));
    }
}
