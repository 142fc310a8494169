/*
 * Renders glasses on a player's head that assemble as the progress value k rises. draw() applies
 * the body bend and the head part's transform. It then walks the cached bar list from bars(),
 * growing and recolouring each box within its own window of k, and puts glow sparks at unfinished
 * tips. Last, it fades in tinted lens quads and glint streaks. box(), face(), lensQuad() and
 * streak() emit vertices through v(), which divides model pixels by 16; sprite() does the same
 * division itself. The bar array and the spark buffer are static and reused by every call.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Nano-glasses build-up: the frame grows bar by bar as {@code k} rises, then the tinted lenses
 * and additive streaks fade in. Bars are drawn in head-local model pixels after the body bend.
 */
final class NanoGlasses43 {

    private NanoGlasses43() {}

    // ---- Frame bars in model pixels, relative to the head part ----------------------------
    record Bar(float x0, float y0, float z0, float x1, float y1, float z1,
               float[] col, float p0, float p1, int axis, boolean fromMax) {}

    /**
     * LENS_TOP is the smaller y, and the 1.8 gap between the two is the full lens height that
     * draw() grows the tint across.
     */
    static final float LENS_TOP = -4.60f, LENS_BOT = -2.80f;
    /**
     * Smaller z is further forward: the frame spans -5.30 to -5.06, and the lens plane at -5.18
     * sits between its front and back faces.
     */
    static final float Z_FRONT = -5.30f,  Z_BACK = -5.06f, Z_LENS = -5.18f;
    /**
     * x ranges of the right lens (index 0) and the left lens (index 1), mirrored about x=0 with a
     * 1.0 gap for the nose bridge.
     */
    static final float[][] LENS = {{-3.75f, -0.50f}, {0.50f, 3.75f}};
    /**
     * Thickness of the posts and rims, added outside each lens's x range.
     */
    static final float BAR = 0.24f;
    static final float[] GUN  = {0.17f, 0.19f, 0.22f};  // gun metal frame
    static final float[] RED  = {0.70f, 0.07f, 0.12f};  // red strip above each lens
    static final float[] GOLD = {0.85f, 0.69f, 0.31f};  // gold brow piece
    static final float[] NANO = {0.16f, 0.18f, 0.22f};  // unpainted nano-metal base colour
    static final float[] TINT = {0.23f, 0.18f, 0.46f};  // lens tint
    /**
     * Peak lens alpha, reached once lens is at least about 0.71, because draw() scales it by
     * clamp(lens * 1.4).
     */
    static final float TINT_A = 0.72f;

    /**
     * Filled on the first bars() call and returned as-is afterwards.
     */
    private static Bar[] bars;

    /**
     * Builds the bars once. Each Bar is a box in head pixels with a paint colour and a growth
     * window p0..p1 on draw()'s front value. It also has an axis to grow along (0 x, 1 y, anything
     * else z) and fromMax, which grows from the larger coordinate. Seven bars per side plus two
     * bridge pieces make 16, the same as the spark cap.
     */
    static Bar[] bars() {
        if (bars != null) return bars;
        List<Bar> b = new ArrayList<>();
        for (int side = 0; side < 2; side++) {  // 0 right, 1 left
            boolean right = side == 0;
            float[] l = LENS[side];
            // Right lens: outer -3.75, inner -0.50; left lens: outer 3.75, inner 0.50. Outer is
            // the temple side in both cases.
            float outer = right ? l[0] : l[1], inner = right ? l[1] : l[0];
            float sx = right ? -1f : 1f;
            float hx0 = right ? -4.86f : 4.66f;
            float hx1 = right ? -4.66f : 4.86f;
            // Temple arm running back along the side of the head.
            b.add(new Bar(hx0, -4.68f, -5.00f, hx1, -4.42f, 0.60f, GUN, 0.00f, 0.32f, 2, true));
            // Gold brow spans -4.86..outer on the right and outer..4.86 on the left. fromMax =
            // !right makes both sides start at the temple edge and grow toward the lens.
            b.add(new Bar(right ? -4.86f : outer + sx * 0, -4.80f, -5.30f,
                          right ? outer : 4.86f, -4.36f, -4.98f, GOLD, 0.30f, 0.38f, 0, !right));
            // Outer post, BAR wide on the temple side of outer: -3.99..-3.75 on the right,
            // 3.75..3.99 on the left.
            float ox0 = right ? outer - BAR : outer, ox1 = right ? outer : outer + BAR;
            b.add(new Bar(ox0, -4.8399997f, -5.30f, ox1, -2.60f, -5.06f, GUN, 0.38f, 0.48f, 1, false));
            // Top and bottom rims of the lens frame.
            float tx0 = Math.min(outer, inner) - (right ? BAR : 0.0f);
            // The rims cover the lens plus BAR on the temple side: -3.99..-0.50 on the right,
            // 0.50..3.99 on the left.
            float tx1 = Math.max(outer, inner) + (right ? 0.0f : BAR);
            // The top rim ends at LENS_TOP and the bottom rim starts at LENS_BOT, so the opening
            // between them is exactly the lens height.
            b.add(new Bar(tx0, -4.8399997f, -5.30f, tx1, LENS_TOP, -5.06f, GUN, 0.46f, 0.78f, 0, !right));
            b.add(new Bar(tx0, LENS_BOT, -5.30f, tx1, -2.60f, -5.06f, GUN, 0.48f, 0.82f, 0, !right));
            // Red strip on top of the upper rim.
            b.add(new Bar(tx0 + 0.10f, -4.9199996f, -5.27f, tx1 - 0.10f, -4.8399997f, -5.12f, RED, 0.50f, 0.84f, 0, !right));
            // Inner post, BAR wide on the nose side of inner.
            float ix0 = right ? inner : inner - BAR, ix1 = right ? inner + BAR : inner;
            // The windows overlap so the frame builds in order: temple arm (0–0.32), brow, outer
            // post, rims, red strip, then this post (0.78–0.88).
            b.add(new Bar(ix0, -4.8399997f, -5.30f, ix1, -2.60f, -5.06f, GUN, 0.78f, 0.88f, 1, false));
        }
        // Nose bridge, grown from the centre outwards.
        b.add(new Bar(-0.55f, -4.46f, -5.28f, 0.00f, -4.18f, -5.08f, GUN, 0.86f, 0.96f, 0, false));
        // The left piece grows from x=-0.55 and this one from x=0.55, each toward x=0, so they
        // meet at the centre in the last window (0.86–0.96).
        b.add(new Bar(0.00f, -4.46f, -5.28f, 0.55f, -4.18f, -5.08f, GUN, 0.86f, 0.96f, 0, true));
        bars = b.toArray(new Bar[0]);
        return bars;
    }

    /**
     * Scratch buffer reused each call; only the first sparks*4 entries written in the current call
     * are read.
     */
    private static final float[] SPARKS = new float[64];  // up to 16 sparks: x, y, z, twinkle
    /**
     * frames counts draw() calls that pass the k check; lastBars is the number of bars drawn in
     * the latest call.
     */
    static long frames; static int lastBars;
    /**
     * Counts the draws that used the stored head rotation.
     */
    public static long realHeadFrames;

    static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                     AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                     int overlay, int view, float k, boolean world) {
        // A near-zero k draws nothing and leaves the counters unchanged.
        if (k <= 0.001f) return;
        boolean melting = view == 3;
        // Windows run on k * 1.18. At k=0.5, front=0.59: the temple arm, brow and outer post are
        // complete, and the top rim is at g=(0.59-0.46)/0.32≈0.41.
        float front = k * 1.18f;
        // Saves the pose state that the call at the end restores; every path past this point
        // reaches that call.
        pose.m_85836_();
        NanoRender43.bodyBend(pose, Mk85Render43.animation(player));

        // For the flagged player, pose the head with the stored real head rotation, then restore it.
        float hx = model.f_102808_.f_104203_, hy = model.f_102808_.f_104204_, hz = model.f_102808_.f_104205_;
        // Identity comparison, so the stored rotation applies only to that exact player object.
        if (Mk85Layer43.realHeadFor == player) {
            model.f_102808_.f_104203_ = Mk85Layer43.REAL_HEAD[0];
            model.f_102808_.f_104204_ = Mk85Layer43.REAL_HEAD[1];
            model.f_102808_.f_104205_ = Mk85Layer43.REAL_HEAD[2];
            realHeadFrames++;
        }
        // Applies the head part's transform to the pose; the next line puts back the saved
        // rotation, so later use of the model sees its own values.
        model.f_102808_.m_104299_(pose);
        model.f_102808_.f_104203_ = hx; model.f_102808_.f_104204_ = hy; model.f_102808_.f_104205_ = hz;
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(NanoRender43.WHITE));
        // Wrapped seconds used for the spark twinkle.
        float time = (float) ((System.nanoTime() / 1_000_000.0) % 100_000.0 / 1000.0);

        int drawn = 0, sparks = 0;
        float[] sp = SPARKS;
        for (Bar b : bars()) {
            // Growth fraction within the bar's window; the 0.01 floor guards a zero-width window.
            // For the temple arm at k=0.1: front=0.118, g=0.118/0.32≈0.37.
            float g = Mth.m_14036_((front - b.p0()) / Math.max(0.01f, b.p1() - b.p0()), 0f, 1f);
            if (g <= 0f) continue;
            // Colour blends from bare nano-metal to the bar's paint after it finishes growing.
            float paint = Mth.m_14036_((front - b.p1() - 0.08f) / 0.18f, 0f, 1f);
            float[] c = new float[3];
            for (int i = 0; i < 3; i++) c[i] = NANO[i] + (b.col()[i] - NANO[i]) * paint;
            float x0 = b.x0(), y0 = b.y0(), z0 = b.z0(), x1 = b.x1(), y1 = b.y1(), z1 = b.z1();
            // Grow along the bar's axis, from the max end when fromMax is set.
            switch (b.axis()) {
                // With fromMax, x1 stays fixed and x0 moves toward it; otherwise x0 is fixed.
                case 0 -> { if (b.fromMax()) x0 = x1 - (x1 - x0) * g; else x1 = x0 + (x1 - x0) * g; }
                // The y axis ignores fromMax and always grows from y0.
                case 1 -> { y1 = y0 + (y1 - y0) * g; }
                default -> { if (b.fromMax()) z0 = z1 - (z1 - z0) * g; else z1 = z0 + (z1 - z0) * g; }
            }
            box(solid, m, n, x0, y0, z0, x1, y1, z1, c, light, overlay);
            drawn++;
            // Spark at the growing tip of unfinished bars.
            if (g < 1f && world && sparks < 16) {
                sp[sparks * 4]     = (b.axis() == 0) ? (b.fromMax() ? x0 : x1) : (x0 + x1) * 0.5f;
                sp[sparks * 4 + 1] = (b.axis() == 1) ? y1 : (y0 + y1) * 0.5f;
                // Non-z bars put the spark on their front face z0.
                sp[sparks * 4 + 2] = ((b.axis() == 2) ? (b.fromMax() ? z0 : z1) : z0) - 0.05f;  // slightly in front
                // Twinkle stays within 0.6..1.0; the p0 term offsets each bar's phase.
                sp[sparks * 4 + 3] = 0.6f + 0.4f * Mth.m_14031_(time * 40f + b.p0() * 30f);
                sparks++;
            }
        }
        if (sparks > 0) {
            VertexConsumer glow = buffers.m_6299_(Mk85Render43.Types.glow(Mk85Render43.BLOOM));
            for (int i = 0; i < sparks; i++) {
                float tw = sp[i * 4 + 3];
                // Half-size 0.55 px, with a blue-white colour scaled by the twinkle.
                sprite(glow, m, sp[i * 4], sp[i * 4 + 1], sp[i * 4 + 2], 0.55f, 0.35f * tw, 0.82f * tw, 1.0f * tw);
            }
        }

        // Lenses fade in near the end of the build-up.
        float lens = Mth.m_14036_((front - 0.8f) / 0.3f, 0f, 1f);
        // In the melting view the lens starts at k=0.55 and is complete at k=1.
        if (melting) lens = Mth.m_14036_((k - 0.55f) / 0.45f, 0f, 1f);  // melting view drives the lens from k directly
        if (lens > 0f) {
            // At lens=1, yb = -4.60 + 1.8 = -2.80, which is LENS_BOT.
            float yb = LENS_TOP + 1.8f * lens;  // lens bottom edge grows down from the top rim
            VertexConsumer tint = buffers.m_6299_(RenderType.m_110473_(NanoRender43.WHITE));
            for (float[] l : LENS) {
                // Example: lens=0.5 gives alpha 0.72 * 0.7 = 0.504.
                lensQuad(tint, m, n, l[0], LENS_TOP, l[1], yb, TINT_A * Mth.m_14036_(lens * 1.4f, 0f, 1f), light, overlay);
            }
            // Additive glint streak on each lens.
            VertexConsumer add = buffers.m_6299_(Mk85Render43.Types.glow(NanoRender43.WHITE));
            for (float[] l : LENS) {
                // Each streak runs from 0.5 to 1.25 px past the lens's lower x edge, with its
                // bottom capped at y=-3.4. streak() skips it until yb passes -4.45, i.e. lens
                // above about 0.083.
                streak(add, m, l[0] + 0.5f, -4.45f, l[0] + 1.25f, Math.min(yb, -3.3999999f), lens * 0.22f);
            }
        }
        pose.m_85849_();
        // Updated only when the body ran past the k check.
        lastBars = drawn; frames++;
    }

    /** Axis-aligned box on model-local pixel coords - local to the passed pose. */
    static void box(VertexConsumer o, Matrix4f m, Matrix3f n, float x0, float y0, float z0,
                    float x1, float y1, float z1, float[] c, int light, int overlay) {
        float r = c[0], g = c[1], b = c[2];
        // The y0 face gets a lifted shade (GUN red 0.17 becomes 0.17*1.35+0.06≈0.29). The y1 face
        // gets 0.8, z0 full colour, z1 0.7, and the x sides 0.9, so faces read apart without a lit
        // texture.
        float rt = Math.min(1f, r * 1.35f + 0.06f), gt = Math.min(1f, g * 1.35f + 0.06f), bt = Math.min(1f, b * 1.35f + 0.06f);
        // Each face call takes four corners in quad order, then the face's local normal.
        face(o, m, n, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, rt, gt, bt, light, overlay);
        face(o, m, n, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, r * 0.8f, g * 0.8f, b * 0.8f, light, overlay);
        face(o, m, n, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, r, g, b, light, overlay);
        face(o, m, n, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, r * 0.7f, g * 0.7f, b * 0.7f, light, overlay);
        face(o, m, n, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, r * 0.9f, g * 0.9f, b * 0.9f, light, overlay);
        face(o, m, n, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, r * 0.9f, g * 0.9f, b * 0.9f, light, overlay);
    }

    static void face(VertexConsumer o, Matrix4f m, Matrix3f n,
                     float ax, float ay, float az, float bx, float by, float bz,
                     float cx, float cy, float cz, float dx, float dy, float dz,
                     float nx, float ny, float nz, float r, float g, float b, int light, int overlay) {
        // The normal goes through the normal matrix once, and all four vertices share the result.
        float ex = n.m00() * nx + n.m10() * ny + n.m20() * nz;
        float ey = n.m01() * nx + n.m11() * ny + n.m21() * nz;
        float ez = n.m02() * nx + n.m12() * ny + n.m22() * nz;
        // UV 0.5, 0.5 samples the middle of the texture, so the colour comes from the vertex
        // values.
        v(o, m, ax, ay, az, r, g, b, 1f, 0.5f, 0.5f, ex, ey, ez, light, overlay);
        v(o, m, bx, by, bz, r, g, b, 1f, 0.5f, 0.5f, ex, ey, ez, light, overlay);
        v(o, m, cx, cy, cz, r, g, b, 1f, 0.5f, 0.5f, ex, ey, ez, light, overlay);
        v(o, m, dx, dy, dz, r, g, b, 1f, 0.5f, 0.5f, ex, ey, ez, light, overlay);
    }

    static void v(VertexConsumer o, Matrix4f m, float x, float y, float z,
                  float r, float g, float b, float a, float u, float vv,
                  float nx, float ny, float nz, int light, int overlay) {
        // Model pixels become block units (/16) and then go through the full affine transform,
        // including the m30..m32 translation; the normal arrives already transformed.
        float px = x / 16f, py = y / 16f, pz = z / 16f;
        o.m_5954_(m.m00() * px + m.m10() * py + m.m20() * pz + m.m30(),
                  m.m01() * px + m.m11() * py + m.m21() * pz + m.m31(),
                  m.m02() * px + m.m12() * py + m.m22() * pz + m.m32(),
                  r, g, b, a, u, vv, overlay, light, nx, ny, nz);
    }

    /** Colour-only lens tint quad. The alpha carries the fade; UVs are neutral. */
    static void lensQuad(VertexConsumer o, Matrix4f m, Matrix3f n, float x0, float y0, float x1, float y1, float a, int light, int overlay) {
        // Equals the normal matrix applied to (0, 0, -1), so the quad faces forward.
        float ex = -n.m20(), ey = -n.m21(), ez = -n.m22();
        // The top-edge vertices get a 0.85-darkened tint at full alpha, and the bottom edge gets
        // the plain tint at 0.9 alpha, giving a vertical gradient.
        float rt = TINT[0] * 0.85f, gt = TINT[1] * 0.85f, bt = TINT[2] * 0.85f;
        v(o, m, x0, y0, Z_LENS, rt, gt, bt, a, 0.5f, 0.5f, ex, ey, ez, light, overlay);
        v(o, m, x0, y1, Z_LENS, TINT[0], TINT[1], TINT[2], a * 0.9f, 0.5f, 0.5f, ex, ey, ez, light, overlay);
        v(o, m, x1, y1, Z_LENS, TINT[0], TINT[1], TINT[2], a * 0.9f, 0.5f, 0.5f, ex, ey, ez, light, overlay);
        v(o, m, x1, y0, Z_LENS, rt, gt, bt, a, 0.5f, 0.5f, ex, ey, ez, light, overlay);
    }

    /** Slanted full-bright streak quad, brightest along its top edge. */
    static void streak(VertexConsumer o, Matrix4f m, float x0, float y0, float x1, float y1, float k) {
        // Skips streaks too faint to see, or ones with no height yet.
        if (k <= 0.005f || y1 <= y0) return;
        // Drawn 0.01 in front of the lens plane. Slant is 45% of the height: for y0=-4.45 and
        // y1=-3.4 it is about 0.47 px.
        float z = Z_LENS - 0.01f, slant = (y1 - y0) * 0.45f;
        // The top edge gets brightness k and the bottom edge 0.3k, shifted by the slant to make a
        // parallelogram.
        v(o, m, x0 + slant, y0, z, k, k, k, 1f, 0.5f, 0.5f, 0, 0, -1, 15728880, OverlayTexture.f_118083_);
        v(o, m, x0, y1, z, k * 0.3f, k * 0.3f, k * 0.3f, 1f, 0.5f, 0.5f, 0, 0, -1, 15728880, OverlayTexture.f_118083_);
        v(o, m, x1 - slant * 0.4f, y1, z, k * 0.3f, k * 0.3f, k * 0.3f, 1f, 0.5f, 0.5f, 0, 0, -1, 15728880, OverlayTexture.f_118083_);
        v(o, m, x1 + slant * 0.6f, y0, z, k, k, k, 1f, 0.5f, 0.5f, 0, 0, -1, 15728880, OverlayTexture.f_118083_);
    }

    /** Small screen-aligned full-bright glow quad centred on a pose-local point. */
    static void sprite(VertexConsumer o, Matrix4f m, float x, float y, float z, float sizePx,
                       float r, float g, float b) {
        float px = x / 16f, py = y / 16f, pz = z / 16f;
        float cx = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
        float cy = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
        float cz = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
        // Length of the matrix's first column, i.e. the pose's x scale, so the glow size follows
        // the model's scale.
        float unit = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        float rad = (sizePx / 16f) * unit;
        // Corner offsets are added after the transform, so the quad ignores the pose rotation; the
        // normal is fixed at +z.
        o.m_5954_(cx - rad, cy - rad, cz, r, g, b, 1f, 0f, 1f, OverlayTexture.f_118083_, 15728880, 0f, 0f, 1f);
        o.m_5954_(cx + rad, cy - rad, cz, r, g, b, 1f, 1f, 1f, OverlayTexture.f_118083_, 15728880, 0f, 0f, 1f);
        o.m_5954_(cx + rad, cy + rad, cz, r, g, b, 1f, 1f, 0f, OverlayTexture.f_118083_, 15728880, 0f, 0f, 1f);
        o.m_5954_(cx - rad, cy + rad, cz, r, g, b, 1f, 0f, 0f, OverlayTexture.f_118083_, 15728880, 0f, 0f, 1f);
    }
}
