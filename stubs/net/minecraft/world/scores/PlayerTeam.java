// Stand-in for the game/Forge class net.minecraft.world.scores.PlayerTeam: only the members this mod calls.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.m_237119_();
    private Component playerSuffix = Component.m_237119_();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    /**
     * Starts null here, while the game's team starts with ChatFormatting.RESET, so m_7414_ can
     * return null.
     */
    private ChatFormatting color;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    public String m_5758_() { return name; } // getName
    public Component m_83364_() { return displayName; } // getDisplayName
    /**
     * Setters here only assign, while the game's setters also tell the scoreboard that the team
     * changed.
     */
    public void m_83353_(Component name) { this.displayName = name; } // setDisplayName
    public Component m_83370_() { return playerPrefix; } // getPlayerPrefix
    public void m_83360_(Component prefix) { this.playerPrefix = prefix == null ? Component.m_237119_() : prefix; } // setPlayerPrefix
    public Component m_83371_() { return playerSuffix; } // getPlayerSuffix
    public void m_83365_(Component suffix) { this.playerSuffix = suffix == null ? Component.m_237119_() : suffix; } // setPlayerSuffix
    public Collection<String> m_6809_() { return players; } // getPlayers
    public boolean m_6260_() { return allowFriendlyFire; } // isAllowFriendlyFire
    public void m_83355_(boolean allow) { this.allowFriendlyFire = allow; } // setAllowFriendlyFire
    public boolean m_6259_() { return seeFriendlyInvisibles; } // canSeeFriendlyInvisibles
    public void m_83362_(boolean see) { this.seeFriendlyInvisibles = see; } // setSeeFriendlyInvisibles
    public Visibility m_7470_() { return nameTagVisibility; } // getNameTagVisibility
    public void m_83346_(Visibility visibility) { this.nameTagVisibility = visibility; } // setNameTagVisibility
    public ChatFormatting m_7414_() { return color; } // getColor
    public void m_83351_(ChatFormatting color) { this.color = color; } // setColor
}
