// Stand-in for Forge's net.minecraftforge.event.entity.item.ItemTossEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** A player threw an item out; cancelling keeps the item entity out of the level. */
@Cancelable
public class ItemTossEvent extends ItemEvent {
    public ItemTossEvent(ItemEntity entityItem) {
        super(entityItem);
    }
}
