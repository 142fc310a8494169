// Stand-in for Minecraft's net.minecraft.world.BossEvent, written for this mod from its callers; not the real class.
package net.minecraft.world;

/** A boss bar (the server side keeps its state and viewers). */
public abstract class BossEvent {
    public enum BossBarColor { BLUE, RED }

    public enum BossBarOverlay { PROGRESS }
}
