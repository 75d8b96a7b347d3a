// Stand-in for the jujutsurebalanced mod's OverallConfigManager: the overall settings the culling mod reads, through gson from config/jujutsurebalanced/overall.json when present.
package com.jujutsurebalanced.data;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import net.minecraftforge.fml.loading.FMLPaths;

public class OverallConfigManager {
    private static OverallConfig config;

    public static synchronized OverallConfig getConfig() {
        if (config == null) {
            Path file = FMLPaths.CONFIGDIR.get().resolve("jujutsurebalanced").resolve("overall.json");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    config = new Gson().fromJson(reader, OverallConfig.class);
                } catch (Exception exception) {
                    System.err.println("[jujutsurebalanced] Could not read " + file + ": " + exception);
                }
            }
            if (config == null)
                config = new OverallConfig();
        }
        return config;
    }

    public static class OverallConfig {
        public double defaultBlackFlashChance = 0.1D;
        public boolean levelingEnabled = false;
        public List<Integer> almManagedTechniques = new ArrayList<>();

        public double getDefaultBlackFlashChance() {
            return defaultBlackFlashChance;
        }

        public boolean isLevelingEnabled() {
            return levelingEnabled;
        }

        public List<Integer> getAlmManagedTechniques() {
            return almManagedTechniques;
        }
    }
}
