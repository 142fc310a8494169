// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public abstract class EffectRenderingInventoryScreen<T> extends AbstractContainerScreen<T> {
    protected EffectRenderingInventoryScreen(Component title) {
        super(title);
    }
}
