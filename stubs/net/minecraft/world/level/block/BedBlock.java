// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
