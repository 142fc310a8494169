// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

public class GameRenderer {
}
