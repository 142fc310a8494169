// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp, written for this mod from its callers; not the real class.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
