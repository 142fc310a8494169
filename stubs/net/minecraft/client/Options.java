// Stand-in for Minecraft's net.minecraft.client.Options, written for this mod from its callers; not the real class.
package net.minecraft.client;

public class Options {
}
