// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/** Named vertex elements in order. */
public class VertexFormat {
    public enum Mode { TRIANGLES, QUADS }

    private final ImmutableMap<String, VertexFormatElement> elements;
    private final int vertexSize;

    public VertexFormat(ImmutableMap<String, VertexFormatElement> elements) {
        this.elements = elements;
        int size = 0;
        for (VertexFormatElement e : elements.values()) size += e.byteSize();
        this.vertexSize = size;
    }

    /** Bytes per vertex. */
    public int m_86020_() {
        return vertexSize;
    }

    /** The attribute names, in order (bound to shader inputs by name). */
    public ImmutableList<String> attributeNames() {
        return elements.keySet().asList();
    }

    @Override
    public String toString() {
        return "format" + elements.keySet();
    }
}
