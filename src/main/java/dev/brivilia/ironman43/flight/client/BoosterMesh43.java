/*
 * Generates the booster as a flat list of textured quads laid along the y axis from y 6.6 to 14.3:
 * a top cap ring, stacked superellipse bands, eight box tabs near the nozzle end, a lip ring, a
 * short inner throat and a fan disc. Each primitive takes ring points from sec, places UVs inside
 * the REG region of its material and sets a normal. build then fills d, h, glow, th and area in
 * one pass over the result. Each build call makes new quads and keeps nothing between calls.
 */
package dev.brivilia.ironman43.flight.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Booster mesh built from 16-sector superellipse rings, caps, nozzle tabs
 * and a core disc.
 */
public final class BoosterMesh43 {

    /**
     * Material indices; each selects a row of REG and an entry of PER_TILE, and build sets glow
     * from them.
     */
    public static final int SHIN = 0, PETAL = 1, CLAW = 2, RIM = 3, TAB = 4,
            LIP = 5, WALL = 6, COLLAR = 7, CORE = 8, FILM = 9;
    public static final int K_BAND = 0, K_CAP = 1, K_THROAT = 2, K_DISC = 3, K_FLAT = 4;

    private BoosterMesh43() {}

    /**
     * Atlas regions as {u0, v0, u1, v1}; every primitive keeps its UVs between index 0,1 and index
     * 2,3 of its row.
     */
    public static final float[][] REG = {
            {0.00f, 0.00f, 0.50f, 0.50f}, // 0 SHIN
            {0.50f, 0.00f, 1.00f, 0.25f}, // 1 PETAL
            {0.50f, 0.25f, 1.00f, 0.50f}, // 2 CLAW
            {0.00f, 0.50f, 0.50f, 0.625f}, // 3 RIM
            {0.50f, 0.50f, 0.625f, 0.625f}, // 4 TAB
            {0.625f, 0.50f, 0.75f, 0.625f}, // 5 LIP
            {0.75f, 0.50f, 0.875f, 0.625f}, // 6 WALL
            {0.875f, 0.50f, 1.00f, 0.625f}, // 7 COLLAR
            {0.00f, 0.625f, 0.375f, 1.00f}, // 8 CORE
            {0.00f, 0.00f, 0.50f, 0.50f}  // 9 FILM
    };
    /**
     * Number of slices band splits a region's width into across the 16 sectors.
     */
    public static final int[] PER_TILE = {8, 8, 8, 8, 1, 1, 1, 1, 1, 8};
    public static final float HEAT_DU = 0.375f;

    /**
     * Sectors per ring; every ring primitive emits exactly this many quads.
     */
    public static final int SEG = 16;
    /**
     * y of the top cap and the d = 0 reference; y grows toward the nozzle.
     */
    public static final float TOP = 6.6f;
    public static final float LENGTH = 14.3f;
    /**
     * The core disc sits 0.25 behind the nozzle end, joined to it by the throat.
     */
    public static final float DISC_Y = 14.05f;
    public static final float R_END = 6.2f;
    public static final float R_DISC = 5.4f;
    public static final float R_TAB = TOP;
    /**
     * Pinch for the two shin bands: z is scaled by 0.9 at x = 0.
     */
    public static final float PINCH = 0.10f;

    public static final class Quad {
        /**
         * Corners run 0-1-2-3 around the quad; ring primitives put 0 and 1 on the first ring and 2
         * and 3 on the second.
         */
        public final float[] x = new float[4];
        public final float[] y = new float[4];
        public final float[] z = new float[4];
        /** Per-vertex atlas coords. */
        public final float[] u = new float[4];
        public final float[] v = new float[4];
        /** Face normal. */
        public float nx, ny, nz;
        /**
         * mat indexes REG; kind holds one of the K_ constants.
         */
        public int mat, kind;
        /** Axial depth 0 (top) -> 1 (nozzle end). */
        public float d;
        /** Hashed 0..1 per quad. */
        public float h;
        public boolean glow;
        /** Angle around the axis of the quad's centroid. */
        public float th;
        /** Quad area from its two triangles. */
        public float area;
    }

    /**
     * Returns 200 quads: ten ring calls of 16 plus five faces for each of eight tabs. Neighbouring
     * bands share the y and shape of their touching ring, so the shell has no gaps; the claw band
     * sits over the shin range at slightly larger radii.
     */
    public static List<Quad> build() {
        final float pin = PINCH;
        final List<Quad> out = new ArrayList<>();

        // Top cap.
        cap(out, TOP, 5.000f, 3.000f, 0.48f, 4.500f, 2.600f, 0.48f, COLLAR, false);

        // Shin, claw, petal and rim bands.
        band(out, 6.6f, 5.000f, 3.00f, 0.48f, 8.6f, 5.100f, 3.15f, 0.45f, SHIN, 0.0f, 0.42f, pin);
        // The shin bands split the SHIN region height at 0.42, so together they cover it once.
        band(out, 8.6f, 5.100f, 3.15f, 0.45f, 11.2f, 5.200f, 3.25f, 0.45f, SHIN, 0.42f, 1.0f, pin);
        band(out, 8.0f, 5.240f, 3.29f, 0.45f, 11.0f, 5.350f, 3.40f, 0.46f, CLAW, 0.0f, 1.0f, 0);
        band(out, 11.0f, 5.350f, 3.40f, 0.46f, 11.6f, 6.050f, 5.60f, 0.88f, PETAL, 0.0f, 0.22f, 0);
        band(out, 11.6f, 6.050f, 5.60f, 0.88f, 13.4f, 6.200f, 6.20f, 1.00f, PETAL, 0.22f, 1.0f, 0);
        band(out, 13.4f, 6.200f, 6.20f, 1.00f, 14.3f, 6.200f, 6.20f, 1.00f, RIM, 0.0f, 1.0f, 0);

        // Angles are odd multiples of π/8, the directions of sectors 1, 3, ... 15.
        for (int k = 0; k < 8; k++) {
            tab(out, (float) ((2 * k + 1) * Math.PI / 8));
        }
        // Nozzle lip, inner throat wall and core disc.
        cap(out, 14.3f, 6.200f, 6.20f, 1.00f, R_DISC, R_DISC, 1.00f, LIP, true);
        throat(out, 14.3f, R_DISC, R_DISC, DISC_Y, R_DISC, R_DISC, WALL);
        disc(out, DISC_Y, R_DISC, R_DISC, CORE);
        // The d and th fields use corner averages, so each quad is measured at its centroid.
        for (Quad q : out) {
            final float ym = (q.y[0] + q.y[1] + q.y[2] + q.y[3]) * 0.25f;
            // Example: a centroid at y 10.45 gives (10.45 - 6.6) / 7.7 = 0.5.
            q.d = Math.max(0f, Math.min(1f, (ym - TOP) / (LENGTH - TOP)));
            q.h = hash(Float.floatToIntBits(q.x[0] * 31f + q.y[0] * 7f),
                    Float.floatToIntBits(q.z[0] + q.u[0] + q.mat));
            q.glow = q.mat == PETAL || q.mat == CLAW || q.mat == RIM || q.mat == LIP || q.mat == CORE;
            final float xm = (q.x[0] + q.x[1] + q.x[2] + q.x[3]) * 0.25f;
            final float zm = (q.z[0] + q.z[1] + q.z[2] + q.z[3]) * 0.25f;
            // atan2(x, -z) has the same zero direction as sec, which puts sector 0 at -z, so th
            // follows the sector angle.
            q.th = (float) Math.atan2(xm, -zm);
            // tri returns twice a triangle's area, hence the half; on disc quads corners 0 and 3
            // coincide, so the second triangle adds nothing.
            q.area = 0.5f * (tri(q, 0, 1, 2) + tri(q, 0, 2, 3));
        }
        return out;
    }

    public static float[] sec(float a, float b, float ex, int ss) {
        return sec(a, b, ex, ss, 0f);
    }

    /** Superellipse point for sector ss, optionally pinched near x = 0. */
    public static float[] sec(float a, float b, float ex, int ss, float pinch) {
        final double ang = ss * Math.PI * 2.0 / SEG;
        final double s = Math.sin(ang), c = Math.cos(ang);
        // signum keeps the quadrant while |sin| and |cos| are raised to ex; ex = 1 gives an
        // ellipse with half-axes a and b, and smaller ex pushes the outline toward its box.
        final float x = (float) (a * Math.signum(s) * Math.pow(Math.abs(s), ex));
        final float z = (float) (-b * Math.signum(c) * Math.pow(Math.abs(c), ex));
        // Only z is scaled, most at x = 0 (factor 1 - pinch); at x = 1.4 with pinch 0.10 the
        // factor is 1 - 0.1·e^-1 ≈ 0.963.
        return new float[]{x, z * (1f - pinch * (float) Math.exp(-(x / 1.4f) * (x / 1.4f)))};
    }

    /* ---- geometry primitives ---- */

    static void band(List<Quad> out, float y0, float a0, float b0, float e0,
                     float y1, float a1, float b1, float e1, int mat,
                     float v0, float v1, float pinch) {
        final float[] r = REG[mat];
        final int per = PER_TILE[mat];
        // For SHIN, du = 0.5 / 8 = 0.0625; v 0.42..1 on SHIN gives va 0.21 and vb 0.5.
        float du = (r[2] - r[0]) / per;
        float va = r[1] + (r[3] - r[1]) * v0;
        float vb = r[1] + (r[3] - r[1]) * v1;
        for (int i = 0; i < SEG; i++) {
            final float[] p0 = sec(a0, b0, e0, i, pinch), p1 = sec(a0, b0, e0, i + 1, pinch);
            final float[] p2 = sec(a1, b1, e1, i + 1, pinch), p3 = sec(a1, b1, e1, i, pinch);
            final Quad q = new Quad();
            set(q, 0, p0[0], y0, p0[1]); set(q, 1, p1[0], y0, p1[1]);
            set(q, 2, p2[0], y1, p2[1]); set(q, 3, p3[0], y1, p3[1]);
            normal(q, true);
            q.mat = mat; q.kind = K_BAND;
            // Sectors in the second half count slices backward and swap u0 and u1 to mirror the
            // texture: with per 8, sector 8 gets slice 7 with u running 0.5 to 0.4375, the mirror
            // of sector 7.
            final boolean right = i >= SEG / 2;
            final int slice = right ? per - 1 - (i % per) : (i % per);
            final float u0 = r[0] + du * slice, u1 = u0 + du;
            q.u[0] = right ? u1 : u0; q.u[1] = right ? u0 : u1;
            q.u[2] = q.u[1]; q.u[3] = q.u[0];
            q.v[0] = va; q.v[1] = va; q.v[2] = vb; q.v[3] = vb;
            out.add(q);
        }
    }

    /**
     * Flat unpinched ring at one y; u sweeps the region once around all sectors, v runs from r[1]
     * at the outer edge to r[3] at the inner edge, and the normal is +y when down is true.
     */
    static void cap(List<Quad> out, float y, float ao, float bo, float eo,
                    float ai, float bi, float ei, int mat, boolean down) {
        final float[] r = REG[mat];
        for (int i = 0; i < SEG; i++) {
            final float[] o0 = sec(ao, bo, eo, i), o1 = sec(ao, bo, eo, i + 1);
            final float[] i1 = sec(ai, bi, ei, i + 1), i0 = sec(ai, bi, ei, i);
            final Quad q = new Quad();
            set(q, 0, o0[0], y, o0[1]); set(q, 1, o1[0], y, o1[1]);
            set(q, 2, i1[0], y, i1[1]); set(q, 3, i0[0], y, i0[1]);
            q.nx = 0f; q.ny = down ? 1f : -1f; q.nz = 0f;
            q.mat = mat; q.kind = K_CAP;
            q.u[0] = r[0] + (r[2] - r[0]) * (i / (float) SEG);
            q.u[1] = r[0] + (r[2] - r[0]) * ((i + 1) / (float) SEG);
            q.u[2] = q.u[1]; q.u[3] = q.u[0];
            q.v[0] = r[1]; q.v[1] = r[1]; q.v[2] = r[3]; q.v[3] = r[3];
            out.add(q);
        }
    }

    /**
     * Wall between two ellipses (ex fixed at 1) with normals toward the axis; in build both radii
     * are R_DISC, making a short cylinder.
     */
    static void throat(List<Quad> out, float y0, float a0, float b0,
                       float y1, float a1, float b1, int mat) {
        final float[] r = REG[mat];
        for (int i = 0; i < SEG; i++) {
            final float[] p0 = sec(a0, b0, 1f, i), p1 = sec(a0, b0, 1f, i + 1);
            final float[] p2 = sec(a1, b1, 1f, i + 1), p3 = sec(a1, b1, 1f, i);
            final Quad q = new Quad();
            set(q, 0, p0[0], y0, p0[1]); set(q, 1, p1[0], y0, p1[1]);
            set(q, 2, p2[0], y1, p2[1]); set(q, 3, p3[0], y1, p3[1]);
            normal(q, false);
            q.mat = mat; q.kind = K_THROAT;
            // u repeats every SEG / 4 = 4 sectors: for WALL, sector 5 starts at 0.75 + 0.125·1/4 =
            // 0.78125 and spans 0.03125.
            q.u[0] = r[0] + (r[2] - r[0]) * (float) (i % (SEG / 4)) / (SEG / 4);
            q.u[1] = q.u[0] + (r[2] - r[0]) / (SEG / 4);
            q.u[2] = q.u[1]; q.u[3] = q.u[0];
            q.v[0] = r[1]; q.v[1] = r[1]; q.v[2] = r[3]; q.v[3] = r[3];
            out.add(q);
        }
    }

    /**
     * Fan whose corners 0 and 3 are both the centre, so each quad is drawn as a triangle.
     */
    static void disc(List<Quad> out, float y, float a, float b, int mat) {
        final float[] r = REG[mat];
        // For CORE this gives centre (0.1875, 0.8125) and radius 0.1875 in u and v, a circle
        // inside the region.
        final float cu = (r[0] + r[2]) * 0.5f, cv = (r[1] + r[3]) * 0.5f;
        final float hu = (r[2] - r[0]) * 0.5f, hv = (r[3] - r[1]) * 0.5f;
        for (int i = 0; i < SEG; i++) {
            final float[] p1 = sec(a, b, 1f, i), p2 = sec(a, b, 1f, i + 1);
            final double a0 = i * Math.PI * 2.0 / SEG, a1 = (i + 1) * Math.PI * 2.0 / SEG;
            final Quad q = new Quad();
            set(q, 0, 0f, y, 0f);
            set(q, 1, p1[0], y, p1[1]);
            set(q, 2, p2[0], y, p2[1]);
            set(q, 3, 0f, y, 0f);
            // Fan from the centre; UVs map the disc onto a circle in its region.
            q.u[0] = cu; q.v[0] = cv;
            q.u[1] = cu + hu * (float) Math.sin(a0);
            q.v[1] = cv - hv * (float) Math.cos(a0);
            q.u[2] = cu + hu * (float) Math.sin(a1);
            q.v[2] = cv - hv * (float) Math.cos(a1);
            q.u[3] = cu; q.v[3] = cv;
            q.nx = 0f; q.ny = 1f; q.nz = 0f;
            q.mat = mat; q.kind = K_DISC;
            out.add(q);
        }
    }

    /** One box-shaped tab on the nozzle at the given angle. */
    static void tab(List<Quad> out, float ang) {
        // (rx, rz) points outward along ang in sec's convention; (tx, tz) is perpendicular to it
        // in the horizontal plane and gives the width.
        final float rx = (float) Math.sin(ang), rz = (float) -Math.cos(ang);
        final float tx = (float) Math.cos(ang), tz = (float) Math.sin(ang);
        // Spans radius 5.0 to R_TAB and y 13.2 to 14.55, reaching 0.25 past the nozzle end.
        final float r0 = 5.0f, r1 = R_TAB, w = 0.65f, y0 = 13.2f, y1 = 14.55f;
        final float[][] c = {
                {r0, -w, y0}, {r1, -w, y0}, {r1, w, y0}, {r0, w, y0},
                {r0, -w, y1}, {r1, -w, y1}, {r1, w, y1}, {r0, w, y1}
        };
        final float[][] p = new float[8][];
        for (int k = 0; k < 8; k++) {
            p[k] = new float[]{c[k][0] * rx + c[k][1] * tx, c[k][2], c[k][0] * rz + c[k][1] * tz};
        }
        // Five faces: outer, two sides, bottom and top; none faces the axis.
        flat(out, p[1], p[2], p[6], p[5], rx, 0f, rz);
        flat(out, p[0], p[1], p[5], p[4], -tx, 0f, -tz);
        flat(out, p[3], p[2], p[6], p[7], tx, 0f, tz);
        flat(out, p[0], p[1], p[2], p[3], 0f, -1f, 0f);
        flat(out, p[4], p[5], p[6], p[7], 0f, 1f, 0f);
    }

    static void flat(List<Quad> out, float[] a, float[] b, float[] c, float[] d,
                     float nx, float ny, float nz) {
        final float[] r = REG[TAB];
        final Quad q = new Quad();
        set(q, 0, a[0], a[1], a[2]); set(q, 1, b[0], b[1], b[2]);
        set(q, 2, c[0], c[1], c[2]); set(q, 3, d[0], d[1], d[2]);
        q.nx = nx; q.ny = ny; q.nz = nz;
        q.mat = TAB; q.kind = K_FLAT;
        q.u[0] = r[0]; q.u[1] = r[2]; q.u[2] = r[2]; q.u[3] = r[0];
        q.v[0] = r[1]; q.v[1] = r[1]; q.v[2] = r[3]; q.v[3] = r[3];
        out.add(q);
    }

    /**
     * Uses the cross product of edges 0→1 and 0→3; a near-zero length falls back to +y.
     */
    static void normal(Quad q, boolean outward) {
        final float ax = q.x[1] - q.x[0], ay = q.y[1] - q.y[0], az = q.z[1] - q.z[0];
        final float bx = q.x[3] - q.x[0], by = q.y[3] - q.y[0], bz = q.z[3] - q.z[0];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l < 1.0e-6f) {
            nx = 0f; ny = 1f; nz = 0f; l = 1f;
        }
        nx /= l; ny /= l; nz /= l;
        // Flip so the normal points away from or toward the axis as requested.
        final float cx = (q.x[0] + q.x[1] + q.x[2] + q.x[3]) * 0.25f;
        final float cz = (q.z[0] + q.z[1] + q.z[2] + q.z[3]) * 0.25f;
        // A non-negative dot of the normal with the centroid's horizontal offset means it points
        // away from the axis.
        final boolean out = nx * cx + nz * cz >= 0f;
        if (out != outward) {
            nx = -nx; ny = -ny; nz = -nz;
        }
        q.nx = nx; q.ny = ny; q.nz = nz;
    }

    static void set(Quad q, int i, float x, float y, float z) {
        q.x[i] = x; q.y[i] = y; q.z[i] = z;
    }

    static float tri(Quad q, int ia, int ib, int ic) {
        final float ax = q.x[ib] - q.x[ia], ay = q.y[ib] - q.y[ia], az = q.z[ib] - q.z[ia];
        final float bx = q.x[ic] - q.x[ia], by = q.y[ic] - q.y[ia], bz = q.z[ic] - q.z[ia];
        final float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        return (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    /** Deterministic 0..1 hash. */
    public static float hash(int a, int b) {
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Keeping 24 bits and dividing by 2^24 gives values from 0 up to just under 1; the int
        // overflow above wraps as part of the mixing.
        return (h & 0xFFFFFF) / 16777216f;
    }
}
