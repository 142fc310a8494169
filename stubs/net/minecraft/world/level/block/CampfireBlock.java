// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CampfireBlock extends Block {
    public CampfireBlock(Properties properties) {
        super(properties);
        addProperty(BlockStateProperties.f_61443_, Boolean.TRUE);
        addProperty(BlockStateProperties.WATERLOGGED, Boolean.FALSE);
    }

    /** A burning campfire. */
    public static boolean m_51319_(BlockState state) {
        return state.m_60734_() instanceof CampfireBlock && state.m_61143_(BlockStateProperties.f_61443_);
    }

    /** A campfire that is out and not under water, so it can be lit. */
    public static boolean m_51321_(BlockState state) {
        return state.m_60734_() instanceof CampfireBlock && !state.m_61143_(BlockStateProperties.f_61443_)
                && !state.m_61143_(BlockStateProperties.WATERLOGGED);
    }
}
