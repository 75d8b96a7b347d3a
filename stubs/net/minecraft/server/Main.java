// Stand-in for net.minecraft.server.Main: the launcher; boots the host with the mod, logs players in and runs stdin as chat.
package net.minecraft.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Main {
    public static void main(String[] args) throws IOException {
        Path worldDir = Path.of(System.getProperty("culling.world", "world"));
        MinecraftServer server = boot(worldDir);
        List<ServerPlayer> players = new ArrayList<>();
        for (String name : args) players.add(server.login(name));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!players.isEmpty() && !line.isBlank()) {
                ServerPlayer first = server.m_6846_().m_11259_(players.get(0).m_20148_());
                if (first != null) server.chat(first, line);
            }
            server.runTick();
        }
        server.stopHost();
    }

    public static MinecraftServer boot(Path worldDir) { // host
        ModLoader.load();
        MinecraftServer server = new MinecraftServer(worldDir);
        server.startHost(-61); // the launcher's overworld is superflat: its surface, the first free block, is at -60
        return server;
    }
}
