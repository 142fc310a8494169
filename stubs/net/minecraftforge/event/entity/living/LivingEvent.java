// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public static class LivingJumpEvent {
    }
    public static class LivingTickEvent {
    }
}
