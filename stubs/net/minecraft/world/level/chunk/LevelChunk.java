// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk, written for this mod from its callers; not the real class.
package net.minecraft.world.level.chunk;

/** A chunk column of a level: the stand-in keeps blocks in the level, so a chunk holds nothing. */
public class LevelChunk {
}
