// Stand-in for the game/Forge class net.minecraft.advancements.Advancement: only the members this mod calls.
package net.minecraft.advancements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final Map<String, Criterion> criteria;

    public Advancement(ResourceLocation id, Map<String, Criterion> criteria) {
        this.id = id;
        this.criteria = Collections.unmodifiableMap(new LinkedHashMap<>(criteria));
    }

    /** Host shorthand: an advancement with the named criteria. */
    public static Advancement of(ResourceLocation id, String... criteria) { // host
        Map<String, Criterion> map = new LinkedHashMap<>();
        for (String name : criteria) map.put(name, new Criterion());
        return new Advancement(id, map);
    }

    public ResourceLocation m_138327_() { return id; } // getId

    public Map<String, Criterion> m_138325_() { return criteria; } // getCriteria

    public String[][] m_138329_() { // getRequirements: every criterion is needed
        String[][] requirements = new String[criteria.size()][];
        int i = 0;
        for (String name : criteria.keySet()) requirements[i++] = new String[] {name};
        return requirements;
    }

    public String toString() { return "Advancement{" + id + "}"; }
}
