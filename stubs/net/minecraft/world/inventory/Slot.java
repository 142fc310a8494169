// Stand-in for Minecraft's net.minecraft.world.inventory.Slot, written for this mod from its callers; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, over one inventory index, at a gui position (x, y) where a screen lays it out. */
public class Slot {
    private final Inventory container;
    private final int slot;
    /** x, y: the slot's top left corner on the screen (gui pixels). */
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Inventory container, int slot) {
        this(container, slot, 0, 0);
    }

    public Slot(Inventory container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public ItemStack m_7993_() { return container.f_35974_.get(slot); }
}
