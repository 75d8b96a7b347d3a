// Stand-in for the game class net.minecraft.server.level.ServerPlayerGameMode: a server player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_; // player
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() { return gameModeForPlayer; } // getGameModeForPlayer
    public GameType m_9293_() { return previousGameModeForPlayer; } // getPreviousGameModeForPlayer
    public boolean m_143473_(GameType gameType) { // changeGameModeForPlayer
        if (gameType == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameType;
        return true;
    }
    public boolean m_9294_() { return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE; } // isSurvival
    public boolean m_9295_() { return gameModeForPlayer == GameType.CREATIVE; } // isCreative
}
