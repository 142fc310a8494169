// Stand-in for Minecraft's net.minecraft.world.phys.Vec3, written for this mod from its callers; not the real class.
package net.minecraft.world.phys;

public class Vec3 {
}
