// Stand-in for Minecraft's net.minecraft.world.Difficulty, written for this mod from its callers; not the real class.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, NORMAL
}
