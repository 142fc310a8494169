// Stand-in for Minecraft's net.minecraft.world.phys.HitResult, written for this mod from its callers; not the real class.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
