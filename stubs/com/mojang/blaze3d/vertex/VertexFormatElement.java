// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormatElement, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

/** One attribute of a vertex: index, component type, usage and component count. */
public class VertexFormatElement {
    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), SHORT(2);

        final int size;

        Type(int size) {
            this.size = size;
        }
    }

    public enum Usage { POSITION, NORMAL, COLOR, UV, PADDING, GENERIC }

    private final int index;
    private final Type type;
    private final Usage usage;
    private final int count;

    public VertexFormatElement(int index, Type type, Usage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    /** Bytes this element takes in a vertex. */
    int byteSize() {
        return type.size * count;
    }

    @Override
    public String toString() {
        return count + "," + usage + "," + type + "#" + index;
    }
}
