// Stand-in for Forge's net.minecraftforge.event.level.LevelEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.level;

public class LevelEvent {
    public static class Unload {
    }
}
