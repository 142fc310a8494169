package dev.brivilia.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.item.SuitStyle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Buffer source that redirects one render type to another, or to a style's whole-model texture
 * resolved at first use. When there is no target type, matching draws go to a consumer that
 * discards everything. All other render types pass through to the delegate untouched.
 */
public final class SuitBuffers39 implements MultiBufferSource {

    /** Draws redirected to the target render type. */
    public static long remapped;
    /** Matching draws discarded because no target render type was set. */
    public static long swallowed;

    /**
     * Every call returns this or does nothing, so chained vertex calls still work and their data
     * is dropped.
     */
    private static final VertexConsumer NONE = new VertexConsumer() {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() {}
        @Override public void m_5954_(float x, float y, float z, float r, float g, float b,
                                       float a, float u, float v, int overlay, int light,
                                       float nx, float ny, float nz) {}
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}
    };

    private MultiBufferSource delegate;
    private RenderType from;
    private RenderType to;
    /** Whole-model mode: remap {@link #from} to the whole-model texture of this style instead of {@link #to}. */
    private SuitStyle wholeStyle;

    SuitBuffers39 set(MultiBufferSource delegate, RenderType from, RenderType to) {
        this.delegate = delegate;
        this.from = from;
        this.to = to;
        // Clears a previous whole-model style so it cannot override the new target.
        this.wholeStyle = null;
        return this;
    }

    /** Whole-model form: the target type is created from {@link Suit2025#wholeTexture} at first use. */
    SuitBuffers39 setWhole(MultiBufferSource delegate, RenderType from, SuitStyle style) {
        this.delegate = delegate;
        this.from = from;
        this.to = null;
        this.wholeStyle = style;
        return this;
    }

    /**
     * delegate is null afterwards, so set or setWhole must come before the next m_6299_.
     */
    void clear() {
        delegate = null;
        from = null;
        to = null;
        wholeStyle = null;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // Identity comparison: only this exact RenderType instance is redirected.
        if (type == from) {
            if (wholeStyle != null) {
                // Resolved once per setWhole. A texture that fails after this draw stays the
                // target until the next setWhole.
                to = RenderType.m_110458_(Suit2025.wholeTexture(wholeStyle));
                wholeStyle = null;
            }
            // Whole mode always has a target here, so only set with a null target discards draws.
            if (to == null) {   // no target: discard the draw
                swallowed++;
                return NONE;
            }
            remapped++;
            return delegate.m_6299_(to);
        }
        return delegate.m_6299_(type);
    }
}
