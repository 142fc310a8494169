// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
