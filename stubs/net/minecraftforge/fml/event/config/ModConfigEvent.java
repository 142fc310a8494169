// Stand-in for Forge's net.minecraftforge.fml.event.config.ModConfigEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
    public static class Loading {
    }
    public static class Reloading {
    }
}
