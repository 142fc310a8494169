// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

/** A screen over a container menu (T is the menu type); the stand-in lays out no slots. */
public abstract class AbstractContainerScreen<T> extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    /** The slot under the mouse: none, as no slots are laid out. */
    public Slot getSlotUnderMouse() {
        return null;
    }
}
