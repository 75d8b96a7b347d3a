// Stand-in for the game/Forge class net.minecraft.world.scores.Scoreboard: only the members this mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> playerScores = new LinkedHashMap<>();
    private final Objective[] displayObjectives = new Objective[19];
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective m_83477_(String name) { return objectivesByName.get(name); } // getObjective
    public Collection<Objective> m_83466_() { return objectivesByName.values(); } // getObjectives

    public Objective m_83436_(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType) { // addObjective
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType);
        objectivesByName.put(name, objective);
        return objective;
    }

    public void m_83502_(Objective objective) { // removeObjective
        objectivesByName.remove(objective.m_83320_());
        for (int i = 0; i < displayObjectives.length; i++) {
            if (displayObjectives[i] == objective) displayObjectives[i] = null;
        }
        for (Map<Objective, Score> scores : playerScores.values()) scores.remove(objective);
    }

    public void m_7136_(int slot, Objective objective) { displayObjectives[slot] = objective; } // setDisplayObjective
    public Objective m_83416_(int slot) { return displayObjectives[slot]; } // getDisplayObjective

    public Score m_83471_(String owner, Objective objective) { // getOrCreatePlayerScore
        return playerScores.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(objective, o -> new Score(this, o, owner));
    }

    public Map<Objective, Score> m_83483_(String owner) { // getPlayerScores
        return playerScores.getOrDefault(owner, new LinkedHashMap<>());
    }

    public Collection<String> m_83462_() { return playerScores.keySet(); } // getTrackedPlayers

    public void m_83479_(String owner, Objective objective) { // resetPlayerScore
        if (objective == null) {
            playerScores.remove(owner);
            return;
        }
        Map<Objective, Score> scores = playerScores.get(owner);
        if (scores != null) {
            scores.remove(objective);
            if (scores.isEmpty()) playerScores.remove(owner);
        }
    }

    public PlayerTeam m_83489_(String name) { return teamsByName.get(name); } // getPlayerTeam
    public Collection<PlayerTeam> m_83491_() { return teamsByName.values(); } // getPlayerTeams

    public PlayerTeam m_83492_(String name) { // addPlayerTeam
        // Throws on a duplicate name here, while the game logs a warning and returns the existing
        // team.
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public void m_83475_(PlayerTeam team) { // removePlayerTeam
        teamsByName.remove(team.m_5758_());
        for (String player : team.m_6809_()) teamsByPlayer.remove(player);
    }

    public boolean m_6546_(String player, PlayerTeam team) { // addPlayerToTeam
        if (m_83500_(player) != null) m_83495_(player);
        teamsByPlayer.put(player, team);
        return team.m_6809_().add(player);
    }

    public boolean m_83495_(String player) { // removePlayerFromTeam
        PlayerTeam team = m_83500_(player);
        if (team == null) return false;
        m_6519_(player, team);
        return true;
    }

    public void m_6519_(String player, PlayerTeam team) { // removePlayerFromTeam
        if (m_83500_(player) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        teamsByPlayer.remove(player);
        team.m_6809_().remove(player);
    }

    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); } // getPlayersTeam
}
