// Stand-in for Minecraft's net.minecraft.world.level.block.CandleBlock, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CandleBlock extends Block {
    public CandleBlock(Properties properties) {
        super(properties);
        addProperty(BlockStateProperties.f_61443_, Boolean.FALSE);
        addProperty(BlockStateProperties.WATERLOGGED, Boolean.FALSE);
    }

    /** An unlit candle out of water. */
    public static boolean m_152845_(BlockState state) {
        return state.m_60734_() instanceof CandleBlock && !state.m_61143_(BlockStateProperties.f_61443_)
                && !state.m_61143_(BlockStateProperties.WATERLOGGED);
    }
}
