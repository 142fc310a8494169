// Stand-in for Forge's net.minecraftforge.client.event.CustomizeGuiOverlayEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class CustomizeGuiOverlayEvent {
    public static class Chat {
    }
}
