/*
 * Draws glowing arc strands for one claw. draw has ClawShapes43.arcs fill POINTS_OF with each
 * strand's points and STRENGTH with its weight, maps every point through xf, with x negated for
 * the left side, and builds a side vector per point. Each strand then gets two ribbons: a wide
 * halo and a thin core. Glow sprites follow at strand ends and roots, plus one centre fill. VERTS,
 * SIDES and TMP are shared static scratch buffers, so ribbon always reads the strand that draw
 * filled last.
 */
package dev.brivilia.ironman43.cannon.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

final class ClawArcs43 {
    private ClawArcs43() {}

    static final float[] CORE = {0.78f, 0.92f, 1.0f};
    static final float[] GLOW = {0.14f, 0.50f, 1.0f};
    static final float[] FILL = {0.10f, 0.38f, 1.0f};
    static final float CORE_W = 0.032f;
    static final float GLOW_W = 0.150f;
    static final float END_R = 0.160f;
    static final float FILL_R = 1.70f;
    static final int STRANDS = 39;
    static final int POINTS = 12;
    static final float[][] POINTS_OF = new float[STRANDS][POINTS * 3];
    static final float[] STRENGTH = new float[STRANDS];
    static final float[] VERTS = new float[POINTS * 3];
    static final float[] SIDES = new float[POINTS * 3];
    static final float[] TMP = new float[3];

    public static long strands, frames;
    public static float lastAct;

    static void draw(CannonRender43.Out out, CannonRender43.Xf xf, boolean left, float t,
            float act, ClawShapes43.Mouth mouth) {
        lastAct = act;
        // Below this activation nothing is drawn and the counters stay unchanged, though lastAct
        // is still recorded.
        if (act < 0.02f) return;
        ClawShapes43.arcs(t, act, POINTS_OF, STRENGTH, mouth);
        // sc is the length of the vector (m[0], m[4], m[8]) and scales every ribbon width and
        // sprite radius.
        float sc = (float) Math.sqrt(xf.m[0] * xf.m[0] + xf.m[4] * xf.m[4] + xf.m[8] * xf.m[8]);
        float sx = left ? -1 : 1;
        // --- gradient core + additive halo --------------------------------------------
        VertexConsumer beam = out.src.m_6299_(
                CannonRender43.Types.add(CannonFx43.T_BEAM));
        int drawn = 0;
        for (int s = 0; s < STRANDS; s++) {
            float k = STRENGTH[s];
            // Strands this weak are skipped entirely and are not counted in drawn.
            if (k <= 0.01f) continue;
            float[] q = POINTS_OF[s];
            for (int n = 0; n < POINTS; n++) {
                xf.point(sx * q[3 * n], q[3 * n + 1], q[3 * n + 2], TMP);
                VERTS[3 * n] = TMP[0];
                VERTS[3 * n + 1] = TMP[1];
                VERTS[3 * n + 2] = TMP[2];
            }
            // Camera-facing blade: tangent × position, normalised.
            for (int n = 0; n < POINTS; n++) {
                // Neighbours are clamped at the ends, so point 0 uses points 0 and 1 and point 11
                // uses points 10 and 11.
                int a = Math.max(0, n - 1);
                int b = Math.min(POINTS - 1, n + 1);
                float tx = VERTS[3 * b] - VERTS[3 * a];
                float ty = VERTS[3 * b + 1] - VERTS[3 * a + 1];
                float tz = VERTS[3 * b + 2] - VERTS[3 * a + 2];
                float vx = VERTS[3 * n], vy = VERTS[3 * n + 1], vz = VERTS[3 * n + 2];
                // The side vector is the cross product of tangent and position, so the ribbon is
                // perpendicular to both the strand and the line from the transform's origin.
                float cx = ty * vz - tz * vy, cy = tz * vx - tx * vz, cz = tx * vy - ty * vx;
                float l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                // The cross product vanishes when the tangent is zero or parallel to the position;
                // the x axis is used instead so that dividing by l cannot produce NaN.
                if (l < 1.0e-9f) {
                    cx = 1;
                    cy = 0;
                    cz = 0;
                    l = 1;
                }
                SIDES[3 * n] = cx / l;
                SIDES[3 * n + 1] = cy / l;
                SIDES[3 * n + 2] = cz / l;
            }
            // The halo is drawn first at 0.55 strength and the core on top at 1.25. put clamps
            // colour at 1, so with k = 1 the core's green and blue saturate to 1.
            ribbon(beam, s, t, GLOW_W * sc, GLOW, 0.55f * k);
            ribbon(beam, s, t, CORE_W * sc, CORE, 1.25f * k);
            drawn++;
        }
        // --- end glows, root glows and the centre bloom -------------------------------
        VertexConsumer glow = out.src.m_6299_(
                CannonRender43.Types.add(CannonFx43.T_GLOW));
        for (int s = 0; s < STRANDS; s++) {
            if (STRENGTH[s] <= 0.01f) continue;
            float[] q = POINTS_OF[s];
            // Start of the last point's coordinates: (12 - 1) * 3 = 33.
            int e = (POINTS - 1) * 3;
            xf.point(sx * q[e], q[e + 1], q[e + 2], TMP);
            sprite(glow, TMP, END_R * sc, GLOW, 0.80f * STRENGTH[s]);
            if (s < 30) { // root glow only for the first 30 strands
                xf.point(sx * q[0], q[1], q[2], TMP);
                sprite(glow, TMP, END_R * sc, GLOW, 0.60f * STRENGTH[s]);
            }
        }
        // Centre fill glow; a fixed point when no mouth shape is given.
        if (mouth == null) xf.point(sx * -1.0f, 14.55f, 0.76500005f, TMP);
        else xf.point(sx * -1.0f, mouth.fillY(), mouth.fillZ(), TMP);
        // The fill brightness follows act, not any strand's strength.
        sprite(glow, TMP, FILL_R * sc, FILL, 0.32f * act);
        strands += drawn;
        if (drawn > 0) frames++;
    }

    /** Micro-quad camera ribbon between two centreline samples with varying width. */
    static void ribbon(VertexConsumer vc, int s, float t, float w, float[] rgb, float k) {
        // 12 points give 11 quads of four vertices each; u runs 0 to 1 along the strand and is
        // used as the texture v.
        for (int n = 0; n + 1 < POINTS; n++) {
            float u0 = n / (float) (POINTS - 1), u1 = (n + 1) / (float) (POINTS - 1);
            // Width is w * (0.45 + 0.55 * sin(pi * u)), and u is floored at 0.08 only at the
            // start. At u = 0 this gives about 0.59w, at u = 0.5 the full w, and at u = 1 it gives
            // 0.45w.
            float w0 = w * (0.45f + 0.55f * (float) Math.sin(Math.PI * Math.max(0.08f, u0)));
            float w1 = w * (0.45f + 0.55f * (float) Math.sin(Math.PI * Math.max(0.08f, u1)));
            // Brightness along the strand from the bead pattern.
            float k0 = k * ClawShapes43.bead(t, s, u0);
            float k1 = k * ClawShapes43.bead(t, s, u1);
            int a = 3 * n, b = 3 * (n + 1);
            // Vertex order is start-minus, start-plus, end-plus, end-minus, which keeps every quad
            // wound the same way.
            put(vc, VERTS[a] - SIDES[a] * w0, VERTS[a + 1] - SIDES[a + 1] * w0,
                    VERTS[a + 2] - SIDES[a + 2] * w0, rgb, k0, 0, u0);
            put(vc, VERTS[a] + SIDES[a] * w0, VERTS[a + 1] + SIDES[a + 1] * w0,
                    VERTS[a + 2] + SIDES[a + 2] * w0, rgb, k0, 1, u0);
            put(vc, VERTS[b] + SIDES[b] * w1, VERTS[b + 1] + SIDES[b + 1] * w1,
                    VERTS[b + 2] + SIDES[b + 2] * w1, rgb, k1, 1, u1);
            put(vc, VERTS[b] - SIDES[b] * w1, VERTS[b + 1] - SIDES[b + 1] * w1,
                    VERTS[b + 2] - SIDES[b + 2] * w1, rgb, k1, 0, u1);
        }
    }

    /**
     * The quad extends only along x and y at constant z; near-zero strengths emit nothing.
     */
    static void sprite(VertexConsumer vc, float[] p, float r, float[] rgb, float k) {
        if (k <= 0.005f) return;
        put(vc, p[0] - r, p[1] - r, p[2], rgb, k, 0, 1);
        put(vc, p[0] + r, p[1] - r, p[2], rgb, k, 1, 1);
        put(vc, p[0] + r, p[1] + r, p[2], rgb, k, 1, 0);
        put(vc, p[0] - r, p[1] + r, p[2], rgb, k, 0, 0);
    }

    static void put(VertexConsumer vc, float x, float y, float z, float[] rgb, float k,
            float u, float v) {
        // Strength is carried in the colour, which is clamped per channel at 1, while alpha stays
        // 1.
        vc.m_5954_(x, y, z, Math.min(1, rgb[0] * k), Math.min(1, rgb[1] * k),
                Math.min(1, rgb[2] * k), 1, u, v, OverlayTexture.f_118083_,
                15728880, 0, 1, 0); // full-bright light
    }
}
