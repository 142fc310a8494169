/*
 * Holds the per-frame draw state that the scorch renderers share. begin stores the camera position
 * and look vector, and builds a matrix that put applies to camera-relative points before writing
 * vertices into one of three lazily created batch buffers. Each buffer accessor starts a QUADS
 * batch only when none is in progress, and resets that buffer's quad count when it does; callers
 * bump the count per quad. flushMarks and flushSmoke end the batches through the matching render
 * type and copy the counts into the lastX fields, while abandon drops unfinished batches without
 * drawing. texture registers the generated texture once and remembers a failure.
 */
package dev.brivilia.scorch40.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared low-level draw plumbing for the scorch renderers: the blend states,
 * the batch buffers, the generated scorch texture and a camera-relative
 * transform.
 */
final class ScorchDraw40 {
    /**
     * The location under which texture() registers the generated texture, and which all three
     * render types bind.
     */
    static final ResourceLocation TEXTURE =
            new ResourceLocation("brivilia", "textures/fx/scorch40_generated");
    /**
     * Two latches: once either is set, texture() returns at once, so a failed registration is
     * never retried.
     */
    private static boolean textureReady;
    private static boolean textureFailed;

    /**
     * World-space camera position from begin; callers subtract it to get the camera-relative
     * coordinates that put expects.
     */
    static double camX;
    static double camY;
    static double camZ;
    /** Camera forward vector. */
    static float lookX, lookY, lookZ = 1;

    // camera-space -> camera-relative: inverse(modelview) * levelStackPose
    private static float m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32;
    /**
     * Scratch matrix refilled by each begin call.
     */
    private static final Matrix4f VERTEX = new Matrix4f();

    /**
     * Created on first request, with capacities equal to the buffer sizes of CHAR_TYPE, HOT_TYPE
     * and SMOKE_TYPE.
     */
    private static BufferBuilder charBuf, hotBuf, smokeBuf;
    /** Quad counts, captured when the buffers are ended. */
    static int lastCharQuads, lastHotQuads, lastSmokeQuads;
    /**
     * Live counts for the batch in progress, zeroed when a batch begins and copied to the lastX
     * fields on flush.
     */
    private static int charQuads, hotQuads, smokeQuads;

    private ScorchDraw40() {}

    /** Register the scorch texture once; false if registration failed. */
    static boolean texture() {
        if (textureReady) return true;
        if (textureFailed) return false;
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            // Any RuntimeException here latches textureFailed, so this returns false from then on.
            tm.m_118495_(TEXTURE, new ScorchTexture40());
            textureReady = true;
        } catch (RuntimeException e) {
            textureFailed = true;
            ScorchClient40.LOG.error("Scorch40: scorch texture failed, marks disabled", e);
        }
        return textureReady;
    }

    /**
     * Capture the camera position, look vector and level pose for this frame.
     */
    static void begin(double x, double y, double z, Vector3f look, Matrix4f levelPose) {
        camX = x;
        camY = y;
        camZ = z;
        lookX = look.x();
        lookY = look.y();
        lookZ = look.z();
        // The product is inverse(modelview) * levelPose. When the shader applies the model-view
        // matrix again the two cancel, and each vertex ends up transformed by levelPose alone.
        // begin must therefore run after the frame's model-view is set and before any put.
        VERTEX.set(RenderSystem.getModelViewMatrix()).invert().mul(levelPose);
        // Only these twelve entries are kept; the bottom row is dropped, so put treats the matrix
        // as affine.
        m00 = VERTEX.m00(); m01 = VERTEX.m01(); m02 = VERTEX.m02();
        m10 = VERTEX.m10(); m11 = VERTEX.m11(); m12 = VERTEX.m12();
        m20 = VERTEX.m20(); m21 = VERTEX.m21(); m22 = VERTEX.m22();
        m30 = VERTEX.m30(); m31 = VERTEX.m31(); m32 = VERTEX.m32();
    }

    static BufferBuilder charBuffer() {
        if (charBuf == null) charBuf = new BufferBuilder(65536);
        // A buffer whose batch is in progress is returned as is, so several callers in one frame
        // append to one batch. Only a fresh begin resets the count.
        if (charBuf.m_85732_()) return charBuf;
        // The vertex format and mode must match those of CHAR_TYPE, which ends this batch.
        charBuf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        charQuads = 0;
        return charBuf;
    }

    static BufferBuilder hotBuffer() {
        if (hotBuf == null) hotBuf = new BufferBuilder(32768);
        if (hotBuf.m_85732_()) return hotBuf;
        // Same format and mode as HOT_TYPE.
        hotBuf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        hotQuads = 0;
        return hotBuf;
    }

    static BufferBuilder smokeBuffer() {
        if (smokeBuf == null) smokeBuf = new BufferBuilder(16384);
        if (smokeBuf.m_85732_()) return smokeBuf;
        // Same format and mode as SMOKE_TYPE.
        smokeBuf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        smokeQuads = 0;
        return smokeBuf;
    }

    /**
     * Counts quads, not vertices; each call accompanies four put calls, as in ScorchSmoke40.draw.
     */
    static void countChar() { charQuads++; }

    static void countHot() { hotQuads++; }

    static void countSmoke() { smokeQuads++; }

    /**
     * End and draw the mark buffers that are being built.
     */
    static void flushMarks() {
        // Zeroed first, so a frame with no mark batch reports 0 rather than the previous frame's
        // count.
        lastCharQuads = 0;
        lastHotQuads = 0;
        if (charBuf != null && charBuf.m_85732_()) {
            lastCharQuads = charQuads;
            // Ends and draws the batch, so the next charBuffer call starts a new one and resets
            // charQuads.
            Types.CHAR_TYPE.m_276775_(charBuf, RenderSystem.getVertexSorting());
        }
        if (hotBuf != null && hotBuf.m_85732_()) {
            lastHotQuads = hotQuads;
            Types.HOT_TYPE.m_276775_(hotBuf, RenderSystem.getVertexSorting());
        }
    }

    /**
     * Smoke ends apart from the marks, so callers choose when it draws relative to them.
     */
    static void flushSmoke() {
        lastSmokeQuads = 0;
        if (smokeBuf != null && smokeBuf.m_85732_()) {
            lastSmokeQuads = smokeQuads;
            Types.SMOKE_TYPE.m_276775_(smokeBuf, RenderSystem.getVertexSorting());
        }
    }

    /**
     * Discard any batch still being built in the scorch buffers.
     */
    static void abandon() {
        // Null or idle buffers are skipped.
        for (BufferBuilder b : new BufferBuilder[]{charBuf, hotBuf, smokeBuf}) {
            if (b == null || !b.m_85732_()) continue;
            try {
                // Ends the batch and releases its result instead of drawing it. An exception is
                // swallowed, so the remaining buffers are still dropped.
                b.m_231175_().m_231200_();
            } catch (RuntimeException ignored) {
                // nothing to drop
            }
        }
    }

    /**
     * Clamps to [0, 1]; a NaN fails both tests and passes through unchanged.
     */
    private static float c01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

    /**
     * Transform a camera-relative point by the captured level pose and
     * emit one full-bright vertex with an upward normal.
     */
    static void put(BufferBuilder out, float x, float y, float z,
                    float r, float g, float b, float a, float u, float v) {
        // Standard matrix-times-point with w = 1. A matrix that is identity apart from m30 = 2
        // maps (1, 0, 0) to (3, 0, 0).
        float wx = m00 * x + m10 * y + m20 * z + m30;
        float wy = m01 * x + m11 * y + m21 * z + m31;
        float wz = m02 * x + m12 * y + m22 * z + m32;
        // Colour is clamped and UV passes through raw. Every vertex gets the full-bright packed
        // light and an upward normal whatever face it lies on, so smoke carries its lighting in
        // its colour instead.
        out.m_5954_(wx, wy, wz, c01(r), c01(g), c01(b), c01(a),
                u, v, OverlayTexture.f_118083_, 15728880,
                0.0F, 1.0F, 0.0F);
    }

    /** The char mark render type. */
    static RenderType charType() { return Types.CHAR_TYPE; }

    /**
     * The scorch render types.
     */
    private static final class Types extends RenderType {
        /**
         * Both modes are applied in the shard setups below before blendFuncSeparate, which
         * overrides whatever they set.
         */
        private static final BlendMode OPAQUE_MODE = new BlendMode();
        private static final BlendMode EYES_MODE = new BlendMode(770, 771, 32774);

        /** Multiply blend: darkens what lies beneath. */
        private static final RenderStateShard.TransparencyStateShard MULTIPLY =
                new RenderStateShard.TransparencyStateShard("brivilia_scorch40_multiply", () -> {
                    OPAQUE_MODE.m_85526_();
                    EYES_MODE.m_85526_();
                    // For an opaque texel (alpha 1) of grey 0.5 over a destination of 0.8, the
                    // result is 0.5*0.8 + 0.8*0 = 0.4. A white opaque texel leaves 0.8 unchanged,
                    // so only darker texels darken the scene.
                    RenderSystem.enableBlend();
                    // RGB: src*dst + dst*(1-srcA); alpha channel keeps dst
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.DST_COLOR,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE);
                }, () -> {
                    // Clearing restores the default blend for whatever draws next.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /** Premultiplied-alpha blend. */
        private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
                new RenderStateShard.TransparencyStateShard("brivilia_scorch40_premultiplied", () -> {
                    OPAQUE_MODE.m_85526_();
                    EYES_MODE.m_85526_();
                    RenderSystem.enableBlend();
                    // Source colour is added unscaled and the destination is scaled by 1 - alpha,
                    // so callers must premultiply colour by alpha. For a = 0.3 and grey 0.5,
                    // ScorchSmoke40 writes 0.15, and the result is 0.15 + 0.7*dst.
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Multiply blend, no sorting, texture bound with blur and mipmaps on, using the five-level
         * chain from ScorchTexture40.
         */
        static final RenderType CHAR_TYPE = m_173215_(
                "brivilia_scorch40_char",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                65536, false, false,
                CompositeState.m_110628_()
                        .m_173292_(Types.f_173073_)
                        .m_173290_(new TextureStateShard(TEXTURE, true, true))
                        .m_110685_(MULTIPLY)
                        .m_110661_(Types.f_110110_)
                        .m_110663_(Types.f_110113_)
                        .m_110687_(Types.f_110115_)
                        .m_110669_(Types.f_110118_)
                        .m_110691_(false));
        /**
         * Differs from CHAR_TYPE only in buffer size and the premultiplied blend.
         */
        static final RenderType HOT_TYPE = m_173215_(
                "brivilia_scorch40_hot",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                32768, false, false,
                CompositeState.m_110628_()
                        .m_173292_(Types.f_173073_)
                        .m_173290_(new TextureStateShard(TEXTURE, true, true))
                        .m_110685_(PREMULTIPLIED)
                        .m_110661_(Types.f_110110_)
                        .m_110663_(Types.f_110113_)
                        .m_110687_(Types.f_110115_)
                        .m_110669_(Types.f_110118_)
                        .m_110691_(false));
        /**
         * Unlike the two mark types, this one sets no m_110669_ state.
         */
        static final RenderType SMOKE_TYPE = m_173215_(
                "brivilia_scorch40_smoke",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                16384, false, false,
                CompositeState.m_110628_()
                        .m_173292_(Types.f_173073_)
                        .m_173290_(new TextureStateShard(TEXTURE, true, true))
                        .m_110685_(PREMULTIPLIED)
                        .m_110661_(Types.f_110110_)
                        .m_110663_(Types.f_110113_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));

        /**
         * Exists only so the nested class can extend RenderType and reach its protected factory
         * and shard constants; nothing here constructs it.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }
    }
}
