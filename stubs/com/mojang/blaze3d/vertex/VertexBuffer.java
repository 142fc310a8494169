// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexBuffer, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
    public static class Usage {
    }
}
