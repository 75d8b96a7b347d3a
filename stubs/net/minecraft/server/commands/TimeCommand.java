// Stand-in for net.minecraft.server.commands.TimeCommand: /time set and /time add on every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;

public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        var set = Commands.m_82127_("set")
                .then(Commands.m_82127_("day").executes(c -> set(c.getSource(), 1000)))
                .then(Commands.m_82127_("noon").executes(c -> set(c.getSource(), 6000)))
                .then(Commands.m_82127_("night").executes(c -> set(c.getSource(), 13000)))
                .then(Commands.m_82127_("midnight").executes(c -> set(c.getSource(), 18000)))
                .then(Commands.m_82129_("time", IntegerArgumentType.integer(0)).executes(c -> set(c.getSource(), IntegerArgumentType.getInteger(c, "time"))));
        // Unlike the game, which adds the amount to each level's own time, /time add here sets
        // every level to the source level's time plus the amount.
        dispatcher.register(Commands.m_82127_("time").requires(s -> s.m_6761_(2)).then(set)
                .then(Commands.m_82127_("add").then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                        .executes(c -> set(c.getSource(), (int) (c.getSource().m_81372_().m_46468_() + IntegerArgumentType.getInteger(c, "time")))))));
    }

    private static int set(CommandSourceStack source, int time) {
        for (ServerLevel level : source.m_81377_().m_129785_()) level.setDayTime(time);
        CommandFeedback.ok(source, "Set the time to " + time);
        return (int) (time % 24000L);
    }
}
