// Stand-in for Minecraft's net.minecraft.util.RandomSource, written for this mod from its callers; not the real class.
package net.minecraft.util;

public class RandomSource {
}
