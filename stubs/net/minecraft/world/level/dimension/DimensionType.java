// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType, written for this mod from its callers; not the real class.
package net.minecraft.world.level.dimension;

/** What a dimension is like: sky light and ambient light. */
public record DimensionType(boolean f_223549_, float f_63838_) {
    public static final DimensionType OVERWORLD = new DimensionType(true, 0.0F);
}
