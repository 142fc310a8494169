// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path, written for this mod from its callers; not the real class.
package net.minecraft.world.level.pathfinder;

public class Path {
    private final net.minecraft.core.BlockPos target;
    private final boolean reached;

    /** A straight path to target (world-entity's PathNavigation builds these); reached = it ends there. */
    public Path(net.minecraft.core.BlockPos target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    public net.minecraft.core.BlockPos target() {
        return target;
    }

    /** Whether the path reaches its target. */
    public boolean m_77403_() {
        return reached;
    }
}
