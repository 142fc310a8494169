// Stand-in for Forge's net.minecraftforge.client.event.ScreenEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class KeyPressed {
        public static class Pre<T, U> {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre<T, U> {
        }
    }
}
