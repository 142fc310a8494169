// Stand-in for Minecraft's net.minecraft.world.inventory.Slot, written for this mod from its callers; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, over one inventory index. */
public class Slot {
    private final Inventory container;
    private final int slot;

    public Slot(Inventory container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack m_7993_() { return container.f_35974_.get(slot); }
}
