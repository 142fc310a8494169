// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class DepthTestStateShard {
    }
    public static class TexturingStateShard {
    }
    public static class TransparencyStateShard {
    }
}
