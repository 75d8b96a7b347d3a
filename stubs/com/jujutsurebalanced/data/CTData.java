// Stand-in for the jujutsurebalanced mod's CTData: one cursed technique's settings (abilities and per-rank stats), kept as JSON, with only the accessors the culling mod reaches.
package com.jujutsurebalanced.data;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CTData {
    private final JsonObject json;
    private final List<AbilityData> abilities = new ArrayList<>();

    private CTData(JsonObject json) {
        this.json = json;
        if (json.has("abilities") && json.get("abilities").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("abilities"))
                abilities.add(AbilityData.fromJson(element.getAsJsonObject()));
        }
        json.remove("abilities");
    }

    public static CTData fromJson(JsonObject json) {
        return new CTData(json.deepCopy());
    }

    public JsonObject toJson() {
        JsonObject result = json.deepCopy();
        JsonArray array = new JsonArray();
        for (AbilityData ability : abilities)
            array.add(ability.toJson());
        result.add("abilities", array);
        return result;
    }

    public List<AbilityData> getAbilities() {
        return abilities;
    }

    public int getTechniqueNumber() {
        return json.has("techniqueNumber") ? json.get("techniqueNumber").getAsInt() : 0;
    }

    public boolean isEnabled() {
        return !json.has("enabled") || json.get("enabled").getAsBoolean();
    }

    public double getClashingPower() {
        return json.has("clashingPower") ? json.get("clashingPower").getAsDouble() : -1;
    }

    public boolean isBaseAttacksEnabled() {
        return !json.has("baseAttacksEnabled") || json.get("baseAttacksEnabled").getAsBoolean();
    }

    public void setBaseAttacksEnabled(boolean enabled) {
        json.addProperty("baseAttacksEnabled", enabled);
    }

    public double getBlackFlashChance() {
        return json.has("blackFlashChance") ? json.get("blackFlashChance").getAsDouble() : OverallConfigManager.getConfig().getDefaultBlackFlashChance();
    }

    public void setBlackFlashChance(double chance) {
        json.addProperty("blackFlashChance", chance);
    }

    private double forRank(String key, SorcererRank rank) {
        if (!json.has(key) || !json.get(key).isJsonObject())
            return 0;
        JsonObject byRank = json.getAsJsonObject(key);
        return byRank.has(rank.name()) ? byRank.get(rank.name()).getAsDouble() : 0;
    }

    private void setForRank(String key, SorcererRank rank, double value) {
        if (!json.has(key) || !json.get(key).isJsonObject())
            json.add(key, new JsonObject());
        json.getAsJsonObject(key).addProperty(rank.name(), value);
    }

    public double getCeMaxForRank(SorcererRank rank) {
        return forRank("ceMaxByRank", rank);
    }

    public void setCeMaxForRank(SorcererRank rank, double value) {
        setForRank("ceMaxByRank", rank, value);
    }

    public double getCeRegenForRank(SorcererRank rank) {
        return forRank("ceRegenByRank", rank);
    }

    public void setCeRegenForRank(SorcererRank rank, double value) {
        setForRank("ceRegenByRank", rank, value);
    }

    public double getDefenseForRank(SorcererRank rank) {
        return forRank("defenseByRank", rank);
    }

    public void setDefenseForRank(SorcererRank rank, double value) {
        setForRank("defenseByRank", rank, value);
    }

    public double getSpeedForRank(SorcererRank rank) {
        return forRank("speedByRank", rank);
    }

    public void setSpeedForRank(SorcererRank rank, double value) {
        setForRank("speedByRank", rank, value);
    }

    public double getDamageForRank(SorcererRank rank) {
        return forRank("damageByRank", rank);
    }

    public void setDamageForRank(SorcererRank rank, double value) {
        setForRank("damageByRank", rank, value);
    }
}
