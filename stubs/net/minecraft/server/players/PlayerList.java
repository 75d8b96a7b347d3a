// Stand-in for net.minecraft.server.players.PlayerList: the online players, operators, respawn and saved player data.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public ServerPlayer placeNewPlayer(GameProfile profile, boolean localClient) { // host: login of a new connection; the first is the local client's
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        CompoundTag saved = load(player);
        if (saved == null) {
            BlockPos spawn = level.m_220360_();
            player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        }
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        level.m_8834_(player);
        if (localClient) net.minecraft.client.Minecraft.m_91087_().hostLogin(player);
        m_240416_(Component.m_237113_(profile.getName() + " joined the game").m_130940_(ChatFormatting.YELLOW), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void m_11286_(ServerPlayer player) { // remove
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        m_6765_(player);
        players.remove(player);
        playersByUUID.remove(player.m_20148_());
        ((ServerLevel) player.m_9236_()).m_143261_(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        m_240416_(Component.m_237113_(player.m_36316_().getName() + " left the game").m_130940_(ChatFormatting.YELLOW), false);
    }

    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) { // respawn
        players.remove(old);
        ServerLevel oldLevel = (ServerLevel) old.m_9236_();
        oldLevel.m_143261_(old, Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129880_(old.m_8963_());
        if (level == null) level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.f_8906_ = old.f_8906_;
        player.f_8906_.f_9743_ = player;
        player.m_9015_(old, keepEverything);
        player.m_8960_().copyFrom(old.m_8960_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        player.m_20234_(old.m_19879_());
        // The stored point is used as it is; the game first checks that the bed or anchor there is
        // still usable and otherwise falls back to the world spawn.
        BlockPos respawn = old.m_8961_();
        if (respawn == null) respawn = level.m_220360_();
        player.m_7678_(respawn.m_123341_() + 0.5, respawn.m_123342_(), respawn.m_123343_() + 0.5, old.m_8962_(), 0.0F);
        level.m_8845_(player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    public List<ServerPlayer> m_11314_() { return players; } // getPlayers
    public List<ServerPlayer> getPlayers() { return m_11314_(); }
    public ServerPlayer m_11259_(UUID uuid) { return playersByUUID.get(uuid); } // getPlayer
    public ServerPlayer getPlayer(UUID uuid) { return m_11259_(uuid); }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void m_240416_(Component message, boolean overlay) { // broadcastSystemMessage
        server.m_213846_(message);
        for (ServerPlayer player : players) player.m_240418_(message, overlay);
    }

    /**
     * Every op gets level 4 and nothing is saved; the game grants the server's configured operator
     * level and writes the list to disk.
     */
    public void m_5749_(GameProfile profile) { ops.put(profile.getId(), 4); } // op
    public boolean m_11303_(GameProfile profile) { return ops.containsKey(profile.getId()); } // isOp
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); } // host

    private File playerFile(UUID uuid) {
        return server.getWorldDir().resolve("playerdata").resolve(uuid + ".dat").toFile();
    }

    private CompoundTag load(ServerPlayer player) {
        try {
            player.m_8960_().load(server.m_129889_(), advancementsFile(player.m_20148_()));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to load advancements for {}", player.m_36316_().getName(), e);
        }
        File file = playerFile(player.m_20148_());
        if (!file.exists()) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file);
            player.m_20258_(tag);
            return tag;
        } catch (IOException e) {
            LOGGER.warn("Failed to load player data for {}", player.m_36316_().getName(), e);
            return null;
        }
    }

    private java.nio.file.Path advancementsFile(UUID uuid) {
        return server.getWorldDir().resolve("advancements").resolve(uuid + ".json");
    }

    protected void m_6765_(ServerPlayer player) { // save
        try {
            player.m_8960_().save(advancementsFile(player.m_20148_()));
            // No statistics file is written here, unlike the game, which saves a player's stats
            // alongside advancements and player data.
            NbtIo.writeCompressed(player.m_20240_(new CompoundTag()), playerFile(player.m_20148_()));
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.m_36316_().getName(), e);
        }
    }

    public void m_11302_() { // saveAll
        for (ServerPlayer player : players) m_6765_(player);
    }
}
