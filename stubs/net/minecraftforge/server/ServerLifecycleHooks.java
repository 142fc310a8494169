// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks, written for this mod from its callers; not the real class.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
