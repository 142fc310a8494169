// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path, written for this mod from its callers; not the real class.
package net.minecraft.world.level.pathfinder;

public class Path {
}
