// Stand-in for the game/Forge class net.minecraft.world.level.GameRules: only the members this mod calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true)); // RULE_MOBGRIEFING
    public static final Key<BooleanValue> f_46134_ = m_46189_("doMobSpawning", Category.SPAWNING, BooleanValue.m_46250_(true)); // RULE_DOMOBSPAWNING
    public static final Key<BooleanValue> f_46156_ = m_46189_("doImmediateRespawn", Category.PLAYER, BooleanValue.m_46250_(false)); // RULE_DO_IMMEDIATE_RESPAWN
    static {
        // further game rules the mod sets by the gamerule command
        m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));
        m_46189_("showDeathMessages", Category.CHAT, BooleanValue.m_46250_(true));
        m_46189_("doTileDrops", Category.DROPS, BooleanValue.m_46250_(true));
        m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));
        m_46189_("announceAdvancements", Category.CHAT, BooleanValue.m_46250_(true));
    }

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    /**
     * The game throws on a second registration of the same name, but this adds another rule;
     * getRule by name then finds the first one.
     */
    public static synchronized <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) { // register
        Key<T> key = new Key<>(name, category);
        TYPES.put(key, type);
        return key;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T m_46170_(Key<T> key) { // getRule
        return (T) rules.computeIfAbsent(key, k -> TYPES.get(k).factory.get());
    }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); } // getInt

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Value<?> getRule(String name) { // host: the rule of this name, null if none is registered
        for (Key<?> key : TYPES.keySet())
            if (key.m_46328_().equals(name)) return m_46170_((Key) key);
        return null;
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    /**
     * Keys compare by identity here; the game's Key counts two keys with the same id as equal.
     */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String m_46328_() { return id; } // getId

        @Override
        public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        public Type(Supplier<T> factory) { // host
            this.factory = factory;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract boolean set(String text); // host: the gamerule command's value; false if it does not parse

        public abstract String toString();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> m_46250_(boolean defaultValue) { // create
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean m_46223_() { return value; } // get
        /**
         * The server argument is ignored; the game's setter also runs the rule's change callback
         * with it.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; } // set

        public boolean set(String text) {
            if (!text.equals("true") && !text.equals("false")) return false;
            value = Boolean.parseBoolean(text);
            return true;
        }

        public String toString() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> m_46312_(int defaultValue) { // create
            return new Type<>(() -> new IntegerValue(defaultValue));
        }

        public int m_46288_() { return value; } // get

        public boolean set(String text) {
            try {
                value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        public String toString() { return Integer.toString(value); }
    }
}
