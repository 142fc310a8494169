// Stand-in for Forge's net.minecraftforge.client.event.RenderTooltipEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class RenderTooltipEvent {
    public static class Pre<T, U> {
    }
}
