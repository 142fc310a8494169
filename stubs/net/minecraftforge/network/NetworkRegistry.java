// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry, written for this mod from its callers; not the real class.
package net.minecraftforge.network;

public class NetworkRegistry {
}
