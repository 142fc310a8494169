// Stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot, written for this mod from its callers; not the real class.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block as it was before a change (captured while the level captures snapshots), so it can be put back. */
public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState replacedBlock;
    private final int flag;

    public BlockSnapshot(Level level, BlockPos pos, BlockState replacedBlock, int flag) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replacedBlock = replacedBlock;
        this.flag = flag;
    }

    /** The block at pos now, before the change the caller is about to make. */
    public static BlockSnapshot create(Level level, BlockPos pos, int flag) {
        return new BlockSnapshot(level, pos, level.m_8055_(pos), flag);
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return replacedBlock;
    }

    public int getFlag() {
        return flag;
    }

    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    /**
     * Puts the replaced block back. Without force, only while the block there is still the one
     * placed over it (a later change stays); notifyNeighbors keeps the neighbour-update flag bit.
     */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        BlockState current = getCurrentBlock();
        if (!force && current.m_60734_() == replacedBlock.m_60734_()) return false;
        return level.m_7731_(pos, replacedBlock, notifyNeighbors ? flag : flag & ~1);
    }
}
