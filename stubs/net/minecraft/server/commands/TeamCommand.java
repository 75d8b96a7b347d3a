// Stand-in for net.minecraft.server.commands.TeamCommand: /team add, remove, empty, join, leave, modify and list on the server scoreboard.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TeamCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("team").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("list").executes(c -> list(c.getSource()))
                        .then(Commands.m_82129_("team", StringArgumentType.word()).executes(c -> listMembers(c.getSource(), team(c)))))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("team", StringArgumentType.word())
                        .executes(c -> add(c.getSource(), StringArgumentType.getString(c, "team"), null))
                        .then(Commands.m_82129_("displayName", StringArgumentType.greedyString())
                                .executes(c -> add(c.getSource(), StringArgumentType.getString(c, "team"), StringArgumentType.getString(c, "displayName"))))))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("team", StringArgumentType.word()).executes(c -> remove(c.getSource(), team(c)))))
                .then(Commands.m_82127_("empty").then(Commands.m_82129_("team", StringArgumentType.word()).executes(c -> empty(c.getSource(), team(c)))))
                .then(Commands.m_82127_("join").then(Commands.m_82129_("team", StringArgumentType.word())
                        .executes(c -> join(c.getSource(), team(c), List.of(c.getSource().m_81374_())))
                        .then(Commands.m_82129_("members", EntityArgument.m_91460_())
                                .executes(c -> join(c.getSource(), team(c), EntityArgument.m_91461_(c, "members"))))))
                .then(Commands.m_82127_("leave").then(Commands.m_82129_("members", EntityArgument.m_91460_())
                        .executes(c -> leave(c.getSource(), EntityArgument.m_91461_(c, "members")))))
                .then(Commands.m_82127_("modify").then(Commands.m_82129_("team", StringArgumentType.word())
                        .then(Commands.m_82129_("option", StringArgumentType.word())
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(c -> modify(c.getSource(), team(c), StringArgumentType.getString(c, "option"), StringArgumentType.getString(c, "value"))))))));
    }

    private static Scoreboard board(CommandSourceStack source) {
        return source.m_81377_().m_129896_();
    }

    private static PlayerTeam team(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "team");
        PlayerTeam team = board(c.getSource()).m_83489_(name);
        if (team == null) throw new CommandSyntaxException("Unknown team '" + name + "'");
        return team;
    }

    private static int add(CommandSourceStack source, String name, String displayName) throws CommandSyntaxException {
        Scoreboard board = board(source);
        if (board.m_83489_(name) != null) throw new CommandSyntaxException("A team already exists by that name");
        PlayerTeam team = board.m_83492_(name);
        if (displayName != null) team.m_83353_(text(displayName));
        CommandFeedback.ok(source, "Created team [" + team.m_83364_().getString() + "]");
        return board.m_83491_().size();
    }

    private static int remove(CommandSourceStack source, PlayerTeam team) {
        board(source).m_83475_(team);
        CommandFeedback.ok(source, "Removed team " + team.m_5758_());
        return board(source).m_83491_().size();
    }

    private static int empty(CommandSourceStack source, PlayerTeam team) throws CommandSyntaxException {
        List<String> members = new ArrayList<>(team.m_6809_());
        if (members.isEmpty()) throw new CommandSyntaxException("Nothing changed. That team is already empty");
        for (String member : members) board(source).m_6519_(member, team);
        CommandFeedback.ok(source, "Removed " + members.size() + " member(s) from team " + team.m_5758_());
        return members.size();
    }

    /**
     * Members come only from an entity selector, and by default the source entity joins. The real
     * command takes score holders, so plain names and * can also join or leave there.
     */
    private static int join(CommandSourceStack source, PlayerTeam team, Collection<? extends Entity> members) {
        for (Entity member : members) board(source).m_6546_(member.m_6302_(), team);
        CommandFeedback.ok(source, members.size() == 1
                ? "Added " + CommandFeedback.name(members.iterator().next()) + " to team " + team.m_5758_()
                : "Added " + members.size() + " members to team " + team.m_5758_());
        return members.size();
    }

    private static int leave(CommandSourceStack source, Collection<? extends Entity> members) {
        for (Entity member : members) board(source).m_83495_(member.m_6302_());
        CommandFeedback.ok(source, members.size() == 1
                ? "Removed " + CommandFeedback.name(members.iterator().next()) + " from any team"
                : "Removed " + members.size() + " members from any team");
        return members.size();
    }

    private static int list(CommandSourceStack source) {
        Collection<PlayerTeam> teams = board(source).m_83491_();
        List<String> names = new ArrayList<>();
        for (PlayerTeam team : teams) names.add("[" + team.m_83364_().getString() + "]");
        CommandFeedback.ok(source, teams.isEmpty() ? "There are no teams" : "There are " + teams.size() + " team(s): " + String.join(", ", names));
        return teams.size();
    }

    private static int listMembers(CommandSourceStack source, PlayerTeam team) {
        Collection<String> members = team.m_6809_();
        CommandFeedback.ok(source, members.isEmpty() ? "There are no members on team [" + team.m_83364_().getString() + "]"
                : "Team [" + team.m_83364_().getString() + "] has " + members.size() + " member(s): " + String.join(", ", members));
        return members.size();
    }

    private static int modify(CommandSourceStack source, PlayerTeam team, String option, String value) throws CommandSyntaxException {
        String name = team.m_5758_();
        // No option checks for an unchanged value. The real command fails with "Nothing changed"
        // when, for example, the color or friendly fire setting is already the requested one.
        switch (option) {
            case "color" -> {
                ChatFormatting color;
                try {
                    color = ChatFormatting.valueOf(value.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new CommandSyntaxException("Invalid color '" + value + "'");
                }
                team.m_83351_(color);
                CommandFeedback.ok(source, "Updated the color for team " + name + " to " + value.trim());
            }
            case "friendlyFire" -> {
                boolean allow = bool(value);
                team.m_83355_(allow);
                CommandFeedback.ok(source, "Friendly fire is now " + (allow ? "enabled" : "disabled") + " for team " + name);
            }
            case "seeFriendlyInvisibles" -> {
                boolean see = bool(value);
                team.m_83362_(see);
                CommandFeedback.ok(source, "Team " + name + (see ? " can now see invisible teammates" : " can no longer see invisible teammates"));
            }
            case "nametagVisibility" -> {
                Team.Visibility visibility = switch (value.trim()) {
                    case "always" -> Team.Visibility.ALWAYS;
                    case "never" -> Team.Visibility.NEVER;
                    case "hideForOtherTeams" -> Team.Visibility.HIDE_FOR_OTHER_TEAMS;
                    case "hideForOwnTeam" -> Team.Visibility.HIDE_FOR_OWN_TEAM;
                    default -> throw new CommandSyntaxException("Invalid visibility '" + value + "'");
                };
                team.m_83346_(visibility);
                CommandFeedback.ok(source, "Nametag visibility for team " + name + " is now \"" + value.trim() + "\"");
            }
            case "prefix" -> {
                team.m_83360_(text(value));
                CommandFeedback.ok(source, "Team prefix set to " + team.m_83370_().getString());
            }
            case "suffix" -> {
                team.m_83365_(text(value));
                CommandFeedback.ok(source, "Team suffix set to " + team.m_83371_().getString());
            }
            case "displayName" -> {
                team.m_83353_(text(value));
                CommandFeedback.ok(source, name + " is now called " + team.m_83364_().getString());
            }
            // collisionRule and deathMessageVisibility end up here as errors, although the real
            // command accepts both as options.
            default -> throw new CommandSyntaxException("Incorrect argument for command");
        }
        return 1;
    }

    private static boolean bool(String value) throws CommandSyntaxException {
        return switch (value.trim()) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new CommandSyntaxException("Invalid boolean, expected 'true' or 'false' but found '" + value + "'");
        };
    }

    static Component text(String json) throws CommandSyntaxException {
        try {
            return Component.Serializer.m_130701_(json);
        } catch (RuntimeException e) {
            throw new CommandSyntaxException("Invalid chat component: " + e.getMessage());
        }
    }
}
