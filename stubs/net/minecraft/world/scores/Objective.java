// Stand-in for the game/Forge class net.minecraft.world.scores.Objective: only the members this mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private ObjectiveCriteria.RenderType renderType;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
    }

    public String m_83320_() { return name; } // getName
    public ObjectiveCriteria m_83321_() { return criteria; } // getCriteria
    public Component m_83322_() { return displayName; } // getDisplayName
    public ObjectiveCriteria.RenderType m_83324_() { return renderType; } // getRenderType
}
