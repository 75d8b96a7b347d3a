// Stand-in for the game class net.minecraft.world.level.chunk.LevelChunk: only the members this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
