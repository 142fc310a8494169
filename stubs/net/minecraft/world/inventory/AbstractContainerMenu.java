// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu, written for this mod from its callers; not the real class.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

/** An open container's slots. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }
}
