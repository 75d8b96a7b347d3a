// Stand-in for the playerlocatorplusreforged mod: only what the culling mod reaches (its mod id, its server config file
// <world>/serverconfig/playerlocatorplusreforged-server.toml, written when the server starts if absent, and /plp reload).
package com.playerlocatorplusreforged;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("playerlocatorplusreforged")
@Mod.EventBusSubscriber
public class PlayerLocatorPlusReforged {
    public static final String CONFIG_FILE = "playerlocatorplusreforged-server.toml";
    // The server settings last loaded from the config file.
    public static final Map<String, String> SETTINGS = new LinkedHashMap<>();

    public PlayerLocatorPlusReforged() {
    }

    static Path configFile(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve(CONFIG_FILE);
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        Path file = configFile(event.getServer());
        try {
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(file.getParent());
                Files.write(file, List.of("[general]", "\tenabled = true", "\tsendServerConfig = false", "\tmaxDistance = 1000",
                        "\tsneakingHides = true"), StandardCharsets.UTF_8);
            }
            load(file);
        } catch (IOException exception) {
            System.err.println("[playerlocatorplusreforged] Could not write " + file + ": " + exception);
        }
    }

    static void load(Path file) throws IOException {
        SETTINGS.clear();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            int equals = trimmed.indexOf('=');
            if (trimmed.startsWith("#") || trimmed.startsWith("[") || equals < 0)
                continue;
            SETTINGS.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
        }
    }

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("plp").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("reload").executes(arguments -> {
                    try {
                        load(configFile(arguments.getSource().m_81377_()));
                        return 1;
                    } catch (IOException exception) {
                        return 0;
                    }
                })));
    }
}
