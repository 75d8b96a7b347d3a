// Stand-in for the game class net.minecraft.server.level.ServerPlayerGameMode: a server player's game mode.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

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
        // Only the two fields change here; the game's version also applies the new mode's
        // abilities and tells clients.
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameType;
        return true;
    }
    public boolean m_9294_() { return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE; } // isSurvival
    public boolean m_9295_() { return gameModeForPlayer == GameType.CREATIVE; } // isCreative

    public boolean m_9280_(BlockPos pos) { // destroyBlock: Forge's BreakEvent first; a cancelled break leaves the block
        Level level = f_9245_.m_9236_();
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), f_9245_))) return false;
        // The block just becomes air, without the drops, tool wear or experience the game gives.
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) { // useItem
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS; // on cooldown
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        player.m_21008_(hand, result.m_19095_()); // setItemInHand(getObject)
        return result.m_19089_(); // getResult
    }
}
