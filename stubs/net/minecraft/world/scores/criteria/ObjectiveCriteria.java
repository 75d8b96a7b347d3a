// Stand-in for the game/Forge class net.minecraft.world.scores.criteria.ObjectiveCriteria: only the members this mod calls.
package net.minecraft.world.scores.criteria;

import java.util.HashMap;
import java.util.Map;

public class ObjectiveCriteria {
    private static final Map<String, ObjectiveCriteria> CRITERIA = new HashMap<>();

    public static final ObjectiveCriteria f_83588_ = new ObjectiveCriteria("dummy", false); // DUMMY

    public enum RenderType { INTEGER, HEARTS }

    private final String name;
    private final boolean readOnly;

    protected ObjectiveCriteria(String name, boolean readOnly) {
        this.name = name;
        this.readOnly = readOnly;
        CRITERIA.put(name, this);
    }

    /**
     * Null when unknown, while the game returns an Optional and also parses statistic criteria.
     */
    public static ObjectiveCriteria byName(String name) { return CRITERIA.get(name); } // host

    public String m_83620_() { return name; } // getName
}
