// Stand-in for net.minecraft.server.commands.GameRuleCommand: /gamerule NAME [VALUE] on the overworld's rules.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        // Rule names are free words that are checked only when the command runs, while vanilla
        // registers one literal per rule with a typed value argument, so its parser rejects
        // unknown names and bad values.
        dispatcher.register(Commands.m_82127_("gamerule").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("rule", StringArgumentType.word()).executes(GameRuleCommand::query)
                        .then(Commands.m_82129_("value", StringArgumentType.word()).executes(GameRuleCommand::set))));
    }

    private static GameRules.Value<?> rule(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "rule");
        GameRules.Value<?> rule = c.getSource().m_81377_().m_129783_().m_46469_().getRule(name);
        if (rule == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        return rule;
    }

    private static int query(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameRules.Value<?> rule = rule(c);
        CommandFeedback.ok(c.getSource(), "Gamerule " + StringArgumentType.getString(c, "rule") + " is currently set to: " + rule);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameRules.Value<?> rule = rule(c);
        String value = StringArgumentType.getString(c, "value");
        if (!rule.set(value)) throw new CommandSyntaxException("Incorrect argument for command");
        CommandFeedback.ok(c.getSource(), "Gamerule " + StringArgumentType.getString(c, "rule") + " is now set to: " + rule);
        return 1;
    }
}
