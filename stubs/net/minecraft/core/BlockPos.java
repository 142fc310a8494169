// Stand-in for Minecraft's net.minecraft.core.BlockPos, written for this mod from its callers; not the real class.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
