// Stand-in for Forge's net.minecraftforge.event.entity.living.MobEffectEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.living;

public class MobEffectEvent {
    public static class Applicable {
    }
}
