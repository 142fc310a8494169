// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
