// Stand-in for the game/Forge class net.minecraft.world.level.LevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

public interface LevelAccessor extends BlockGetter {
    LevelData m_6106_(); // getLevelData

    List<? extends Player> m_6907_(); // players

    MinecraftServer m_7654_(); // getServer

    boolean m_5776_(); // isClientSide
}
