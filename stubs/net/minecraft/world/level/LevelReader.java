// Stand-in for Minecraft's net.minecraft.world.level.LevelReader, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    int m_141937_();

    Holder<Biome> m_204166_(BlockPos pos);

    BlockPos m_5452_(Heightmap.Types type, BlockPos pos);
}
