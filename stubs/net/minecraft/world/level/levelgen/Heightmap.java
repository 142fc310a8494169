// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap, written for this mod from its callers; not the real class.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
