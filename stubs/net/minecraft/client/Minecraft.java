// Stand-in for Minecraft's net.minecraft.client.Minecraft, written for this mod from its callers; not the real class.
package net.minecraft.client;

public class Minecraft {
}
