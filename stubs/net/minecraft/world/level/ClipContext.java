// Stand-in for Minecraft's net.minecraft.world.level.ClipContext, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
