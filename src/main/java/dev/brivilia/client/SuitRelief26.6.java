package dev.brivilia.client;

import dev.brivilia.item.SuitStyle;

public final class SuitRelief26 {
    // ────────────────────────────────────────────────────────────────────────
    //  Grid blocks
    // ────────────────────────────────────────────────────────────────────────

    /**
     * One texture block spanning rows {@code t0}..{@code t1}, with its column
     * boundaries {@code s} and row boundaries {@code t}.
     *
     * <p>{@code sx} and {@code tx} are the same boundaries merged with the
     * whole-pixel boundaries of the face.
     */
    static final class Block {
        final float t0, t1;          // row range
        final float[] s, t;          // column and row boundaries
        final boolean[] warp;        // warp flags
        final float[] sx;            // columns merged with whole pixels
        final float[] tx;            // rows merged with whole pixels

        Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
            this.t0 = t0;
            this.t1 = t1;
            this.s = s;
            this.t = t;
            this.warp = warp;
            // s must be non-empty, since its first and last entries bound sx. t may be empty, and
            // then tx holds only the whole-pixel rows.
            this.sx = merge(s[0], s[s.length - 1], s, range(0, 8, 1));
            this.tx = merge(t0, t1, t, range(0, 12, 1));
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    //  The Shazam profile (lightning bolt on the chest)
    // ────────────────────────────────────────────────────────────────────────

    static final class PShazam extends Profile {
        /** Lightning-bolt outline as (x, t) points. */
        static final double[][] BOLT = {
                {2.30, 1.15},
                {5.72, 1.23},
                {5.07, 2.50},
                {6.02, 2.65},
                {3.20, 7.38},
                {2.23, 4.02},
                {1.11, 3.68}};
        static final double RIM = 0.30;  // width of the raised band around the bolt outline
        static final double DBT = 7.75, BELT1 = 9.05;
        static final double MED_X = 4, MED_Y = 8.4, MED_R = 0.62;
        static final double BR0 = 6.75, BR1 = 9.95, WELT = 11.45;

        static final float[][] NO_PLATE = {
                {3.5f, 2.5f}, {4.5f, 2.5f}, {4.5f, 3.5f}, {3.5f, 3.5f}};

        PShazam() {
            super(SuitStyle.SHAZAM, NO_PLATE,
                    4, 3, 0, 0.0625f, 0.085f, 0.135f,
                    new float[]{3.5f, 4.5f, 2.5f, 3.5f}, false);
            // No separate breastplate: the bolt relief takes its place.
            this.plate = false;
            // Only entry 0 of each of the two sets is filled here.
            this.glow = new float[2][3][];
            for (int si = 0; si < 2; si++)
                glow[si][0] = new float[]{20.7f, 26.45f, 20.75f, 27.75f};
        }

        @Override
        float band(int part, float t) {
            if (part == 1 || part == 2) {
                float sl = t <= 10f ? 0.04f : 0.04f * ramp(t, 10.15f, 10f);
                // The plateau edges 6.75, 6.85, 9.849999 and 9.95 are also rows in armRowsL.
                // Moving one without the other leaves the step between mesh rows.
                return sl + 0.12f * lplat(t, 6.75f, 6.85f, 9.849999f, 9.95f);
            }
            if (part == 3 || part == 4) {
                // The 0.62 cut matches the first row in legRows. Boot heights start at 6.25 and
                // 11.45, which are rows in bootRows.
                if (t < 0.62f) return legSink(t);
                if (t <= 6.25f) return 0f;
                return 0.10f * ramp(t, 6.25f, 6.3125f)
                        + 0.05f * ramp(t, 11.45f, 11.5125f);
            }
            // The edges 7.75..9.05 are DBT and BELT1. The inner plateau 7.8125..8.9875 repeats
            // beltRaise and the lowerRows boundaries.
            return 0.03f * lplat(t, 7.75f, 7.8125f, 8.9875f, 9.05f);
        }

        @Override
        float cap(int part, int kind) {
            if (part == 3 || part == 4) return kind == 1 ? 0.15f : -0.04f;
            return (kind == 0 && (part == 1 || part == 2)) ? 0.04f : 0f;
        }

        @Override
        float local(int part, int kind, float s, float t, float w, float h) {
            switch (part) {
                case 0:
                    switch (kind) {
                        case 3:
                            return (float) front(s, t);
                        case 5:
                            return (float) back(s, t);
                        case 4:
                            // Face 4 is measured from the opposite edge, so both sides share one
                            // profile. colsS is symmetric about 2, which lets b[0][4] reuse
                            // b[0][2].
                            return (float) side(4.0 - s, t);
                        case 2:
                            return (float) side(s, t);
                        default:
                            return 0f;
                    }
                case 1:
                case 2: {  // arms
                    boolean left = part == 2;
                    return (float) arm(limbKind(kind, left),
                            left ? w - s : s, t, w);
                }
                default: {  // legs
                    boolean left = part == 4;
                    return (float) leg(limbKind(kind, left), left ? w - s : s, t);
                }
            }
        }

        // ---- torso zones ----

        /** Signed distance to the bolt outline, negative inside (even-odd test). */
        static double boltSd(double x, double y) {
            int n = BOLT.length;
            boolean in = false;
            double best = 1e18;
            for (int e = 0; e < n; e++) {
                double ax = BOLT[e][0], ay = BOLT[e][1];
                double bx = BOLT[(e + 1) % n][0], by = BOLT[(e + 1) % n][1];
                // The straddle test makes ay != by, so the crossing division can't divide by zero.
                // Each edge the point lies left of flips the even-odd flag.
                if ((ay > y) != (by > y)) {
                    double xc = ax + (y - ay) * (bx - ax) / (by - ay);
                    if (x < xc) in = !in;
                }
                double dx = bx - ax, dy = by - ay;
                double l2 = dx * dx + dy * dy;
                // The l2 > 0 guard covers zero-length edges from repeated points. f is clamped to
                // 0..1 so the nearest point stays on the segment.
                double f = l2 > 0 ? PH.clamp(((x - ax) * dx + (y - ay) * dy) / l2, 0, 1) : 0;
                double ex = x - (ax + f * dx), ey = y - (ay + f * dy);
                // Squared distances are compared, and the root is taken once after the loop.
                double d = ex * ex + ey * ey;
                best = Math.min(best, d);
            }
            double d = Math.sqrt(best);
            return in ? -d : d;
        }

        /** Raised bolt plate with a rim along its outline. */
        static double plateH(double x, double t) {
            // This box is wider than the bolt plus RIM on every side: x 1.11..6.02 grows to
            // 0.81..6.32 and t 1.15..7.38 to 0.85..7.68. Skipping points outside it therefore
            // drops no height.
            if (x < 0.5 || x > 6.7 || t < 0.60 || t > 7.8) return 0;
            double sd = boltSd(x, t);
            if (sd >= RIM) return 0;
            // The plate rises where sd < RIM. A second term dips inside the outline (sd < 0), so
            // the rim stands above the interior. On the outline itself the arguments are 0.30/0.12
            // = 2.5 and 0.
            return 0.09 * PH.smooth((RIM - sd) / 0.12) - 0.03 * PH.smooth(-sd / 0.08);
        }

        /** Neckline band; deeper at the front centre. */
        static double collar(double x, double t, boolean front) {
            if (t <= 0.05 || x <= 1.0 || x >= 7.0) return 0;
            // The front edge is deepest at centre: yb = 0.95 at x = 4, falling to 0.62 at x <= 1
            // or x >= 7. The back edge is a flat 0.70.
            double yb = front ? 0.62 + 0.33 * (1 - Math.min(1, Math.abs(x - 4) / 3)) : 0.70;
            if (t >= yb) return 0;
            // The 0.22 fade from t = 0.05 ends at row 0.27 in rowsF.
            return (front ? 0.26 : 0.22)
                    * PH.smooth((t - 0.05) / 0.22) * PH.smooth((yb - t) / 0.18)
                    * PH.smooth((x - 1.0) / 0.45) * PH.smooth((7.0 - x) / 0.45);
        }

        /** Chest muscles, ending at the pec line. */
        static double pecs(double m, double t) {
            if (m <= 0.45) return 0;
            double line = PH.lineY(PAbsolute.PEC, m);
            // Chest height is zero on and below the pec line.
            if (t >= line) return 0;
            return 0.18 * PH.gauss((m - 1.95) / 1.45, (t - 2.85) / 1.30)
                    * PH.smooth((line - t) / 0.45) * PH.smooth((m - 0.45) / 0.60)
                    * PH.smooth(t / 0.90);
        }

        /** Flat abs panel with raised pads. */
        static double abs(double x, double t) {
            if (t <= 4.55 || t >= 7.62 || x <= 2.10 || x >= 5.90) return 0;
            double panel = 0.020 * PH.smooth((x - 2.10) / 0.25) * PH.smooth((5.90 - x) / 0.25)
                    * PH.smooth((t - 4.55) / 0.25) * PH.smooth((7.62 - t) / 0.12);
            double pad = 0;
            for (double[] cx : PAbsolute.ABS_X)
                for (double[] cy : PAbsolute.ABS_Y)
                    pad = Math.max(pad, PH.pillow(x, t, cx[0], cx[1], cy[0], cy[1]));
            return panel + 0.060 * pad;
        }

        static double obliques(double m, double t) {
            if (m <= 0.65 || t <= 4.4 || t >= 7.62) return 0;
            // The oblique centre drifts from m = 1.25 at t = 4.6 to 1.5 at t = 7.6.
            double cx = 1.25 + 0.25 * (t - 4.6) / 3.0;
            return 0.060 * PH.gauss((m - cx) / 0.45, (t - 6.0) / 1.10)
                    * PH.smooth((m - 0.65) / 0.35)
                    * PH.smooth((7.62 - t) / 0.40) * PH.smooth((t - 4.4) / 0.40);
        }

        static double beltRaise(double m, double t) {
            if (t <= 7.8125 || t >= 8.9875) return 0;
            return 0.16 * PH.lplat(t, 7.8125, 7.875, 8.925, 8.9875)
                    * PH.ramp(m, 0.65, 0.85);
        }

        static double medallion(double x, double t) {
            double r = Math.hypot(x - MED_X, t - MED_Y);
            if (r >= MED_R) return 0;
            // A raised ring of radius MED_R with a 0.07 dip inside r < 0.26.
            return 0.12 * PH.smooth((MED_R - r) / 0.16) - 0.07 * PH.smooth((0.26 - r) / 0.06);
        }

        /** Belly and hip mounds below the belt. */
        static double lower(double x, double m, double t) {
            if (t <= BELT1) return 0;
            double belly = 0.04 * PH.gauss((x - 4.0) / 1.25, (t - 10.2) / 1.0)
                    * PH.smooth((t - BELT1) / 0.4) * PH.smooth((11.6 - t) / 0.4)
                    * PH.smooth((m - 0.65) / 0.5);
            double hip = m <= 0.65 ? 0
                    : 0.04 * PH.gauss((m - 1.05) / 0.4, (t - 9.9) / 0.6)
                    * PH.smooth((m - 0.65) / 0.3) * PH.smooth((t - BELT1) / 0.3);
            return belly + hip;
        }

        static double front(double x, double t) {
            // m is the distance to the nearer side edge, e.g. x = 6.5 gives m = 1.5.
            double m = Math.min(x, 8 - x);
            // DBT = 7.75 is also where the torso grid splits into two blocks. Upper zones apply
            // only above it; belt, medallion and lower mounds apply only below it.
            if (t < DBT)
                return collar(x, t, true) + pecs(m, t) + abs(x, t)
                        + obliques(m, t) + plateH(x, t);
            return beltRaise(m, t) + medallion(x, t) + lower(x, m, t);
        }

        static double back(double x, double t) {
            double m = Math.min(x, 8 - x);
            if (t < DBT) {
                double traps = 0.06 * PH.gauss((x - 4.0) / 1.4, (t - 1.6) / 0.85)
                        * PH.smooth(t / 0.8) * PH.smooth((m - 0.65) / 0.4);
                double scap = 0.11 * PH.gauss((m - 2.35) / 1.15, (t - 2.75) / 1.10)
                        * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9) * PH.smooth((5.4 - t) / 0.6);
                double lats = 0.09 * PH.gauss((m - 1.35) / 0.75, (t - 4.9) / 1.5)
                        * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.6 - t) / 0.4) * PH.smooth(t / 1.5);
                double erect = 0.04 * PH.gauss((m - 3.4) / 0.45, (t - 6.2) / 1.1) * PH.smooth((7.62 - t) / 0.3);
                return collar(x, t, false) + traps + scap + lats + erect;
            }
            double glutes = t <= BELT1 ? 0
                    : 0.100 * PH.gauss((m - 2.2) / 1.35, (t - 10.5) / 1.1) * PH.smooth((t - BELT1) / 0.5)
                    * PH.smooth((12.0 - t) / 0.45) * PH.smooth((m - 0.65) / 0.4);
            return beltRaise(m, t) + glutes;
        }

        static double side(double x, double t) {
            double wx = PH.window(x, 4.0);
            // Returns 0 wherever the window is 0. The belt term below isn't scaled by wx; it fades
            // across x by its own plateau.
            if (wx == 0) return 0;
            if (t < DBT) {
                double lat = 0.04 * PH.gauss((x - 1.2) / 0.7, (t - 4.8) / 1.4);
                double obl = 0.04 * PH.gauss((x - 2.7) / 0.8, (t - 6.6) / 0.9);
                return (lat + obl) * PH.smooth((7.62 - t) / 0.4) * PH.smooth(t / 1.0) * wx;
            }
            double belt = 0.16 * PH.lplat(t, 7.8125, 7.875, BELT1 - 0.0625, BELT1)
                    * PH.lplat(x, 0, 0.25, 4 - 0.25, 4);
            double hip = t <= BELT1 ? 0
                    : 0.05 * PH.gauss((x - 1.6) / 1.0, (t - 10.4) / 1.1)
                    * PH.smooth((t - BELT1) / 0.5) * PH.smooth((12.0 - t) / 0.5) * wx;
            return belt + hip;
        }

        // ---- limbs ----

        static double arm(int k, double x, double t, double w) {
            switch (k) {
                case 3:
                case 5: { // shoulder and upper-arm muscles
                    boolean front = k == 3;
                    double h = 0;
                    if (t < 4.4)
                        h += 0.10 * PH.gauss((x - (front ? 0.25 : 0.75) * w) / 1.1,
                                (t - (front ? 1.8 : 1.6)) / 1.3) * PH.window(t, 4.4);
                    if (t < 5.9)
                        h += (front ? 0.12 : 0.09) * PH.gauss((x - 0.5 * w) / (0.45 * w),
                                (t - (front ? 4.3 : 3.9)) / (front ? 1.15 : 1.30))
                                * PH.smooth((5.9 - t) / 0.6) * PH.smooth(t / 1.2);
                    return h * PH.window(x, w);
                }
                case 0:
                    return 0.26 * PH.window(x, w) * PH.window(t, 4.0);
                case 6: { // bicep and a lower band
                    double h = 0;
                    if (t < 4.6)
                        h += 0.18 * PH.gauss((x - 2.0) / 1.6, (t - 1.6) / 1.5)
                                * PH.window(x, 4.0) * PH.window(t, 4.6);
                    if (t > 3.0 && t < 5.9)
                        h += 0.05 * PH.gauss((x - 1.2) / 0.8, (t - 4.4) / 1.0)
                                * PH.window(x, 4.0) * PH.smooth((5.9 - t) / 0.5) * PH.smooth((t - 3.0) / 0.5);
                    return h;
                }
                default:
                    return 0;
            }
        }

        static double leg(int k, double x, double t) {
            switch (k) {
                case 5: {
                    if (x <= 0.72) return 0;
                    double e = PH.smooth((x - 0.72) / 0.5) * PH.smooth((4 - x) / 0.5);
                    if (t < 6.0)
                        return 0.06 * PH.gauss((x - 2.3) / 0.9, (t - 2.6) / 1.8) * PH.smooth(t / 0.6)
                                * PH.smooth((5.8 - t) / 0.5) * e;
                    if (t > 6.6 && t < 10.4)
                        return 0.05 * PH.gauss((x - 2.35) / 0.9, (t - 8.2) / 1.0)
                                * PH.smooth((t - 6.6) / 0.4) * PH.smooth((10.4 - t) / 0.4) * e;
                    return 0;
                }
                case 3: {
                    if (t >= 6.0 || x >= 3.3) return 0;
                    double h = 0.08 * PH.gauss((x - 1.9) / 1.1, (t - 2.4) / 1.7)
                            * PH.smooth(t / 0.6) * PH.smooth((5.0 - t) / 0.8);
                    h += 0.06 * PH.gauss((x - 2.6) / 0.45, (t - 4.5) / 0.55) * PH.smooth((6.0 - t) / 0.4);
                    h += 0.05 * PH.gauss((x - 1.85) / 0.75, (t - 5.1) / 0.55) * PH.smooth((5.95 - t) / 0.3);
                    return h * PH.window(x, 3.3);
                }
                case 6:
                    return t < 6.0 ? 0.05 * PH.gauss((x - 2.3) / 1.0, (t - 2.6) / 1.8)
                            * PH.window(x, 4.0) * PH.smooth(t / 0.6) * PH.smooth((6.0 - t) / 0.6) : 0f;
                default:
                    return 0;
            }
        }

        @Override
        Block[][][] grid(boolean slim) {
            // Indexed [part][face]: part 0 is the torso, 1 and 2 the arms, 3 and 4 the legs.
            Block[][][] b = new Block[5][6][];
            float[] whole4 = of(0, 4), whole8 = of(0, 8);
            float belt1 = (float) BELT1;

            // ─── torso ───
            float[] colsF = merge(0, 8, of(0.5f, 0.65f, 7.35f, 7.5f), range(0.75f, 7.25f, 0.25f));
            float[] rowsF = merge(0, 7.75f,
                    of(0.05f, 0.27f, 0.46f, 0.66f, 0.86f), range(1, 7.75f, 0.25f), of(5.875f, 6.125f));
            float[] colsB = merge(0, 8, range(0, 8, 0.5f), of(0.65f, 7.35f));
            float[] rowsB = merge(0, 7.75f,
                    of(0.05f, 0.27f, 0.50f, 0.70f), range(1, 7.5f, 0.5f), of(5.875f, 6.125f));
            // Rows span MED_Y ± MED_R = 8.4 ± 0.62 = 7.78..9.02 in steps of about 1.24/6, so the
            // medallion gets its own rows.
            float[] medRows = range(7.78f, 9.02f, 0.2067f);
            float[] lowerRows = merge(7.75f, 12,
                    of(7.8125f, 7.875f, belt1 - 0.125f, belt1 - 0.0625f, belt1),
                    medRows, range(12 - 2.5f, 12, 0.5f), of(12 - 1.5f));
            float[] colsL = merge(0, 8, of(0.65f, 0.75f, 0.85f, 7.15f, 7.25f, 7.35f),
                    range(0, 8, 0.5f), range(3.38f, 4.62f, 0.2067f));
            float[] colsLB = merge(0, 8, of(0.65f, 0.75f, 0.85f, 7.15f, 7.25f, 7.35f),
                    range(0, 8, 0.5f));
            float[] colsS = merge(0, 4, range(0, 4, 0.5f), of(0.25f, 3.75f, 0.8f, 3.2f));
            float[] rowsS = merge(0, 7.75f,
                    range(0, 4, 1), range(4, 7.5f, 0.5f), of(5.875f, 6.125f));

            b[0][3] = new Block[]{block(0, 7.75f, colsF, rowsF), block(7.75f, 12, colsL, lowerRows)};
            b[0][5] = new Block[]{block(0, 7.75f, colsB, rowsB), block(7.75f, 12, colsLB, lowerRows)};
            b[0][2] = new Block[]{block(0, 7.75f, colsS, rowsS), block(7.75f, 12, colsS, lowerRows)};
            b[0][4] = b[0][2];
            b[0][0] = new Block[]{block(0, 4, whole8, of())};
            b[0][1] = new Block[]{block(0, 4, whole8, of())};

            // ─── arms ───
            float w = slim ? 3f : 4f;
            // Eight columns at any width: 0.375 wide when slim, 0.5 otherwise.
            float[] armCols = range(0, w, w / 8f);
            float[] half4 = range(0, 4, 0.5f);
            float[] armRows = merge(0, 6, range(0, 5.5f, 0.5f), of(5.875f));
            float[] armRowsL = merge(6, 12,
                    of(6.125f, 6.75f, 6.85f, 9.849999f, 9.95f, 10f, 10.15f),
                    range(7.25f, 9.75f, 0.5f));
            float[] wBd = of(0, 1, 3, 4);
            // These Block arrays are shared by several faces and by both arms. Changing one
            // changes all of them.
            Block[] bouter = {block(0, 6, half4, armRows), block(6, 12, whole4, armRowsL)};
            Block[] bside = {block(0, 6, armCols, armRows), block(6, 12, of(0, w), armRowsL)};
            Block[] binner = {block(0, 6, wBd, armRows), block(6, 12, wBd, armRowsL)};
            for (int part : new int[]{1, 2}) {
                b[part][0] = new Block[]{block(0, 4, armCols, range(0, 4, 0.5f))};
                b[part][1] = new Block[]{block(0, 4, of(0, w), of())};
                b[part][3] = bside;
                b[part][5] = bside;
                // Face 2 is outer for part 1 and face 4 for part 2. The inner face takes the
                // remaining one.
                b[part][part == 1 ? 2 : 4] = bouter;
                b[part][part == 1 ? 4 : 2] = binner;
            }

            // ─── legs ───
            float[] legRows = merge(0, 6.25f,
                    new float[][]{of(0.62f, 1, 2, 3, 4, 4.4f, 4.65f, 4.9f, 5.15f, 5.4f, 5.65f,
                            5.875f, 6.0f, 6.0f + 0.125f)});
            float[] bootRows = merge(6.25f, 12, of(6.3125f, 6.6f, 11.45f, 11.5125f, 11.9375f),
                    range(7f, 11f, 0.5f));
            float[] bCols = of(0, 0.5f, 1, 1.5f, 2, 2.5f, 3, 3.28f, 4);
            // The 0.72 boundary matches the cut in leg case 5, below which that face is flat.
            float[] bColsB = of(0, 0.72f, 1.22f, 1.72f, 2.22f, 2.72f, 3.22f, 3.72f, 4);
            Block[] frontLeg = {block(0, 6.25f, bCols, legRows),
                    block(6.25f, 12, of(0, 3.28f, 4), bootRows)};
            Block[] backLeg = {block(0, 6.25f, bColsB, legRows),
                    block(6.25f, 12, bColsB, bootRows)};
            Block[] bx = {block(0, 6.25f, range(0, 4, 1), legRows),
                    block(6.25f, 12, whole4, bootRows)};
            Block[] bix = {block(0, 6.25f, wBd, legRows),
                    block(6.25f, 12, wBd, bootRows)};
            for (int part : new int[]{3, 4}) {
                b[part][0] = new Block[]{block(0, 4, whole4, of())};
                b[part][1] = new Block[]{block(0, 4, whole4, of())};
                b[part][3] = frontLeg;
                b[part][5] = backLeg;
                // bx and bix swap faces between the two legs, mirroring the arm layout.
                b[part][2] = part == 3 ? bx : bix;
                b[part][4] = part == 3 ? bix : bx;
            }
            return b;
        }
    }

}
