// Stand-in for net.minecraft.server.commands.TellRawCommand: /tellraw targets JSON.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class TellRawCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("tellraw").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString()).executes(c -> {
                            // The component is sent as parsed. The real command first resolves its
                            // selector and score parts for each player.
                            Component message = TeamCommand.text(StringArgumentType.getString(c, "message"));
                            int count = 0;
                            for (ServerPlayer player : EntityArgument.m_91477_(c, "targets")) {
                                player.m_213846_(message);
                                count++;
                            }
                            return count;
                        }))));
    }
}
