// Stand-in for the game/Forge class net.minecraftforge.server.ServerLifecycleHooks: only the members this mod calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(MinecraftServer server) { // host: set when the server starts, cleared when it stops
        currentServer = server;
    }
}
