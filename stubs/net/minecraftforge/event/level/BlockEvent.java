// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
}
