// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, written for this mod from its callers; not the real class.
package net.minecraft.world.level.material;

public class FluidState {
}
