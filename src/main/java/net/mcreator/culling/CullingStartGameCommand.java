/*
 * Registers CCGameStart, CCGameContinue and CCGameEnd, each mapped to a stage that runs the start,
 * continue or last-game procedure for the player issuing it. A source that is not a ServerPlayer
 * gets an error message and a result of 0.
 */
package net.mcreator.culling;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.culling.procedures.ContinueGameProcedureProcedure;
import net.mcreator.culling.procedures.LastGameProcedure;
import net.mcreator.culling.procedures.StartGameProcedureProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="culling", bus=Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingStartGameCommand {
    private CullingStartGameCommand() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // These stage numbers must match the cases in execute.
        CullingStartGameCommand.register(event, "CCGameStart", 0);
        CullingStartGameCommand.register(event, "CCGameContinue", 1);
        CullingStartGameCommand.register(event, "CCGameEnd", 2);
    }

    private static void register(RegisterCommandsEvent event, String name, int stage) {
        // Only sources passing m_6761_(2) can use the command, and the executes lambda captures
        // stage.
        event.getDispatcher().register((LiteralArgumentBuilder)((LiteralArgumentBuilder)Commands.m_82127_(name).requires(source -> source.m_6761_(2))).executes(context -> CullingStartGameCommand.execute(context, stage)));
    }

    private static int execute(CommandContext<CommandSourceStack> context, int stage) {
        CommandSourceStack source = context.getSource();
        // The procedures take the player and player.m_284548_(), so other sources, such as the
        // server console, fall through to the error.
        if (source.m_81373_() instanceof ServerPlayer player) {
            switch (stage) {
                case 0: {
                    StartGameProcedureProcedure.execute(player.m_284548_(), player);
                    break;
                }
                case 1: {
                    ContinueGameProcedureProcedure.execute(player.m_284548_(), player);
                    break;
                }
                case 2: {
                    LastGameProcedure.execute(player.m_284548_(), player);
                    break;
                }
                // Only stages 0–2 are registered, so any other value returns 0 without running
                // anything.
                default: {
                    return 0;
                }
            }
            // Returning 1 tells Brigadier the command succeeded.
            return 1;
        }
        source.m_81352_(Component.m_237113_("Run this command in-game as a player so the zone can load safely."));
        return 0;
    }
}
