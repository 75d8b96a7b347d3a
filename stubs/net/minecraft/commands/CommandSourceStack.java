// Stand-in for the game/Forge class net.minecraft.commands.CommandSourceStack: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                                 String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /**
     * Unlike the game, this always builds a new stack, as do the position, permission and level
     * copies below. The game hands back the same stack when the entity, position, permission level
     * or level given is the one already held.
     */
    public CommandSourceStack m_81329_(Entity entity) { // withEntity
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, entity.m_7755_().getString(),
                entity.m_5446_(), server, entity, silent);
    }

    public CommandSourceStack m_81348_(Vec3 position) { // withPosition
        return new CommandSourceStack(source, position, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack m_81324_() { // withSuppressedOutput
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    public CommandSourceStack withSuppressedOutput() { return m_81324_(); }

    public CommandSourceStack m_81325_(int permissionLevel) { // withPermission
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack m_81327_(ServerLevel level) { // withLevel
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; } // hasPermission
    public int getPermissionLevel() { return permissionLevel; } // host
    public boolean isSilent() { return silent; } // host
    public CommandSource getSource() { return source; } // host

    public Vec3 m_81371_() { return worldPosition; } // getPosition
    public ServerLevel m_81372_() { return level; } // getLevel
    public net.minecraft.world.level.Level getUnsidedLevel() { return level; }
    public String m_81368_() { return textName; } // getTextName
    public MinecraftServer m_81377_() { return server; } // getServer
    public Entity m_81373_() { return entity; } // getEntity

    public Entity m_81374_() throws CommandSyntaxException { // getEntityOrException
        if (entity == null) throw new CommandSyntaxException("An entity is required to run this command here");
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * The game also checks game rules here: sendCommandFeedback before telling other operators and
     * logAdminCommands before telling the console. It also builds the notice from its translated
     * admin message, where this stub uses literal text and no rules.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { // sendSuccess
        boolean toSource = source.m_6999_() && !silent;
        boolean toAdmins = allowLogging && source.m_6102_() && !silent;
        if (!toSource && !toAdmins) return;
        Component text = message.get();
        if (toSource) source.m_213846_(text);
        if (toAdmins && server != null && server.m_6846_() != null) {
            Component notice = Component.m_237113_("[" + textName + ": " + text.getString() + "]").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            if (source != server) server.m_213846_(notice);
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player != source && server.m_6846_().m_11303_(player.m_36316_())) player.m_213846_(notice);
            }
        }
    }

    public void m_81352_(Component message) { // sendFailure
        if (source.m_7028_() && !silent) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

}
