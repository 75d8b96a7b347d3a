// Stand-in for net.minecraft.server.commands.SpreadPlayersCommand: /spreadplayers X Z spreadDistance maxRange respectTeams targets; random spots kept apart, on the surface.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SpreadPlayersCommand {
    private static final Random RANDOM = new Random();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("spreadplayers").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("x", CommandFeedback.token()).then(Commands.m_82129_("z", CommandFeedback.token())
                        .then(Commands.m_82129_("spreadDistance", CommandFeedback.token()).then(Commands.m_82129_("maxRange", CommandFeedback.token())
                                .then(Commands.m_82129_("respectTeams", StringArgumentType.word())
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(SpreadPlayersCommand::spread))))))));
    }

    private static double arg(CommandContext<CommandSourceStack> c, String name, double origin) throws CommandSyntaxException {
        return WorldBorderCommand.coordinate(StringArgumentType.getString(c, name), origin);
    }

    private static int spread(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        double cx = arg(c, "x", c.getSource().m_81371_().f_82479_);
        double cz = arg(c, "z", c.getSource().m_81371_().f_82481_);
        double spread = arg(c, "spreadDistance", 0);
        double range = arg(c, "maxRange", 0);
        // Any word other than true, in any case, counts as false here. The real command takes a
        // strict boolean argument and rejects other words.
        boolean teams = Boolean.parseBoolean(StringArgumentType.getString(c, "respectTeams"));
        Collection<? extends Entity> targets = EntityArgument.m_91461_(c, "targets");
        Map<Object, List<Entity>> groups = new LinkedHashMap<>();
        for (Entity entity : targets) {
            Team team = teams ? entity.m_5647_() : null;
            groups.computeIfAbsent(team != null ? team : entity, k -> new ArrayList<>()).add(entity);
        }
        int n = groups.size();
        double[][] spots = null;
        // Whole sets of spots are drawn at random, up to 10000 times, until no pair is closer than
        // spreadDistance. The real command instead pushes spots apart step by step. It also
        // rejects spots over liquid or fire, which this stub never checks.
        for (int attempt = 0; attempt < 10000 && spots == null; attempt++) {
            double[][] tried = new double[n][];
            boolean ok = true;
            for (int i = 0; i < n && ok; i++) {
                tried[i] = new double[]{Math.floor(cx - range + RANDOM.nextDouble() * 2 * range) + 0.5, Math.floor(cz - range + RANDOM.nextDouble() * 2 * range) + 0.5};
                for (int j = 0; j < i; j++) {
                    if (Math.hypot(tried[i][0] - tried[j][0], tried[i][1] - tried[j][1]) < spread) ok = false;
                }
            }
            if (ok) spots = tried;
        }
        if (spots == null) {
            throw new CommandSyntaxException(String.format(Locale.ROOT, "Could not spread %d %s around %s, %s (too many entities for space - try using spread of at most %.2f)",
                    n, teams ? "teams" : "entities", cx, cz, range));
        }
        ServerLevel level = c.getSource().m_81372_();
        double total = 0;
        int i = 0;
        for (List<Entity> group : groups.values()) {
            double x = spots[i][0];
            double z = spots[i][1];
            double y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            for (Entity entity : group) TeleportCommand.move(entity, x, y, z, entity.m_146908_(), entity.m_146909_());
            double nearest = Double.MAX_VALUE;
            for (int j = 0; j < n; j++) if (j != i) nearest = Math.min(nearest, Math.hypot(x - spots[j][0], z - spots[j][1]));
            if (n > 1) total += nearest;
            i++;
        }
        double average = n > 1 ? total / n : 0;
        CommandFeedback.ok(c.getSource(), String.format(Locale.ROOT, "Spread %d %s around %s, %s with an average distance of %.2f blocks apart",
                n, teams ? "teams" : "players", cx, cz, average));
        return n;
    }
}
