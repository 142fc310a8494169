// Stand-in for Minecraft's net.minecraft.core.Direction, written for this mod from its callers; not the real class.
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
}
