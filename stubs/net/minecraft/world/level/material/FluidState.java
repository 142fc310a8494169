// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, written for this mod from its callers; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** The fluid in a block: only full source blocks exist in this stand-in. */
public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** Whether the fluid is in the tag. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return TagData.contains(tag, fluid.id());
    }

    /** Height of the surface inside the block (a source fills 8/9 of it). */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) return 0.0F;
        return level.m_6425_(pos.m_7494_()).m_76152_() == fluid ? 1.0F : 8.0F / 9.0F;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
