// Stand-in for Minecraft's net.minecraft.network.PacketListener, written for this mod from its callers; not the real class.
package net.minecraft.network;

public interface PacketListener {
}
