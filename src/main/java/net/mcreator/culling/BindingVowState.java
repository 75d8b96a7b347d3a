/*
 * Keeps server-wide game and round serial counters in a SavedData and ties per-player integer and
 * boolean values to them, so a value set in one round or game reads as unset once its serial has
 * moved on. beginGame and beginRound advance the serials, take a snapshot of team sizes among
 * non-spectating players, and call per-character reset methods that are looked up by name through
 * reflection. Player values sit in nested compounds under the player's persistent data, and
 * onPlayerClone copies them to the new entity. A server tick handler asks an optional
 * best-of-three system whether any online player is in an active round, and stores the answer.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BindingVowState {
    /**
     * GlobalData is stored and looked up under this name in getData; renaming it would leave the
     * serials and team sizes already saved under the old name unread.
     */
    private static final String DATA_NAME = "culling_binding_vows";
    /**
     * The player keys nest as persistent data, then PlayerPersisted, then CullingBindingVows, then
     * RoundValues or GameValues. Each scope compound holds a Serial entry next to the stored
     * values.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PLAYER_ROOT = "CullingBindingVows";
    private static final String ROUND_VALUES = "RoundValues";
    private static final String GAME_VALUES = "GameValues";

    private BindingVowState() {
    }

    /**
     * A null server gives serial 0, and getScope compares the stored Serial against that value, so
     * every caller without a server shares serial 0.
     */
    public static int getRoundSerial(MinecraftServer server) {
        return server == null ? 0 : getData(server).roundSerial;
    }

    public static int getGameSerial(MinecraftServer server) {
        return server == null ? 0 : getData(server).gameSerial;
    }

    public static void beginGame(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // beginGame raises both serials, so every player's game and round scopes go stale at the
        // same moment. For example, serials 3 and 7 become 4 and 8, and a RoundValues compound
        // still tagged 7 is replaced the next time it is accessed.
        GlobalData data = getData(server);
        data.gameSerial++;
        data.roundSerial++;
        // The flag is reset here; detectBestOfThreeRoundState sets it again once its poll finds an
        // active round.
        data.bestOfThreeActive = false;
        snapshotTeamSizes(server, data);
        data.m_77762_();

        // The game reset runs before the round reset. Both loops reach only players who are online
        // now; offline players are covered by the serial check in getScope.
        resetPerGameCharacterState(server);
        resetPerRoundCharacterState(server);
    }

    /**
     * Only the round serial advances here, so GameValues survive across the rounds of one game and
     * the best-of-three flag keeps its value.
     */
    public static void beginRound(MinecraftServer server) {
        if (server == null) {
            return;
        }

        GlobalData data = getData(server);
        data.roundSerial++;
        snapshotTeamSizes(server, data);
        data.m_77762_();
        resetPerRoundCharacterState(server);
    }

    public static int getRoundInt(ServerPlayer player, String key) {
        // Even a read goes through getScope, which can create the scope or replace it when the
        // serial differs, so reading can wipe stale values.
        CompoundTag scope = getScope(player, ROUND_VALUES, getRoundSerial(player.m_20194_()));
        return scope.m_128451_(key);
    }

    public static void setRoundInt(ServerPlayer player, String key, int value) {
        getScope(player, ROUND_VALUES, getRoundSerial(player.m_20194_())).m_128405_(key, value);
    }

    /**
     * This is a read followed by a write: a stored 2 is written back as 3, and 3 is returned.
     */
    public static int incrementRoundInt(ServerPlayer player, String key) {
        int next = getRoundInt(player, key) + 1;
        setRoundInt(player, key, next);
        return next;
    }

    public static boolean getRoundBoolean(ServerPlayer player, String key) {
        return getScope(player, ROUND_VALUES, getRoundSerial(player.m_20194_())).m_128471_(key);
    }

    public static void setRoundBoolean(ServerPlayer player, String key, boolean value) {
        getScope(player, ROUND_VALUES, getRoundSerial(player.m_20194_())).m_128379_(key, value);
    }

    /**
     * The game scope is keyed by the game serial, so it lasts across beginRound and is reset only
     * by beginGame.
     */
    public static boolean getGameBoolean(ServerPlayer player, String key) {
        return getScope(player, GAME_VALUES, getGameSerial(player.m_20194_())).m_128471_(key);
    }

    public static void setGameBoolean(ServerPlayer player, String key, boolean value) {
        getScope(player, GAME_VALUES, getGameSerial(player.m_20194_())).m_128379_(key, value);
    }

    /**
     * Returns the size of the largest team other than the player's own, using the snapshot from
     * the last beginGame or beginRound. With a snapshot of {red:3, blue:5}, a player on red gets
     * 5. A player with no team has the empty name, which countTeamSizes never records, so every
     * team in the snapshot counts as an enemy.
     */
    public static int getYujiFingerLimit(ServerPlayer player) {
        GlobalData data = getData(player.m_20194_());
        String ownTeam = getTeamName(player);

        int largestEnemyTeam = 0;
        for (Map.Entry<String, Integer> entry : data.teamSizes.entrySet()) {
            if (!entry.getKey().equals(ownTeam)) {
                largestEnemyTeam = Math.max(largestEnemyTeam, entry.getValue());
            }
        }

        // A live count is used only when the snapshot has no enemy team with members. The method
        // returns 0 when no other team has an online non-spectator either.
        if (largestEnemyTeam > 0) {
            return largestEnemyTeam;
        }

        Map<String, Integer> liveSizes = countTeamSizes(player.m_20194_());
        for (Map.Entry<String, Integer> entry : liveSizes.entrySet()) {
            if (!entry.getKey().equals(ownTeam)) {
                largestEnemyTeam = Math.max(largestEnemyTeam, entry.getValue());
            }
        }
        return largestEnemyTeam;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only the CullingBindingVows compound is copied, through m_6426_, into the new entity's
        // PlayerPersisted, so round and game values keep their serials across the clone. When the
        // original has no such compound, nothing is written.
        CompoundTag oldPersisted = getPersistedData(event.getOriginal());
        if (!oldPersisted.m_128425_(PLAYER_ROOT, Tag.TAG_COMPOUND)) {
            return;
        }

        getPersistedData(event.getEntity())
                .m_128365_(PLAYER_ROOT, oldPersisted.m_128469_(PLAYER_ROOT).m_6426_());
    }

    @SubscribeEvent
    public static void detectBestOfThreeRoundState(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Work is done only in the END phase and only when m_129921_() is a multiple of 10, which
        // limits how often the reflective poll runs.
        if (server == null || server.m_129921_() % 10 != 0) {
            return;
        }

        boolean active = false;
        try {
            // If BestOfThreeSystem is not on the classpath, the handler returns and the stored
            // flag keeps its previous value.
            Class<?> system = Class.forName("net.mcreator.culling.BestOfThreeSystem");
            Method method = system.getMethod("isBestOfThreeRoundActive", ServerPlayer.class);

            // The flag becomes true if any online player's round is active; the loop stops at the
            // first such player.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                Object result = method.invoke(null, player);
                if (Boolean.TRUE.equals(result)) {
                    active = true;
                    break;
                }
            }
        } catch (ClassNotFoundException ignored) {
            return;
        } catch (ReflectiveOperationException exception) {
            exception.printStackTrace();
            return;
        }

        GlobalData data = getData(server);
        // m_77762_ is called only when the value actually changes, not on every polled tick.
        if (data.bestOfThreeActive != active) {
            data.bestOfThreeActive = active;
            data.m_77762_();
        }
    }

    /**
     * Calls resetForNewGame on two optional systems for each online player.
     */
    private static void resetPerGameCharacterState(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            invokeOptionalReset("net.mcreator.culling.GojoBindingVowSystem", "resetForNewGame", player);
            invokeOptionalReset("net.mcreator.culling.YukiBindingVowSystem", "resetForNewGame", player);
        }
    }

    /**
     * Calls resetForNewRound on two other optional systems for each online player.
     */
    private static void resetPerRoundCharacterState(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            invokeOptionalReset("net.mcreator.culling.YutaBindingVowSystem", "resetForNewRound", player);
            invokeOptionalReset("net.mcreator.culling.HakariBindingVowSystem", "resetForNewRound", player);
        }
    }

    /**
     * A missing class or method is skipped without a message. Any other reflective failure,
     * including an exception thrown inside the reset method, is rethrown as IllegalStateException,
     * which stops the calling loop for the players not yet reached.
     */
    private static void invokeOptionalReset(String className, String methodName, ServerPlayer player) {
        try {
            Class<?> system = Class.forName(className);
            system.getMethod(methodName, ServerPlayer.class).invoke(null, player);
        } catch (ClassNotFoundException ignored) {
            // Optional systems may not exist in every build.
        } catch (NoSuchMethodException ignored) {
            // Systems without this reset method are skipped.
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Could not reset Binding Vow state through " + className + "." + methodName + ".",
                    exception);
        }
    }

    /**
     * Finds or creates PlayerPersisted, CullingBindingVows and the named scope. If the scope's
     * Serial differs from the current serial, it is replaced by a new compound that holds only
     * Serial. For example, RoundValues {Serial:7, hits:4} read at round serial 8 becomes
     * {Serial:8}, so hits reads as unset. The compound returned is the one stored in the player's
     * data, so writes to it are kept.
     */
    private static CompoundTag getScope(ServerPlayer player, String scopeName, int serial) {
        CompoundTag persisted = getPersistedData(player);
        CompoundTag root;
        if (persisted.m_128425_(PLAYER_ROOT, Tag.TAG_COMPOUND)) {
            root = persisted.m_128469_(PLAYER_ROOT);
        } else {
            root = new CompoundTag();
            persisted.m_128365_(PLAYER_ROOT, root);
        }

        CompoundTag scope;
        if (root.m_128425_(scopeName, Tag.TAG_COMPOUND)) {
            scope = root.m_128469_(scopeName);
        } else {
            scope = new CompoundTag();
            root.m_128365_(scopeName, scope);
        }

        if (scope.m_128451_("Serial") != serial) {
            scope = new CompoundTag();
            scope.m_128405_("Serial", serial);
            root.m_128365_(scopeName, scope);
        }

        return scope;
    }

    /**
     * Makes sure a PlayerPersisted compound exists in the player's persistent data and returns
     * that compound. It takes Player rather than ServerPlayer so onPlayerClone can pass the
     * original and the new entity.
     */
    private static CompoundTag getPersistedData(Player player) {
        CompoundTag root = player.getPersistentData();

        if (!root.m_128425_(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) {
            root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
        }

        return root.m_128469_(PLAYER_PERSISTED);
    }

    /**
     * The map is cleared before it is refilled, so a team that no longer has counted players loses
     * its old count.
     */
    private static void snapshotTeamSizes(MinecraftServer server, GlobalData data) {
        data.teamSizes.clear();
        data.teamSizes.putAll(countTeamSizes(server));
    }

    private static Map<String, Integer> countTeamSizes(MinecraftServer server) {
        Map<String, Integer> result = new HashMap<>();
        if (server == null) {
            return result;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String team = getTeamName(player);
            // Only players on a team and not in spectator mode are counted. Three red players, one
            // of them spectating, give red:2.
            if (!team.isEmpty() && player.f_8941_.m_9290_() != GameType.SPECTATOR) {
                result.merge(team, 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * A null team maps to the empty string; countTeamSizes skips that value and getYujiFingerLimit
     * compares against it.
     */
    private static String getTeamName(Entity entity) {
        Team team = entity.m_5647_();
        return team == null ? "" : team.m_5758_();
    }

    /**
     * Every call goes through the data storage of the level returned by m_129783_, so all callers
     * share one GlobalData under DATA_NAME.
     */
    private static GlobalData getData(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(GlobalData::load, GlobalData::new, DATA_NAME);
    }

    /**
     * Holds the server-wide serials, the best-of-three flag and the team snapshot. load and
     * m_7176_ use the same keys, GameSerial, RoundSerial, BestOfThreeActive and TeamSizes, so
     * renaming a key on one side only would drop that value on reload.
     */
    private static final class GlobalData extends SavedData {
        private int gameSerial;
        private int roundSerial;
        private boolean bestOfThreeActive;

        private final Map<String, Integer> teamSizes = new HashMap<>();

        private static GlobalData load(CompoundTag tag) {
            GlobalData data = new GlobalData();
            data.gameSerial = tag.m_128451_("GameSerial");
            data.roundSerial = tag.m_128451_("RoundSerial");
            data.bestOfThreeActive = tag.m_128471_("BestOfThreeActive");

            // Team sizes are stored as a compound that maps each team name to its player count.
            CompoundTag teams = tag.m_128469_("TeamSizes");
            for (String key : teams.m_128431_()) {
                data.teamSizes.put(key, teams.m_128451_(key));
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("GameSerial", gameSerial);
            tag.m_128405_("RoundSerial", roundSerial);
            tag.m_128379_("BestOfThreeActive", bestOfThreeActive);

            CompoundTag teams = new CompoundTag();
            for (Map.Entry<String, Integer> entry : teamSizes.entrySet()) {
                teams.m_128405_(entry.getKey(), entry.getValue());
            }
            tag.m_128365_("TeamSizes", teams);
            return tag;
        }
    }
}
