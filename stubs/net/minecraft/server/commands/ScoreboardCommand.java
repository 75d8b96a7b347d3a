// Stand-in for net.minecraft.server.commands.ScoreboardCommand: /scoreboard objectives add, remove, setdisplay and /scoreboard players set, add, remove, reset, get.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import java.util.List;

public class ScoreboardCommand {
    /**
     * Only these three slots are known to this stub; vanilla also has one sidebar slot per team
     * colour.
     */
    private static final List<String> SLOTS = List.of("list", "sidebar", "belowName");

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("scoreboard").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("objectives")
                        .then(Commands.m_82127_("add").then(Commands.m_82129_("objective", StringArgumentType.word())
                                .then(Commands.m_82129_("criteria", StringArgumentType.word())
                                        .executes(c -> add(c, null))
                                        .then(Commands.m_82129_("displayName", StringArgumentType.greedyString())
                                                .executes(c -> add(c, StringArgumentType.getString(c, "displayName")))))))
                        .then(Commands.m_82127_("remove").then(Commands.m_82129_("objective", StringArgumentType.word())
                                .executes(c -> remove(c.getSource(), objective(c)))))
                        .then(Commands.m_82127_("setdisplay").then(Commands.m_82129_("slot", StringArgumentType.word())
                                .executes(c -> setDisplay(c.getSource(), slot(c), null))
                                .then(Commands.m_82129_("objective", StringArgumentType.word())
                                        .executes(c -> setDisplay(c.getSource(), slot(c), objective(c)))))))
                .then(Commands.m_82127_("players")
                        .then(Commands.m_82127_("set").then(holderValue((c, score, v) -> score.m_83402_(v), "Set [%o] for %h to %v")))
                        .then(Commands.m_82127_("add").then(holderValue((c, score, v) -> score.m_83402_(score.m_83400_() + v), "Added %a to [%o] for %h (now %v)")))
                        .then(Commands.m_82127_("remove").then(holderValue((c, score, v) -> score.m_83402_(score.m_83400_() - v), "Removed %a from [%o] for %h (now %v)")))
                        .then(Commands.m_82127_("reset").then(Commands.m_82129_("target", CommandFeedback.token())
                                .executes(c -> reset(c.getSource(), StringArgumentType.getString(c, "target"), null))
                                .then(Commands.m_82129_("objective", StringArgumentType.word())
                                        .executes(c -> reset(c.getSource(), StringArgumentType.getString(c, "target"), objective(c))))))
                        .then(Commands.m_82127_("get").then(Commands.m_82129_("target", CommandFeedback.token())
                                .then(Commands.m_82129_("objective", StringArgumentType.word()).executes(ScoreboardCommand::get))))));
    }

    private interface ScoreChange {
        void apply(CommandContext<CommandSourceStack> c, Score score, int value);
    }

    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, String> holderValue(ScoreChange change, String message) {
        // The score takes any integer for set, add and remove here; vanilla requires at least 0
        // for add and remove.
        return Commands.m_82129_("target", CommandFeedback.token()).then(Commands.m_82129_("objective", StringArgumentType.word())
                .then(Commands.m_82129_("score", IntegerArgumentType.integer()).executes(c -> {
                    String holder = holder(c);
                    Objective objective = objective(c);
                    int amount = IntegerArgumentType.getInteger(c, "score");
                    // This stub makes no read-only check, so objectives with criteria such as
                    // health can be changed, unlike vanilla, which refuses.
                    Score score = board(c.getSource()).m_83471_(holder, objective);
                    change.apply(c, score, amount);
                    CommandFeedback.ok(c.getSource(), message.replace("%o", objective.m_83320_()).replace("%h", holder)
                            .replace("%a", String.valueOf(amount)).replace("%v", String.valueOf(score.m_83400_())));
                    return score.m_83400_();
                })));
    }

    private static Scoreboard board(CommandSourceStack source) {
        return source.m_81377_().m_129896_();
    }

    private static String holder(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String target = StringArgumentType.getString(c, "target");
        // Only the literal @s is resolved here; any other text, including other selectors and *,
        // is used as a plain holder name, unlike vanilla's score holder argument.
        if (target.equals("@s")) return c.getSource().m_81374_().m_6302_();
        return target;
    }

    private static Objective objective(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "objective");
        Objective objective = board(c.getSource()).m_83477_(name);
        if (objective == null) throw new CommandSyntaxException("Unknown scoreboard objective '" + name + "'");
        return objective;
    }

    private static int slot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        int slot = SLOTS.indexOf(StringArgumentType.getString(c, "slot"));
        if (slot < 0) throw new CommandSyntaxException("Unknown display slot '" + StringArgumentType.getString(c, "slot") + "'");
        return slot;
    }

    private static int add(CommandContext<CommandSourceStack> c, String displayName) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "objective");
        ObjectiveCriteria criteria = ObjectiveCriteria.byName(StringArgumentType.getString(c, "criteria"));
        if (criteria == null) throw new CommandSyntaxException("Unknown criterion '" + StringArgumentType.getString(c, "criteria") + "'");
        Scoreboard board = board(c.getSource());
        if (board.m_83477_(name) != null) throw new CommandSyntaxException("An objective already exists by that name");
        Component display = displayName == null ? Component.m_237113_(name) : TeamCommand.text(displayName);
        board.m_83436_(name, criteria, display, ObjectiveCriteria.RenderType.INTEGER);
        CommandFeedback.ok(c.getSource(), "Created new objective [" + display.getString() + "]");
        return board.m_83466_().size();
    }

    private static int remove(CommandSourceStack source, Objective objective) {
        board(source).m_83502_(objective);
        CommandFeedback.ok(source, "Removed objective [" + objective.m_83322_().getString() + "]");
        return board(source).m_83466_().size();
    }

    private static int setDisplay(CommandSourceStack source, int slot, Objective objective) {
        board(source).m_7136_(slot, objective);
        CommandFeedback.ok(source, objective == null ? "Cleared any objectives in display slot " + SLOTS.get(slot)
                : "Set display slot " + SLOTS.get(slot) + " to show objective " + objective.m_83320_());
        return 0;
    }

    private static int reset(CommandSourceStack source, String holder, Objective objective) {
        board(source).m_83479_(holder, objective);
        CommandFeedback.ok(source, objective == null ? "Reset scores for " + holder : "Reset " + objective.m_83320_() + " for " + holder);
        return 1;
    }

    private static int get(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String holder = holder(c);
        Objective objective = objective(c);
        if (!board(c.getSource()).m_83483_(holder).containsKey(objective))
            throw new CommandSyntaxException("Can't get value of " + objective.m_83320_() + " for " + holder + "; none is set");
        int value = board(c.getSource()).m_83471_(holder, objective).m_83400_();
        CommandFeedback.ok(c.getSource(), holder + " has " + value + " [" + objective.m_83322_().getString() + "]");
        return value;
    }
}
