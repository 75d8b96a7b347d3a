// Stand-in for net.minecraft.network.protocol.Packet: a message to one side of a connection (held in process, never encoded).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
