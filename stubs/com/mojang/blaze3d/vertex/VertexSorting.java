// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexSorting, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

/** How translucent quads are ordered before upload; the stand-in keeps which order is asked for. */
public interface VertexSorting {
    /** By depth along Z (orthographic projections). */
    VertexSorting f_276633_ = new VertexSorting() {
        @Override public String toString() { return "orthographic z"; }
    };
    /** By distance to the camera (perspective projections). */
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
        @Override public String toString() { return "distance to origin"; }
    };
}
