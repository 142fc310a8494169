// Stand-in for Minecraft's net.minecraft.world.level.block.TntBlock, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TntBlock extends Block {
    public TntBlock(Properties properties) {
        super(properties);
    }

    /** Lit TNT goes off (this stand-in has no fuse entity: it blows at once, power 4, blocks broken). */
    @Override
    public void onCaughtFire(BlockState state, Level level, BlockPos pos, Direction face, LivingEntity igniter) {
        if (level.m_5776_()) return;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_255391_(igniter, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 4.0F,
                Level.ExplosionInteraction.TNT);
    }
}
