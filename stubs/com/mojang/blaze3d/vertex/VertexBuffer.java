// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexBuffer, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** A batch kept for repeated draws. Nothing is rasterised: the vertices drawn are counted. */
public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC }

    private static VertexBuffer bound;
    private int vertexCount = -1;
    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    /** bind */
    public void m_85921_() {
        bound = this;
    }

    /** unbind */
    public static void m_85931_() {
        bound = null;
    }

    /** upload a finished batch (must be bound) */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        if (closed) throw new IllegalStateException("vertex buffer closed");
        if (bound != this) throw new IllegalStateException("vertex buffer not bound");
        vertexCount = buffer.vertexCount();
        buffer.m_231200_();
    }

    /** draw with the bound program */
    public void m_166882_() {
        if (bound != this) throw new IllegalStateException("vertex buffer not bound");
        if (vertexCount > 0) BufferUploader.drawnVertices += vertexCount;
    }

    /** draw with a shader and matrices */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (shader == null) throw new IllegalStateException("no shader");
        m_166882_();
    }

    /** True when closed (nothing to draw). */
    public boolean m_231230_() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }
}
