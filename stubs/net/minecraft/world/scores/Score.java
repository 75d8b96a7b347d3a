// Stand-in for net.minecraft.world.scores.Score: one holder's value in one objective.
package net.minecraft.world.scores;

public class Score {
    private final Scoreboard scoreboard;
    private final Objective objective;
    private final String owner;
    private int count;

    public Score(Scoreboard scoreboard, Objective objective, String owner) {
        this.scoreboard = scoreboard;
        this.objective = objective;
        this.owner = owner;
    }

    public int m_83400_() { return count; } // getScore
    /**
     * Only stores it, while the game's setter also reports the change to the scoreboard.
     */
    public void m_83402_(int score) { this.count = score; } // setScore
    public void m_83393_(int amount) { m_83402_(count + amount); } // add
    public void m_83394_() { m_83393_(1); } // increment
}
