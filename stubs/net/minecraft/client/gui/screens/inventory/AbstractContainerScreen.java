// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
