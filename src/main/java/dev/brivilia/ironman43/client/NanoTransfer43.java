/*
 * Computes where a travelling wave sits on the player model while it moves from one part to
 * another within the t window WAVE0..WAVE1. path transforms part-local anchors through each part's
 * pose into control points and normals. spline samples a Catmull-Rom curve through them into LINE
 * and LNRM, and along interpolates that curve. wave runs all three and writes four trailing
 * points, with their amplitudes, in the caller's pose space. PTS, NRM, LINE, LNRM, V4 and Q are
 * shared static scratch, so calls must not overlap, and path, spline and along must run in that
 * order.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.brivilia.ironman43.NanoDamage43;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class NanoTransfer43 {
    /**
     * A wave shows only for t in [0.22, 0.64]; TRAIL is the curve-parameter gap spanned by the
     * four samples.
     */
    static final float WAVE0 = 0.22f;
    static final float WAVE1 = 0.64f;
    static final float TRAIL = 0.18f;
    static final int SAMPLES = 64;
    /**
     * Anchors are indexed by part 0..5; REACTOR and PORT are always transformed through part 1.
     */
    static final float[][] MID = {
            {0, -4, -4.7f}, {0, 6, -2.75f}, {-1, 5, -2.55f},
            {1, 5, -2.55f}, {0, 6, -2.6f}, {0, 6, -2.6f}
    };
    static final float[][] JOINT = {
            {0, -0.6f, -3.2f}, {0, 4, -2.75f}, {-1, -0.8f, -2.55f},
            {1, -0.8f, -2.55f}, {0, 0.6f, -2.6f}, {0, 0.6f, -2.6f}
    };
    static final float[] REACTOR = {0, 2.6f, -2.95f};
    static final float[][] PORT = {
            {0, 0.8f, -2.75f}, {0, 6, -2.75f}, {-3.6f, 1.2f, -2.75f},
            {3.6f, 1.2f, -2.75f}, {-1.9f, 11.2f, -2.75f}, {1.9f, 11.2f, -2.75f}
    };
    /**
     * The longest path (from ≠ 1 and to ≠ 1) has 7 points, so 8 slots suffice.
     */
    private static final float[][] PTS = new float[8][3];
    private static final float[][] NRM = new float[8][3];
    private static final float[] LINE = new float[(SAMPLES + 1) * 3];
    private static final float[] LNRM = new float[(SAMPLES + 1) * 3];
    private static final Vector4f V4 = new Vector4f();
    private static final float[] Q = new float[9];
    public static long waveFrames;

    private NanoTransfer43() {
    }

    /**
     * Any index outside 0..4 yields f_102814_.
     */
    static ModelPart part(PlayerModel<?> m, int part) {
        return part == 0 ? m.f_102808_
                : part == 1 ? m.f_102810_
                : part == 2 ? m.f_102811_
                : part == 3 ? m.f_102812_
                : part == 4 ? m.f_102813_
                : m.f_102814_;
    }

    /**
     * A fresh PoseStack gets bodyBend for parts 0, 2 and 3, then the part transform. q is divided
     * by 16 and mapped as a point; local -Z is mapped with w=0, so translation is ignored, then
     * normalized.
     */
    static void at(PlayerModel<?> m, AnimationApplier a, int p,
                   float[] q, float[] p3, float[] n3) {
        PoseStack m0 = new PoseStack();
        if (p == 0 || p == 2 || p == 3) {
            NanoRender43.bodyBend(m0, a);
        }
        part(m, p).m_104299_(m0);
        Matrix4f m4 = m0.m_85850_().m_252922_();
        V4.set(q[0] / 16, q[1] / 16, q[2] / 16, 1);
        m4.transform(V4);
        p3[0] = V4.x;
        p3[1] = V4.y;
        p3[2] = V4.z;
        V4.set(0, 0, -1, 0);
        m4.transform(V4);
        float l = (float) Math.sqrt(V4.x * V4.x + V4.y * V4.y + V4.z * V4.z) + 1e-6f;
        n3[0] = V4.x / l;
        n3[1] = V4.y / l;
        n3[2] = V4.z / l;
    }

    /**
     * from 6 starts at REACTOR. Otherwise the path runs from MID, then out through JOINT and PORT
     * unless from is 1; a port midpoint is added when neither end is part 1. For from 2 to 3 that
     * gives 7 points; for 1 to 1 it gives 2.
     */
    static int path(PlayerModel<?> m, AnimationApplier a, int from, int to, float[] end) {
        int n = 0;
        boolean reserve = from == 6;
        if (reserve) {
            at(m, a, 1, REACTOR, PTS[n], NRM[n++]);
        } else {
            at(m, a, from, MID[from], PTS[n], NRM[n++]);
            if (from != 1) {
                at(m, a, from, JOINT[from], PTS[n], NRM[n++]);
                at(m, a, 1, PORT[from], PTS[n], NRM[n++]);
            }
        }
        if (!reserve && from != 1 && to != 1) {
            at(m, a, 1, new float[] {(PORT[from][0] + PORT[to][0]) * .5f,
                            (PORT[from][1] + PORT[to][1]) * .5f, -2.75f},
                    PTS[n], NRM[n++]);
        }
        if (to != 1) {
            at(m, a, 1, PORT[to], PTS[n], NRM[n++]);
            at(m, a, to, JOINT[to], PTS[n], NRM[n++]);
        }
        at(m, a, to, end != null ? end : MID[to], PTS[n], NRM[n++]);
        return n;
    }

    /**
     * Clamping the neighbour indices repeats the end points; i is capped at n−2, so k=SAMPLES
     * lands at t=1 of the last segment. Normals are interpolated linearly. For n=7, k=32 gives
     * u=3, t=0, so the sample is PTS[3]. Requires n ≥ 2.
     */
    static float spline(int n) {
        float len = 0;
        for (int k = 0; k <= SAMPLES; k++) {
            float u = (float) k / SAMPLES * (n - 1);
            int i = Math.min(n - 2, (int) Math.floor(u));
            float t = u - i;
            float[] p0 = PTS[Math.max(0, i - 1)], p1 = PTS[i],
                    p2 = PTS[i + 1], p3 = PTS[Math.min(n - 1, i + 2)];
            float t2 = t * t, t3 = t2 * t;
            for (int c = 0; c < 3; c++) {
                LINE[k * 3 + c] = .5f * ((2 * p1[c]) + (-p0[c] + p2[c]) * t
                        + (2 * p0[c] - 5 * p1[c] + 4 * p2[c] - p3[c]) * t2
                        + (-p0[c] + 3 * p1[c] - 3 * p2[c] + p3[c]) * t3);
                LNRM[k * 3 + c] = NRM[i][c] + (NRM[i + 1][c] - NRM[i][c]) * t;
            }
            if (k > 0) {
                float dx = LINE[k * 3] - LINE[k * 3 - 3];
                float dy = LINE[k * 3 + 1] - LINE[k * 3 - 2];
                float dz = LINE[k * 3 + 2] - LINE[k * 3 - 1];
                len += (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
        }
        return len;
    }

    /**
     * Capping k at SAMPLES−1 keeps k+1 valid, so u=1 yields the last sample. out holds the
     * position at 0..2, the unit segment tangent at 3..5 and the unit normal at 6..8.
     */
    static void along(float u, float[] out) {
        float f = Math.max(0, Math.min(1, u)) * SAMPLES;
        int k = Math.min(SAMPLES - 1, (int) Math.floor(f));
        float t = f - k;
        float tl = 0, nl = 0;
        for (int c = 0; c < 3; c++) {
            out[c] = LINE[k * 3 + c] + t * (LINE[k * 3 + 3 + c] - LINE[k * 3 + c]);
            out[3 + c] = LINE[k * 3 + 3 + c] - LINE[k * 3 + c];
            out[6 + c] = LNRM[k * 3 + c] + t * (LNRM[k * 3 + 3 + c] - LNRM[k * 3 + c]);
            tl += out[3 + c] * out[3 + c];
            nl += out[6 + c] * out[6 + c];
        }
        tl = (float) Math.sqrt(tl) + 1e-6f;
        nl = (float) Math.sqrt(nl) + 1e-6f;
        for (int c = 0; c < 3; c++) {
            out[3 + c] /= tl;
            out[6 + c] /= nl;
        }
    }

    public static boolean wave(PoseStack m, AbstractClientPlayer p, PlayerModel<?> model,
                               int code, float t, float[] end, float[] out, float[] amp) {
        if (code == 0 || t < WAVE0 || t > WAVE1) {
            return false;
        }
        int n = path(model, Mk85Render43.animation(p), NanoDamage43.from(code),
                NanoDamage43.to(code), end);
        if (n < 2) {
            return false;
        }
        spline(n);
        // Head is the eased progress, from 0 to 1, across the window.
        float head = smooth((t - WAVE0) / (WAVE1 - WAVE0));
        Matrix4f m4 = m.m_85850_().m_252922_();
        for (int k = 0; k < 4; k++) {
            float u = head - TRAIL * k / 3;
            along(Math.max(0, u), Q);
            V4.set(Q[0], Q[1], Q[2], 1);
            m4.transform(V4);
            out[k * 3] = V4.x;
            out[k * 3 + 1] = V4.y;
            out[k * 3 + 2] = V4.z;
            // The weights are 1, .78, .56 and .34. Samples fade near both curve ends: u=0 gives
            // smooth(.35) ≈ 0.28, and full weight returns once min(u, 1−u) ≥ 0.052.
            amp[k] = u < 0 ? 0 : (1 - .22f * k) * smooth(Math.min(u, 1 - u) / .08f + .35f);
        }
        waveFrames++;
        return true;
    }

    static float smooth(float x) {
        float c = Math.max(0, Math.min(1, x));
        return c * c * (3 - 2 * c);
    }
}
