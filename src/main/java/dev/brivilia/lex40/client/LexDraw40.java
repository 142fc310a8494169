/*
 * Provides the FX sheet, its UV cells, two render types and the vertex writer that FX drawing
 * shares. Callers take a buffer for fx() or fxOnTop(), then call vertex once per corner, four per
 * quad since both types use QUADS mode, with UVs from the cell arrays. The static additiveAlpha
 * lets a caller turn zero-alpha vertices into brightness-scaled ones for a run of draws. It is
 * global and stays set until a caller changes it back. Both render types share the premultiplied
 * transparency shard and differ only in their depth shard and buffer size.
 */
package dev.brivilia.lex40.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Shared draw helpers for FX quads.
 *
 * FX go through {@link #fx()} — a premultiplied-alpha blend under which a bare-RGB quad (alpha 0) is an
 * additive draw over the frame (dst*(1-a) + rgb).
 */
public final class LexDraw40 {

    private LexDraw40() {}

    /** FX texture sheet. */
    public static final ResourceLocation FX =
            new ResourceLocation("brivilia", "textures/fx/lexcorp_fx.png");

    /** Normalized FX-sheet UV cells {u0, v0, u1, v1}. */
    public static final float[] GLOW = {0f, 0f, .25f, .25f},
            STAR = {.25f, 0f, .5f, .25f},
            FLAME = {.5f, 0f, 1f, .25f},
            TRACER = {0f, .25f, 1f, .375f},
            SPARK = {0f, .375f, .25f, .625f},
            SMOKE = {.25f, .375f, .5f, .625f},
            PING = {.5f, .375f, .75f, .625f},
            HIT = {.75f, .375f, 1f, .625f},
            GLOW_STRIP = {.90f, .25f, .95f, .375f};

    /**
     * Both getters return the same instance on every call; each is built once, when Types is first
     * loaded.
     */
    public static RenderType fx() { return Types.FX_TYPE; }

    /** Same as {@link #fx()} but without depth testing. */
    public static RenderType fxOnTop() { return Types.FX_TOP_TYPE; }

    /** When > 0, any vertex emitted with a <= 0 gets a = additiveAlpha * brightness(r, g, b). */
    public static float additiveAlpha = 0f;

    /** Emits one full-bright vertex; colour and alpha are clamped to [0, 1]. */
    public static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                              float x, float y, float z, float u, float v,
                              float r, float g, float b, float a) {
        // Example: additiveAlpha 0.5, a = 0 and colour (0.2, 0.8, 0.4) give a = 0.5 * 0.8 = 0.4,
        // using the largest channel capped at 1. A positive alpha is left alone, and with
        // additiveAlpha 0 a zero alpha stays 0, which gives the pure additive draw.
        if (a <= 0f && additiveAlpha > 0f) a = additiveAlpha * Math.min(1f, Math.max(r, Math.max(g, b)));
        // Clamping happens after the additive step, so brightness is computed from the unclamped
        // channels; the vector (0, 1, 0) is passed with normal for every vertex.
        vc.m_252986_(pose, x, y, z).m_85950_(c01(r), c01(g), c01(b), c01(a)).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(normal, 0f, 1f, 0f).m_5752_();
    }

    /**
     * Bounds to [0, 1], so 1.3 becomes 1 and -0.2 becomes 0; NaN passes through unchanged because
     * both comparisons fail.
     */
    private static float c01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /**
     * Extends RenderType to reach its protected shard constants and factory; this class never
     * calls the constructor.
     */
    private static final class Types extends RenderType {
        private static final BlendMode OPAQUE_MODE = new BlendMode();
        private static final BlendMode EYES_MODE = new BlendMode(770, 771, 32774);
        private static final TransparencyStateShard PREMULTIPLIED = new TransparencyStateShard(
                "brivilia_lex40_premultiplied",
                () -> {
                    // Premultiplied blend: src * 1 + dst * (1 - srcA), for colour and alpha.
                    OPAQUE_MODE.m_85526_();
                    // Both BlendMode applications run before blendFuncSeparate, so the explicit
                    // premultiplied function is the one left in effect for the draw.
                    EYES_MODE.m_85526_();
                    RenderSystem.enableBlend();
                    // Example: a texel with rgb 0.6 and alpha 0 over a destination of 0.3 gives
                    // 0.3 * (1 - 0) + 0.6 = 0.9, a pure add, while alpha 1 replaces the
                    // destination with the source colour.
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                },
                () -> {
                    // Teardown turns blending off and restores the default function, so later
                    // render types do not inherit the premultiplied setup.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Depth-tested type with a 0x20000 buffer; its texture shard binds the FX sheet, and the
         * remaining shards match FX_TOP_TYPE.
         */
        static final RenderType FX_TYPE = RenderType.m_173215_("brivilia_lex40_fx",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 0x20000, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(FX, true, false))
                        .m_110685_(PREMULTIPLIED)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        /**
         * Differs from FX_TYPE only in the depth shard f_110111_ and the smaller 0x4000 buffer.
         */
        static final RenderType FX_TOP_TYPE = RenderType.m_173215_("brivilia_lex40_fx_top",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 0x4000, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(FX, true, false))
                        .m_110685_(PREMULTIPLIED)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110111_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufSize, boolean crumbling,
                      boolean translucent, Runnable setup, Runnable clear) {
            super(name, format, mode, bufSize, crumbling, translucent, setup, clear);
        }
    }
}
