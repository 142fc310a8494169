// Stand-in for Forge's net.minecraftforge.event.level.ExplosionEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
