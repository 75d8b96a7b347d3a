// Stand-in for the jujutsurebalanced mod's CTConfigManager: the configured technique data, read through gson from
// config/jujutsurebalanced/ct_<number>.json when present, else built from the native templates.
package com.jujutsurebalanced.data;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraftforge.fml.loading.FMLPaths;

public class CTConfigManager {
    private static final Map<Integer, CTData> CONFIGURED = new HashMap<>();
    // Default per-rank stats, lowest rank first (SorcererRank order).
    private static final double[] CE_MAX = {800, 1000, 1600, 2000, 2900, 4000, 5000};
    private static final double[] CE_REGEN = {0.0, 0.0, 0.0, 0.1, 0.2, 0.3, 0.5};

    public static synchronized CTData getCtByTechniqueNumber(int technique) {
        return CONFIGURED.computeIfAbsent(technique, CTConfigManager::load);
    }

    private static CTData load(int technique) {
        Path file = FMLPaths.CONFIGDIR.get().resolve("jujutsurebalanced").resolve("ct_" + technique + ".json");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                return CTData.fromJson(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception exception) {
                System.err.println("[jujutsurebalanced] Could not read " + file + ": " + exception);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("techniqueNumber", technique);
        json.addProperty("enabled", true);
        JsonArray abilities = new JsonArray();
        for (AbilityData ability : CTRegistry.getNativeAbilities(technique).values())
            abilities.add(ability.toJson());
        json.add("abilities", abilities);
        JsonObject ceMax = new JsonObject(), ceRegen = new JsonObject(), defense = new JsonObject(), speed = new JsonObject(), damage = new JsonObject();
        for (SorcererRank rank : SorcererRank.values()) {
            ceMax.addProperty(rank.name(), CE_MAX[rank.ordinal()]);
            ceRegen.addProperty(rank.name(), CE_REGEN[rank.ordinal()]);
            defense.addProperty(rank.name(), 1.0D);
            speed.addProperty(rank.name(), 1.0D);
            damage.addProperty(rank.name(), 1.0D);
        }
        json.add("ceMaxByRank", ceMax);
        json.add("ceRegenByRank", ceRegen);
        json.add("defenseByRank", defense);
        json.add("speedByRank", speed);
        json.add("damageByRank", damage);
        json.addProperty("clashingPower", -1.0D);
        return CTData.fromJson(json);
    }

    // Gives every ability without an ability id its skill id as the id.
    public static CTData normalizeOverrideAbilityIds(CTData data) {
        if (data == null)
            return null;
        for (AbilityData ability : data.getAbilities()) {
            if (!ability.toJson().has("abilityId"))
                ability.setAbilityId(ability.getSkillId());
        }
        return data;
    }
}
