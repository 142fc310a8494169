package dev.brivilia.client;

import dev.brivilia.item.SuitStyle;

public final class SuitRelief26 {
    /** Shield outline polygon, in (s, t). */
    static final float[][] SHIELD = {
            {2.14375F, 1.25F}, {5.85625F, 1.25F},
            {6.8125F, 2.4125F}, {4.0F, 5.125F},
            {1.1875F, 2.4125F}};

    static final class Block {
        final float t0, t1;
        final float[] s, t;
        /**
         * Null on most blocks. The only non-null case here is the front lower leg, which has one
         * flag per entry of t (12 and 12, with 6.25 listed twice). Keep the two arrays the same
         * length when editing those rows.
         */
        final boolean[] warp;
        // s/t vertices merged with the unit grid of the face
        final float[] sx, tx;

        Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
            this.t0 = t0;
            this.t1 = t1;
            this.s = s;
            this.t = t;
            this.warp = warp;
            // s must not be empty, because its first and last entries set the span of sx. tx
            // instead spans the explicit t0..t1.
            this.sx = merge(s[0], s[s.length - 1], s, range(0, 8, 1F));
            this.tx = merge(t0, t1, t, range(0, 12, 1F));
        }
    }

    /** Profile of the 2025 suit style. */
    static final class P2025 extends SuitRelief26.Profile {
        P2025() {
            super(SuitStyle.S2025, SHIELD, 4.0F, 2.716F,
                    0.1F, 0.09F, 0.03125F, 0.008F,
                    new float[]{1.0F, 7.0F, 1.25F, 5.25F}, true);
        }

        @Override float band(int part, float t) {
            return SuitRelief26.band(part, t);
        }

        @Override float cap(int part, int kind) {
            return SuitRelief26.cap(part, kind);
        }

        @Override float local(int part, int kind, float s, float t, float w, float h) {
            return SuitRelief26.local(part, kind, s, t, w, h);
        }

        // Vertex grid per part (0 torso, 1/2 arms, 3/4 legs) and face
        // (0/1 top/bottom, 2/4 sides, 3 front, 5 back).
        @Override Block[][][] grid(boolean slim) {
            // Indexed [part][face]. Each entry lists blocks stacked down t, and each block's t1
            // equals the next block's t0 (torso 0-5, 5-7.75, 7.75-12).
            Block[][][] b = new Block[5][6][];
            float[] whole4 = of(0, 4);
            float[] whole8 = of(0, 8);
            float[] ringBody = of(0.43F, 0.53F, 0.63F, 7.75F, 7.8125F, 8.8125F, 8.875F);
            float[] upperRows = merge(0, 5, range(0, 5, 0.25F),
                    of(0.05F, 0.3F, 0.43F, 0.53F, 0.62F,
                            0.63F, 0.7F, 0.85F, 0.95F));
            float[] beltAll = merge(7.75F, 12, ringBody,
                    of(7.78125F, 8.9375F, 9, 9.09375F,
                            9.125F, 10.5F));
            float[] beltFade = of(0.65F, 0.75F, 0.85F, 7.15F,
                    7.25F, 7.35F);
            float[] absCols = merge(0, 8,
                    of(0.5F, 1, 1.5F, 6.5F, 7, 7.5F),
                    range(1.75F, 6.25F, 0.25F));
            float[] absRows = of(5.25F, 5.45F, 5.5F, 5.75F,
                    5.875F, 6, 6.125F, 6.25F, 6.3F,
                    6.5F, 6.75F, 7, 7.15F, 7.25F, 7.5F);
            // torso front: chest, abdomen, belt
            b[0][3] = new Block[] {
                    new Block(0, 5, merge(0, 8, range(0, 8, 0.25F),
                            of(0.65F, 7.35F)), upperRows, null),
                    block(5, 7.75F, absCols, absRows),
                    block(7.75F, 12,
                            merge(0, 8, beltFade,
                                    of(0.875F, 0.90625F, 1.46875F, 1.5F, 3, 3.0625F, 4.9375F, 5,
                                            6.5F, 6.53125F, 7.09375F, 7.125F)),
                            beltAll)};
            // torso back
            b[0][5] = new Block[] {
                    block(0, 5,
                            merge(0, 8, range(0, 8, 0.5F),
                                    of(0.65F, 1.75F, 6.25F, 7.35F)),
                            merge(0, 5, range(0, 4, 0.25F),
                                    of(0.05F, 0.3F, 0.43F, 0.53F,
                                            0.63F, 4.5F))),
                    block(5, 7.75F, whole8, of()),
                    block(7.75F, 12,
                            merge(0, 8, beltFade,
                                    of(1.25F, 1.28125F, 1.84375F, 1.875F, 6.125F, 6.15625F, 6.71875F, 6.75F)),
                            beltAll)};
            // torso sides
            float[] sideRows = of(0.43F, 0.53F, 0.63F, 4.25F,
                    4.45F, 5.875F, 6, 6.125F, 6.55F,
                    6.75F);
            float[] sideBelt = of(0.125F, 0.25F, 3.75F, 3.875F);
            float[] sideBlend = of(0.8F, 3.2F);
            b[0][2] = new Block[] {
                    SuitRelief26.block(0, 7.75F,
                            merge(0, 4, of(0.6F, 0.8F, 3.75F),
                                    sideBlend),
                            sideRows),
                    SuitRelief26.block(7.75F, 12,
                            merge(0, 4, sideBelt, sideBlend), beltAll)};
            b[0][4] = new Block[] {
                    SuitRelief26.block(0, 7.75F,
                            merge(0, 4, of(0.25F, 3.2F, 3.4F),
                                    sideBlend),
                            sideRows),
                    SuitRelief26.block(7.75F, 12,
                            merge(0, 4, sideBelt, sideBlend), beltAll)};
            b[0][0] = new Block[] {block(0, 4, whole8, of())};
            b[0][1] = new Block[] {block(0, 4, whole8, of())};
            // Arms: slim arms are 3 wide instead of 4.
            final float aw = slim ? 3.0F : 4.0F;
            final float[] wholeW = of(0, aw);
            // Eight columns across the width: step 0.5 for normal arms, 0.375 for slim arms.
            final float[] fine = range(0, aw, aw / 8);
            // Side faces of the arms still span 0..4 whatever slim is. Only front, back, top and
            // bottom use aw.
            float[] shoulderRows = merge(0, 6, range(0, 3, 0.25F),
                    range(3, 6, 0.5F), of(5.875F));
            float[] lowerRows = merge(6, 12,
                    of(6.125F, 10, 10.15F), of(6.6F, 6.85F,
                            9.45F, 9.7F));
            // three ribs on the outer lower arm, each five columns wide
            float[] ribCols = of(0, 4);
            // Each rib adds c±0.11 and c±0.22. For example, 1.4 gives 1.18, 1.29, 1.4, 1.51, 1.62.
            // With ribs 0.6 apart, the ribs never overlap.
            for (float c : new float[] {1.4F, 2.0F, 2.6F}) {
                ribCols = merge(0, 4, ribCols,
                        of(c - 0.22F, c - 0.11F, c, c + 0.11F, c + 0.22F));
            }
            final float[] innerCols = of(0, 1, 3, 4);
            // outer, frontBack and inner are single instances shared by both arms. frontBack is
            // also shared by faces 3 and 5, so changing one array changes all of those faces.
            Block[] outer = {new Block(0, 6, range(0, 4, 0.5F), shoulderRows, null),
                    new Block(6, 12, ribCols, lowerRows, null)};
            Block[] frontBack = {new Block(0, 6, fine, shoulderRows, null),
                    new Block(6, 12, wholeW, lowerRows, null)};
            Block[] inner = {
                    new Block(0, 6, innerCols, shoulderRows, null),
                    new Block(6, 12, innerCols, lowerRows, null)};
            for (int seam : new int[] {1, 2}) {
                b[seam][0] = new Block[] {SuitRelief26.block(0, 4, fine,
                        range(0, 4, 0.5F))};
                b[seam][1] = new Block[] {SuitRelief26.block(0, 4, wholeW, of())};
                b[seam][3] = frontBack; b[seam][5] = frontBack;
                // The arms mirror each other: arm 1 has its outer face on 2, and arm 2 has it on
                // 4.
                b[seam][seam == 1 ? 2 : 4] = outer;
                b[seam][seam == 1 ? 4 : 2] = inner;
            }
            // Legs
            float[] kneeRows = range(3, 5.5F, 0.25F);
            float[] topRows = merge(0, 6.25F, of(0.62F), kneeRows);
            float[] shellRows = of(6.3125F, 6.45F, 6.65F, 7.5F);
            float[] heelRows = of(11.1625F, 11.25F, 11.3125F, 11.9375F);
            float[] heelCols = of(0, 0.25F, 1.375F, 1.5F,
                    2.5F, 2.625F, 3.75F, 4);
            float[] innerHeel = merge(0, 4, heelCols, innerCols);
            float[] backHeel = of(0, 1, 2, 3, 4);
            Block[] outerLeg = {
                    new Block(0, 6.25F, whole4, topRows, null),
                    block(6.25F, 11.1F, whole4, shellRows),
                    block(11.1F, 12, heelCols, heelRows)};
            Block[] innerLeg = {
                    new Block(0, 6.25F, innerCols, topRows, null),
                    block(6.25F, 11.1F, innerCols, shellRows),
                    block(11.1F, 12, innerHeel, heelRows)};
            Block[] back = {new Block(0, 6.25F, whole4, topRows, null),
                    block(6.25F, 11.1F, whole4, shellRows),
                    block(11.1F, 12, backHeel, heelRows)};
            // front: knee band, then the lower leg with warped rows below the knee
            Block[] front = {
                    block(0, 3, whole4, of(0.62F)),
                    new Block(3, 5.5F,
                            merge(0, 4, range(0.75F, 3.25F, 0.25F)),
                            kneeRows, null),
                    block(5.5F, 6.25F, whole4, of()),
                    new Block(6.25F, 12, of(0, 1.3F, 1.45F, 2, 2.55F, 2.7F, 4),
                            of(6.25F, 6.25F, 6.3125F, 6.45F,
                                    6.65F, 7.5F, 11.1F,
                                    11.1625F, 11.25F, 11.3125F,
                                    11.9375F, 12),
                            new boolean[] {false, true, true, true, true, false, false,
                                    false, false, false, false, false})};
            for (int seam : new int[] {3, 4}) {
                b[seam][0] = new Block[] {block(0, 4, whole4, of())};
                b[seam][1] = new Block[] {block(0, 4, whole4, of())};
                b[seam][3] = front; b[seam][5] = back;
                // The legs mirror the same way: leg 3 is outer on face 2, and leg 4 is outer on
                // face 4.
                b[seam][2] = (seam == 3) ? outerLeg : innerLeg;
                b[seam][4] = (seam == 3) ? innerLeg : outerLeg;
            }
            return b;
        }
    }

    /** Double-precision shape and noise helpers. */
    static final class PH {
        private PH() {}

        static double clamp(double v, double a, double b) {
            return v < a ? a : v > b ? b : v;
        }

        static double smooth(double x) {
            // Clamps first, so the cubic 3x²-2x³ stays in [0, 1]. For example, 0.5 maps to 0.5 and
            // 1.3 maps to 1.
            x = x < 0.0 ? 0.0 : x > 1.0 ? 1.0 : x;
            return x * x * (3.0 - 2.0 * x);
        }

        static double ramp(double x, double a, double b) {
            // Needs a != b. With equal ends, x == a gives 0/0 = NaN.
            double f = (x - a) / (b - a);
            return f <= 0.0 ? 0.0 : f >= 1.0 ? 1.0 : f;
        }

        // trapezoid: rises over a..b, flat to c, falls over c..d
        static double lplat(double t, double a, double b, double c, double d) {
            // Expects a < b <= c < d. For example, lplat(0.5, 0, 1, 3, 4) = 0.5 and lplat(2, 0, 1,
            // 3, 4) = 1.
            if (!(t <= a) && !(t >= d)) {
                if (t < b) {
                    return (t - a) / (b - a);
                }
                return t <= c ? 1.0 : (d - t) / (d - c);
            }
            return 0.0;
        }

        static double gauss(double x, double y) {
            double e = x * x + y * y;
            // Cut off where exp(-16) is about 1.1e-7, so the jump to zero there is negligible.
            return e > 16.0 ? 0.0 : Math.exp(-e);
        }

        // soft bump inside the rectangle [x0, x1] x [y0, y1], zero outside
        static double pillow(double x, double t, double x0, double x1, double y0, double y1) {
            if (!(x <= x0) && !(x >= x1) && !(t <= y0) && !(t >= y1)) {
                double ux = (x - x0) / (x1 - x0);
                double uy = (t - y0) / (y1 - y0);
                // Edges fade over 38% of the width and 40% of the height. At the centre every
                // smooth term is clamped to 1 and the sine factor is 1, so the peak is 1.
                return smooth(ux / 0.38) * smooth((1.0 - ux) / 0.38) * smooth(uy / 0.4) * smooth((1.0 - uy) / 0.4)
                        * (0.55 + 0.45 * Math.sin(3.141592653589793 * ux) * Math.sin(3.141592653589793 * uy));
            }
            return 0.0;
        }

        static double window(double x, double len) {
            if (!(x <= 0.0) && !(x >= len)) {
                double s = Math.sin(3.141592653589793 * x / len);
                // sin² over (0, len), rising from 0 at the ends to 1 at len/2.
                return s * s;
            }
            return 0.0;
        }

        // y on the polyline at x = m, clamped at the ends
        static double lineY(double[][] p, double m) {
            // Points must be sorted by ascending x, and p must not be empty. An equal x never
            // reaches the division, because m would already have returned at the earlier point.
            if (m <= p[0][0]) {
                return p[0][1];
            }
            for (int i = 1; i < p.length; i++) {
                if (m <= p[i][0]) {
                    return p[i - 1][1] + (m - p[i - 1][0]) / (p[i][0] - p[i - 1][0]) * (p[i][1] - p[i - 1][1]);
                }
            }
            return p[p.length - 1][1];
        }

        // x on the polyline at y = t, clamped at the ends
        static double lineX(double[][] p, double t) {
            // Same rules as lineY, with points sorted by ascending y instead.
            if (t <= p[0][1]) {
                return p[0][0];
            }
            for (int i = 1; i < p.length; i++) {
                if (t <= p[i][1]) {
                    return p[i - 1][0] + (t - p[i - 1][1]) / (p[i][1] - p[i - 1][1]) * (p[i][0] - p[i - 1][0]);
                }
            }
            return p[p.length - 1][0];
        }

        static double sq(double v) {
            return v * v;
        }

        // distance from (x, y) to the nearest segment of the polyline
        static double segDist(double[][] p, double x, double y) {
            // best holds a squared distance. A polyline with fewer than two points never updates
            // it, so the result is sqrt(1e9), about 31623.
            double best = 1E09;
            for (int i = 0; i + 1 < p.length; i++) {
                double ax = p[i][0];
                double ay = p[i][1];
                double bx = p[i + 1][0] - ax;
                double by = p[i + 1][1] - ay;
                double px = x - ax;
                double py = y - ay;
                double l2 = bx * bx + by * by;
                // A zero-length segment falls back to f = 0, which is the distance to its start
                // point.
                double f = l2 > 0.0 ? clamp((px * bx + py * by) / l2, 0.0, 1.0) : 0.0;
                best = Math.min(best, sq(px - f * bx) + sq(py - f * by));
            }
            return Math.sqrt(best);
        }

        // edge lines (nx, ny, offset) of a polygon with outward normals
        static double[][] planes(double[][] poly) {
            int n = poly.length;
            double area = 0.0;
            for (int i = 0; i < n; i++) {
                double[] a = poly[i];
                double[] b = poly[(i + 1) % n];
                area += a[0] * b[1] - b[0] * a[1];
            }
            // The sign of the shoelace area picks the normal direction, so normals point outward
            // for either winding. Consecutive repeated vertices make l zero and the plane NaN.
            double sg = area > 0.0 ? 1.0 : -1.0;
            double[][] out = new double[n][3];
            for (int i = 0; i < n; i++) {
                double[] a = poly[i];
                double[] b = poly[(i + 1) % n];
                double ex = b[0] - a[0];
                double ey = b[1] - a[1];
                double l = Math.hypot(ex, ey);
                out[i][0] = sg * ey / l;
                out[i][1] = -sg * ex / l;
                out[i][2] = out[i][0] * a[0] + out[i][1] * a[1];
            }
            return out;
        }

        // signed distance bound to a convex polygon given by its edge lines
        static double convexSd(double[][] planes, double x, double y) {
            double d = -1E09;
            for (double[] p : planes) {
                // Negative inside and positive outside. Inside, this is minus the distance to the
                // nearest edge. Outside near a corner it underestimates the true distance.
                d = Math.max(d, p[0] * x + p[1] * y - p[2]);
            }
            return d;
        }

        // integer hash of a lattice point
        static int ih(int x, int y, int z, int seed) {
            // Int multiplication wraps on overflow, and the hash relies on that wraparound.
            int h = x * 374761393 + y * 668265263 + z * 1440662683 + seed * 1442695041;
            // >>> binds tighter than ^, so this is h ^ (h >>> 13), an unsigned shift that also
            // mixes in the sign bit.
            h = (h ^ h >>> 13) * 1274126177;
            return h ^ h >>> 16;
        }

        static double h01(int x, int y, int z, int seed) {
            // Low 24 bits over 2^24 - 1, so both 0 and 1 can be returned.
            return (ih(x, y, z, seed) & 0xffffff) / 1.6777215E07;
        }

        // smoothed 2D value noise in [0, 1]
        static double vnoise2(double x, double y, int seed) {
            // Math.floor rather than an int cast, so negatives land in the lower cell. For
            // example, x = -0.3 gives xi = -1 and fx = 0.7.
            int xi = (int) Math.floor(x);
            int yi = (int) Math.floor(y);
            double fx = x - xi;
            double fy = y - yi;
            fx = fx * fx * (3.0 - 2.0 * fx);
            fy = fy * fy * (3.0 - 2.0 * fy);
            double a = h01(xi, yi, 0, seed);
            double b = h01(xi + 1, yi, 0, seed);
            double c = h01(xi, yi + 1, 0, seed);
            double d = h01(xi + 1, yi + 1, 0, seed);
            // A bilinear mix of four corner values in [0, 1], so the result stays in [0, 1].
            return (a + (b - a) * fx) * (1.0 - fy) + (c + (d - c) * fx) * fy;
        }
    }
}
