/*
 * Static per-frame state and helpers for emitting breath geometry: begin stores a camera basis and
 * a 4x3 transform once per frame, color or shade set the current vertex colour, and put runs
 * camera-relative points through that transform before writing them out. sprite, spriteCell, quad,
 * ribbon and ribbonU build four-vertex quads on top of put and bump the shared quads counter. The
 * three RenderType accessors pick the texture and blending that the emitted quads are drawn with.
 * Calls must follow the order begin, then color or shade, then the five-argument put or the shapes
 * that use it.
 */
package dev.brivilia.breath39;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Vertex and billboard helpers for breath drawing.
 *
 * begin(...) stores the camera position, basis and pose once per frame; vertices
 * are authored camera relative and transformed by that pose in put(...). */
final class BreathDraw39 {
    private BreathDraw39() {}

    /**
     * Atlas cells are a 4x4 grid: cell & 3 is the column, cell >> 2 the row, each a quarter of the
     * texture. For CRYSTAL (7), column 3 and row 1 give U 0.75+INSET..1-INSET and V
     * 0.25+INSET..0.5-INSET. Cells above 15 give V past 1.
     */
    static float cellU0(int cell) { return (cell & 3) * 0.25f + INSET; }
    static float cellV0(int cell) { return (cell >> 2) * 0.25f + INSET; }
    static float cellU1(int cell) { return (cell & 3) * 0.25f + 0.25f - INSET; }
    static float cellV1(int cell) { return (cell >> 2) * 0.25f + 0.25f - INSET; }

    static void begin(Camera camera, Matrix4f pose) {
        Vec3 p = camera.m_90583_();
        // The model-view matrix is inverted and multiplied by pose, so VERTEX = inverse(modelView)
        // * pose. When the vertices later go through the model-view matrix again, the net
        // transform is pose.
        VERTEX.set(RenderSystem.getModelViewMatrix()).invert().mul(pose);
        // VERTEX, not the raw pose, is what put will apply from here on.
        begin(p.f_82479_, p.f_82480_, p.f_82481_, camera.m_252775_(), camera.m_253028_(), camera.m_253058_(), VERTEX);
    }

    /** Stores the camera position, its left/up/look basis and the pose matrix. */
    static void begin(double x, double y, double z, Vector3f l, Vector3f u, Vector3f f, Matrix4f pose) {
        camX = x; camY = y; camZ = z;
        leftX = l.x(); leftY = l.y(); leftZ = l.z();
        upX = u.x(); upY = u.y(); upZ = u.z();
        lookX = f.x(); lookY = f.y(); lookZ = f.z();
        // Only the upper 3x3 and the translation column m30..m32 are kept, so put treats the
        // transform as affine and ignores the bottom row.
        m00 = pose.m00(); m01 = pose.m01(); m02 = pose.m02();
        m10 = pose.m10(); m11 = pose.m11(); m12 = pose.m12();
        m20 = pose.m20(); m21 = pose.m21(); m22 = pose.m22();
        m30 = pose.m30(); m31 = pose.m31(); m32 = pose.m32();
    }

    static double camX, camY, camZ;
    static float leftX, leftY, leftZ, upX, upY, upZ, lookX, lookY, lookZ;
    /**
     * Produces premultiplied colour for the PREMULTIPLIED blend: RGB is scaled by emit, and alpha
     * is only the over share. With over 0.5, add 0.4 and lit 0, emit = 0.4 * 0.45 = 0.18, so cr =
     * r * 0.18 and ca = 0.5. With over 0, alpha is 0 and the colour only adds.
     */
    static boolean color(float r, float g, float b, float over, float add, float lit) {
        if (over < 0) over = 0;
        if (add < 0) add = 0;
        // the over term follows the light fully, the additive term keeps a floor of 0.45
        float emit = over * lit + add * (0.45f + 0.55f * lit);
        // Returns false so callers can skip the quad, leaving cr..ca as they were. With over 0,
        // add 0.01 and lit 0, emit is 0.0045, so it still returns true.
        if (over <= 0.002f && emit <= 0.002f) return false;
        cr = r * emit; cg = g * emit; cb = b * emit; ca = over;
        return true;
    }

    /** Black with alpha a; false when nearly invisible. */
    static boolean shade(float a) {
        // Under ONE, ONE_MINUS_SRC_ALPHA, black with alpha a leaves the destination scaled by 1 -
        // a, darkening it.
        if (a <= 0.002f) return false;
        cr = cg = cb = 0;
        ca = a;
        return true;
    }
    static float cr, cg, cb, ca;
    static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }

    /**
     * Uses the colour last set by color or shade. Each channel is clamped, so an emit above 1
     * saturates rather than overflowing. The normal is always straight up.
     */
    static void put(VertexConsumer out, float x, float y, float z, float u, float v) {
        float wx = m00 * x + m10 * y + m20 * z + m30;
        float wy = m01 * x + m11 * y + m21 * z + m31;
        float wz = m02 * x + m12 * y + m22 * z + m32;
        out.m_5954_(wx, wy, wz, clamp01(cr), clamp01(cg), clamp01(cb),
            clamp01(ca), u, v, OverlayTexture.f_118083_, LIGHT, 0, 1, 0);
    }

    /**
     * Scratch matrix, overwritten by every camera begin, so no matrix is allocated per frame.
     */
    private static final Matrix4f VERTEX = new Matrix4f();
    private static float m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32;

    /**
     * Incremented once per quad by sprite, quad, ribbon and ribbonU. Nothing here resets it.
     */
    static int quads;

    /**
     * Same transform as the five-argument put, but takes its colour per vertex, so ribbons ignore
     * cr..ca.
     */
    static void put(VertexConsumer out, float x, float y, float z, float r, float g, float b, float a, float u, float v) {
        float wx = m00 * x + m10 * y + m20 * z + m30;
        float wy = m01 * x + m11 * y + m21 * z + m31;
        float wz = m02 * x + m12 * y + m22 * z + m32;
        out.m_5954_(wx, wy, wz, clamp01(r), clamp01(g), clamp01(b), clamp01(a), u, v, OverlayTexture.f_118083_, LIGHT, 0f, 1f, 0f);
    }

    /** One camera-facing quad, rotated by rot in the view plane. */
    static void sprite(VertexConsumer out, float x, float y, float z, float half, float rot,
                       float u0, float v0, float u1, float v1) {
        // a is the left vector rotated by rot toward up, and b is up rotated the same way, both
        // scaled by half, so the quad is 2 * half on a side. At rot 0 the first corner is
        // left-bottom, with u0 and v1.
        float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
        float ax = (leftX * c + upX * s) * half, ay = (leftY * c + upY * s) * half, az = (leftZ * c + upZ * s) * half;
        float bx = (upX * c - leftX * s) * half, by = (upY * c - leftY * s) * half, bz = (upZ * c - leftZ * s) * half;
        put(out, x + ax - bx, y + ay - by, z + az - bz, u0, v1);
        put(out, x - ax - bx, y - ay - by, z - az - bz, u1, v1);
        put(out, x - ax + bx, y - ay + by, z - az + bz, u1, v0);
        put(out, x + ax + bx, y + ay + by, z + az + bz, u0, v0);
        quads++;
    }

    /** A billboard addressed by a 4x4 cell of the breath atlas. */
    static void spriteCell(VertexConsumer out, float x, float y, float z, float half, float rot, int cell) {
        sprite(out, x, y, z, half, rot, cellU0(cell), cellV0(cell), cellU1(cell), cellV1(cell));
    }

    /** Raw four-corner quad for quads that are not camera facing. */
    static void quad(VertexConsumer out, float x0, float y0, float z0, float u0, float v0,
                     float x1, float y1, float z1, float u1, float v1,
                     float x2, float y2, float z2, float u2, float v2,
                     float x3, float y3, float z3, float u3, float v3) {
        put(out, x0, y0, z0, u0, v0);
        put(out, x1, y1, z1, u1, v1);
        put(out, x2, y2, z2, u2, v2);
        put(out, x3, y3, z3, u3, v3);
        quads++;
    }

    /** A camera-facing ribbon through n points; U spans u0..u1 across, V comes per point from tv. */
    static void ribbon(VertexConsumer out, float[] pts, float[] hw, float[] col, float[] tv,
                       int n, float u0, float u1) {
        // pts holds 3n floats, col 4n, and hw and tv n each. n points give n - 1 quads.
        if (n < 2) return;
        float plx = 0, ply = 0, plz = 0, prx = 0, pry = 0, prz = 0;
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference, and one-sided at the two ends.
            int i0 = (i > 0 ? i - 1 : 0) * 3, i1 = (i < n - 1 ? i + 1 : n - 1) * 3;
            float tx = pts[i1] - pts[i0], ty = pts[i1 + 1] - pts[i0 + 1], tz = pts[i1 + 2] - pts[i0 + 2];
            float px = pts[i * 3], py = pts[i * 3 + 1], pz = pts[i * 3 + 2];
            // Tangent cross point position: positions are camera relative, so this side vector is
            // perpendicular to both the tangent and the view ray, which keeps the ribbon facing
            // the camera.
            float sx = ty * pz - tz * py, sy = tz * px - tx * pz, sz = tx * py - ty * px;
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // When the tangent is parallel to the view ray or the point sits at the camera, the
            // cross product vanishes and the camera up vector is used instead.
            if (sl < 1e-6f) { sx = upX; sy = upY; sz = upZ; sl = 1f; }
            float w = hw[i] / sl;
            sx *= w; sy *= w; sz *= w;
            float lx = px - sx, ly = py - sy, lz = pz - sz, rx = px + sx, ry = py + sy, rz = pz + sz;
            // Each quad joins the previous point's left and right edge to the current one. hw[i]
            // is the half-width on each side.
            if (i > 0) {
                int c0 = (i - 1) * 4, c1 = i * 4;
                put(out, plx, ply, plz, col[c0], col[c0 + 1], col[c0 + 2], col[c0 + 3], u0, tv[i - 1]);
                put(out, prx, pry, prz, col[c0], col[c0 + 1], col[c0 + 2], col[c0 + 3], u1, tv[i - 1]);
                put(out, rx, ry, rz, col[c1], col[c1 + 1], col[c1 + 2], col[c1 + 3], u1, tv[i]);
                put(out, lx, ly, lz, col[c1], col[c1 + 1], col[c1 + 2], col[c1 + 3], u0, tv[i]);
                quads++;
            }
            plx = lx; ply = ly; plz = lz; prx = rx; pry = ry; prz = rz;
        }
    }

    /** Ribbon whose U comes per point from tu and V spans v0..v1 across. */
    static void ribbonU(VertexConsumer out, float[] pts, float[] hw, float[] col, float[] tu,
                        int n, float v0, float v1) {
        // Identical geometry to ribbon; only the roles of U and V are swapped.
        if (n < 2) return;
        float plx = 0, ply = 0, plz = 0, prx = 0, pry = 0, prz = 0;
        for (int i = 0; i < n; i++) {
            int i0 = (i > 0 ? i - 1 : 0) * 3, i1 = (i < n - 1 ? i + 1 : n - 1) * 3;
            float tx = pts[i1] - pts[i0], ty = pts[i1 + 1] - pts[i0 + 1], tz = pts[i1 + 2] - pts[i0 + 2];
            float px = pts[i * 3], py = pts[i * 3 + 1], pz = pts[i * 3 + 2];
            float sx = ty * pz - tz * py, sy = tz * px - tx * pz, sz = tx * py - ty * px;
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl < 1e-6f) { sx = upX; sy = upY; sz = upZ; sl = 1f; }
            float w = hw[i] / sl;
            sx *= w; sy *= w; sz *= w;
            float lx = px - sx, ly = py - sy, lz = pz - sz, rx = px + sx, ry = py + sy, rz = pz + sz;
            if (i > 0) {
                int c0 = (i - 1) * 4, c1 = i * 4;
                put(out, plx, ply, plz, col[c0], col[c0 + 1], col[c0 + 2], col[c0 + 3], tu[i - 1], v0);
                put(out, prx, pry, prz, col[c0], col[c0 + 1], col[c0 + 2], col[c0 + 3], tu[i - 1], v1);
                put(out, rx, ry, rz, col[c1], col[c1 + 1], col[c1 + 2], col[c1 + 3], tu[i], v1);
                put(out, lx, ly, lz, col[c1], col[c1 + 1], col[c1 + 2], col[c1 + 3], tu[i], v0);
                quads++;
            }
            plx = lx; ply = ly; plz = lz; prx = rx; pry = ry; prz = rz;
        }
    }

    /** Smooth fade from 0 at near to 1 at far. */
    static float nearFade(float dist, float near, float far) {
        // near >= far never divides by zero, because every dist then meets one of the two early
        // returns. Example: dist 2, near 1, far 3 gives t 0.5, so the result is 0.5.
        if (dist <= near) return 0;
        if (dist >= far) return 1;
        float t = (dist - near) / (far - near);
        return t * t * (3 - 2 * t);
    }

    /** smoothstep(e0, e1, x) */
    static float smooth(float e0, float e1, float x) {
        // Example: smooth(0, 4, 1) gives t 0.25, so 0.0625 * 2.5 = 0.15625.
        float t = (x - e0) / (e1 - e0);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    /**
     * SPRITE_TYPE and FLOW_TYPE share the premultiplied blending, while DEBRIS_TYPE uses the block
     * atlas with the stock transparency shard.
     */
    static RenderType sprites() { return Types.SPRITE_TYPE; }  // breath atlas
    static RenderType flow() { return Types.FLOW_TYPE; }        // flow texture
    static RenderType debris() { return Types.DEBRIS_TYPE; }    // block atlas

    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort,
                      Runnable setup, Runnable clear) { super(name, format, mode, size, crumbling, sort, setup, clear); }

        // Premultiplied alpha blending: ONE, ONE_MINUS_SRC_ALPHA for colour and alpha.
        private static final BlendMode OPAQUE_MODE = new BlendMode();
        private static final BlendMode EYES_MODE = new BlendMode(770, 771, 32774);
        private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
            new RenderStateShard.TransparencyStateShard("brivilia_breath39_premultiplied", () -> {
                OPAQUE_MODE.m_85526_();
                EYES_MODE.m_85526_();
                RenderSystem.enableBlend();
                // Source factor ONE means the colour must already be multiplied by alpha, which
                // color() does. The clear step restores the default blend function.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }, () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });

        static final RenderType SPRITE_TYPE = m_173215_("brivilia_breath39_sprites",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 262144, false, false,
            RenderType.CompositeState.m_110628_().m_173292_(f_173073_)
                .m_173290_(new RenderStateShard.TextureStateShard(ATLAS, true, false))
                .m_110685_(PREMULTIPLIED).m_110661_(f_110110_).m_110663_(f_110113_)
                .m_110687_(f_110115_).m_110691_(false));

        static final RenderType FLOW_TYPE = m_173215_("brivilia_breath39_flow",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 131072, false, false,
            RenderType.CompositeState.m_110628_().m_173292_(f_173073_)
                .m_173290_(new RenderStateShard.TextureStateShard(FLOW, true, false))
                .m_110685_(PREMULTIPLIED).m_110661_(f_110110_).m_110663_(f_110113_)
                .m_110687_(f_110115_).m_110691_(false));

        /**
         * Differs from the other two in its texture (the block atlas, without the blur flag) and
         * in using f_110139_ instead of PREMULTIPLIED.
         */
        static final RenderType DEBRIS_TYPE = m_173215_("brivilia_breath39_debris",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
            RenderType.CompositeState.m_110628_().m_173292_(f_173073_)
                .m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, false))
                .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
                .m_110687_(f_110115_).m_110691_(false));
    }

    static final ResourceLocation ATLAS = new ResourceLocation("brivilia", "textures/fx/breath39_fx.png");
    static final ResourceLocation FLOW = new ResourceLocation("brivilia", "textures/fx/breath39_flow.png");

    // atlas cells: cell = (row << 2) | col
    static final int MIST = 0, GLOW = 4, STAR = 5, FLAKE = 6, CRYSTAL = 7, FROST = 8,
        RING = 14, WISP = 15;

    /**
     * Pixel coordinates divided by 2048 and 1024. U 4..1020 and V 770..1022 lie in row 3, columns
     * 0 and 1, beside RING and WISP.
     */
    static final float STREAK_U0 = 4f / 2048f, STREAK_U1 = 1020f / 2048f,
        STREAK_V0 = 770f / 1024f, STREAK_V1 = 1022f / 1024f;

    /**
     * V 384/1024 = 0.375 and U 16..496 fall inside cell 4 (GLOW). SOFT samples a single V line
     * across it, and SOLID is that cell's centre.
     */
    static final float SOFT_U0 = 16f / 2048f, SOFT_U1 = 496f / 2048f, SOFT_V = 384f / 1024f;
    static final float SOLID_U = 256f / 2048f, SOLID_V = 384f / 1024f;

    static final int LIGHT = 15728880;

    /** Inset that keeps cell corners off the neighbouring cells. */
    private static final float INSET = 1f / 512f;
}
