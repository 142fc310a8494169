// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The player's inventory screen (E). */
public class InventoryScreen extends EffectRenderingInventoryScreen<Object> {
    public InventoryScreen(Player player) {
        super(Component.m_237115_("container.crafting"));
    }
}
