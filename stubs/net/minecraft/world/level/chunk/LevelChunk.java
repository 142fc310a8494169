// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk, written for this mod from its callers; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A chunk column of a level: the stand-in keeps blocks in the level, so this only names the column. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }
}
