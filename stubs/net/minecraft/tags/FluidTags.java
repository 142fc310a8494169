// Stand-in for Minecraft's net.minecraft.tags.FluidTags, written for this mod from its callers; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /** water */
    public static final TagKey<Fluid> f_13131_ = create("water");
    /** lava */
    public static final TagKey<Fluid> f_13132_ = create("lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(Registries.FLUID, new ResourceLocation("minecraft", name));
    }
}
