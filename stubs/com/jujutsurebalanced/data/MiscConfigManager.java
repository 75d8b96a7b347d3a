// Stand-in for the jujutsurebalanced mod's MiscConfigManager: the misc settings the culling mod reads, through gson from config/jujutsurebalanced/misc.json when present.
package com.jujutsurebalanced.data;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;

import net.minecraftforge.fml.loading.FMLPaths;

public class MiscConfigManager {
    private static MiscConfig config;

    public static synchronized MiscConfig getConfig() {
        if (config == null) {
            Path file = FMLPaths.CONFIGDIR.get().resolve("jujutsurebalanced").resolve("misc.json");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    config = new Gson().fromJson(reader, MiscConfig.class);
                } catch (Exception exception) {
                    System.err.println("[jujutsurebalanced] Could not read " + file + ": " + exception);
                }
            }
            if (config == null)
                config = new MiscConfig();
        }
        return config;
    }

    public static class MiscConfig {
        public double reverseCursedTechniqueCost = 10.0D;
        public double sukunaFingerCePerFinger = 100.0D;

        public double getReverseCursedTechniqueCost() {
            return reverseCursedTechniqueCost;
        }

        public double getSukunaFingerCePerFinger() {
            return sukunaFingerCePerFinger;
        }
    }
}
