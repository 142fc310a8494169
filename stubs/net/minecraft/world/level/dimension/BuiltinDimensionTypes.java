// Stand-in for Minecraft's net.minecraft.world.level.dimension.BuiltinDimensionTypes, written for this mod from its callers; not the real class.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

public class BuiltinDimensionTypes {
    /** The overworld's sky effects id. */
    public static final ResourceLocation f_223542_ = new ResourceLocation("minecraft", "overworld");
}
