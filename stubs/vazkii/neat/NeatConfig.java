// Stand-in for the neat mod's NeatConfig: only the config access (instance) and the draw switch the culling mod reaches.
package vazkii.neat;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings keeps every option in a public field that its getter returns unchanged, so values
 * change only by assignment; nothing here reads or writes a config file as Neat does.
 */
public class NeatConfig {
    public static ConfigAccess instance;
    public static boolean draw = true;

    public interface ConfigAccess {
        int maxDistance();

        int maxDistanceWithoutLineOfSight();

        boolean renderInF1();

        double heightAbove();

        boolean drawBackground();

        int plateSize();

        boolean showCurrentHP();

        boolean showMaxHP();

        boolean showPercentage();

        boolean showOnPlayers();

        boolean showFullHealth();

        boolean showOnlyFocused();

        int barHeight();

        List<String> blacklist();
    }

    // The settings kept in memory, with Neat's usual defaults.
    public static class Settings implements ConfigAccess {
        public int maxDistance = 24;
        public int maxDistanceWithoutLineOfSight = 8;
        public boolean renderInF1 = false;
        public double heightAbove = 0.6D;
        public boolean drawBackground = true;
        public int plateSize = 25;
        public boolean showCurrentHP = true;
        public boolean showMaxHP = true;
        public boolean showPercentage = true;
        public boolean showOnPlayers = true;
        public boolean showFullHealth = true;
        public boolean showOnlyFocused = false;
        public int barHeight = 6;
        public List<String> blacklist = new ArrayList<>(List.of("minecraft:shulker", "minecraft:armor_stand", "minecraft:cod",
                "minecraft:salmon", "minecraft:pufferfish", "minecraft:tropical_fish", "minecraft:tadpole"));

        public int maxDistance() { return maxDistance; }

        public int maxDistanceWithoutLineOfSight() { return maxDistanceWithoutLineOfSight; }

        public boolean renderInF1() { return renderInF1; }

        public double heightAbove() { return heightAbove; }

        public boolean drawBackground() { return drawBackground; }

        public int plateSize() { return plateSize; }

        public boolean showCurrentHP() { return showCurrentHP; }

        public boolean showMaxHP() { return showMaxHP; }

        public boolean showPercentage() { return showPercentage; }

        public boolean showOnPlayers() { return showOnPlayers; }

        public boolean showFullHealth() { return showFullHealth; }

        public boolean showOnlyFocused() { return showOnlyFocused; }

        public int barHeight() { return barHeight; }

        public List<String> blacklist() { return blacklist; }
    }
}
