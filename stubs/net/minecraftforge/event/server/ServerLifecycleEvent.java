// Stand-in for Forge's net.minecraftforge.event.server.ServerLifecycleEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerLifecycleEvent extends Event {
}
