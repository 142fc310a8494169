// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption, written for this mod from its callers; not the real class.
package net.minecraft.core.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A particle of a block state (breaking bits). */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** Forge: the block position the particle's texture is looked up at (no textures here). */
    public BlockParticleOption setPos(BlockPos pos) {
        return this;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }

    @Override
    public String m_5942_() {
        return type + " " + state;
    }
}
