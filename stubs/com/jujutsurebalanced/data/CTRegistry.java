// Stand-in for the jujutsurebalanced mod's CTRegistry: the native ability templates per technique and select index, as the culling mod reaches them.
package com.jujutsurebalanced.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CTRegistry {
    // Select indexes 0..20 of each technique, as jujutsucraft numbers its skills (technique * 100 + index).
    public static final int SELECT_COUNT = 21;
    private static final Map<Integer, Map<Integer, AbilityData>> NATIVE = new HashMap<>();

    public static synchronized Map<Integer, AbilityData> getNativeAbilities(int technique) {
        return NATIVE.computeIfAbsent(technique, t -> {
            Map<Integer, AbilityData> abilities = new LinkedHashMap<>();
            for (int select = 0; select < SELECT_COUNT; select++) {
                int skillId = t * 100 + select;
                abilities.put(select, new AbilityData(skillId, "Skill " + skillId, 0));
            }
            return abilities;
        });
    }

    public static AbilityData getNativeAbilityByTechnique(int technique, int select) {
        return getNativeAbilities(technique).get(select);
    }
}
