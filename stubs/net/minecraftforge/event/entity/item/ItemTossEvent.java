// Stand-in for Forge's net.minecraftforge.event.entity.item.ItemTossEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent {
}
