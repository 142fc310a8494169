// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller, written for this mod from its callers; not the real class.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
