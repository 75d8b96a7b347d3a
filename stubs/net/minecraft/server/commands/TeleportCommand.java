// Stand-in for net.minecraft.server.commands.TeleportCommand: /tp and /teleport to an entity or to coordinates (~ is relative to the source).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        for (String name : new String[]{"teleport", "tp"}) {
            // Coordinates need an explicit target list here. The real command also accepts /tp x y
            // z, which moves the source, and it takes rotation and facing arguments.
            dispatcher.register(Commands.m_82127_(name).requires(s -> s.m_6761_(2))
                    .then(Commands.m_82129_("destination", EntityArgument.m_91460_())
                            .executes(c -> toEntity(c.getSource(), List.of(c.getSource().m_81374_()), single(c, "destination"))))
                    .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                            .then(Commands.m_82129_("destination", EntityArgument.m_91460_())
                                    .executes(c -> toEntity(c.getSource(), EntityArgument.m_91461_(c, "targets"), single(c, "destination"))))
                            .then(Commands.m_82129_("x", CommandFeedback.token()).then(Commands.m_82129_("y", CommandFeedback.token())
                                    .then(Commands.m_82129_("z", CommandFeedback.token()).executes(c -> toPos(c, EntityArgument.m_91461_(c, "targets"))))))));
        }
    }

    private static Entity single(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = EntityArgument.m_91461_(c, name);
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.iterator().next();
    }

    static void move(Entity entity, double x, double y, double z, float yRot, float xRot) {
        // Entities move only within the level they are in. The real command moves them into the
        // destination's dimension when it differs.
        if (entity instanceof ServerPlayer player) player.f_8906_.m_9774_(x, y, z, yRot, xRot);
        else entity.m_7678_(x, y, z, yRot, xRot);
    }

    private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        for (Entity target : targets) {
            move(target, destination.m_20185_(), destination.m_20186_(), destination.m_20189_(), destination.m_146908_(), destination.m_146909_());
        }
        CommandFeedback.ok(source, "Teleported " + CommandFeedback.who(targets, "entities") + " to " + CommandFeedback.name(destination));
        return targets.size();
    }

    private static int toPos(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets) throws CommandSyntaxException {
        Vec3 origin = c.getSource().m_81371_();
        double x = WorldBorderCommand.coordinate(StringArgumentType.getString(c, "x"), origin.f_82479_);
        double y = WorldBorderCommand.coordinate(StringArgumentType.getString(c, "y"), origin.f_82480_);
        double z = WorldBorderCommand.coordinate(StringArgumentType.getString(c, "z"), origin.f_82481_);
        for (Entity target : targets) move(target, x, y, z, target.m_146908_(), target.m_146909_());
        CommandFeedback.ok(c.getSource(), String.format(Locale.ROOT, "Teleported %s to %f, %f, %f", CommandFeedback.who(targets, "entities"), x, y, z));
        return targets.size();
    }
}
