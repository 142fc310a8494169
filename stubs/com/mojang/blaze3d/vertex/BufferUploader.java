// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

/** Draws finished batches. Nothing is rasterised: the vertices drawn are counted. */
public class BufferUploader {
    /** Stand-in only: vertices drawn since the start. */
    public static long drawnVertices;

    /** Forgets the bound vertex buffer (reset). */
    public static void m_231208_() {
    }

    /** draw with the shader set in RenderSystem */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (RenderSystem.getShader() == null) throw new IllegalStateException("no shader set in RenderSystem");
        m_231209_(buffer);
    }

    /** draw with whatever program is bound */
    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
        if (buffer.released()) throw new IllegalStateException("buffer already released");
        drawnVertices += buffer.vertexCount();
        buffer.m_231200_();
    }
}
