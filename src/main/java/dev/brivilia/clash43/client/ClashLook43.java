/*
 * Builds the look of a clash between two beams as a series of primitive calls on a Sink,
 * recomputed from scratch on every call from a State, with nothing kept between frames. draw
 * derives the unit axis from A to B and a perpendicular pair from basis. It emits the struggle
 * while end is negative, fades it out over 0.18 s once end is set, and layers the explosion from
 * that moment until 2.2 s. All randomness comes from the hash h, keyed by the seed, an element
 * index and a per-effect channel, so a given seed and time reproduce the same elements. Looping
 * effects add a per-loop generation to the seed so each cycle takes a new path.
 */
package dev.brivilia.clash43.client;

/**
 * Procedural visuals of a clash between two beams: the struggle while both push,
 * then the blast once one side wins. Everything is written to a {@link Sink}.
 */
public final class ClashLook43 {
    /**
     * Shape ids passed as the shape argument; GLOW and CORE also appear as the literals 0 and 1,
     * and 2 + (i % 3) cycles through ids 2 to 4.
     */
    public static final int GLOW = 0;
    public static final int CORE = 1;
    public static final int PLASMA = 2;
    public static final int SMOKE = 5;
    public static final int SPARK = 6;
    public static final int RAY = 7;
    public static final int RING = 8;
    public static final int SHARD = 9;
    public static final int FLARE = 10;
    public static final int CRACKS = 11;
    public static final int SCORCH = 12;
    public static final int FLAME = 13;
    public static final int LINE = 14;
    public static final int LINE_HARD = 15;
    /**
     * Blend ids for the last Sink argument; the code uses BLEND for dark soot, scorch, dust and
     * body layers and ADD for glows, sparks and flashes.
     */
    public static final int ADD = 0;
    public static final int BLEND = 1;
    /**
     * Color kind ids matching rows 1 to 3 of COL; struggle compares each side's kind against STAR
     * to shorten that side's sheath.
     */
    public static final int FIN = 1;
    public static final int STAR = 2;
    public static final int BLAST = 3;
    /**
     * Four kinds by three layers of rgb; col falls back to row 0 for kinds outside 0 to 3.
     */
    static final float[][][] COL = {
        { { 1.00f, 1.00f, 1.00f }, { 0.80f, 0.80f, 0.80f }, { 0.50f, 0.50f, 0.50f } },
        { { 0.86f, 0.95f, 1.00f }, { 0.42f, 0.78f, 1.00f }, { 0.10f, 0.38f, 1.00f } },
        { { 1.00f, 0.97f, 0.86f }, { 1.00f, 0.82f, 0.32f }, { 1.00f, 0.52f, 0.12f } },
        { { 1.00f, 0.95f, 0.95f }, { 1.00f, 0.32f, 0.40f }, { 0.86f, 0.06f, 0.12f } }, };
    /**
     * Fire ramp used by sparks, burst and the fireball, where age moves the color from FIRE_HOT
     * through FIRE_MID to FIRE_DARK.
     */
    static final float[] FIRE_HOT = { 1.00f, 0.93f, 0.70f };
    static final float[] FIRE_MID = { 1.00f, 0.60f, 0.16f };
    static final float[] FIRE_DARK = { 0.85f, 0.24f, 0.04f };
    static final float[] SMOKE_COL = { 0.17f, 0.14f, 0.12f };
    static final float[] DUST_COL = { 0.52f, 0.47f, 0.40f };
    static final float[] SCORCH_COL = { 0.05f, 0.04f, 0.035f };
    static final float[] FLARE_COL = { 0.7f, 0.84f, 1.0f };
    static final float[] WHITE = { 1.0f, 1.0f, 1.0f };
    /**
     * Output of the drawing primitives. Every primitive but the flare takes a
     * blend mode, ADD or BLEND.
     */
    public interface Sink {
        void sprite(double x, double y, double z, float w, float h, float roll, int shape,
                    float r, float g, float b, float a, int blend);

        /**
         * Used for flame tongues rooted at the ground height, with h as the tongue's height.
         */
        void upright(double x, double y, double z, float w, float h, int shape,
                     float r, float g, float b, float a, int blend);

        void streak(double bx, double by, double bz, double dx, double dy, double dz,
                    float length, float width, int shape, float r, float g, float b, float a, int blend);

        /**
         * ax..az and bx..bz are two axes spanning the quad's plane: pq for discs facing along the
         * beam, (1,0,0) and (0,0,1) for flat ground decals.
         */
        void flat(double x, double y, double z,
                  double ax, double ay, double az, double bx, double by, double bz,
                  float w, float h, int shape, float r, float g, float b, float a, int blend);

        /**
         * Callers here fill pts with n points as x, y, z triples and pass one width and one alpha
         * per point; the color is fixed for the whole ribbon.
         */
        void ribbon(double[] pts, float[] widths, float[] alphas, int n, int shape,
                    float r, float g, float b, int blend);

        void flare(double x, double y, double z, float arm, float halo, int shape,
                   float r, float g, float b, float a);
    }

    /** Per-frame input. */
    public static final class State {
        public double ax, ay, az;   // side A origin
        public double bx, by, bz;   // side B origin
        public double cx, cy, cz;   // struggle center
        public float t;             // seconds into the struggle
        public float end = -1f;     // <0 while struggling, otherwise seconds since the end
        public double ex, ey, ez;   // explosion point
        public int kindA = 1;       // color kind of A
        public int kindB = 3;       // color kind of B
        public float growA = 1f, growB = 1f;  // sheath scale per side
        public float force;         // positive favours A, negative favours B
        /**
         * ground and groundY feed the struggle's ground patch and the ground-striking bolt;
         * endGround and endGroundY are read by the explosion.
         */
        public boolean ground;
        public double groundY;
        public boolean endGround;
        public double endGroundY;
        /**
         * Keys every hash; the explosion xors it with a constant to get its own stream.
         */
        public long seed = 1L;
        public float fade = 1f;     // overall alpha multiplier
    }

    private ClashLook43() {
    }

    /**
     * Returns a float in [0, 1) from the top 24 bits of a mixed 64-bit value, giving 2^24 evenly
     * spaced outcomes. Equal arguments always give equal results, which keeps each particle's
     * random traits fixed across frames; i picks the element and k the trait.
     */
    public static float h(long seed, int i, int k) {
        long x = seed * -7046029254386353131L + i * -4417276706812531889L + k * 1609587929392839161L;
        x ^= x >>> 31;
        x *= 9202493588570546565L;
        x ^= x >>> 27;
        x *= -9089707755183418291L;
        x ^= x >>> 33;
        return (x >>> 40) / 16777216f;
    }

    /**
     * Returns a when x < a and b when x > b; a NaN fails both tests and passes through unchanged.
     */
    static float clamp(float x, float a, float b) {
        return x < a ? a : x > b ? b : x;
    }

    /**
     * Cubic ease-out on a clamped input, with a fast start and a flat finish: ease(0.5) = 1 -
     * 0.125 = 0.875.
     */
    static float ease(float x) {
        x = clamp(x, 0f, 1f);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    /**
     * Smoothstep on a clamped input, 0 at or below 0 and 1 at or above 1; smooth(0.25) = 0.0625 *
     * 2.5 = 0.15625. Fades pass a scaled argument such as k / 0.15 so they finish early.
     */
    static float smooth(float x) {
        x = clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** linear blend between two rgb triples. */
    static float[] mix(float[] a, float[] b, float k) {
        // k is not clamped, so values outside 0 to 1 extrapolate; each call allocates a fresh
        // array, so callers may keep the result.
        return new float[] { a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k };
    }

    /**
     * Expects a unit vector e and returns p then q, both unit length and perpendicular to e and to
     * each other, with q = e x p. p comes from (ez, 0, -ex) unless e is near vertical, where that
     * vector shrinks toward zero length. In that case (0, -ez, ey) is used, whose length stays at
     * least 0.9. The first choice stays above about 0.44 while |ey| < 0.9.
     */
    static double[] basis(double ex, double ey, double ez) {
        double px, py, pz;
        if (Math.abs(ey) < 0.9) {
            px = ez;
            py = 0;
            pz = -ex;
        } else {
            px = 0;
            py = -ez;
            pz = ey;
        }
        double l = Math.sqrt(px * px + py * py + pz * pz);
        px /= l;
        py /= l;
        pz /= l;
        double qx = ey * pz - ez * py;
        double qy = ez * px - ex * pz;
        double qz = ex * py - ey * px;
        return new double[] { px, py, pz, qx, qy, qz };
    }

    /** one kind x layer (0 core, 1 glow, 2 deep) triple; unknown kinds use the first. */
    public static float[] col(int kind, int i) {
        // Layer i must be 0 to 2, or the array access throws.
        return COL[kind >= 0 && kind < COL.length ? kind : 0][i];
    }

    public static void draw(State s, Sink out) {
        // Axis from A to B; everything below treats +e as pointing toward B, so negative offsets
        // along it lean to A.
        double dx = s.bx - s.ax, dy = s.by - s.ay, dz = s.bz - s.az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Origins closer than 0.001 give no usable axis, so nothing is drawn.
        if (len < 1.0E-3) return;
        double ex = dx / len, ey = dy / len, ez = dz / len;
        double[] pq = basis(ex, ey, ez);
        float f = s.fade;

        if (s.end < 0f) {
            struggle(s, out, ex, ey, ez, pq, f);
        } else {
            // After the end, the struggle fades linearly over 0.18 s while the blast starts at
            // full alpha; end = 0.09 gives k = 0.5. From 0.18 s on, only the explosion draws, and
            // it stops itself after 2.2 s.
            float k = 1f - clamp(s.end / 0.18f, 0f, 1f);
            if (k > 0f) struggle(s, out, ex, ey, ez, pq, f * k);
            explosion(s, out, ex, ey, ez, pq, f);
        }
    }

    // ================================================================
    // STRUGGLE
    // ================================================================
    static void struggle(State s, Sink out, double ex, double ey, double ez, double[] pq, float f) {
        // Inputs shared by all struggle layers. heat ramps from 0.72 at t = 0 to 1.0 at t = 2.33 s
        // and scales sizes and alphas. lean maps force -1..1 to 0..1, so lead is B's glow color at
        // -1, an even mix at 0 and A's color at 1.
        float t = s.t;
        long seed = s.seed;
        float heat = clamp(0.72f + 0.12f * t, 0.72f, 1.0f);
        float lean = clamp(0.5f + 0.5f * s.force, 0f, 1f);
        float[] a0 = col(s.kindA, 0), a1 = col(s.kindA, 1), a2 = col(s.kindA, 2);
        float[] b0 = col(s.kindB, 0), b1 = col(s.kindB, 1), b2 = col(s.kindB, 2);
        float[] lead = mix(b1, a1, lean);

        double cx = s.cx, cy = s.cy, cz = s.cz;
        // The product of two sines stays within -1..1, so flick wobbles in 0.80..1.00 without a
        // regular beat.
        float flick = 0.90f + 0.10f * (float) Math.sin(t * 61f) * (float) Math.sin(t * 23f + 1.3f);

        // scorch, flames and dust on the ground under the fight
        if (s.ground) {
            ground(s, out, cx, s.groundY, cz, t, heat, a1, b1, f);
        }
        // soot rising around the struggle point
        smoke(out, seed, cx, cy, cz, ex, ey, ez, pq, t, heat, f);
        // sheaths running from each side to the struggle point; kind 2 keeps a short one
        sheath(out, seed, s.ax, s.ay, s.az, cx, cy, cz, pq, t, s.growA, a0, a1, a2, f, 0, s.kindA == STAR ? 3.0 : 9.0);
        sheath(out, seed, s.bx, s.by, s.bz, cx, cy, cz, pq, t, s.growB, b0, b1, b2, f, 1, s.kindB == STAR ? 3.0 : 9.0);

        // 1 the contact body: puffs of both sides along the axis, pushed toward the losing side
        float lenB = (2.0f + 0.8f * heat) * (0.9f + 0.1f * flick);
        float winA = clamp(s.force, 0f, 1f), winB = clamp(-s.force, 0f, 1f);
        double mid = (winA - winB) * 0.45 * lenB;
        int puffs = 12;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < puffs; i++) {
                // side spans 0.04..0.96 across the 12 puffs. The first six sit on A's half at
                // negative offsets, and w is the distance from the middle, from about 0.08 next to
                // it up to about 0.92 at the ends.
                float side = (i + 0.5f) / puffs;
                boolean onA = side < 0.5f;
                float w = Math.abs(side - 0.5f) * 2f;
                // ph and sp come from fixed hash channels, so each puff keeps its phase and speed
                // across frames and moves only through t.
                float ph = h(seed, i, 1) * 6.283f;
                float sp = 1.6f + 1.8f * h(seed, i, 2);
                // The winning side's half stretches and the loser's shrinks: with force = 1 and
                // lenB = 2.8, A's half is 1.4 * 1.55 = 2.17 and B's is 1.4 * 0.55 = 0.77.
                double half = lenB * 0.5 * (onA ? 1.0 + 0.55 * winA - 0.45 * winB : 1.0 + 0.55 * winB - 0.45 * winA);
                double along = mid + (side - 0.5f) * 2.0 * half
                    + 0.16f * Math.sin(t * sp + ph);
                // Radius is near 0.2 at the middle and tapers toward 0 at the ends, plus a ±0.13
                // wobble; a negative result just mirrors the puff across the axis.
                double rad = 0.20f * (1f - w) + 0.13f * Math.sin(t * sp * 1.3f + ph * 2f);
                double ang = ph + t * (0.7f + h(seed, i, 3));
                // Offset in the plane perpendicular to the axis, built as p cos(ang) + q sin(ang)
                // times the radius.
                double ox = (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * rad;
                double oy = (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * rad;
                double oz = (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * rad;
                float swell = onA ? (1f + 0.35f * winA - 0.3f * winB) : (1f + 0.45f * winB - 0.3f * winA);
                float size = (0.9f - 0.3f * w) * (1.0f + 0.18f * (float) Math.sin(t * sp * 2.1f + ph))
                    * (0.85f + 0.25f * heat) * swell;
                double px = cx + ex * along + ox, py = cy + ey * along + oy, pz = cz + ez * along + oz;
                float rot = ph + t * (onA ? 0.9f : -0.9f);
                // Both passes use the same positions. Pass 0 emits darker BLEND puffs that are
                // most opaque toward the ends. Pass 1 adds the bright layer, white at the middle
                // and shifting to the side color outward, with alpha falling from 0.55 to about
                // 0.27.
                if (pass == 0) {
                    float[] c = onA ? mix(a1, a2, 0.4f) : mix(b1, b2, 0.4f);
                    out.sprite(px, py, pz, size * 1.08f, size * 1.08f, rot, 2 + (i % 3),
                        c[0], c[1], c[2], 0.62f * f * smooth(w * 1.4f + 0.2f), BLEND);
                } else {
                    float[] c = onA ? mix(WHITE, a1, smooth(w * 1.3f)) : mix(WHITE, b1, smooth(w * 1.3f));
                    out.sprite(px, py, pz, size, size, rot, 2 + (i % 3),
                        c[0], c[1], c[2], 0.55f * f * (1f - 0.55f * w), ADD);
                }
            }
        }
        // 1b fire puffs orbiting the contact body
        for (int i = 0; i < 8; i++) {
            // Eight puffs at radius 0.55..0.9 around the axis, spread over the middle 80% of lenB,
            // each orbiting at its own rate.
            float ph = h(seed, i, 11) * 6.283f;
            double ang = ph + t * (0.5f + 0.6f * h(seed, i, 12));
            double rad = 0.55f + 0.25f * h(seed, i, 13) + 0.1f * Math.sin(t * 3f + ph);
            double along = (h(seed, i, 14) - 0.5f) * lenB * 0.8f;
            double ox = (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * rad;
            double oy = (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * rad;
            double oz = (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * rad;
            float size = 0.55f + 0.3f * h(seed, i, 15);
            float[] c = mix(FIRE_MID, FIRE_DARK, h(seed, i, 16));
            out.sprite(cx + ex * along + ox, cy + ey * along + oy, cz + ez * along + oz, size, size,
                ph - t * 1.2f, 2 + (i % 3), c[0], c[1], c[2], 0.30f * f * heat, ADD);
        }

        // 2 struggle center: the leading side's color tints the halo
        double hx = cx + ex * mid, hy = cy + ey * mid, hz = cz + ez * mid;
        out.sprite(hx, hy, hz, 3.2f * heat, 3.2f * heat, 0f, 0, lead[0], lead[1], lead[2], 0.20f * f, ADD);
        out.sprite(hx - ex * 0.7, hy - ey * 0.7, hz - ez * 0.7,
            1.6f, 1.6f, 0f, 0, a1[0], a1[1], a1[2], 0.30f * f * (1f - 0.6f * winB), ADD);
        out.sprite(hx + ex * 0.7, hy + ey * 0.7, hz + ez * 0.7,
            1.6f, 1.6f, 0f, 0, b1[0], b1[1], b1[2], 0.30f * f * (1f - 0.6f * winA), ADD);
        out.sprite(hx, hy, hz, 1.05f * flick, 1.05f * flick, 0f, 0, 1f, 1f, 1f, 0.85f * f, ADD);

        out.sprite(hx, hy, hz, 0.50f * flick, 0.50f * flick, t * 2f, 1, 1f, 1f, 1f, 1.0f * f, ADD);
        // Opening flash: size eases from 2.6 to 6.5 within 0.08 s while alpha falls linearly to
        // zero at 0.32 s.
        if (t < 0.32f) {
            float k = 1f - t / 0.32f;
            out.sprite(cx, cy, cz, 6.5f * (0.4f + 0.6f * ease(t / 0.08f)),
                6.5f * (0.4f + 0.6f * ease(t / 0.08f)), 0f, 0, 1f, 1f, 1f, 0.95f * k * f, ADD);
        }
        rings(out, seed, cx, cy, cz, ex, ey, ez, pq, t, a1, b1, f);

        // 3 lens flares at the struggle point
        out.flare(cx, cy, cz, 4.8f + 0.8f * flick, 0.075f, FLARE, FLARE_COL[0], FLARE_COL[1], FLARE_COL[2], 0.55f * f * heat);
        out.flare(cx, cy, cz, 9.5f, 0.16f, FLARE, FLARE_COL[0], FLARE_COL[1], FLARE_COL[2], 0.20f * f * heat);

        // 4 radial streaks, reseeded ten times a second, then the falling spark shower
        int slot = (int) Math.floor(t * 10f);
        float inSlot = t * 10f - slot;
        for (int i = 0; i < 12; i++) {
            float u1 = h(seed + slot, i, 21), u2 = h(seed + slot, i, 22);
            // The direction lies in the perpendicular plane, tilted up to ±0.55 rad along the
            // axis. Negative tilt leans toward A and takes A's color, except for every third
            // streak, which is white.
            double ang = u1 * 6.283, tilt = (u2 - 0.5) * 1.1;
            double rx = (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * Math.cos(tilt) + ex * Math.sin(tilt);
            double ry = (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * Math.cos(tilt) + ey * Math.sin(tilt);
            double rz = (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * Math.cos(tilt) + ez * Math.sin(tilt);
            float L = (1.1f + 2.3f * h(seed + slot, i, 23)) * (0.7f + 0.3f * heat);
            float[] c = (i % 3 == 0) ? WHITE : (tilt < 0 ? a1 : b1);
            float k = (1f - inSlot) * (0.45f + 0.40f * h(seed + slot, i, 24));
            out.streak(cx + rx * L * 0.5, cy + ry * L * 0.5, cz + rz * L * 0.5, rx, ry, rz,
                L * 0.5f, 0.07f + 0.05f * h(seed + slot, i, 25), 7, c[0], c[1], c[2], k * f, ADD);
        }
        // 96 shower sparks at power 1.
        sparks(out, seed, cx, cy, cz, ex, ey, ez, pq, t, heat, f, 96, 1.0f);

        // 5 embers drifting up
        embers(out, seed, cx, cy, cz, t, f);

        // 5b shards thrown off to both sides
        shards(out, seed, cx, cy, cz, ex, ey, ez, pq, t, a1, b1, f);

        // 6 lightning arcs
        arcs(out, seed, s, cx, cy, cz, ex, ey, ez, pq, t, a0, a1, b0, b1, f);
    }

    /** kind-colored sheath from one side's origin toward the struggle point, at most maxLen long. */
    static void sheath(Sink out, long seed, double ox, double oy, double oz, double cx, double cy, double cz,
                       double[] pq, float t, float grow, float[] c0, float[] c1, float[] c2, float f, int side, double maxLen) {
        // The direction runs from the origin to c; a segment shorter than 0.5 draws nothing.
        double dx = cx - ox, dy = cy - oy, dz = cz - oz;
        double L = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (L < 0.5) return;
        int n = 28;
        double[] pts = new double[n * 3];
        float[] wGlow = new float[n], wCore = new float[n], aGlow = new float[n], aCore = new float[n];
        float[] wDeep = new float[n], aDeep = new float[n];
        // Only the last min(0.92 L, maxLen) of the segment is covered, ending at c. L = 20 with
        // maxLen 9 starts at 11; L = 5 starts at 0.4.
        double start = Math.max(0, L - Math.min(L * 0.92, maxLen));
        for (int i = 0; i < n; i++) {
            // k = 0 is the far end near the origin and k = 1 the struggle point; x is the
            // remaining distance to c.
            float k = (float) i / (n - 1);
            double at = start + (L - start) * k;
            float x = (float) (L - at);
            // Wobble and bulge decay with x, so the sheath shakes and swells near contact. At x =
            // 0 the width is 2.7 times base; at x = 2.7 it is about 1.08 times.
            float wob = 0.06f * (float) Math.exp(-x / 1.6f) * grow;
            double wx = Math.sin(t * 17f + x * 2.3f + side * 2f) * wob;
            double wy = Math.cos(t * 13f + x * 1.7f + side) * wob;
            pts[i * 3] = ox + dx * at / L + pq[0] * wx + pq[3] * wy;
            pts[i * 3 + 1] = oy + dy * at / L + pq[1] * wx + pq[4] * wy;
            pts[i * 3 + 2] = oz + dz * at / L + pq[2] * wx + pq[5] * wy;
            float bulge = 1f + 1.7f * (float) Math.exp(-x / 0.9f);
            // standing-wave flutter along the sheath
            float wave = 1f + 0.16f * (float) Math.sin(x * 3.1f + t * 19f + side * 1.7f);
            float base = 0.19f * grow;
            wGlow[i] = base * 2.6f * bulge * wave;
            wDeep[i] = base * 4.2f * bulge;
            wCore[i] = base * 0.75f * bulge * (0.95f + 0.05f * wave);
            // Alpha rises over the first 30% of the points from the origin end, so the sheath
            // fades in instead of starting at a hard edge.
            float in = smooth(k / 0.30f);
            aGlow[i] = 0.52f * in * f;
            aDeep[i] = 0.16f * in * f;
            aCore[i] = 0.95f * in * f;
        }
        // The body layer reuses the glow alphas at 85% and is emitted first with BLEND, ahead of
        // the three additive layers.
        float[] aBody = new float[n];
        for (int i = 0; i < n; i++) {
            aBody[i] = aGlow[i] * 0.85f;
        }
        float[] body = mix(c1, c2, 0.45f);
        out.ribbon(pts, wGlow, aBody, n, LINE, body[0], body[1], body[2], BLEND);
        out.ribbon(pts, wDeep, aDeep, n, LINE, c2[0], c2[1], c2[2], ADD);
        out.ribbon(pts, wGlow, aGlow, n, LINE, c1[0], c1[1], c1[2], ADD);
        out.ribbon(pts, wCore, aCore, n, LINE_HARD, c0[0], c0[1], c0[2], ADD);
    }

    /** shockwave rings: one opening ring, then rings alternating between the two sides. */
    static void rings(Sink out, long seed, double cx, double cy, double cz, double ex, double ey, double ez,
                      double[] pq, float t, float[] a1, float[] b1, float f) {
        // The opening ring lies in the plane perpendicular to the axis and grows from 0.4 to 7.9
        // over 0.7 s, with alpha falling quadratically.
        if (t < 0.70f) {
            float k = t / 0.70f;
            float r = 0.4f + 7.5f * ease(k);
            out.flat(cx, cy, cz, pq[0], pq[1], pq[2], pq[3], pq[4], pq[5], r, r, 8,
                0.90f, 0.95f, 1.0f, 0.85f * (1f - k) * (1f - k) * f, ADD);
        }
        // From 0.30 s a new ring starts every 0.55 s and lives 1.1 s, so at most two overlap; j =
        // 0 tracks even ring numbers and j = 1 odd ones. At t = 1.0, j = 0 gives n = 0 with k =
        // 0.64, and j = 1 gives n = 1 with k = 0.14.
        float period = 0.55f;
        for (int j = 0; j < 2; j++) {
            float tt = t - 0.30f - j * period;
            if (tt < 0f) continue;
            int n = (int) Math.floor(tt / (period * 2f)) * 2 + j;
            float k = (t - 0.30f - n * period) / (period * 2f);
            if (k < 0f || k > 1f) continue;
            float r = 0.35f + 3.3f * ease(k);
            // Even rings take A's color and sit 0.25 toward A; odd rings take B's color and sit
            // 0.25 toward B.
            float[] c = (n % 2 == 0) ? a1 : b1;
            double sh = n % 2 == 0 ? -0.25 : 0.25;
            out.flat(cx + ex * sh, cy + ey * sh, cz + ez * sh, pq[0], pq[1], pq[2], pq[3], pq[4], pq[5],
                r, r, 8, c[0], c[1], c[2], 0.50f * (1f - k) * (1f - k) * f, ADD);
        }
    }

    /** shower sparks falling with gravity. */
    static void sparks(Sink out, long seed, double cx, double cy, double cz, double ex, double ey, double ez,
                       double[] pq, float t, float heat, float f, int count, float power) {
        for (int i = 0; i < count; i++) {
            // Each spark loops with its own period of 0.55..0.9 s, is visible for 70..100% of it,
            // and starts at a random offset. gen counts loops and reseeds g so each loop flies a
            // new path.
            float period = 0.55f + 0.35f * h(seed, i, 31);
            float life = period * (0.7f + 0.3f * h(seed, i, 32));
            float off = h(seed, i, 33) * period;
            float age = (t + off) % period;
            int gen = (int) Math.floor((t + off) / period);
            // A spark is skipped during the idle tail of each loop and during a loop that began
            // before t = 0, so no spark appears mid-flight at the start.
            if (age > life || t - age < 0f) continue;
            long g = seed + gen * 7919L;
            double ang = h(g, i, 34) * 6.283, tilt = (h(g, i, 35) - 0.5) * 1.2;
            double vx = (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * Math.cos(tilt) + ex * Math.sin(tilt);
            // The direction mixes the perpendicular plane, a tilt of up to ±0.6 rad toward the
            // axis, and an upward bias of 0.55 before normalizing; speed is 3.5..10 times power.
            double vy = (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * Math.cos(tilt) + ey * Math.sin(tilt) + 0.55;
            double vz = (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * Math.cos(tilt) + ez * Math.sin(tilt);
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            double speed = (3.5 + 6.5 * h(g, i, 36)) * power;
            vx = vx / vl * speed;
            vy = vy / vl * speed;
            vz = vz / vl * speed;
            double gy = -9.8;
            // Ballistic position with gravity of 9.8 along -y. u is the current velocity, which
            // turns the streak as the spark falls; the spark is skipped when u nearly vanishes.
            double px = cx + vx * age, py = cy + vy * age + 0.5 * gy * age * age, pz = cz + vz * age;
            double ux = vx, uy = vy + gy * age, uz = vz, ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            if (ul < 0.001) continue;
            float k = age / life;
            // Color goes from hot to mid over the first 35% of life and from mid to dark after
            // that; alpha is sqrt(1 - k).
            float[] c = k < 0.35f ? mix(FIRE_HOT, FIRE_MID, k / 0.35f) : mix(FIRE_MID, FIRE_DARK, (k - 0.35f) / 0.65f);
            // streak aligned with the current velocity
            float half = (float) (ul * 0.022) + 0.04f;
            out.streak(px - ux / ul * half, py - uy / ul * half, pz - uz / ul * half,
                ux / ul, uy / ul, uz / ul, half, 0.028f, 6, c[0], c[1], c[2],
                (float) Math.sqrt(1f - k) * f * heat, ADD);
        }
    }

    /** falling fire streaks thrown out of the final blast; age is seconds since the blast. */
    static void burst(Sink out, long seed, double x, double y, double z, float age, float f) {
        // One-shot with no reseeding: each of the 80 streaks lives 0.5..1.2 s from the blast and
        // is skipped after that. Directions use world axes, with tilt from -0.78 to 1.82 rad plus
        // 2 extra upward speed, so most start upward before falling.
        for (int i = 0; i < 80; i++) {
            float life = 0.5f + 0.7f * h(seed, i, 131);
            if (age > life) continue;
            double ang = h(seed, i, 132) * 6.283, tilt = (h(seed, i, 133) - 0.3) * 2.6;
            double speed = 5.0 + 10.0 * h(seed, i, 134);
            double vx = Math.cos(ang) * Math.cos(tilt) * speed;
            double vy = Math.sin(tilt) * speed + 2.0;
            double vz = Math.sin(ang) * Math.cos(tilt) * speed;
            // -4.9 age^2 is half of gravity 9.8, matching the 9.8 used in the velocity on the next
            // line.
            double px = x + vx * age, py = y + vy * age - 4.9 * age * age, pz = z + vz * age;
            double ux = vx, uy = vy - 9.8 * age, uz = vz, ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            if (ul < 0.001) continue;
            float k = age / life;
            float[] c = k < 0.3f ? mix(FIRE_HOT, FIRE_MID, k / 0.3f) : mix(FIRE_MID, FIRE_DARK, (k - 0.3f) / 0.7f);
            float half = (float) (ul * 0.022) + 0.05f;
            out.streak(px - ux / ul * half, py - uy / ul * half, pz - uz / ul * half,
                ux / ul, uy / ul, uz / ul, half, 0.035f, 6, c[0], c[1], c[2],
                (float) Math.sqrt(1f - k) * f, ADD);
        }
    }

    /** embers rising and spiralling out of the struggle. */
    static void embers(Sink out, long seed, double cx, double cy, double cz, float t, float f) {
        // 34 embers, each looping every 1.3..1.9 s and reseeded per loop. They spiral outward at
        // 0.6 per second, rise at 0.8..2.4 along world y, and fade linearly over the loop.
        for (int i = 0; i < 34; i++) {
            float period = 1.3f + 0.6f * h(seed, i, 41);
            float off = h(seed, i, 42) * period;
            float age = (t + off) % period;
            int gen = (int) Math.floor((t + off) / period);
            if (t - age < 0f) continue;
            long g = seed + gen * 104729L;
            double ang = h(g, i, 43) * 6.283, r = 0.3 + 0.6 * h(g, i, 44), sp = 0.8 + 1.6 * h(g, i, 45);
            double px = cx + Math.cos(ang) * (r + 0.6 * age) + Math.sin(age * 3.0 + i) * 0.12;
            double py = cy + (h(g, i, 46) - 0.3) * 0.6 + sp * age;
            double pz = cz + Math.sin(ang) * (r + 0.6 * age) + Math.cos(age * 2.7 + i) * 0.12;
            float k = age / period;
            float size = 0.05f + 0.05f * h(g, i, 47);
            float tw = 0.6f + 0.4f * (float) Math.sin(age * 23f + i);
            // A small bright CORE dot plus a GLOW halo three times its size; tw makes the alpha
            // twinkle between 0.2 and 1.
            out.sprite(px, py, pz, size, size, 0f, 1, FIRE_HOT[0], FIRE_MID[1] + 0.2f, FIRE_MID[2],
                (1f - k) * tw * f, ADD);
            out.sprite(px, py, pz, size * 3f, size * 3f, 0f, 0, FIRE_MID[0], FIRE_MID[1], FIRE_MID[2],
                0.35f * (1f - k) * tw * f, ADD);
        }
    }

    /** shards flying off the struggle, each tinted by the side it leans toward. */
    static void shards(Sink out, long seed, double cx, double cy, double cz, double ex, double ey, double ez,
                       double[] pq, float t, float[] a1, float[] b1, float f) {
        for (int i = 0; i < 22; i++) {
            float period = 0.45f + 0.25f * h(seed, i, 51);
            float off = h(seed, i, 52) * period;
            float age = (t + off) % period;
            int gen = (int) Math.floor((t + off) / period);
            if (t - age < 0f) continue;
            long g = seed + gen * 15485863L;
            // About half the shards in each loop lean toward A with tilt -0.45 ± 0.3 and take A's
            // color; the rest lean toward B.
            boolean sideA = h(g, i, 53) < 0.5f;
            double ang = h(g, i, 54) * 6.283, tilt = (sideA ? -0.45 : 0.45) + (h(g, i, 55) - 0.5) * 0.6;
            double vx = (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * Math.cos(tilt) + ex * Math.sin(tilt);
            double vy = (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * Math.cos(tilt) + ey * Math.sin(tilt);
            double vz = (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * Math.cos(tilt) + ez * Math.sin(tilt);
            // Distance grows with age but slows down; at the end of the loop it is 65% of speed
            // times period, so speed 5 and period 0.6 give 1.95.
            double d = (3.0 + 3.5 * h(g, i, 56)) * age * (1.0 - 0.35 * age / period);
            float k = age / period;
            float size = 0.1f + 0.14f * h(g, i, 57);
            float[] c = sideA ? a1 : b1;
            out.sprite(cx + vx * d, cy + vy * d, cz + vz * d, size, size * (0.5f + 0.5f * h(g, i, 58)),
                age * 9f + i, SHARD, c[0], c[1], c[2], 0.85f * (1f - k) * f, ADD);
        }
    }

    /** lightning arcs out of the struggle point, recast every 0.07 seconds. */
    static void arcs(Sink out, long seed, State s, double cx, double cy, double cz, double ex, double ey, double ez,
                     double[] pq, float t, float[] a0, float[] a1, float[] b0, float[] b1, float f) {
        // All seven bolts share slot and g, so they are recast together every 0.07 s, and i keeps
        // them apart in the hash. Even i belong to A (sgn -1, toward A) and odd i to B.
        int slot = (int) Math.floor(t / 0.07f);
        for (int i = 0; i < 7; i++) {
            long g = seed + slot * 31337L;
            boolean sideA = i % 2 == 0;
            double sx = cx, sy = cy, sz = cz;
            float mode = h(g, i, 61);
            double sgn = sideA ? -1.0 : 1.0;
            double tx, ty, tz;
            // Bolt 6 goes to a random ground point within ±1.2 of c when the struggle is less than
            // 4.5 above the ground.
            if (i == 6 && s.ground && cy - s.groundY < 4.5) {
                // the last bolt strikes the ground when it is close
                tx = cx + (h(g, i, 62) - 0.5) * 2.4;
                ty = s.groundY;
                tz = cz + (h(g, i, 63) - 0.5) * 2.4;
            } else if (mode < 0.55f) {
                // bolt reaching back along its own side of the axis
                double back = 1.2 + 2.6 * h(g, i, 64);
                double ang = h(g, i, 65) * 6.283;
                double off = 0.25 + 0.45 * h(g, i, 66);
                tx = cx + ex * sgn * back + (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * off;
                ty = cy + ey * sgn * back + (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * off;
                tz = cz + ez * sgn * back + (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * off;
            } else {
                // bolt thrown sideways off the axis
                double ang = h(g, i, 67) * 6.283;
                // The target reaches 1..2.6 out in the perpendicular plane, nudged 0.5 toward the
                // bolt's own side.
                double reach = 1.0 + 1.6 * h(g, i, 68);
                tx = cx + (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * reach + ex * sgn * 0.5;
                ty = cy + (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * reach + ey * sgn * 0.5;
                tz = cz + (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * reach + ez * sgn * 0.5;
            }
            int n = 14;
            double[] pts = new double[n * 3];
            double lx = tx - sx, ly = ty - sy, lz = tz - sz;
            double L = Math.sqrt(lx * lx + ly * ly + lz * lz);
            // A perpendicular pair around the bolt's own direction carries the jitter.
            double[] pb = basis(lx / L, ly / L, lz / L);
            double jx = 0, jy = 0;
            for (int k = 0; k < n; k++) {
                float u = (float) k / (n - 1);
                // damped random walk sideways, pinned at both ends
                if (k > 0 && k < n - 1) {
                    // Each inner point adds a step of up to ±0.08 L and then keeps 80%, so the
                    // walk stays bounded. i * 31 + k gives each bolt its own points, since k stays
                    // below 31.
                    jx += (h(g, i * 31 + k, 69) - 0.5) * L * 0.16;
                    jy += (h(g, i * 31 + k, 70) - 0.5) * L * 0.16;
                    jx *= 0.8;
                    jy *= 0.8;
                } else {
                    jy = 0;
                    jx = 0;
                }
                // The sine taper also zeroes the jitter at both ends and lets it peak at the
                // middle of the bolt.
                double taper = Math.sin(Math.PI * u);
                pts[k * 3] = sx + lx * u + (pb[0] * jx + pb[3] * jy) * taper;
                pts[k * 3 + 1] = sy + ly * u + (pb[1] * jx + pb[4] * jy) * taper;
                pts[k * 3 + 2] = sz + lz * u + (pb[2] * jx + pb[5] * jy) * taper;
            }
            float[] wc = new float[n], wg = new float[n], ac = new float[n], ag = new float[n];
            // Brightness falls from 1 to 0.4 across the slot and jumps back up when the next slot
            // recasts the bolts.
            float life = 1f - (t / 0.07f - slot) * 0.6f;
            for (int k = 0; k < n; k++) {
                float u = (float) k / (n - 1);
                // Widths thin toward the tip: the core from 0.022 to 0.011 and the glow from 0.11
                // to 0.066.
                wc[k] = 0.022f * (1f - 0.5f * u);
                wg[k] = 0.11f * (1f - 0.4f * u);
                ac[k] = 0.95f * life * f;
                ag[k] = 0.45f * life * f;
            }
            float[] c = sideA ? a1 : b1;
            float[] cc = sideA ? a0 : b0;
            out.ribbon(pts, wg, ag, n, LINE, c[0], c[1], c[2], ADD);
            out.ribbon(pts, wc, ac, n, LINE_HARD, cc[0], cc[1], cc[2], ADD);
        }
    }

    /** soot puffs rising around the struggle. */
    static void smoke(Sink out, long seed, double cx, double cy, double cz, double ex, double ey, double ez,
                      double[] pq, float t, float heat, float f) {
        for (int i = 0; i < 7; i++) {
            // Seven loops of 2.2..3.0 s each, reseeded per loop. Puffs spread ±1.3 along the axis
            // at a radius growing from 0.7 to 1.3 and rise 1.4 per second along world y.
            float period = 2.2f + 0.8f * h(seed, i, 81);
            float off = h(seed, i, 82) * period;
            float age = (t + off) % period;
            int gen = (int) Math.floor((t + off) / period);
            if (t - age < 0f) continue;
            long g = seed + gen * 7L;
            float k = age / period;
            double along = (h(g, i, 83) - 0.5) * 2.6;             // spread both ways along the axis
            double ang = h(g, i, 84) * 6.283;
            double r = 0.7 + 0.6 * k;
            double px = cx + ex * along + (pq[0] * Math.cos(ang) + pq[3] * Math.sin(ang)) * r;
            double py = cy + ey * along + (pq[1] * Math.cos(ang) + pq[4] * Math.sin(ang)) * r + 1.4 * age;
            double pz = cz + ez * along + (pq[2] * Math.cos(ang) + pq[5] * Math.sin(ang)) * r;
            float size = 0.7f + 1.2f * k;
            // Alpha fades in over the first 15% of the loop and out linearly after that, scaled by
            // heat.
            float a = 0.28f * smooth(k / 0.15f) * (1f - k) * heat * f;
            out.sprite(px, py, pz, size, size, (float) ang + age * 0.4f, 5,
                SMOKE_COL[0], SMOKE_COL[1], SMOKE_COL[2], a, BLEND);
        }
    }

    /** ground under the struggle: scorch disc, cracks, flame tongues and dust,
     *  fading out as the struggle rises above the ground. */
    static void ground(State s, Sink out, double cx, double gy, double cz, float t, float heat, float[] a1, float[] b1, float f) {
        // Height is read from s.cy while cx and cz come in as arguments. near is 1 up to 1.0 above
        // the ground and 0 from 4.5 up; a height of 2.75 gives 1 - 1.75 / 3.5 = 0.5.
        double hgt = s.cy - gy;
        float near = clamp(1f - (float) (hgt - 1.0) / 3.5f, 0f, 1f);
        if (near <= 0f) return;
        long seed = s.seed;
        float grow = ease(t / 1.6f);
        // The decals sit 0.02 above the ground, with small extra offsets per layer so the flat
        // quads do not share one plane.
        double y = gy + 0.02;
        // scorch disc, glowing cracks and a glow pool tinted by both sides
        float r = (1.3f + 0.9f * grow) * (0.6f + 0.4f * near);
        out.flat(cx, y, cz, 1, 0, 0, 0, 0, 1, r, r, SCORCH, SCORCH_COL[0], SCORCH_COL[1], SCORCH_COL[2],
            0.80f * near * f, BLEND);
        // The cracks get a fixed per-seed rotation in the ground plane, built from the axes (cos,
        // 0, sin) and (-sin, 0, cos).
        float rot = h(seed, 0, 91) * 6.283f;
        double c1 = Math.cos(rot), s1 = Math.sin(rot);
        float flick = 0.75f + 0.25f * (float) Math.sin(t * 29f) * (float) Math.sin(t * 7f + 2f);
        out.flat(cx, y + 0.01, cz, c1, 0, s1, -s1, 0, c1, r * 1.25f, r * 1.25f, CRACKS,
            FIRE_MID[0], FIRE_MID[1], FIRE_MID[2], 0.85f * near * flick * f, ADD);
        float[] pool = mix(a1, b1, 0.5f);
        out.flat(cx, y + 0.015, cz, 1, 0, 0, 0, 0, 1, 3.2f, 3.2f, 0, pool[0], pool[1], pool[2],
            0.13f * near * f, ADD);
        // flame tongues licking up from the disc, growing into place
        for (int i = 0; i < 9; i++) {
            double ang = h(seed, i, 92) * 6.283, rr = (0.5 + 1.9 * h(seed, i, 93)) * (0.6 + 0.4 * grow);
            float ph = h(seed, i, 94) * 6.283f;
            float hgtF = (0.22f + 0.26f * h(seed, i, 95)) * (0.8f + 0.2f * (float) Math.sin(t * 11f + ph))
                * near * smooth((t - 0.15f * i) / 0.5f);
            if (hgtF <= 0.01f) continue;
            double fx = cx + Math.cos(ang) * rr, fz = cz + Math.sin(ang) * rr;
            // Three nested tongues: a dark BLEND one, then mid and hot additive ones, each smaller
            // than the last.
            out.upright(fx, gy, fz, hgtF * 0.6f, hgtF, FLAME, FIRE_DARK[0], FIRE_DARK[1] * 0.6f, 0f, 0.75f * f, BLEND);
            out.upright(fx, gy, fz, hgtF * 0.5f, hgtF * 0.9f, FLAME, FIRE_MID[0], FIRE_MID[1], FIRE_MID[2], 0.85f * f, ADD);
            out.upright(fx, gy, fz, hgtF * 0.25f, hgtF * 0.5f, FLAME, FIRE_HOT[0], FIRE_HOT[1], FIRE_HOT[2], 0.60f * f, ADD);
            // glow on the disc around each flame
            out.flat(fx, y + 0.012, fz, 1, 0, 0, 0, 0, 1, hgtF * 1.6f, hgtF * 1.6f, 0,
                FIRE_MID[0], FIRE_MID[1] * 0.7f, FIRE_MID[2], 0.35f * f, ADD);
        }
        // dust puffs drifting outward over the patch
        for (int i = 0; i < 10; i++) {
            // Ten loops of 1.1..1.6 s, reseeded per loop; puffs spread from 0.6 to 3.6 out and
            // rise from 0.25 to 0.75 above the ground.
            float period = 1.1f + 0.5f * h(seed, i, 96);
            float off = h(seed, i, 97) * period;
            float age = (t + off) % period;
            int gen = (int) Math.floor((t + off) / period);
            if (t - age < 0f) continue;
            long g = seed + gen * 13L;
            float k = age / period;
            double ang = h(g, i, 98) * 6.283, rr = 0.6 + 3.0 * ease(k);
            float size = 0.5f + 1.0f * k;
            out.sprite(cx + Math.cos(ang) * rr, gy + 0.25 + 0.5 * k, cz + Math.sin(ang) * rr,
                size, size * 0.7f, (float) ang, 5, DUST_COL[0], DUST_COL[1], DUST_COL[2],
                0.34f * (1f - k) * smooth(k / 0.1f) * near * f, BLEND);
        }
        // expanding dust ring at the start
        if (t < 0.9f) {
            // The ring grows from 0.6 to 6.6 over 0.9 s.
            float k = t / 0.9f;
            float rr = 0.6f + 6.0f * ease(k);
            out.flat(cx, y + 0.05, cz, 1, 0, 0, 0, 0, 1, rr, rr, 8, DUST_COL[0], DUST_COL[1], DUST_COL[2],
                0.55f * (1f - k) * near * f, BLEND);
        }
    }

    /** final blast at the explosion point, over 2.2 seconds after the end. */
    static void explosion(State s, Sink out, double ex, double ey, double ez, double[] pq, float f) {
        // e is s.end, the seconds since the end; past 2.2 s nothing is emitted.
        float e = s.end;
        if (e > 2.2f) return;
        // Xoring with a fixed constant gives the blast a hash stream apart from the struggle's for
        // the same seed.
        long seed = s.seed ^ 0x5DEECE66DL;
        double x = s.ex, y = s.ey, z = s.ez;

        // flash
        if (e < 0.55f) {
            // Flash radius reaches 10 by 0.12 s while alpha drops quadratically to 0 at 0.55 s.
            float k = e / 0.55f;
            float r = 2.0f + 8.0f * ease(e / 0.12f);
            out.sprite(x, y, z, r, r, 0f, 0, 1f, 1f, 1f, (1f - k) * (1f - k) * f, ADD);
        }

        // fireball: dark blended puffs first, bright additive ones on top
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 18; i++) {
                // Tilt spans -0.77..1.43 rad, so the puffs lean upward. Spread reaches 0.3..2.7 by
                // 0.6 s and size grows over 0.8 s, while the whole ball rises 0.6 per second.
                double ang = h(seed, i, 101) * 6.283, tilt = (h(seed, i, 102) - 0.35) * 2.2;
                double dx = Math.cos(ang) * Math.cos(tilt), dy = Math.sin(tilt), dz = Math.sin(ang) * Math.cos(tilt);
                double d = (0.3 + 2.4 * h(seed, i, 103)) * ease(e / 0.6f);
                float size = (0.9f + 1.4f * h(seed, i, 104)) * (0.55f + 0.9f * ease(e / 0.8f));
                float k = clamp(e / 1.3f, 0f, 1f);
                double px = x + dx * d, py = y + dy * d + 0.6 * e, pz = z + dz * d;
                float rot = (float) ang + e * 1.5f;
                if (pass == 0) {
                    // The dark layer shifts from fire to dark fire, then toward smoke after e =
                    // 0.585, and is fully smoke at 1.3 s. It fades in within 0.05 s and out
                    // between 0.5 and 1.7 s.
                    float[] c = mix(mix(FIRE_MID, FIRE_DARK, smooth(k * 1.6f)), SMOKE_COL, smooth((k - 0.45f) / 0.55f));
                    float a = 0.85f * smooth(e / 0.05f) * (1f - smooth((e - 0.5f) / 1.2f)) * f;
                    out.sprite(px, py, pz, size * 1.05f, size * 1.05f, rot, 2 + (i % 3),
                        c[0], c[1], c[2], a, BLEND);
                } else {
                    // The bright layer is one shape step off from the dark puff beneath it and
                    // fades out between 0.15 and 0.85 s.
                    float[] c = mix(FIRE_HOT, FIRE_MID, smooth(k * 2.5f));
                    float a = (1f - smooth((e - 0.15f) / 0.7f)) * 0.8f * f;
                    out.sprite(px, py, pz, size * 0.75f, size * 0.75f, rot + 1f, 2 + ((i + 1) % 3),
                        c[0], c[1], c[2], a, ADD);
                }
            }
        }
        // drifting smoke (rises, spreads, dissolves)
        for (int i = 0; i < 10; i++) {
            double ang = h(seed, i, 111) * 6.283, d = (0.6 + 2.2 * h(seed, i, 112)) * ease(e / 1.0f);
            float size = (1.2f + 1.6f * h(seed, i, 113)) * (0.6f + e);
            // Smoke fades in between 0.3 and 0.7 s and out between 1.0 and 2.2 s, reaching zero
            // just as the 2.2 s cutoff stops drawing.
            float a = 0.42f * smooth((e - 0.3f) / 0.4f) * (1f - smooth((e - 1.0f) / 1.2f)) * f;
            out.sprite(x + Math.cos(ang) * d, y + 1.0 * e + h(seed, i, 114), z + Math.sin(ang) * d,
                size, size, (float) ang + e * 0.3f, 5, SMOKE_COL[0], SMOKE_COL[1], SMOKE_COL[2], a, BLEND);
        }

        // expanding shockwave + ground dust ring
        if (e < 0.80f) {
            // The shockwave lies in the plane perpendicular to the beam and grows from 0.6 to 9.6
            // over 0.8 s; the ground ring uses 90% of that radius.
            float k = e / 0.80f;
            float r = 0.6f + 9.0f * ease(k);
            out.flat(x, y, z, pq[0], pq[1], pq[2], pq[3], pq[4], pq[5], r, r, 8,
                1.0f, 0.85f, 0.6f, 0.9f * (1f - k) * (1f - k) * f, ADD);
            if (s.endGround) {
                out.flat(x, s.endGroundY + 0.06, z, 1, 0, 0, 0, 0, 1, r * 0.9f, r * 0.9f, 8,
                    DUST_COL[0], DUST_COL[1], DUST_COL[2], 0.6f * (1f - k) * f, BLEND);
            }
        }

        // debris streaks, then falling sparks
        if (e < 0.35f) {
            for (int i = 0; i < 14; i++) {
                double ang = h(seed, i, 121) * 6.283, tilt = (h(seed, i, 122) - 0.5) * 2.4;
                double dx = Math.cos(ang) * Math.cos(tilt), dy = Math.sin(tilt), dz = Math.sin(ang) * Math.cos(tilt);
                // Debris length reaches full size by 0.1 s, and alpha falls linearly to zero at
                // 0.35 s.
                float L = (2.0f + 3.0f * h(seed, i, 123)) * ease(e / 0.1f);
                float k = 1f - e / 0.35f;
                out.streak(x + dx * L * 0.5, y + dy * L * 0.5, z + dz * L * 0.5, dx, dy, dz,
                    L * 0.5f, 0.12f, 7, 1f, 0.9f, 0.7f, 0.8f * k * f, ADD);
            }
        }
        burst(out, seed, x, y, z, e, f);

        // lingering scorch + glowing cracks
        if (s.endGround) {
            // The scorch holds at 0.7 alpha until the 2.2 s cutoff, while the cracks fade out over
            // 1.8 s.
            float k = clamp(e / 1.8f, 0f, 1f);
            out.flat(x, s.endGroundY + 0.02, z, 1, 0, 0, 0, 0, 1, 2.6f, 2.6f, SCORCH,
                SCORCH_COL[0], SCORCH_COL[1], SCORCH_COL[2], 0.70f * f, BLEND);
            out.flat(x, s.endGroundY + 0.03, z, 1, 0, 0, 0, 0, 1, 3.0f, 3.0f, CRACKS,
                FIRE_MID[0], FIRE_MID[1], FIRE_MID[2], 0.9f * (1f - k) * f, ADD);
        }
    }
}
