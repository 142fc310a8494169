package dev.brivilia.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Invisible spacer item. It has an empty name, removes itself from any
 * inventory it ends up in, and discards itself when dropped as an entity.
 */
public final class TabSpacerItem extends Item {

    public TabSpacerItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Empty name: no translation key, no text.
        return Component.m_237119_();
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Empties the stack as soon as it ticks in an inventory.
        stack.m_41764_(0);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped spacer never stays on the ground.
        entity.m_146870_();
        // Returning true skips the rest of the item entity's own update this tick, so the removed
        // entity does no further processing.
        return true;
    }
}
