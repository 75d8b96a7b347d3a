// Host helper (not a game class): shared feedback and argument helpers for the plain vanilla command stand-ins.
package net.minecraft.server.commands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import java.util.Collection;

final class CommandFeedback { // host
    private CommandFeedback() {
    }

    static void ok(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(message), true);
    }

    static com.mojang.brigadier.arguments.ArgumentType<String> token() { // a coordinate or number: any text up to the next space
        return reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            if (start == reader.getCursor()) throw new com.mojang.brigadier.exceptions.CommandSyntaxException("Expected value", reader);
            return reader.getString().substring(start, reader.getCursor());
        };
    }

    static String name(Entity entity) {
        return entity.m_5446_().getString();
    }

    static String who(Collection<? extends Entity> entities, String plural) {
        return entities.size() == 1 ? name(entities.iterator().next()) : entities.size() + " " + plural;
    }
}
