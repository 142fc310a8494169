// Stand-in for Minecraft's net.minecraft.world.item.BrushItem, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

public class BrushItem extends Item {
    public BrushItem(Properties properties) {
        super(properties);
    }

    /** A brush is used for up to 200 ticks. */
    @Override
    public int m_8105_(ItemStack stack) {
        return 200;
    }
}
