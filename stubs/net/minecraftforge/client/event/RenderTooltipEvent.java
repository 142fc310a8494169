// Stand-in for Forge's net.minecraftforge.client.event.RenderTooltipEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** The stack the tooltip is for (empty for a plain text tooltip). */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** Before a tooltip is drawn; cancelling skips it. */
    @Cancelable
    public static class Pre extends RenderTooltipEvent {
        public Pre(ItemStack itemStack) {
            super(itemStack);
        }
    }
}
