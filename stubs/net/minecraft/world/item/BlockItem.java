// Stand-in for Minecraft's net.minecraft.world.item.BlockItem, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Block block, Properties properties) {
        super(properties);
    }
}
