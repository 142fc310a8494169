// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks, written for this mod from its callers; not the real class.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    /** The running server, or null before it starts / after it stops. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Loader side: set when the server starts, cleared (null) when it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
