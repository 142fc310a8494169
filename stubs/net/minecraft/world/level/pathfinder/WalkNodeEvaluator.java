// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator, written for this mod from its callers; not the real class.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class WalkNodeEvaluator extends NodeEvaluator {
    /** Adjusts the path type found for a block; the plain walker keeps it. */
    protected BlockPathTypes m_264405_(BlockGetter level, BlockPos pos, BlockPathTypes type) {
        return type;
    }
}
