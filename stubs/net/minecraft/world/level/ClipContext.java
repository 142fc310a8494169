// Stand-in for Minecraft's net.minecraft.world.level.ClipContext, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray and what it stops at: which block shape and which fluids. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45702_() {
        return from;
    }

    public Vec3 m_45693_() {
        return to;
    }

    /** The block shape the ray stops at, per the block mode. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) {
            case OUTLINE -> state.m_60808_(level, pos);
            case COLLIDER, VISUAL, FALLDAMAGE_RESETTING -> state.m_60742_(level, pos, collisionContext);
        };
    }

    /** The fluid shape the ray stops at (its surface height), per the fluid mode. */
    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) {
        boolean counts = switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY, ANY -> !state.m_76178_();
            case WATER -> state.m_76152_() == Fluids.f_76193_;
        };
        return counts ? Shapes.m_83064_(new AABB(0, 0, 0, 1, state.m_76155_(level, pos), 1)) : Shapes.m_83040_();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
