// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

/**
 * Collects the vertices of one batch. Nothing is rasterised: it counts the vertices it is given
 * and hands them on as a {@link RenderedBuffer}.
 */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.vertices = 0;
    }

    /** isBuilding */
    public boolean m_85732_() {
        return building;
    }

    /** end: the batch, ready to draw or upload */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(vertices);
    }

    private void requireBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { requireBuilding(); return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }

    /** Writes a float at a byte offset of the current element (custom formats). */
    public void m_5832_(int offset, float value) {
        requireBuilding();
    }

    /** Moves to the next element of the format. */
    public void m_5751_() {
    }

    @Override
    public void m_5752_() {
        requireBuilding();
        vertices++;
    }

    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }

    /** A finished batch. */
    public static class RenderedBuffer {
        private final int vertexCount;
        private boolean released;

        RenderedBuffer(int vertexCount) {
            this.vertexCount = vertexCount;
        }

        public int vertexCount() { return vertexCount; }

        /** release */
        public void m_231200_() {
            released = true;
        }

        boolean released() {
            return released;
        }
    }
}
