/*
 * Registers an operator command that forces four keys in the tracker mod's server TOML config to
 * fixed values, then asks that mod to reload. The config is searched in the world's serverconfig
 * folder before the global config folder, with the current file name tried before the legacy one.
 * The file is edited line by line and other lines are left as they are. It is rewritten only when
 * something changed: first a backup copy is made, then a temporary file is moved over the
 * original. Any failure removes the temporary file and reports the error.
 */
package net.mcreator.culling;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerTrackerFixCommand {
    private static final String CURRENT_CONFIG_FILE = "playerlocatorplusreforged-server.toml";
    private static final String LEGACY_CONFIG_FILE = "playerlocatorplus-server.toml";
    /**
     * The backup and temporary files sit beside the config, named by appending these suffixes;
     * each changing run overwrites the previous backup.
     */
    private static final String BACKUP_SUFFIX = ".before_culling.bak";
    private static final String TEMPORARY_SUFFIX = ".culling.tmp";

    private PlayerTrackerFixCommand() {
    }

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // Needs permission level 2; the command result is 1 on success and 0 on failure.
        event.getDispatcher().register(Commands.m_82127_("playerTrackerfix")
                .requires(source -> source.m_6761_(2))
                .executes(context -> applyFix(context.getSource())));
    }

    private static int applyFix(CommandSourceStack source) {
        // Without the mod loaded there is nothing to edit and no reload command to run.
        if (!ModList.get().isLoaded("playerlocatorplusreforged")) {
            source.m_81352_(Component.m_237113_("Player Locator Plus Reforged is not loaded."));
            return 0;
        }

        Path config = findConfig(source.m_81377_());
        if (config == null) {
            source.m_81352_(Component.m_237113_("Could not find the Player Locator Plus Reforged server config. "
                    + "Start the world once so Forge can create it, then run this command again."));
            return 0;
        }

        Path backup = config.resolveSibling(config.getFileName() + BACKUP_SUFFIX);
        Path temporary = config.resolveSibling(config.getFileName() + TEMPORARY_SUFFIX);

        try {
            List<String> originalLines = Files.readAllLines(config, StandardCharsets.UTF_8);
            List<String> updatedLines = new ArrayList<>(originalLines.size());
            Set<String> foundSettings = new HashSet<>();

            // Every line whose key matches is rewritten, so duplicate keys are all changed.
            for (String line : originalLines) {
                String setting = getSettingName(line);
                if ("enabled".equals(setting)) {
                    updatedLines.add(replaceValue(line, "enabled", "true"));
                    foundSettings.add(setting);
                } else if ("sendServerConfig".equals(setting)) {
                    updatedLines.add(replaceValue(line, "sendServerConfig", "true"));
                    foundSettings.add(setting);
                } else if ("maxDistance".equals(setting)) {
                    updatedLines.add(replaceValue(line, "maxDistance", "100"));
                    foundSettings.add(setting);
                } else if ("sneakingHides".equals(setting)) {
                    updatedLines.add(replaceValue(line, "sneakingHides", "false"));
                    foundSettings.add(setting);
                } else {
                    updatedLines.add(line);
                }
            }

            // All four keys must be present, or nothing is written; this avoids leaving a partly
            // fixed file.
            if (!foundSettings.contains("enabled")
                    || !foundSettings.contains("sendServerConfig")
                    || !foundSettings.contains("maxDistance")
                    || !foundSettings.contains("sneakingHides")) {
                source.m_81352_(Component.m_237113_(
                        "The installed tracker config is missing one of these settings: enabled, sendServerConfig, maxDistance, or sneakingHides. "
                                + "No changes were written. Config: " + config.toAbsolutePath()));
                return 0;
            }

            // The lines are compared after normalization by replaceValue, so a key with the right
            // value but different spacing still counts as changed: "maxDistance=100" becomes
            // "maxDistance = 100".
            boolean changed = !updatedLines.equals(originalLines);
            if (changed) {
                // The original is copied before anything is written, so it survives a failed write
                // or move.
                Files.copy(config, backup, StandardCopyOption.REPLACE_EXISTING);
                Files.write(
                        temporary,
                        updatedLines,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                moveIntoPlace(temporary, config);
            }

            // The reload runs at permission 4 with output suppressed; a result above 0 is treated
            // as success.
            int reloadResult = source.m_81377_().m_129892_()
                    .m_230957_(source.m_81325_(4).m_81324_(), "plp reload");
            if (reloadResult > 0) {
                source.m_288197_(
                        () -> Component.m_237113_(changed
                                ? "Player tracker fixed and reloaded: 100-block range, server config enabled, and sneaking no longer hides players."
                                : "Player tracker settings were already fixed and have been reloaded.")
                                .m_130940_(ChatFormatting.GREEN),
                        true);
            } else {
                source.m_288197_(
                        () -> Component.m_237113_(
                                        "Player tracker config was fixed on disk, but /plp reload did not report success. Restart the world once to load it.")
                                .m_130940_(ChatFormatting.YELLOW),
                        true);
            }
            // Returns 1 even when the reload did not succeed, because the file on disk was
            // updated.
            return 1;
        } catch (Exception exception) {
            // Cleanup is best effort, and a failure to delete is ignored so that the original
            // error gets reported. The config itself is only replaced by the final move.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
            source.m_81352_(Component.m_237113_("Could not update the tracker config: " + exception.getMessage()));
            return 0;
        }
    }

    private static Path findConfig(MinecraftServer server) {
        // Earlier candidates win, so a per-world config takes precedence over the global one.
        Path worldServerConfig = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig");
        Path globalConfig = FMLPaths.CONFIGDIR.get();
        Path[] candidates = {
                worldServerConfig.resolve(CURRENT_CONFIG_FILE),
                globalConfig.resolve(CURRENT_CONFIG_FILE),
                worldServerConfig.resolve(LEGACY_CONFIG_FILE),
                globalConfig.resolve(LEGACY_CONFIG_FILE)
        };

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Blank lines, comment lines and lines without '=' yield an empty name, which matches none of
     * the four keys. Otherwise the name is the trimmed text before the first '=', e.g. "
     * maxDistance = 50" → "maxDistance".
     */
    private static String getSettingName(String line) {
        String trimmed = line.stripLeading();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return "";
        }
        int equals = trimmed.indexOf('=');
        if (equals < 0) {
            return "";
        }
        return trimmed.substring(0, equals).trim();
    }

    /**
     * Keeps the leading indentation and everything from the first '#' as a trailing comment.
     * Example: "  maxDistance = 50 # range" → "  maxDistance = 100 # range".
     */
    private static String replaceValue(String originalLine, String setting, String value) {
        int contentStart = originalLine.length() - originalLine.stripLeading().length();
        String indentation = originalLine.substring(0, contentStart);
        int commentStart = originalLine.indexOf('#');
        String comment = commentStart >= 0 ? " " + originalLine.substring(commentStart).trim() : "";
        return indentation + setting + " = " + value + comment;
    }

    /**
     * An atomic replace means readers never see a half-written file. When the file system rejects
     * atomic moves, it falls back to a plain replacing move.
     */
    private static void moveIntoPlace(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
