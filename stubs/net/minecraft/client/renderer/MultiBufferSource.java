// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out a vertex consumer for a render type. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate: a source drawing each type's batch when it is ended */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(new LinkedHashMap<>());
    }

    /**
     * Keeps one counting builder per render type. Ending a batch draws the type's vertices with its
     * state (nothing is rasterised; the vertices are counted).
     */
    class BufferSource implements MultiBufferSource {
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private RenderType lastType;

        protected BufferSource(Map<RenderType, BufferBuilder> fixedBuffers) {
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder b = open.get(type);
            if (b == null) {
                b = fixedBuffers.get(type);
                if (b == null) b = new BufferBuilder(256);
                if (!b.m_85732_()) b.m_166779_(type.m_173186_(), type.m_110508_());
                open.put(type, b);
            }
            lastType = type;
            return b;
        }

        /** endLastBatch: draws the batch asked for last. */
        public void m_173043_() {
            if (lastType != null) m_109912_(lastType);
            lastType = null;
        }

        /** endBatch: draws every open batch (all are ended even when one fails; the first failure is thrown). */
        public void m_109911_() {
            RuntimeException failure = null;
            for (RenderType type : new ArrayList<>(open.keySet())) {
                try {
                    m_109912_(type);
                } catch (RuntimeException e) {
                    if (failure == null) failure = e;
                }
            }
            if (failure != null) throw failure;
        }

        /** endBatch for one type. */
        public void m_109912_(RenderType type) {
            BufferBuilder b = open.remove(type);
            if (b == null) return;
            if (type == lastType) lastType = null;
            type.m_276775_(b, RenderSystem.getVertexSorting());
        }
    }
}
