// Stand-in for net.minecraft.server.commands.GameModeCommand: /gamemode MODE [targets].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import java.util.Collection;
import java.util.List;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2));
        for (GameType type : GameType.values()) {
            root.then(Commands.m_82127_(type.m_46405_())
                    .executes(c -> set(c.getSource(), List.of(c.getSource().m_81375_()), type))
                    .then(Commands.m_82129_("target", EntityArgument.m_91470_())
                            .executes(c -> set(c.getSource(), EntityArgument.m_91477_(c, "target"), type))));
        }
        dispatcher.register(root);
    }

    private static int set(CommandSourceStack source, Collection<ServerPlayer> players, GameType type) {
        String mode = type.m_46405_().substring(0, 1).toUpperCase() + type.m_46405_().substring(1) + " Mode";
        int count = 0;
        for (ServerPlayer player : players) {
            if (!player.m_143403_(type)) continue;
            if (source.m_81373_() == player) {
                CommandFeedback.ok(source, "Set own game mode to " + mode);
            } else {
                // This stub sends the notice on every change; vanilla sends it only while the
                // sendCommandFeedback game rule is on.
                player.m_213846_(Component.m_237113_("Your game mode has been updated to " + mode));
                CommandFeedback.ok(source, "Set " + CommandFeedback.name(player) + "'s game mode to " + mode);
            }
            count++;
        }
        return count;
    }
}
