// Stand-in for Minecraft's net.minecraft.world.level.dimension.BuiltinDimensionTypes, written for this mod from its callers; not the real class.
package net.minecraft.world.level.dimension;

public class BuiltinDimensionTypes {
}
