// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingKnockBackEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.living;

public class LivingKnockBackEvent {
}
