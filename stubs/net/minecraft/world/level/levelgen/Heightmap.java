// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap, written for this mod from its callers; not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        /** Whether this heightmap stands on the block. */
        public boolean counts(BlockState state) {
            boolean blocksMotion = state.m_60734_().properties().collision;
            return switch (this) {
                case WORLD_SURFACE -> !state.m_60795_();
                case MOTION_BLOCKING -> blocksMotion || !state.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> (blocksMotion || !state.m_60819_().m_76178_())
                        && !state.m_204336_(BlockTags.f_13035_);
                case OCEAN_FLOOR -> blocksMotion;
            };
        }
    }
}
