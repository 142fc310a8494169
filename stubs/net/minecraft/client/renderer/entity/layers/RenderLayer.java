// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
