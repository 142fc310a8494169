// Stand-in for Forge's net.minecraftforge.network.NetworkHooks, written for this mod from its callers; not the real class.
package net.minecraftforge.network;

public class NetworkHooks {
}
