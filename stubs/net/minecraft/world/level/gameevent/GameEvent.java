// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent, written for this mod from its callers; not the real class.
package net.minecraft.world.level.gameevent;

/** A vibration kind; the stand-in world has no listeners for them. */
public class GameEvent {
    /** block_change */
    public static final GameEvent f_157792_ = new GameEvent();
    /** block_place */
    public static final GameEvent f_157797_ = new GameEvent();
}
