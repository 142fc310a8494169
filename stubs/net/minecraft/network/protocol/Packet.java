// Stand-in for Minecraft's net.minecraft.network.protocol.Packet, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol;

public class Packet<T> {
}
