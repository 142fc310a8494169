/*
 * Turns world-space effect shapes (segmented strips, flame jets, billboards, oriented discs,
 * lofted flame meshes) into quads of packed vertices, and forwards point lights, segment lights,
 * haze columns and wave shells, all handed to a VfxSink43. Every emitter subtracts the static
 * camera origin, so camera must be set before any emission in a frame. Each vertex packs a
 * geometry mode in the low four bits of its flags and a profile above them, plus quantised size,
 * core and intensity values made by q. The strip, sprite, disc and mesh paths bump public static
 * counters. disc and flameModel reuse static scratch buffers, so calls are meant to run one at a
 * time.
 */
package dev.brivilia.ironman43.vfx;

/**
 * Camera-relative vfx geometry builders.
 *
 * All methods emit camera-relative vfx quads into a {@link VfxSink43}; the
 * caller sets the camera origin with {@link #camera}.
 */
public final class VfxGeom43 {

    /** Geometry mode ids (low four bits of the packed flags). */
    public static final int STRIP = 0;
    public static final int SPRITE = 1;
    public static final int DISC = 2;
    public static final int MESH = 3;

    /** Profile ids (packed above the mode bits). */
    public static final int BEAM = 0;
    /**
     * The profile groups below reuse the same numbers, so a profile id only has meaning together
     * with the mode bits packed beside it.
     */
    public static final int TRAIL = 1;
    public static final int SPARK = 2;
    public static final int FLAME = 3;
    public static final int HAZE = 4;
    public static final int BEAM_SOFT = 5;
    public static final int JET = 6;
    public static final int GLOW = 0;
    public static final int FLASH = 1;
    public static final int STAR = 2;
    public static final int STREAK = 3;
    public static final int RING = 4;
    public static final int PLASMA = 5;
    public static final int SMOKE = 6;
    public static final int SHOCK = 0;
    public static final int SURFACE = 1;
    public static final int EMITTER = 2;

    /** Camera origin that all emitted positions are made relative to. */
    private static double cx, cy, cz;

    /**
     * Later emitters subtract this origin in double precision before narrowing to float, which
     * keeps nearby vertices precise even at large world coordinates.
     */
    public static void camera(double camX, double camY, double camZ) { cx = camX; cy = camY; cz = camZ; }
    public static double camX() { return cx; }
    public static double camY() { return cy; }
    public static double camZ() { return cz; }

    /** Scales a value and clamps it to 0..32767. */
    static int q(float v, float scale) { return Math.max(0, Math.min(32767, Math.round(v * scale))); }

    /** True when nothing visible will come out — shared cull for every emitter. */
    private static boolean cull(float alpha, float intensity) { return alpha <= .002f || intensity <= 0f; }

    /** Segmented strip from a to b (STRIP mode); far strips get fewer pieces. */
    public static void strip(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz,
                             float w0, float w1, float coreW, float r, float g, float b, float intensity,
                             float a0, float a1, int profile, float distTravel) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero length would make the normalisation below divide by almost nothing. The
        // strip is dropped only when both end alphas fail the cull, so a fade-in or fade-out strip
        // still draws.
        if (len < 1e-4 || (cull(a0, intensity) && cull(a1, intensity))) return;
        float nx = (float) (dx / len), ny = (float) (dy / len), nz = (float) (dz / len);
        // LOD by distance from the camera to the nearest point of the segment.
        double tx = ax + nx * Math.max(0, Math.min(len, (camX() - ax) * nx + (camY() - ay) * ny + (camZ() - az) * nz))
                - camX();
        double ty = ay + ny * Math.max(0, Math.min(len, (camX() - ax) * nx + (camY() - ay) * ny + (camZ() - az) * nz))
                - camY();
        double tz = az + nz * Math.max(0, Math.min(len, (camX() - ax) * nx + (camY() - ay) * ny + (camZ() - az) * nz))
                - camZ();
        double dist = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // Piece length grows with distance, from 0.10 up to 1.5, and the piece count is capped at
        // 64. For example, a 6-unit strip seen from 2 units away gives seg0 0.6 and 10 pieces,
        // while from 20 units away it gives seg0 1.5 and 4 pieces.
        double seg0 = Math.max(0.10, Math.min(1.5, dist * 0.3));
        int pieces = (int) Math.max(1L, Math.min(64L, (long) Math.ceil(len / seg0)));

        int flags = (STRIP & 15) | (profile << 4);
        // Core width is scaled by 32767, so it is expected in 0..1. Widths are scaled by 1024,
        // giving about 32 units at most, and intensity by 256, so 1.0 packs to 256.
        int pcore = q(coreW, 32767f);
        int prop = q(intensity, 256f);
        float cx0 = (float) (ax - camX()), cy0 = (float) (ay - camY()), cz0 = (float) (az - camZ());
        float fx = (float) dx, fy = (float) dy, fz = (float) dz;
        // Each piece interpolates position, width and alpha linearly between the ends. The UV slot
        // carries the travelled distance and a side sign of -1 or +1, so the four vertices come
        // out in quad order: near-left, near-right, far-right, far-left.
        for (int i = 0; i < pieces; i++) {
            float t0 = i / (float) pieces, t1 = (i + 1) / (float) pieces;
            float p0x = cx0 + fx * t0, p0y = cy0 + fy * t0, p0z = cz0 + fz * t0;
            float p1x = cx0 + fx * t1, p1y = cy0 + fy * t1, p1z = cz0 + fz * t1;
            int ps0 = q(w0 + (w1 - w0) * t0, 1024f), ps1 = q(w0 + (w1 - w0) * t1, 1024f);
            float aa0 = a0 + (a1 - a0) * t0, aa1 = a0 + (a1 - a0) * t1;
            // distTravel offsets the distance coordinate so that chained strips continue one
            // running distance instead of restarting at zero.
            float d0 = distTravel + (float) (len * t0), d1 = distTravel + (float) (len * t1);
            s.vertex(p0x, p0y, p0z, r, g, b, aa0, d0, -1, flags, pcore, ps0, prop, nx, ny, nz);
            s.vertex(p0x, p0y, p0z, r, g, b, aa0, d0,  1, flags, pcore, ps0, prop, nx, ny, nz);
            s.vertex(p1x, p1y, p1z, r, g, b, aa1, d1,  1, flags, pcore, ps1, prop, nx, ny, nz);
            s.vertex(p1x, p1y, p1z, r, g, b, aa1, d1, -1, flags, pcore, ps1, prop, nx, ny, nz);
        }
        strips++;
        VfxGeom43.pieces += pieces;
    }

    public static void strip(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz,
                             float w0, float w1, float coreW, float[] c, float intensity,
                             float a0, float a1, int profile, float distTravel) {
        strip(s, ax, ay, az, bx, by, bz, w0, w1, coreW, c[0], c[1], c[2], intensity, a0, a1, profile, distTravel);
    }

    /** Flame-jet strip (JET profile) from an origin along a direction, length capped below 32. */
    public static void jet(VfxSink43 s, double ox, double oy, double oz, double dx, double dy, double dz,
                           float lengthM, float baseW, float base, float boost, float seed, float intensity, float alpha) {
        jet(s, ox, oy, oz, dx, dy, dz, lengthM, baseW, base, boost, seed, false, intensity, alpha);
    }

    /** As above; the seed and the cool flag are packed together into the blue channel. */
    public static void jet(VfxSink43 s, double ox, double oy, double oz, double dx, double dy, double dz,
                           float lengthM, float baseW, float base, float boost, float seed, boolean cool,
                           float intensity, float alpha) {
        // The length is capped at 31.9 so that lp / 32, sent as the core width, stays below 1; a
        // 10-unit jet therefore packs a core of q(0.3125, 32767) = 10240.
        if (lengthM <= .02f) return;
        float lp = Math.min(lengthM, 31.9f);
        // The seed is halved and clamped to 0..0.49, and cool adds 0.5, so values below 0.5 mean
        // not cool. For example, seed 0.6 with cool set gives 0.3 + 0.5 = 0.8. This value goes in
        // the blue slot, while base and boost take red and green.
        float bt = Math.max(0, Math.min(.49f, seed * .5f)) + (cool ? .5f : 0);
        strip(s, ox, oy, oz, ox + dx * lp, oy + dy * lp, oz + dz * lp, baseW, baseW,
                lp / 32f, base, boost, bt, intensity, alpha, alpha, JET, 0f);
    }

    /** Single billboard quad (SPRITE mode). */
    public static void sprite(VfxSink43 s, double ox, double oy, double oz, float size, float asp,
                              float r, float g, float b, float intensity, float alpha, int profile, float rotRad) {
        if (cull(alpha, intensity) || size <= 0) return;
        float px = (float) (ox - camX()), py = (float) (oy - camY()), pz = (float) (oz - camZ());
        float cs = (float) Math.cos(rotRad), sn = (float) Math.sin(rotRad);
        int flags = (SPRITE & 15) | (profile << 4);
        // Aspect is scaled by 32767, so it is expected in 0..1; size and intensity use the same
        // 1024 and 256 scales as strips.
        int pasp = q(asp, 32767f), psize = q(size, 1024f), pint = q(intensity, 256f);
        // Four corners share the centre; the corner sign goes in UV and the rotation in the normal slot.
        s.vertex(px, py, pz, r, g, b, alpha, -1, -1, flags, pasp, psize, pint, cs, sn, 0);
        s.vertex(px, py, pz, r, g, b, alpha, 1, -1, flags, pasp, psize, pint, cs, sn, 0);
        s.vertex(px, py, pz, r, g, b, alpha, 1, 1, flags, pasp, psize, pint, cs, sn, 0);
        s.vertex(px, py, pz, r, g, b, alpha, -1, 1, flags, pasp, psize, pint, cs, sn, 0);
        sprites++;
    }

    public static void sprite(VfxSink43 s, double ox, double oy, double oz, float size, float asp,
                              float[] c, float intensity, float alpha, int profile, float rotRad) {
        sprite(s, ox, oy, oz, size, asp, c[0], c[1], c[2], intensity, alpha, profile, rotRad);
    }

    /** Oriented ring / disc in the plane perpendicular to (ax,ay,az). */
    public static void disc(VfxSink43 s, double ox, double oy, double oz, double ax, double ay, double az,
                            float radius, float ringR, float tubeR, float r, float g, float b,
                            float intensity, float alpha, int profile, float rotRad) {
        if (cull(alpha, intensity) || radius <= 0) return;
        // Disc basis: u = perp(axis), v = axis × u, rotated by rotRad and scaled by radius.
        double[] p1 = perp(ax, ay, az, PERP);
        double ux = p1[0], uy = p1[1], uz = p1[2];   // perp() leaves a unit vector in `out`
        // v is a unit vector only when the axis is a unit vector, so callers are expected to pass
        // a normalised axis.
        double vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
        double ca = Math.cos(rotRad) * radius, sa = Math.sin(rotRad) * radius;
        double ex = ux * ca + vx * sa, ey = uy * ca + vy * sa, ez = uz * ca + vz * sa;
        // Second half-axis: axis × first half-axis.
        double fx = ay * ez - az * ey, fy = az * ex - ax * ez, fz = ax * ey - ay * ex;
        float px = (float) (ox - camX()), py = (float) (oy - camY()), pz = (float) (oz - camZ());
        int flags = (DISC & 15) | (profile << 4);
        int prr = q(ringR, 32767f), prad = q(tubeR, 1024f), pint = q(intensity, 256f);
        // The normal slot carries the disc axis, and the UV corners go ±1 as for sprites.
        float nx = (float) ax, ny = (float) ay, nz = (float) az;
        s.vertex((float) (px - ex - fx), (float) (py - ey - fy), (float) (pz - ez - fz),
                r, g, b, alpha, -1, -1, flags, prr, prad, pint, nx, ny, nz);
        s.vertex((float) (px + ex - fx), (float) (py + ey - fy), (float) (pz + ez - fz),
                r, g, b, alpha,  1, -1, flags, prr, prad, pint, nx, ny, nz);
        s.vertex((float) (px + ex + fx), (float) (py + ey + fy), (float) (pz + ez + fz),
                r, g, b, alpha,  1,  1, flags, prr, prad, pint, nx, ny, nz);
        s.vertex((float) (px - ex + fx), (float) (py - ey + fy), (float) (pz - ez + fz),
                r, g, b, alpha, -1,  1, flags, prr, prad, pint, nx, ny, nz);
        discs++;
    }

    public static void disc(VfxSink43 s, double ox, double oy, double oz, double ax, double ay, double az,
                            float radius, float ringR, float tubeR, float[] c, float intensity,
                            float alpha, int profile, float rotRad) {
        disc(s, ox, oy, oz, ax, ay, az, radius, ringR, tubeR, c[0], c[1], c[2], intensity, alpha, profile, rotRad);
    }

    /** Point light at a world position, colour scaled by intensity. */
    public static void light(VfxSink43 s, double ox, double oy, double oz, float radius, float[] c, float intensity) {
        // The negated comparisons also reject NaN, which a plain <= test would let through.
        if (!(intensity > .002f) || !(radius > 0)) return;
        s.light((float) (ox - camX()), (float) (oy - camY()), (float) (oz - camZ()),
                radius, c[0] * intensity, c[1] * intensity, c[2] * intensity);
    }

    /** Linear light along a segment, colour scaled by intensity. */
    public static void segmentLight(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz,
                                    float radius, float[] c, float intensity) {
        if (!(intensity > .002f) || !(radius > 0)) return;
        // Colour is premultiplied by intensity here, so the sink receives only radius and scaled
        // colour.
        s.segmentLight((float) (ax - camX()), (float) (ay - camY()), (float) (az - camZ()),
                (float) (bx - camX()), (float) (by - camY()), (float) (bz - camZ()),
                radius, c[0] * intensity, c[1] * intensity, c[2] * intensity);
        // Same segment also gets a thinner haze column.
        haze(s, ax, ay, az, bx, by, bz, radius * 0.16f, Math.min(1f, intensity));
    }

    /** Haze column along a segment; strength is clamped to 1. */
    public static void haze(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz,
                            float radius, float strength) {
        // Strength must exceed 0.01, so haze needs a higher threshold than lights (0.002) before
        // anything is emitted.
        if (!(strength > .01f) || !(radius > 0)) return;
        s.haze((float) (ax - camX()), (float) (ay - camY()), (float) (az - camZ()),
                (float) (bx - camX()), (float) (by - camY()), (float) (bz - camZ()),
                radius, Math.min(1f, strength));
    }

    /** Spherical wave shell around a point. */
    public static void wave(VfxSink43 s, double ox, double oy, double oz, float radius, float thickness, float strength) {
        if (!(strength > .002f) || !(radius > 0)) return;
        s.wave((float) (ox - camX()), (float) (oy - camY()), (float) (oz - camZ()), radius, thickness, strength);
    }

    /**
     * Flame jet along a multi-point path: one JET strip per non-empty segment,
     * with the distance along the path carried from segment to segment.
     */
    public static void jetPath(VfxSink43 s, double[] px, double[] py, double[] pz, int n,
                               float baseW, float base, float boost, float seed, boolean cool,
                               float intensity, float alpha) {
        // The first pass sums the whole path. Every segment then shares the same packed length lp
        // / 32, based on the total capped at 31.9, rather than its own length.
        double len = 0;
        for (int i = 0; i + 1 < n; i++) len += dist(px, py, pz, i);
        if (len <= .02) return;
        float lp = (float) Math.min(len, 31.9);
        float bt = Math.max(0, Math.min(.49f, seed * .5f)) + (cool ? .5f : 0);
        double acc = 0;
        for (int i = 0; i + 1 < n; i++) {
            double sl = dist(px, py, pz, i);
            // Zero-length segments are skipped and add nothing to acc, so each emitted strip
            // starts its distance coordinate where the previous non-empty one ended.
            if (sl > 1e-5) {
                strip(s, px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1],
                        baseW, baseW, lp / 32f, base, boost, bt, intensity, alpha, alpha, JET, (float) acc);
                acc += sl;
            }
        }
    }

    /**
     * Reads index i + 1, so i must be below the array length minus one.
     */
    static double dist(double[] px, double[] py, double[] pz, int i) {
        double ux = px[i + 1] - px[i], uy = py[i + 1] - py[i], uz = pz[i + 1] - pz[i];
        return Math.sqrt(ux * ux + uy * uy + uz * uz);
    }

    // ── flame mesh ───────────────────────────────────────────────────────────
    // Three nested shells of rings lofted along the path; each shell has its
    // own length share, radius, noise churn and ring/segment counts.
    static final float[] SHELL_LEN = {0.48f, 0.80f, 1.00f};
    static final float[] SHELL_RAD = {0.42f, 0.90f, 1.30f};
    static final float[] SHELL_CHURN = {0.10f, 0.30f, 0.60f};
    static final int[] SHELL_RINGS = {5, 7, 9};
    static final int[] SHELL_SEG = {6, 8, 10};
    /**
     * PATH_MAX bounds ARC, so flameModel clamps the point count to it. The mesh buffers are laid
     * out row by row, with SEG_MAX entries per ring.
     */
    private static final int RING_MAX = 10, SEG_MAX = 11, PATH_MAX = 16;

    private static final double[] ARC = new double[PATH_MAX];
    private static final double[] RCX = new double[RING_MAX], RCY = new double[RING_MAX], RCZ = new double[RING_MAX],
            RTX = new double[RING_MAX], RTY = new double[RING_MAX], RTZ = new double[RING_MAX],
            RUX = new double[RING_MAX], RUY = new double[RING_MAX], RUZ = new double[RING_MAX],
            RWX = new double[RING_MAX], RWY = new double[RING_MAX], RWZ = new double[RING_MAX],
            RR = new double[RING_MAX];
    private static final float[] MVX = new float[RING_MAX * SEG_MAX], MVY = new float[RING_MAX * SEG_MAX],
            MVZ = new float[RING_MAX * SEG_MAX], MNX = new float[RING_MAX * SEG_MAX], MNY = new float[RING_MAX * SEG_MAX],
            MNZ = new float[RING_MAX * SEG_MAX];

    /**
     * These counters are only ever incremented, never reset here; pieces sums the strip piece
     * counts.
     */
    public static int strips, sprites, discs, pieces, meshes;

    /**
     * Lofted flame mesh (MESH mode): three shells of rings along the path,
     * their radii churned by noise that scrolls with time.
     */
    public static void flameModel(VfxSink43 s, double[] px, double[] py, double[] pz, int pn,
                                  float baseW, float boost, float seed, boolean cool,
                                  float intensity, float alpha, double t) {
        // Points past 16 are ignored, since ARC holds cumulative arc length for at most PATH_MAX
        // points.
        pn = Math.min(pn, PATH_MAX);
        if (pn < 2 || cull(alpha, intensity) || baseW <= 0) return;
        ARC[0] = 0;
        for (int i = 0; i + 1 < pn; i++) ARC[i + 1] = ARC[i] + dist(px, py, pz, i);
        double L = ARC[pn - 1];
        if (L <= .02) return;
        float bt = Math.max(0, Math.min(.49f, seed * .5f)) + (cool ? .5f : 0);
        int prop = q(intensity, 256f), prad = q(baseW, 1024f);
        // flow grows linearly with t and faster with boost, so subtracting it from the noise
        // coordinate below scrolls the churn pattern along the flame over time.
        double flow = (2.2 + 1.2 * boost) * 4.5 * t;
        for (int sh = 0; sh < 3; sh++) {
            // Only the inner shell lengthens with boost, e.g. 0.48 + 0.12 at boost 1 gives 0.60,
            // and every shell is capped at the full path.
            float lp = Math.min(1f, SHELL_LEN[sh] + (sh == 0 ? .12f * boost : 0f));
            int RN = SHELL_RINGS[sh], SN = SHELL_SEG[sh];
            double eL = lp * L;
            // For shell radii of 0.42 and 0.90 this gives 1, so those shells keep full width from
            // the base. Shell 2 gives 1 / 1.3 ≈ 0.77 and widens to full width over the first 20
            // percent of its length.
            float opening = Math.min(1f, 1f / SHELL_RAD[sh]);
            int seg = 0;
            // The segment cursor only moves forward because a rises with the ring index, and it
            // stops at pn - 2 so that seg + 1 stays a valid point.
            for (int rcur = 0; rcur <= RN; rcur++) {
                float mm = rcur / (float) RN;
                double a = eL * mm;
                while (seg < pn - 2 && ARC[seg + 1] < a) seg++;
                double left = Math.max(1e-6, ARC[seg + 1] - ARC[seg]);
                double lt = Math.max(0, Math.min(1, (a - ARC[seg]) / left));
                RCX[rcur] = px[seg] + (px[seg + 1] - px[seg]) * lt;
                RCY[rcur] = py[seg] + (py[seg + 1] - py[seg]) * lt;
                RCZ[rcur] = pz[seg] + (pz[seg + 1] - pz[seg]) * lt;
                // Dividing by the segment length gives a unit tangent, and the 1e-6 floor on left
                // keeps this division finite.
                double tx = (px[seg + 1] - px[seg]) / left, ty = (py[seg + 1] - py[seg]) / left,
                        tz = (pz[seg + 1] - pz[seg]) / left;
                RTX[rcur] = tx;
                RTY[rcur] = ty;
                RTZ[rcur] = tz;
                // Ring frame: the previous ring's u re-orthogonalised against the new tangent.
                double ux, uy, uzz;
                if (rcur == 0) {
                    double[] oo = perp(tx, ty, tz, PERP);
                    ux = oo[0];
                    uy = oo[1];
                    uzz = oo[2];
                } else {
                    ux = RUX[rcur - 1];
                    uy = RUY[rcur - 1];
                    uzz = RUZ[rcur - 1];
                    // The previous u has its tangent component removed and is renormalised, which
                    // carries the frame from ring to ring without sudden twists. perp is used
                    // again only when u collapses to near zero.
                    double dp = ux * tx + uy * ty + uzz * tz;
                    ux -= tx * dp;
                    uy -= ty * dp;
                    uzz -= tz * dp;
                    double ul = Math.sqrt(ux * ux + uy * uy + uzz * uzz);
                    if (ul < 1e-6) {
                        double[] oo = perp(tx, ty, tz, PERP);
                        ux = oo[0];
                        uy = oo[1];
                        uzz = oo[2];
                    } else {
                        ux /= ul;
                        uy /= ul;
                        uzz /= ul;
                    }
                }
                RUX[rcur] = ux;
                RUY[rcur] = uy;
                RUZ[rcur] = uzz;
                // w = t × u completes a right-handed orthonormal frame around the tangent.
                RWX[rcur] = ty * uzz - tz * uy;
                RWY[rcur] = tz * ux - tx * uzz;
                RWZ[rcur] = tx * uy - ty * ux;
                float open = smoothstep01(mm / .20f);
                open = opening + (1f - opening) * open;
                // The radius rises by (1 + 0.5 mm), shrinks by (1 - mm)^0.7 and is zero at the
                // last ring, so each shell closes to a tip. For example, shell 1 with baseW 1 at
                // mm 0.5 gives 0.9 × 1.25 × 0.5^0.7 ≈ 0.69.
                RR[rcur] = baseW * SHELL_RAD[sh] * open * (1f + .50f * mm) * Math.pow(Math.max(0, 1f - mm), .7);
            }
            for (int rcur = 0; rcur <= RN; rcur++) {
                float mm = rcur / (float) RN;
                // Radius slope along the path tilts the normals of a tapering tube.
                int rp = Math.max(0, rcur - 1), rn = Math.min(RN, rcur + 1);
                // This is a central difference of radius per unit arc length, one-sided at the
                // first and last ring. A negative slope then tilts the normal toward the tangent,
                // in the direction the tube narrows.
                double dN = (RR[rn] - RR[rp]) / Math.max(1e-6, eL * (rn - rp) / RN);
                // Churn is zero at the base ring and grows toward the tip. Noise n in 0..1 becomes
                // 2n - 1, so the radius varies by up to ±churn of its value, e.g. ±60 percent at
                // the tip of the outer shell.
                double churn = SHELL_CHURN[sh] * Math.pow(mm, .6);
                double u = mm * lp;
                double roam = u * 4.5 - flow;
                // sc runs to SN inclusive, so the last column repeats angle 0 as a seam vertex
                // with texture coordinate 1 rather than reusing column 0.
                for (int sc = 0; sc <= SN; sc++) {
                    double ang = Math.PI * 2 * sc / SN;
                    double cx2 = Math.cos(ang), su = Math.sin(ang);
                    double n = noise3(cx2 * 1.4 + sh * 5.1, su * 1.4 + seed * 7.0, roam + sh * 2.3);
                    double rr = RR[rcur] * (1 + churn * (2 * n - 1));
                    double ox = RUX[rcur] * cx2 + RWX[rcur] * su;
                    double oy = RUY[rcur] * cx2 + RWY[rcur] * su;
                    double oz = RUZ[rcur] * cx2 + RWZ[rcur] * su;
                    int i0 = rcur * SEG_MAX + sc;
                    MVX[i0] = (float) (RCX[rcur] + ox * rr - camX());
                    MVY[i0] = (float) (RCY[rcur] + oy * rr - camY());
                    MVZ[i0] = (float) (RCZ[rcur] + oz * rr - camZ());
                    double nx = ox - RTX[rcur] * dN, ny = oy - RTY[rcur] * dN, nz = oz - RTZ[rcur] * dN;
                    double nl = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9;
                    MNX[i0] = (float) (nx / nl);
                    MNY[i0] = (float) (ny / nl);
                    MNZ[i0] = (float) (nz / nl);
                }
            }
            // Mesh flags carry only the mode with profile bits zero. The colour slots hold the
            // shell tag, boost and the packed seed/cool value, and the UVs hold position along the
            // length and around the ring.
            int flags = MESH;
            int pcore = q(lp, 32767f);
            float shellTag = sh / 4f;   // shell 0, 1, 2 → 0, 0.25, 0.5
            for (int rcur = 0; rcur < RN; rcur++) {
                float m0 = rcur / (float) RN, m1 = (rcur + 1) / (float) RN;
                for (int sc = 0; sc < SN; sc++) {
                    // Indices a and b lie on ring r and c and d on ring r + 1, one column apart;
                    // the emission order a, c, d, b walks the quad's corners in order.
                    int aI = rcur * SEG_MAX + sc, bI = aI + 1, cI = aI + SEG_MAX, dI = cI + 1;
                    float u0 = sc / (float) SN, u1 = (sc + 1) / (float) SN;
                    s.vertex(MVX[aI], MVY[aI], MVZ[aI], shellTag, boost, bt, alpha, m0, u0, flags, pcore, prad, prop, MNX[aI], MNY[aI], MNZ[aI]);
                    s.vertex(MVX[cI], MVY[cI], MVZ[cI], shellTag, boost, bt, alpha, m1, u0, flags, pcore, prad, prop, MNX[cI], MNY[cI], MNZ[cI]);
                    s.vertex(MVX[dI], MVY[dI], MVZ[dI], shellTag, boost, bt, alpha, m1, u1, flags, pcore, prad, prop, MNX[dI], MNY[dI], MNZ[dI]);
                    s.vertex(MVX[bI], MVY[bI], MVZ[bI], shellTag, boost, bt, alpha, m0, u1, flags, pcore, prad, prop, MNX[bI], MNY[bI], MNZ[bI]);
                }
            }
        }
        meshes++;
    }

    static float smoothstep01(float x) {
        // Input is clamped to 0..1 before applying 3x² - 2x³, so values outside that range give 0
        // or 1.
        float tx = x < 0 ? 0 : x > 1 ? 1 : x;
        return tx * tx * (3 - 2 * tx);
    }

    // Smooth 3D value noise in [0, 1]: trilinear blend of hashed lattice values.
    static double noise3(double x, double y, double z) {
        // The lattice cell comes from floor, so negative coordinates also pick the cell below.
        // Fractions are eased with the same smoothstep curve before the eight hashed corners are
        // blended trilinearly.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = x - ix, fyv = y - iy, fzv = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fyv = fyv * fyv * (3 - 2 * fyv);
        fzv = fzv * fzv * (3 - 2 * fzv);
        double n000 = h3(ix, iy, iz), n100 = h3(ix + 1, iy, iz), n010 = h3(ix, iy + 1, iz),
                n110 = h3(ix + 1, iy + 1, iz), n001 = h3(ix, iy, iz + 1), n101 = h3(ix + 1, iy, iz + 1),
                n011 = h3(ix, iy + 1, iz + 1), n111 = h3(ix + 1, iy + 1, iz + 1);
        double c00 = n000 + (n100 - n000) * fx, c10 = n010 + (n110 - n010) * fx,
                c01 = n001 + (n101 - n001) * fx, c11 = n011 + (n111 - n011) * fx;
        double c0 = c00 + (c10 - c00) * fyv, c1 = c01 + (c11 - c01) * fyv;
        return c0 + (c1 - c0) * fzv;
    }

    static double h3(int x, int y, int z) {
        // The integer multiplications wrap on overflow, as Java int arithmetic does.
        int h = x * 374761393 + y * 668265263 + z * 1274126177;
        h = (h ^ (h >>> 13)) * 1103515245;
        h = h ^ (h >>> 16);
        // Keeps the low 24 bits and divides by 2^24 - 1, so the result lies in 0..1 inclusive.
        return (h & 0xFFFFFF) / 16777215.0;
    }

    /**
     * A single shared output buffer, passed to perp by both disc and flameModel.
     */
    private static final double[] PERP = new double[3];

    /** A unit vector perpendicular to (ax,ay,az), written into `out` (length 3). */
    static double[] perp(double ax, double ay, double az, double[] out) {
        double ux = 0, uy = 1, uz = 0;
        // Crosses the axis with the Y unit vector, or with X when the axis is nearly vertical. For
        // example, axis (0, 1, 0) crossed with (1, 0, 0) gives (0, 0, -1).
        if (Math.abs(ay) > .9) { ux = 1; uy = 0; }
        double px = ay * uz - az * uy, py = az * ux - ax * uz, pz = ax * uy - ay * ux;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        // The result is normalised and written into out, which is also returned, so callers must
        // copy it before the next perp call.
        out[0] = px / pl;
        out[1] = py / pl;
        out[2] = pz / pl;
        return out;
    }
}
