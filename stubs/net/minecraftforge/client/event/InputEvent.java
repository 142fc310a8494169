// Stand-in for Forge's net.minecraftforge.client.event.InputEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class Key {
    }
    public static class MouseButton {
        public static class Post<T, U> {
        }
        public static class Pre<T, U> {
        }
    }
    public static class MouseScrollingEvent {
    }
}
