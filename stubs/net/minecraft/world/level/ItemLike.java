// Stand-in for Minecraft's net.minecraft.world.level.ItemLike, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
