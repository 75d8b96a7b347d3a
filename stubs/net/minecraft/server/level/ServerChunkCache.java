// Stand-in for the game class net.minecraft.server.level.ServerChunkCache: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) { // host
    }

    private final List<Ticket> tickets = new ArrayList<>();

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) { // addRegionTicket
        tickets.add(new Ticket(type, pos, distance, value));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) { // removeRegionTicket
        tickets.remove(new Ticket(type, pos, distance, value));
    }

    public List<Ticket> tickets() { return tickets; } // host: the chunk tickets held

    // Game packets reach no client here: the client stand-in mirrors the server's entities itself.
    public void m_8394_(Entity entity, Packet<?> packet) { // broadcastAndSend
    }
}
