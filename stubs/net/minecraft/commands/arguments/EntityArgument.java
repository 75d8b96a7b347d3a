// Stand-in for the game/Forge class net.minecraft.commands.arguments.EntityArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.Collection;
import java.util.List;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91470_() { return new EntityArgument(false, true); } // players

    public static EntityArgument m_91460_() { return new EntityArgument(false, false); } // entities

    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { // getEntities
        List<? extends Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (entities.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return entities;
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { // getPlayers
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    /**
     * Reading goes through the simplified EntitySelector.read, so options are not checked at parse
     * time. Unlike the game's argument, no name or selector suggestions are offered, because
     * listSuggestions is not overridden.
     */
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = EntitySelector.read(reader);
        if (single && selector.getMaxResults() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one", reader);
        if (playersOnly && !selector.isPlayersOnly()) throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities", reader);
        return selector;
    }
}
