// Stand-in for Forge's net.minecraftforge.client.event.RenderGuiEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class RenderGuiEvent {
    public static class Post<T, U> {
    }
    public static class Pre<T, U> {
    }
}
