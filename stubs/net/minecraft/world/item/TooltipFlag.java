// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    /** Advanced tooltips (F3+H). */
    boolean m_7050_();
}
