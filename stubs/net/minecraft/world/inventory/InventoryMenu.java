// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu, written for this mod from its callers; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The player's own inventory screen menu: one slot per inventory item slot. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        for (int i = 0; i < inventory.f_35974_.size(); i++) addSlot(new Slot(inventory, i));
    }
}
