// Stand-in for Minecraft's net.minecraft.world.level.block.BaseFireBlock, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties);
    }

    /** The fire state to place at a position. */
    public static BlockState m_49245_(BlockGetter level, BlockPos pos) {
        return Blocks.f_50083_.m_49966_();
    }

    /** Whether fire may be placed at the position: an empty cell on sturdy ground. */
    public static boolean m_49255_(Level level, BlockPos pos, Direction direction) {
        BlockState here = level.m_8055_(pos);
        return here.m_60795_() && m_49245_(level, pos).m_60710_(level, pos);
    }
}
