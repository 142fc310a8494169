// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult, written for this mod from its callers; not the real class.
package net.minecraft.world.phys;

public class EntityHitResult {
}
