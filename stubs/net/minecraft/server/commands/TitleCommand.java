// Stand-in for net.minecraft.server.commands.TitleCommand: /title targets title|subtitle|actionbar JSON and /title targets times.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.function.Function;

public class TitleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        // There is no clear or reset branch here, unlike the real command.
        dispatcher.register(Commands.m_82127_("title").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(text("title", "title", ClientboundSetTitleTextPacket::new))
                        .then(text("subtitle", "subtitle", ClientboundSetSubtitleTextPacket::new))
                        .then(text("actionbar", "actionbar title", ClientboundSetActionBarTextPacket::new))
                        .then(Commands.m_82127_("times").then(Commands.m_82129_("fadeIn", IntegerArgumentType.integer(0))
                                .then(Commands.m_82129_("stay", IntegerArgumentType.integer(0))
                                        .then(Commands.m_82129_("fadeOut", IntegerArgumentType.integer(0)).executes(c -> {
                                            Collection<ServerPlayer> players = EntityArgument.m_91477_(c, "targets");
                                            send(players, new ClientboundSetTitlesAnimationPacket(IntegerArgumentType.getInteger(c, "fadeIn"),
                                                    IntegerArgumentType.getInteger(c, "stay"), IntegerArgumentType.getInteger(c, "fadeOut")));
                                            CommandFeedback.ok(c.getSource(), "Changed title display times for " + CommandFeedback.who(players, "players"));
                                            return players.size();
                                        })))))));
    }

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> text(String name, String label, Function<Component, Packet<?>> packet) {
        return Commands.m_82127_(name).then(Commands.m_82129_(name, StringArgumentType.greedyString()).executes(c -> {
            Collection<ServerPlayer> players = EntityArgument.m_91477_(c, "targets");
            // The component is sent as parsed. The real command resolves its selector and score
            // parts for each player first.
            Component text = TeamCommand.text(StringArgumentType.getString(c, name));
            send(players, packet.apply(text));
            CommandFeedback.ok(c.getSource(), "Showing new " + label + " for " + CommandFeedback.who(players, "players"));
            return players.size();
        }));
    }

    private static void send(Collection<ServerPlayer> players, Packet<?> packet) {
        for (ServerPlayer player : players) player.f_8906_.m_9829_(packet);
    }
}
