package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.item.SuitPieces;
import dev.brivilia.item.SuitStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The 2025 suit: per-style texture lookup and the raised chest emblem mesh built from
 * {@link SuitRelief26} profiles.
 */
public final class Suit2025 {

    /**
     * Per-piece textures for the base style, used by the two-argument pieceTexture until the HD
     * atlas is ready.
     */
    public static final ResourceLocation SUIT = texture("suit");
    public static final ResourceLocation CHEST = texture("suit_chest");
    public static final ResourceLocation CHEST_SLIM = texture("suit_chest_slim");
    public static final ResourceLocation LEGS = texture("suit_legs");
    public static final ResourceLocation BOOTS = texture("suit_boots");
    /** Master HD suit atlas; the same texture as {@link #SUIT}. */
    public static final ResourceLocation SUIT_HD = SUIT;
    /** Slim-arm counterpart of {@link #SUIT_HD}. */
    public static final ResourceLocation SUIT_SLIM_HD = texture("suit_slim");
    public static final ResourceLocation CAPE_HD = texture("cape");
    /**
     * 4096 / 64 = 64, the same 64-unit texture space that the emblem UVs in shieldVertex divide
     * by.
     */
    public static final int HD_SIZE = 4096;
    public static final int HD_TEXELS_PER_PIXEL = 64;

    /** TRIM swatch indices. */
    public static final int SWATCH_BLUE = 0;
    public static final int SWATCH_RED = 4;
    public static final int SWATCH_GOLD = 7;
    public static final int SWATCH_OUTLINE = 9;

    static final List<GroundPoseMesh12.Quad> HAIR = List.of();
    /** Base-style shield emblem mesh. */
    static final List<GroundPoseMesh12.Quad> EMBLEM = emblem();

    // Render counters.
    public static long normalFrames;
    public static long groundFrames;
    public static long firstPersonFrames;
    /** Piece binds served by an HD atlas versus by a low-res fallback overlay. */
    public static long hdPieceBinds;
    public static long fallbackPieceBinds;

    // -- style texture tables, built once from SuitStyle ---------------------------------------------
    private static final ResourceLocation[] ATLAS = new ResourceLocation[SuitStyle.VALUES.length];
    private static final ResourceLocation[] ATLAS_SLIM = new ResourceLocation[SuitStyle.VALUES.length];
    private static final ResourceLocation[] GLOW = new ResourceLocation[SuitStyle.VALUES.length];
    private static final ResourceLocation[] GLOW_SLIM = new ResourceLocation[SuitStyle.VALUES.length];
    private static final ResourceLocation[] CAPES = new ResourceLocation[SuitStyle.VALUES.length];
    /**
     * Filled lazily by emblem(SuitStyle) and null until first use; the base style's slot is never
     * filled.
     */
    private static final List<GroundPoseMesh12.Quad>[] EMBLEMS =
            new List[SuitStyle.VALUES.length];
    static {
        for (SuitStyle s : SuitStyle.VALUES) {
            int i = s.ordinal();
            ATLAS[i] = texture("suit" + s.suffix);
            ATLAS_SLIM[i] = texture("suit" + s.suffix + "_slim");
            // Null for styles without glow, so callers of glowAtlas must handle null.
            GLOW[i] = s.glow ? texture("suit" + s.suffix + "_glow") : null;
            GLOW_SLIM[i] = s.glow ? texture("suit" + s.suffix + "_glow_slim") : null;
            CAPES[i] = texture("cape" + s.suffix);
        }
    }

    private Suit2025() {}

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("brivilia", "textures/entity/" + name + ".png");
    }

    private static SuitStyle orDefault(SuitStyle style) {
        // A null style is treated as the base S2025 style everywhere in this class.
        return style == null ? SuitStyle.S2025 : style;
    }

    /** The whole-suit atlas for a style. */
    public static ResourceLocation atlas(SuitStyle style, boolean slim) {
        int i = orDefault(style).ordinal();
        return slim ? ATLAS_SLIM[i] : ATLAS[i];
    }

    /** The glow layer for a style, or null when that style has none. */
    public static ResourceLocation glowAtlas(SuitStyle style, boolean slim) {
        int i = orDefault(style).ordinal();
        return slim ? GLOW_SLIM[i] : GLOW[i];
    }

    /** The cape texture for a style. */
    public static ResourceLocation cape(SuitStyle style) {
        return CAPES[orDefault(style).ordinal()];
    }

    // -- per-piece low-res overlays: chest, slim chest, legs, boots ----------------------------------

    private static final ResourceLocation[][] FALLBACK = new ResourceLocation[SuitStyle.VALUES.length][4];
    static {
        for (SuitStyle s : SuitStyle.VALUES) {
            int i = s.ordinal();
            FALLBACK[i][0] = texture("suit" + s.suffix + "_chest");
            FALLBACK[i][1] = texture("suit" + s.suffix + "_chest_slim");
            FALLBACK[i][2] = texture("suit" + s.suffix + "_legs");
            FALLBACK[i][3] = texture("suit" + s.suffix + "_boots");
        }
    }

    /** Low-res overlay for a piece: bit 1 selects the chest, else bit 2 the legs, else the boots. */
    public static ResourceLocation pieceFallback(SuitStyle style, int piece, boolean slim) {
        ResourceLocation[] f = FALLBACK[orDefault(style).ordinal()];
        // Bit 1 wins over bit 2: piece 3 gives the chest, and piece 0 gives the boots.
        if ((piece & 1) != 0) return slim ? f[1] : f[0];
        return (piece & 2) != 0 ? f[2] : f[3];
    }

    /** Base style: the HD master once it is ready, otherwise the per-piece overlay. */
    public static ResourceLocation pieceTexture(int piece, boolean slim) {
        ResourceLocation hd = slim ? SUIT_SLIM_HD : SUIT_HD;
        // Each call counts as one bind, so the counters grow per draw, not per texture.
        if (SuitTexture37.ready(hd)) {
            hdPieceBinds++;
            return hd;
        }
        fallbackPieceBinds++;
        if ((piece & 1) != 0) {
            return slim ? CHEST_SLIM : CHEST;
        }
        return (piece & 2) != 0 ? LEGS : BOOTS;
    }

    /**
     * The texture for one piece of a style: the style's atlas when {@link SuitTexture37} has it
     * available, otherwise the style's per-piece fallback overlay.
     */
    public static ResourceLocation pieceTexture(SuitStyle style, int piece, boolean slim) {
        SuitStyle s = orDefault(style);
        // The base style shares the HD-or-overlay choice of the two-argument form.
        if (s == SuitStyle.S2025) return pieceTexture(piece, slim);
        ResourceLocation loc = atlas(s, slim);
        // Until the atlas is available, every call falls back to the low-res overlay.
        if (SuitTexture37.request(loc)) {
            hdPieceBinds++;
            return loc;
        }
        fallbackPieceBinds++;
        return pieceFallback(s, piece, slim);
    }

    /** The glow texture for a style once available, or null. */
    public static ResourceLocation glowTexture(SuitStyle style, boolean slim) {
        ResourceLocation loc = glowAtlas(style, slim);
        // request is never called with null.
        return (loc != null && SuitTexture37.request(loc)) ? loc : null;
    }

    /**
     * The cape texture for a style. The base style uses {@link #CAPE_HD}; other styles use their own
     * cape once available, {@link #CAPE_HD} if it failed to load, and null while it is pending.
     */
    public static ResourceLocation capeTexture(SuitStyle style) {
        SuitStyle s = orDefault(style);
        if (s == SuitStyle.S2025) return CAPE_HD;
        ResourceLocation loc = cape(s);
        if (SuitTexture37.request(loc)) return loc;
        // Pending returns null, and a failed load falls back so the cape is not missing for good.
        return SuitTexture37.failed(loc) ? CAPE_HD : null;
    }

    /** The whole-model texture for a style: its atlas, or {@link #SUIT} if that failed to load. */
    public static ResourceLocation wholeTexture(SuitStyle style) {
        SuitStyle s = orDefault(style);
        if (s == SuitStyle.S2025) return SUIT;
        ResourceLocation loc = atlas(s, false);
        if (SuitTexture37.request(loc)) return loc;
        // Unlike capeTexture, a pending atlas is returned as is, and only a failed load falls back
        // to SUIT.
        return SuitTexture37.failed(loc) ? SUIT : loc;
    }

    /** Renders the base emblem attached to the model's body part. */
    public static void renderNormal(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<AbstractClientPlayer> model) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(SUIT));
        // Push and pop in try/finally so a throw while rendering still leaves the pose stack
        // balanced.
        pose.m_85836_();
        try {
            model.f_102810_.m_104299_(pose);
            render(pose, out, EMBLEM, light);
        } finally {
            pose.m_85849_();
        }
        // Counted only when rendering completes.
        normalFrames++;
    }

    private static void render(PoseStack pose, VertexConsumer out, List<GroundPoseMesh12.Quad> quads, int light) {
        // All four vertices share the quad's normal, so each face is lit flat.
        for (GroundPoseMesh12.Quad q : quads) {
            emit(out, pose, q.a(), q.normal(), light);
            emit(out, pose, q.b(), q.normal(), light);
            emit(out, pose, q.c(), q.normal(), light);
            emit(out, pose, q.d(), q.normal(), light);
        }
    }

    private static void emit(VertexConsumer out, PoseStack pose, GroundPoseMesh12.Vertex v, GroundPoseMesh12.V n, int light) {
        // Opaque white colour leaves the texture unchanged. The position uses the pose matrix and
        // the normal uses the normal matrix.
        out.m_252986_(pose.m_85850_().m_252922_(), (float) v.p().x(), (float) v.p().y(), (float) v.p().z())
          .m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(v.u(), v.v()).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
          .m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z()).m_5752_();
    }

    /**
     * Cape quads come first, then the emblem chosen from the player's chest piece style.
     */
    public static List<GroundPoseMesh12.Quad> mesh(int kind, double age, boolean slim, AbstractClientPlayer player,
                                                   float partial) {
        List<GroundPoseMesh12.Quad> cape = CapeGround23.mesh(kind, age, slim, player, partial);
        GroundPoseMesh12.Rig rig = GroundPoseMesh12.rig(kind, age);
        List<GroundPoseMesh12.Quad> emblem = emblem(SuitPieces.chestStyle(player));
        List<GroundPoseMesh12.Quad> result = new java.util.ArrayList<>(cape.size() + HAIR.size() + emblem.size());
        result.addAll(cape);
        appendGround(result, rig, emblem);
        groundFrames++;
        return result;
    }

    /** Places the base emblem onto the rig's neck-to-hip frame. */
    static void appendGround(List<GroundPoseMesh12.Quad> result, GroundPoseMesh12.Rig rig) {
        appendGround(result, rig, EMBLEM);
    }

    /** Places the given emblem quads onto the rig's neck-to-hip frame. */
    static void appendGround(List<GroundPoseMesh12.Quad> result, GroundPoseMesh12.Rig rig,
                             List<GroundPoseMesh12.Quad> emblem) {
        // Frame: down runs from neck to hip, side is fixed world X, and out is their cross
        // product.
        GroundPoseMesh12.V down = rig.hip().sub(rig.neck()).norm();
        GroundPoseMesh12.V side = new GroundPoseMesh12.V(1.0, 0.0, 0.0);
        GroundPoseMesh12.V out = down.cross(side).norm();
        for (GroundPoseMesh12.Quad q : emblem) {
            // Emblem z is negative, so -z pushes it outward. For the base plane, 0.145 - 0.018 =
            // 0.127 along out.
            result.add(transform(q, p -> rig.neck().add(side.mul(p.x())).add(down.mul(p.y())).add(out.mul(-p.z() - 0.018))));
        }
    }

    private static GroundPoseMesh12.Quad transform(GroundPoseMesh12.Quad q, MapPoint map) {
        GroundPoseMesh12.Vertex a = tv(q.a(), map), b = tv(q.b(), map), c = tv(q.c(), map), d = tv(q.d(), map);
        // The normal is recomputed from the moved corners as (b - a) x (c - a).
        return new GroundPoseMesh12.Quad(1, a, b, c, d, b.p().sub(a.p()).cross(c.p().sub(a.p())).norm());
    }

    private static GroundPoseMesh12.Vertex tv(GroundPoseMesh12.Vertex v, MapPoint t) {
        return new GroundPoseMesh12.Vertex(t.apply(v.p()), v.u(), v.v());
    }

    /**
     * 16 texels per model unit, with the origin at texel (24, 20). For example, u=28, v=24 gives
     * x=0.25, y=0.25 and UV (0.4375, 0.375).
     */
    private static GroundPoseMesh12.Vertex shieldVertex(double u, double v, double z) {
        return new GroundPoseMesh12.Vertex(new GroundPoseMesh12.V((u - 24.0) / 16.0,
                (v - 20.0) / 16.0, z), (float) (u / 64.0), (float) (v / 64.0));
    }

    /**
     * The UV pair is relative to texel (20, 20).
     */
    private static GroundPoseMesh12.Vertex shieldVertex(GroundPoseMesh12.V p, float[] uv) {
        return new GroundPoseMesh12.Vertex(p, (20.0F + uv[0]) / 64.0F,
                (20.0F + uv[1]) / 64.0F);
    }

    static List<GroundPoseMesh12.Quad> emblem() {
        // Centre texel (24, 22.716) maps to x=0, y=0.16975. A height of 0.1 raises the top by
        // 0.00625.
        return emblem(SuitRelief26.SHIELD, SuitRelief26.SHIELD_TOP,
                SuitRelief26.SHIELD_WALL_TOP_UV, SuitRelief26.SHIELD_WALL_BASE_UV,
                0.1F, 4.0F, 2.716F);
    }

    /** Style-specific emblem in torso-front coordinates, built once per style and cached. */
    public static List<GroundPoseMesh12.Quad> emblem(SuitStyle style) {
        SuitStyle s = orDefault(style);
        // Cached lists are immutable, so one copy is shared by all callers.
        if (s == SuitStyle.S2025) return EMBLEM;
        List<GroundPoseMesh12.Quad> e = EMBLEMS[s.ordinal()];
        if (e == null) {
            SuitRelief26.Profile p = SuitRelief26.profile(s);
            e = emblem(p.shield, p.shieldTop, p.wallTopUv, p.wallBaseUv, p.height, p.cx, p.cy);
            EMBLEMS[s.ordinal()] = e;
        }
        return e;
    }

    /** Builds a raised shield: a fan of top faces around the centre plus side walls from base to top. */
    private static List<GroundPoseMesh12.Quad> emblem(float[][] base, float[][] top,
            float[][] wallTop, float[][] wallBase, float height,
            float cx, float cy) {
        List<GroundPoseMesh12.Quad> list = new ArrayList<>();
        double z0 = -0.145D;
        // The raised top sits further toward -z, which the fan faces use as their normal.
        double z1 = z0 - height / 16.0D;
        GroundPoseMesh12.Vertex centre = shieldVertex(20.0 + cx,
                20.0 + cy, z1);
        GroundPoseMesh12.V up = new GroundPoseMesh12.V(0.0, 0.0, -1.0);
        // top and base must have equal lengths, since each loop indexes both by the other's index.
        // wallTop and wallBase need at least that many rows too.
        for (int i = 0; i < top.length; i++) {
            // Wraps around so the last edge closes the outline.
            int j = (i + 1) % top.length;
            // The position comes from the top outline, but the UV is taken from the base outline.
            GroundPoseMesh12.Vertex va = shieldVertex(shieldVertex(20.0 + top[i][0],
                    20.0 + top[i][1], z1)
                    .p(), base[i]);
          GroundPoseMesh12.Vertex vb = shieldVertex(shieldVertex(20.0 + top[j][0],
                  20.0 + top[j][1], z1)
                  .p(), base[j]);
            // va is repeated, so each fan quad is really the triangle centre, vb, va.
            list.add(new GroundPoseMesh12.Quad(1, centre, vb, va, va, up));
        }
        for (int i = 0; i < base.length; i++) {
            int j = (i + 1) % base.length;
            GroundPoseMesh12.V a0 = shieldVertex(20.0 + base[i][0],
                    20.0 + base[i][1], z0)
                    .p();
          GroundPoseMesh12.V b0 = shieldVertex(20.0 + base[j][0],
                  20.0 + base[j][1], z0)
                  .p();
            GroundPoseMesh12.V b1 = shieldVertex(20.0 + top[j][0],
                    20.0 + top[j][1], z1)
                  .p();
            GroundPoseMesh12.V a1 = shieldVertex(20.0 + top[i][0],
                    20.0 + top[i][1], z1)
                    .p();
          // Wall corners run base i, base j, top j, top i, with the normal from (b0 - a0) x (b1 -
          // a0).
          list.add(new GroundPoseMesh12.Quad(1, shieldVertex(a0, wallBase[i]), shieldVertex(b0, wallBase[j]),
                  shieldVertex(b1, wallTop[j]), shieldVertex(a1, wallTop[i]),
                  b0.sub(a0).cross(b1.sub(a0)).norm()));
        }
        return List.copyOf(list);
    }

    private interface MapPoint {
        GroundPoseMesh12.V apply(GroundPoseMesh12.V p0);
    }

}
