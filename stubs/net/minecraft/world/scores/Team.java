// Stand-in for the game/Forge class net.minecraft.world.scores.Team: only the members this mod calls.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;

import java.util.Collection;

public abstract class Team {
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    public boolean m_83536_(Team other) { return other != null && this == other; } // isAlliedTo

    public abstract String m_5758_(); // getName

    public abstract boolean m_6260_(); // isAllowFriendlyFire

    public abstract Visibility m_7470_(); // getNameTagVisibility

    public abstract ChatFormatting m_7414_(); // getColor

    public abstract Collection<String> m_6809_(); // getPlayers
}
