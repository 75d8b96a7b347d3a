// Stand-in for net.minecraft.server.commands.StopSoundCommand: /stopsound targets [source|*] [sound]; each target is sent a stop-sound packet.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;

public class StopSoundCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("stopsound").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(c -> stop(c.getSource(), EntityArgument.m_91477_(c, "targets"), null, null))
                        .then(Commands.m_82129_("source", StringArgumentType.word())
                                .executes(c -> stop(c.getSource(), EntityArgument.m_91477_(c, "targets"), StringArgumentType.getString(c, "source"), null))
                                .then(Commands.m_82129_("sound", ResourceLocationArgument.m_106984_())
                                        .executes(c -> stop(c.getSource(), EntityArgument.m_91477_(c, "targets"), StringArgumentType.getString(c, "source"),
                                                ResourceLocationArgument.m_107011_(c, "sound")))))));
    }

    private static int stop(CommandSourceStack source, Collection<ServerPlayer> players, String category, ResourceLocation sound) throws CommandSyntaxException {
        // Source names are checked only when the command runs. The real command parses each source
        // name and * as its own literal.
        if (category != null && !category.equals("*") && !PlaySoundCommand.SOURCES.contains(category)) throw new CommandSyntaxException("Incorrect argument for command");
        String cat = "*".equals(category) ? null : category;
        for (ServerPlayer player : players) player.f_8906_.m_9829_(new ClientboundStopSoundPacket(sound, cat));
        if (sound != null) CommandFeedback.ok(source, cat == null ? "Stopped sound '" + sound + "'" : "Stopped sound '" + sound + "' on source '" + cat + "'");
        else CommandFeedback.ok(source, cat == null ? "Stopped all sounds" : "Stopped source '" + cat + "'");
        return players.size();
    }
}
