// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent, written for this mod from its callers; not the real class.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
