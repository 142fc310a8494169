// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome, written for this mod from its callers; not the real class.
package net.minecraft.world.level.biome;

public class Biome {
    public static class Precipitation {
    }
}
