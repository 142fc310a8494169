// Stand-in for Forge's net.minecraftforge.client.event.RenderPlayerEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
    public static class Post<T, U> {
    }
    public static class Pre<T, U> {
    }
}
