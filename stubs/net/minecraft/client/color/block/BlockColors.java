// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors, written for this mod from its callers; not the real class.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Block tints (grass, leaves, water): the stand-in registers none, so every block is untinted. */
public class BlockColors {
    /** getColor: -1 = no tint. */
    public int m_92577_(BlockState state, Level level, BlockPos pos, int tintIndex) {
        return -1;
    }
}
