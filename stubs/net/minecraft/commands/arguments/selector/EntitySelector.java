// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector: a player name or an @-selector, resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EntitySelector {
    private static final Random RANDOM = new Random();

    private final String playerName;
    private final char kind;
    private final Map<String, String> options;

    private EntitySelector(String playerName, char kind, Map<String, String> options) {
        this.playerName = playerName;
        this.kind = kind;
        this.options = options;
    }

    public static EntitySelector read(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw new CommandSyntaxException("Expected entity", reader);
        if (reader.peek() != '@') {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            // UUIDs are longer than 16 characters and so are rejected here, though the game
            // accepts a UUID in place of a name.
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Invalid name or UUID", reader);
            }
            return new EntitySelector(name, 'n', Map.of());
        }
        reader.skip();
        if (!reader.canRead() || "parse".indexOf(reader.peek()) < 0) throw new CommandSyntaxException("Unknown selector type", reader);
        char kind = reader.read();
        Map<String, String> options = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int start = reader.getCursor();
                while (reader.canRead() && reader.peek() != '=') reader.skip();
                String key = reader.getString().substring(start, reader.getCursor()).trim();
                if (!reader.canRead()) throw new CommandSyntaxException("Expected value for option '" + key + "'", reader);
                reader.skip();
                reader.skipWhitespace();
                String value = reader.canRead() && reader.peek() == '"' ? reader.readQuotedString() : readOptionValue(reader);
                options.put(key, value.trim());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw new CommandSyntaxException("Expected end of options", reader);
            reader.skip();
        }
        return new EntitySelector(null, kind, options);
    }

    private static String readOptionValue(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    public int getMaxResults() {
        // The game checks that a limit is a valid positive number when the selector is parsed.
        // Here a non-numeric limit is only met at this point and throws NumberFormatException.
        if (kind == 'n' || kind == 's' || kind == 'p' || kind == 'r') return options.containsKey("limit") ? Integer.parseInt(options.get("limit")) : 1;
        return options.containsKey("limit") ? Integer.parseInt(options.get("limit")) : Integer.MAX_VALUE;
    }

    public boolean isPlayersOnly() {
        return kind != 'e' || "player".equals(options.get("type"));
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /**
     * The game requires permission level 2 to use an @-selector and throws otherwise. No such
     * check is made here.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        if (kind == 'n') {
            ServerPlayer player = server.m_6846_().m_11255_(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (kind == 's') {
            Entity self = source.m_81373_();
            return self != null && matches(self, source) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        // The game searches only the source's level when a distance option is given. This walks
        // every level and measures distance from the source position regardless of level.
        if (kind == 'e') {
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (entity.m_6084_() && matches(entity, source)) found.add(entity);
                }
            }
        } else {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if ((kind == 'a' || player.m_6084_()) && matches(player, source)) found.add(player);
            }
        }
        Vec3 origin = source.m_81371_();
        String sort = options.getOrDefault("sort", kind == 'p' ? "nearest" : kind == 'r' ? "random" : "arbitrary");
        if (sort.equals("nearest")) found.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(origin)));
        if (sort.equals("furthest")) found.sort(Comparator.comparingDouble(e -> -e.m_20182_().m_82557_(origin)));
        if (sort.equals("random")) Collections.shuffle(found, RANDOM);
        int limit = getMaxResults();
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    private boolean matches(Entity entity, CommandSourceStack source) {
        for (Map.Entry<String, String> option : options.entrySet()) {
            String value = option.getValue();
            boolean negate = value.startsWith("!");
            if (negate) value = value.substring(1);
            boolean ok;
            switch (option.getKey()) {
                case "name" -> ok = entity.m_7755_().getString().equals(value);
                case "tag" -> ok = value.isEmpty() ? entity.m_19880_().isEmpty() : entity.m_19880_().contains(value);
                case "team" -> ok = value.isEmpty() ? entity.m_5647_() == null : entity.m_5647_() != null && entity.m_5647_().m_5758_().equals(value);
                // Only the player type is tested, and any other type value passes every entity.
                // The game matches any entity type or type tag.
                case "type" -> ok = !value.equals("player") && !value.equals("minecraft:player") || entity instanceof ServerPlayer;
                case "distance" -> ok = inRange(Math.sqrt(entity.m_20182_().m_82557_(source.m_81371_())), value);
                // The game rejects unknown option names while parsing. Here they are accepted and
                // ignored.
                default -> ok = true;
            }
            if (ok == negate) return false;
        }
        return true;
    }

    private static boolean inRange(double d, String range) {
        int dots = range.indexOf("..");
        if (dots < 0) return d == Double.parseDouble(range);
        String lo = range.substring(0, dots);
        String hi = range.substring(dots + 2);
        return (lo.isEmpty() || d >= Double.parseDouble(lo)) && (hi.isEmpty() || d <= Double.parseDouble(hi));
    }
}
