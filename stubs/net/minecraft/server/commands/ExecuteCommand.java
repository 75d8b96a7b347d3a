// Stand-in for net.minecraft.server.commands.ExecuteCommand: /execute with the "as", "at", "positioned" and "run" parts, read left to right.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public class ExecuteCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        // Only as, at, positioned and run are understood by this stub; vanilla /execute has many
        // more subcommands, such as if, store and in.
        dispatcher.register(Commands.m_82127_("execute").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("chain", StringArgumentType.greedyString())
                        .executes(c -> run(dispatcher, c.getSource(), StringArgumentType.getString(c, "chain")))));
    }

    private static int run(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String chain) throws CommandSyntaxException {
        List<CommandSourceStack> sources = new ArrayList<>(List.of(source));
        StringReader reader = new StringReader(chain);
        while (reader.canRead()) {
            reader.skipWhitespace();
            String part = reader.readUnquotedString();
            reader.skipWhitespace();
            List<CommandSourceStack> next = new ArrayList<>();
            switch (part) {
                case "as" -> {
                    EntitySelector selector = EntitySelector.read(reader);
                    for (CommandSourceStack s : sources) for (Entity e : selector.findEntities(s)) next.add(s.m_81329_(e));
                }
                case "at" -> {
                    EntitySelector selector = EntitySelector.read(reader);
                    // Only the position is copied here; vanilla at also takes the entity's
                    // dimension and rotation.
                    for (CommandSourceStack s : sources) for (Entity e : selector.findEntities(s)) next.add(s.m_81348_(e.m_20182_()));
                }
                case "positioned" -> {
                    String[] xyz = new String[3];
                    for (int i = 0; i < 3; i++) {
                        reader.skipWhitespace();
                        int start = reader.getCursor();
                        while (reader.canRead() && reader.peek() != ' ') reader.skip();
                        xyz[i] = reader.getString().substring(start, reader.getCursor());
                    }
                    for (CommandSourceStack s : sources) {
                        Vec3 o = s.m_81371_();
                        next.add(s.m_81348_(new Vec3(WorldBorderCommand.coordinate(xyz[0], o.f_82479_),
                                WorldBorderCommand.coordinate(xyz[1], o.f_82480_), WorldBorderCommand.coordinate(xyz[2], o.f_82481_))));
                    }
                }
                case "run" -> {
                    String command = reader.getRemaining();
                    int total = 0;
                    for (CommandSourceStack s : sources) total += dispatcher.execute(command, s);
                    return total;
                }
                default -> throw new CommandSyntaxException("Incorrect argument for command", reader);
            }
            sources = next;
        }
        return sources.size();
    }
}
