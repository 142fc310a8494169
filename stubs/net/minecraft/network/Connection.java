// Stand-in for Minecraft's net.minecraft.network.Connection, written for this mod from its callers; not the real class.
package net.minecraft.network;

/** The (in-process) connection between the integrated server and the one client. */
public class Connection {
}
