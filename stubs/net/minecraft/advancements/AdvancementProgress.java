// Stand-in for the game/Forge class net.minecraft.advancements.AdvancementProgress: only the members this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Which criteria of one advancement a player has; update() must be called with the advancement first. */
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();
    private String[][] requirements = new String[0][];

    public AdvancementProgress() {
    }

    public void m_8198_(Map<String, Criterion> advancementCriteria, String[][] requirements) { // update
        criteria.keySet().retainAll(advancementCriteria.keySet());
        for (String name : advancementCriteria.keySet()) criteria.putIfAbsent(name, false);
        this.requirements = requirements;
    }

    public boolean m_8193_() { // isDone: each requirement has one obtained criterion
        if (requirements.length == 0) return false;
        for (String[] requirement : requirements) {
            boolean met = false;
            for (String name : requirement) if (Boolean.TRUE.equals(criteria.get(name))) met = true;
            if (!met) return false;
        }
        return true;
    }

    public boolean m_8206_() { return criteria.containsValue(true); } // hasProgress

    public boolean m_8196_(String criterion) { // grantProgress
        Boolean obtained = criteria.get(criterion);
        if (obtained == null || obtained) return false;
        criteria.put(criterion, true);
        return true;
    }

    public boolean m_8209_(String criterion) { // revokeProgress
        Boolean obtained = criteria.get(criterion);
        if (obtained == null || !obtained) return false;
        criteria.put(criterion, false);
        return true;
    }

    public Iterable<String> m_8219_() { return names(false); } // getRemainingCriteria

    public Iterable<String> m_8220_() { return names(true); } // getCompletedCriteria

    private List<String> names(boolean obtained) {
        List<String> names = new ArrayList<>();
        criteria.forEach((name, value) -> { if (value == obtained) names.add(name); });
        return names;
    }
}
