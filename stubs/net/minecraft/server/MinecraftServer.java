// Stand-in for the game/Forge class net.minecraft.server.MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private PlayerList playerList;
    private Commands commands;
    private int tickCount;
    private boolean running;
    private boolean firstLoginDone;

    public MinecraftServer(Path worldDir) { // host
        this.worldDir = worldDir;
    }

    public Path getWorldDir() { return worldDir; } // host

    public Path m_129843_(net.minecraft.world.level.storage.LevelResource resource) { // getWorldPath
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    public void startHost(int groundTop) { // host: the overworld is flat ground up to groundTop from the start
        worldDir.toFile().mkdirs();
        // Only the overworld is created, so getLevel gives null and getAllLevels gives nothing for
        // the nether and the end, which the game creates at start.
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_);
        overworld.setFlatGround(groundTop);
        levels.put(Level.f_46428_, overworld);
        scoreboard.loadFrom(worldDir);
        advancements.loadFromClassPath();
        playerList = new PlayerList(this);
        commands = new Commands();
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public ServerPlayer login(String name) { // host
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        boolean first = !firstLoginDone;
        firstLoginDone = true;
        if (first) playerList.m_5749_(profile);
        return playerList.placeNewPlayer(profile, first);
    }

    public void logout(ServerPlayer player) { // host
        playerList.m_11286_(player);
    }

    public void runTick() { // host
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) level.m_8793_(() -> true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
        Minecraft.m_91087_().hostTick();
    }

    public void chat(ServerPlayer player, String text) { // host
        if (text.startsWith("/")) {
            runCommand(player.m_20203_(), text.substring(1));
            return;
        }
        playerList.m_240416_(Component.m_237113_("<" + player.m_36316_().getName() + "> " + text), false);
    }

    public int runCommand(CommandSourceStack source, String command) { // host
        return commands.m_230957_(source, command);
    }

    public void stopHost() { // host
        if (!running) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
        playerList.m_11302_();
        for (ServerPlayer player : new java.util.ArrayList<>(playerList.m_11314_())) playerList.m_11286_(player);
        for (ServerLevel level : levels.values()) level.save();
        scoreboard.saveTo(worldDir);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public void execute(Runnable task) { pendingTasks.add(task); }
    public boolean m_130010_() { return running; } // isRunning
    public int m_129921_() { return tickCount; } // getTickCount
    public int getTickCount() { return m_129921_(); }
    public PlayerList m_6846_() { return playerList; } // getPlayerList
    public PlayerList getPlayerList() { return m_6846_(); }
    public Commands m_129892_() { return commands; } // getCommands
    public ServerScoreboard m_129896_() { return scoreboard; } // getScoreboard
    public ServerAdvancementManager m_129889_() { return advancements; } // getAdvancements
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld
    public Iterable<ServerLevel> m_129785_() { return levels.values(); } // getAllLevels
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); } // getLevel
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return m_129880_(dimension); }

    public int m_129944_(GameProfile profile) { // getProfilePermissions
        return playerList == null ? 0 : playerList.getOpLevel(profile);
    }

    public CommandSourceStack m_129893_() { // createCommandSourceStack
        ServerLevel overworld = m_129783_();
        // The game puts the server's command source at the overworld's spawn point; this stub
        // always uses the origin.
        return new CommandSourceStack(this, new Vec3(0, 0, 0), new Vec2(0, 0), overworld, 4, "Server",
                Component.m_237113_("Server"), this, null);
    }

    public void m_213846_(Component message) { LOGGER.info(message.getString()); } // sendSystemMessage
    public boolean m_6999_() { return true; } // acceptsSuccess
    public boolean m_7028_() { return true; } // acceptsFailure
    public boolean m_6102_() { return true; } // shouldInformAdmins
}
