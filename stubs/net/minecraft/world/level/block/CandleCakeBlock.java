// Stand-in for Minecraft's net.minecraft.world.level.block.CandleCakeBlock, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CandleCakeBlock extends Block {
    public CandleCakeBlock(Properties properties) {
        super(properties);
        addProperty(BlockStateProperties.f_61443_, Boolean.FALSE);
    }

    /** An unlit candle cake. */
    public static boolean m_152910_(BlockState state) {
        return state.m_60734_() instanceof CandleCakeBlock && !state.m_61143_(BlockStateProperties.f_61443_);
    }
}
