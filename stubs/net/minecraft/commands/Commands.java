// Stand-in for the game/Forge class net.minecraft.commands.Commands: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only these command trees are registered. The game's dispatcher also holds the rest of its
     * built-in commands, so any other command fails to parse here.
     */
    public Commands() {
        AdvancementCommands.register(dispatcher);
        ClearInventoryCommands.register(dispatcher);
        EffectCommands.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        GameModeCommand.register(dispatcher);
        GameRuleCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        PlaySoundCommand.register(dispatcher);
        ScoreboardCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
        SpreadPlayersCommand.register(dispatcher);
        StopSoundCommand.register(dispatcher);
        TeamCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        TellRawCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        TitleCommand.register(dispatcher);
        WorldBorderCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; } // getDispatcher

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { // literal
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    public int m_230957_(CommandSourceStack source, String command) { // performPrefixedCommand
        command = command.startsWith("/") ? command.substring(1) : command;
        return m_242611_(dispatcher.parse(command, source), command);
    }

    public int m_242611_(ParseResults<CommandSourceStack> parse, String command) { // performCommand
        CommandSourceStack source = parse.getContext().getSource();
        try {
            CommandEvent event = new CommandEvent(parse);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.getException() instanceof Exception exception) throw exception;
                return 1;
            }
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            LOGGER.info("Command '{}' from {} failed: {}", command, source.m_81368_(), e.getRawMessage());
            source.m_81352_(Component.m_237113_(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                String before = e.getInput().substring(Math.max(0, cursor - 10), cursor);
                // The marker here is plain literal text. The game underlines the rest of the input
                // and uses a translated, styled marker.
                source.m_81352_(Component.m_237113_((cursor > 10 ? "..." : "") + before + e.getInput().substring(cursor) + "<--[HERE]"));
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }
}
