// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Mode {
    }
}
