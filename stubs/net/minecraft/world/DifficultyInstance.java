// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance, written for this mod from its callers; not the real class.
package net.minecraft.world;

/** The difficulty at a place and time. */
public class DifficultyInstance {
}
