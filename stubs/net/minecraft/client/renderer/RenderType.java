// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

public class RenderType {
    public static class CompositeRenderType {
    }
    public static class CompositeState {
    }
}
