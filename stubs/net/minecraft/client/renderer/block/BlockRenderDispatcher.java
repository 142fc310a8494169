// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.block;

/** Block drawing; the stand-in only hands out the block model shaper. */
public class BlockRenderDispatcher {
    private final BlockModelShaper shaper = new BlockModelShaper();

    /** getBlockModelShaper */
    public BlockModelShaper m_110907_() {
        return shaper;
    }
}
