// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
    public static class RenderedBuffer {
    }
}
