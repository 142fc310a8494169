// Stand-in for Forge's net.minecraftforge.event.entity.player.ItemTooltipEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent {
}
