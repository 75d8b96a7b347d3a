// Stand-in for net.minecraft.server.commands.PlaySoundCommand: /playsound SOUND SOURCE targets [x y z] [volume] [pitch]; each target is sent a sound packet.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import java.util.Collection;
import java.util.List;

public class PlaySoundCommand {
    static final List<String> SOURCES = List.of("master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice");

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        // minVolume is parsed but ignored, and volume and pitch get no range check, whereas
        // vanilla keeps volume at 0 or more, pitch within 0 to 2 and minVolume within 0 to 1.
        var targets = Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(c -> play(c, null, 1, 1))
                .then(Commands.m_82129_("x", CommandFeedback.token()).then(Commands.m_82129_("y", CommandFeedback.token())
                        .then(Commands.m_82129_("z", CommandFeedback.token()).executes(c -> play(c, pos(c), 1, 1))
                                .then(Commands.m_82129_("volume", CommandFeedback.token()).executes(c -> play(c, pos(c), number(c, "volume"), 1))
                                        .then(Commands.m_82129_("pitch", CommandFeedback.token()).executes(c -> play(c, pos(c), number(c, "volume"), number(c, "pitch")))
                                                .then(Commands.m_82129_("minVolume", CommandFeedback.token()).executes(c -> play(c, pos(c), number(c, "volume"), number(c, "pitch")))))))));
        dispatcher.register(Commands.m_82127_("playsound").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("sound", ResourceLocationArgument.m_106984_())
                        .then(Commands.m_82129_("source", StringArgumentType.word()).then(targets))));
    }

    private static Vec3 pos(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Vec3 o = c.getSource().m_81371_();
        return new Vec3(WorldBorderCommand.coordinate(StringArgumentType.getString(c, "x"), o.f_82479_),
                WorldBorderCommand.coordinate(StringArgumentType.getString(c, "y"), o.f_82480_),
                WorldBorderCommand.coordinate(StringArgumentType.getString(c, "z"), o.f_82481_));
    }

    private static float number(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        try {
            return Float.parseFloat(StringArgumentType.getString(c, name));
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected float");
        }
    }

    private static int play(CommandContext<CommandSourceStack> c, Vec3 pos, float volume, float pitch) throws CommandSyntaxException {
        String source = StringArgumentType.getString(c, "source");
        if (!SOURCES.contains(source)) throw new CommandSyntaxException("Incorrect argument for command");
        Collection<ServerPlayer> players = EntityArgument.m_91477_(c, "targets");
        Vec3 at = pos == null ? c.getSource().m_81371_() : pos;
        var sound = ResourceLocationArgument.m_107011_(c, "sound");
        // Each target gets the packet at any distance here; vanilla skips players out of hearing
        // range unless minVolume is above 0, and fails when no one is reached.
        for (ServerPlayer player : players) {
            player.f_8906_.m_9829_(new ClientboundSoundPacket(sound, source, at.f_82479_, at.f_82480_, at.f_82481_, volume, pitch));
        }
        CommandFeedback.ok(c.getSource(), "Played sound " + sound + " to " + CommandFeedback.who(players, "players"));
        return players.size();
    }
}
