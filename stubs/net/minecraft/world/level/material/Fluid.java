// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid, written for this mod from its callers; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** A fluid kind (empty, water, lava); its id comes from the fluid registry. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState m_76145_() {
        return defaultState;
    }

    public ResourceLocation id() {
        return BuiltInRegistries.FLUID.m_7981_(this);
    }

    @Override
    public String toString() {
        return String.valueOf(id());
    }
}
