// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource {
    }
}
