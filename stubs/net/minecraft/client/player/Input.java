// Stand-in for Minecraft's net.minecraft.client.player.Input, written for this mod from its callers; not the real class.
package net.minecraft.client.player;

public class Input {
}
