// Stand-in for Minecraft's net.minecraft.world.BossEvent, written for this mod from its callers; not the real class.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
    public static class BossBarOverlay {
    }
}
