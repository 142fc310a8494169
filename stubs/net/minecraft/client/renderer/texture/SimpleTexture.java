// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SimpleTexture, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

public class SimpleTexture {
}
