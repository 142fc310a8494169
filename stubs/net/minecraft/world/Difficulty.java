// Stand-in for Minecraft's net.minecraft.world.Difficulty, written for this mod from its callers; not the real class.
package net.minecraft.world;

/** The world's difficulty, in the game's order (the difficulty command answers the index). */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
