// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written for this mod from its callers; not the real class.
package net.minecraft.server;

public class MinecraftServer {
}
