// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel, written for this mod from its callers; not the real class.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
