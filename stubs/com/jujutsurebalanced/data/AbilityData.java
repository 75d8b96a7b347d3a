// Stand-in for the jujutsurebalanced mod's AbilityData: one ability of a cursed technique, kept as its JSON object, with only the accessors the culling mod reaches.
package com.jujutsurebalanced.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AbilityData {
    private final JsonObject json;

    public AbilityData(int skillId, String name, double cost) {
        this.json = new JsonObject();
        json.addProperty("abilityId", skillId);
        json.addProperty("skillId", skillId);
        json.addProperty("name", name);
        json.addProperty("cost", cost);
        json.addProperty("cooldownTicks", 0);
        json.addProperty("chargeTimeMultiplier", 1.0D);
        json.addProperty("enabled", true);
        json.addProperty("physical", false);
    }

    private AbilityData(JsonObject json) {
        this.json = json;
    }

    public static AbilityData fromJson(JsonObject json) {
        return new AbilityData(json.deepCopy());
    }

    public JsonObject toJson() {
        return json.deepCopy();
    }

    private int intValue(String key, int fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
    }

    private double doubleValue(String key, double fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsDouble() : fallback;
    }

    private boolean booleanValue(String key, boolean fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback;
    }

    public int getAbilityId() {
        return intValue("abilityId", getSkillId());
    }

    public void setAbilityId(int abilityId) {
        json.addProperty("abilityId", abilityId);
    }

    public int getSkillId() {
        return intValue("skillId", 0);
    }

    public String getName() {
        return json.has("name") ? json.get("name").getAsString() : "";
    }

    public double getCost() {
        return doubleValue("cost", 0);
    }

    public int getCooldownTicks() {
        return intValue("cooldownTicks", 0);
    }

    public void setCooldownTicks(int ticks) {
        json.addProperty("cooldownTicks", ticks);
    }

    public boolean isEnabled() {
        return booleanValue("enabled", true);
    }

    public void setEnabled(boolean enabled) {
        json.addProperty("enabled", enabled);
    }

    public boolean isPhysical() {
        return booleanValue("physical", false);
    }

    public void setPhysical(boolean physical) {
        json.addProperty("physical", physical);
    }

    // The select index within a technique: skillId packs technique * 100 + index.
    public int getSelectIndex(int technique) {
        return getSkillId() - technique * 100;
    }

    public boolean hasShiftVariant() {
        return json.has("shiftVariant") && json.get("shiftVariant").isJsonObject();
    }

    public boolean isShiftPhysical() {
        return hasShiftVariant() && json.getAsJsonObject("shiftVariant").has("physical")
                && json.getAsJsonObject("shiftVariant").get("physical").getAsBoolean();
    }

    public double getChargeTimeMultiplier() {
        return doubleValue("chargeTimeMultiplier", 1.0D);
    }

    public void setChargeTimeMultiplier(double multiplier) {
        json.addProperty("chargeTimeMultiplier", multiplier);
    }

    public double getShiftChargeTimeMultiplier() {
        if (!hasShiftVariant())
            return 1.0D;
        JsonObject shift = json.getAsJsonObject("shiftVariant");
        return shift.has("chargeTimeMultiplier") ? shift.get("chargeTimeMultiplier").getAsDouble() : 1.0D;
    }

    public void setShiftChargeTimeMultiplier(double multiplier) {
        if (!hasShiftVariant())
            json.add("shiftVariant", new JsonObject());
        json.getAsJsonObject("shiftVariant").addProperty("chargeTimeMultiplier", multiplier);
    }

    public String getRequiredAdvancement() {
        return json.has("requiredAdvancement") && !json.get("requiredAdvancement").isJsonNull() ? json.get("requiredAdvancement").getAsString() : "";
    }

    public void setRequiredAdvancement(String advancement) {
        json.addProperty("requiredAdvancement", advancement);
    }

    public Collection<AbilityRestriction> getRestrictions() {
        List<AbilityRestriction> result = new ArrayList<>();
        if (json.has("restrictions") && json.get("restrictions").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("restrictions"))
                result.add(AbilityRestriction.valueOf(element.getAsString()));
        }
        return result;
    }

    public void setRestrictions(Collection<AbilityRestriction> restrictions) {
        JsonArray array = new JsonArray();
        for (AbilityRestriction restriction : restrictions)
            array.add(restriction.name());
        if (array.size() == 0)
            json.remove("restrictions");
        else
            json.add("restrictions", array);
    }

    public void addRestriction(AbilityRestriction restriction) {
        Collection<AbilityRestriction> restrictions = getRestrictions();
        if (!restrictions.contains(restriction)) {
            restrictions.add(restriction);
            setRestrictions(restrictions);
        }
    }
}
