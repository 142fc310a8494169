// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.server;

public class ServerStartingEvent extends ServerLifecycleEvent {
}
