// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Receives vertices one element at a time; {@code m_5752_} ends a vertex. */
public interface VertexConsumer {
    /** position */
    VertexConsumer m_5483_(double x, double y, double z);

    /** colour, 0..255 */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** texture uv */
    VertexConsumer m_7421_(float u, float v);

    /** overlay uv */
    VertexConsumer m_7122_(int u, int v);

    /** light uv (block, sky) */
    VertexConsumer m_7120_(int u, int v);

    /** normal */
    VertexConsumer m_5601_(float x, float y, float z);

    /** end of vertex */
    void m_5752_();

    /** Sets a colour used for every following vertex. */
    void m_7404_(int r, int g, int b, int a);

    /** Drops the colour set by {@code m_7404_}. */
    void m_141991_();

    /** A whole vertex at once. */
    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        m_85950_(r, g, b, a);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }

    /** colour, 0..1 */
    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255.0f), (int) (g * 255.0f), (int) (b * 255.0f), (int) (a * 255.0f));
    }

    /** Packed light: block light in the low 16 bits, sky light in the high 16 bits. */
    default VertexConsumer m_85969_(int packedLight) {
        return m_7120_(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    /** Packed overlay coordinates. */
    default VertexConsumer m_86008_(int packedOverlay) {
        return m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    /** Position transformed by the matrix. */
    default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
        Vector4f p = m.transform(new Vector4f(x, y, z, 1.0f));
        return m_5483_(p.x(), p.y(), p.z());
    }

    /** Normal transformed by the matrix. */
    default VertexConsumer m_252939_(Matrix3f m, float x, float y, float z) {
        Vector3f n = m.transform(new Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }
}
