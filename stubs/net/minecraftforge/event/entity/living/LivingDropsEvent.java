// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDropsEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent {
}
