// Stand-in for Forge's net.minecraftforge.fml.common.Mod, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.common;

public @interface Mod {
    public static class EventBusSubscriber {
        public static class Bus {
        }
    }
}
