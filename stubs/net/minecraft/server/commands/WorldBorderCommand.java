// Stand-in for net.minecraft.server.commands.WorldBorderCommand: /worldborder center, set, add and get on the overworld border.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.level.border.WorldBorder;

import java.util.Locale;

public class WorldBorderCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        // Only get, center, set and add are registered; the game's command also has damage and
        // warning subcommands, and its set refuses a width above the game's maximum, which set
        // here never checks.
        dispatcher.register(Commands.m_82127_("worldborder").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("get").executes(c -> {
                    double size = border(c.getSource()).m_61959_();
                    CommandFeedback.ok(c.getSource(), String.format(Locale.ROOT, "The world border is currently %.0f block(s) wide", size));
                    return (int) Math.floor(size + 0.5);
                }))
                .then(Commands.m_82127_("center").then(Commands.m_82129_("x", CommandFeedback.token())
                        .then(Commands.m_82129_("z", CommandFeedback.token()).executes(c -> {
                            // The game reads x and z with a position argument and refuses a center
                            // beyond its coordinate limit; here any number or ~offset is accepted.
                            double x = coordinate(StringArgumentType.getString(c, "x"), c.getSource().m_81371_().f_82479_);
                            double z = coordinate(StringArgumentType.getString(c, "z"), c.getSource().m_81371_().f_82481_);
                            border(c.getSource()).m_61949_(x, z);
                            CommandFeedback.ok(c.getSource(), String.format(Locale.ROOT, "Set the center of the world border to %.2f, %.2f", x, z));
                            return 0;
                        }))))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("distance", CommandFeedback.token())
                        .executes(c -> set(c.getSource(), number(StringArgumentType.getString(c, "distance")), 0))
                        .then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                                .executes(c -> set(c.getSource(), number(StringArgumentType.getString(c, "distance")), IntegerArgumentType.getInteger(c, "time"))))))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("distance", CommandFeedback.token())
                        .executes(c -> set(c.getSource(), border(c.getSource()).m_61959_() + number(StringArgumentType.getString(c, "distance")), 0))
                        .then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                                .executes(c -> set(c.getSource(), border(c.getSource()).m_61959_() + number(StringArgumentType.getString(c, "distance")), IntegerArgumentType.getInteger(c, "time")))))));
    }

    private static WorldBorder border(CommandSourceStack source) {
        return source.m_81377_().m_129783_().m_6857_();
    }

    private static double number(String text) throws CommandSyntaxException {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected double");
        }
    }

    static double coordinate(String text, double origin) throws CommandSyntaxException {
        if (text.startsWith("~")) return origin + (text.length() == 1 ? 0 : number(text.substring(1)));
        return number(text);
    }

    private static int set(CommandSourceStack source, double size, int seconds) throws CommandSyntaxException {
        WorldBorder border = border(source);
        double current = border.m_61959_();
        if (current == size) throw new CommandSyntaxException("Nothing changed. The world border is already that size");
        if (size < 1.0) throw new CommandSyntaxException("The world border cannot be smaller than 1 block wide");
        if (seconds > 0) {
            border.m_61919_(current, size, seconds * 1000L);
            CommandFeedback.ok(source, String.format(Locale.ROOT, "%s the world border to %.1f blocks wide over %d seconds",
                    size > current ? "Growing" : "Shrinking", size, seconds));
        } else {
            border.m_61917_(size);
            CommandFeedback.ok(source, String.format(Locale.ROOT, "Set the world border to %.1f block(s) wide", size));
        }
        return (int) (size - current);
    }
}
