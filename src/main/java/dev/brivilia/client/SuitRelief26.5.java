package dev.brivilia.client;

import dev.brivilia.item.SuitStyle;

public final class SuitRelief26 {

    /** One sculpt block: a t range, its s/t knots, warp flags, and the knots merged with whole-texel anchors. */
    static final class Block {
        final float t0, t1; // texture t range
        final float[] s, t; // texture knots actually used
        final float[] sx, tx; // ... plus the whole-texel anchors merged in
        final boolean[] warp;

        Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
            this.t0 = t0;
            this.t1 = t1;
            this.s = s;
            this.t = t;
            this.warp = warp;
            // Only the first and last entries of s are read here, so s must hold at least one
            // knot. t may be empty, since its range comes from t0 and t1.
            this.sx = merge(s[0], s[s.length - 1], s, range(0, 8, 1f));
            this.tx = merge(t0, t1, t, range(0, 12, 1f));
        }
    }

    /**
     * Black suit profile: collar, pecs, abs, obliques and clasp on the torso front, traps,
     * scapulae and lats on the back, serratus on the sides, arm and leg forms, and the
     * sculpt block grid.
     */
    static final class PBlack extends Profile {

        PBlack() {
            super(
                    SuitStyle.BLACK,
                    SHIELD_BLACK,
                    4f, 2.3945f,
                    0.12f, 0.0625f, 0.085f, 0.135f,
                    new float[] { 1.9f, 6.1f, 1.15f, 4.5f },
                    false);
        }

        /**
         * The outline is mirror-symmetric about x=4: each mirrored pair of points sums to 8 in x.
         */
        static final float[][] SHIELD_BLACK = {
                { 2.8f, 1.25f }, { 5.2f, 1.25f }, { 5.78f, 1.47f },
                { 6f, 2.04f }, { 4f, 4.4f }, { 2f, 2.04f }, { 2.22f, 1.47f },
        };
        @Override float band(int part, float t) {
            if (part == 1 || part == 2) {
                // Arms: 0.04 holds up to t=10, then ramps off by 10.15; the cuff rings add on top.
                float cut = t <= 10.0f ? 0.04f : 0.04f * ramp(t, 10.15f, 10.0f);
                for (int i = 0; i < CUFF.length; i += 2)
                    cut += 0.06f * lplat(t, CUFF[i], CUFF[i] + 0.06f, CUFF[i + 1] - 0.06f, CUFF[i + 1]);
                return cut;
            }
            if (part == 3 || part == 4) {
                if (t < 0.62f) return legSink(t);
                if (t <= BOOT_SEAM) return 0f;
                // This ramp reaches 0.05 exactly at BOOT_SEAM + 0.06, and the next reaches 0.09 at
                // WELT + 0.06, so the leg band has no jumps past t=0.62.
                if (t < BOOT_SEAM + 0.06f) return 0.05f * (t - BOOT_SEAM) / 0.06f;
                if (t <= WELT) return 0.05f;
                if (t < WELT + 0.06f) return 0.05f + 0.04f * (t - WELT) / 0.06f;
                return 0.09f; // welt: held step
            }
            return 0f;
        }
        static final float[] CUFF = { 8.32f, 8.66f, 8.72f, 9.06f, 9.12f, 9.46f, 9.52f, 9.86f };
        static final float BOOT_SEAM = 8.6f; // boot body -> welt
        static final float WELT = 11.5f; // boot -> hem welt
        @Override float cap(int part, int kind) {
            // 0.09 matches the held welt step the band returns past WELT + 0.06. The arm's 0.04
            // matches the band's level below t=10.
            if (part == 3 || part == 4) return kind == 1 ? 0.09f : -0.04f;
            if (kind == 0 && (part == 1 || part == 2)) return 0.04f;
            return 0f;
        }

        @Override float local(int part, int kind, float s, float t, float w, float h) {
            return switch (part) {
                case 0 -> switch (kind) { // torso
                    case 3 -> (float) front(s, t);
                    case 5 -> (float) back(s, t);
                    case 2 -> (float) side(s, t);
                    // The other side card mirrors s across its width of 4.
                    case 4 -> (float) side(4.0 - s, t); // mirrored side card
                    default -> 0f;
                };
                case 1, 2 -> {
                    boolean left = part == 2;
                    // The left limb reads s mirrored across its width w, so one field serves both
                    // sides.
                    yield (float) arm(limbKind(kind, left), left ? w - s : s, t, w);
                }
                default -> {
                    boolean left = part == 4;
                    yield (float) leg(limbKind(kind, left), left ? w - s : s, t);
                }
            };
        }

        // ---- Field helpers ----

        /** Raised collar band along the top edge of the torso front and back. */
        static double collar(double x, double t, boolean front) {
            if (t <= 0.05 || x <= 1.6 || x >= 6.4) return 0;
            double yb;
            if (front) {
                double u = PH.clamp((x - 4) * 0.5, -1, 1);
                double u2 = u * u;
                yb = 0.8 - 0.22 * u2 - 0.08 * u2 * u2; // 0.8 at the center, 0.5 at the edges
            } else yb = 0.65;
            if (t >= yb) return 0;
            return 0.20 * PH.smooth((t - 0.05) / 0.22) * PH.smooth((yb - t) / 0.20)
                    * PH.smooth((x - 1.6) / 0.5) * PH.smooth((6.4 - x) / 0.5);
        }

        /** Lower pec edge, as {m, t} points. */
        static final double[][] PEC = { {0, 3.95}, {0.5, 4.25}, {1, 4.45}, {1.6, 4.55},
                {2.2, 4.5}, {2.8, 4.28}, {3.3, 3.98}, {3.7, 3.70}, {4, 3.55} };
        static final double[][] PIPE = { {1.55, 4.52}, {1.72, 5.20}, {1.95, 5.95},
                {2.28, 6.70}, {2.85, 7.35}, {3.72, 7.75} };
        /** Ab pillow rows. */
        static final double[][] ABS_Y = { {4.80, 5.55}, {5.70, 6.50}, {6.65, 7.45} }; // {t0, t1}
        static final double DBT = 7.75;

        static final double[][][] SERRATUS = {
            { {0.68, 4.05}, {1.30, 4.43} },
            { {0.68, 4.45}, {1.30, 4.83} },
            { {0.68, 4.85}, {1.30, 5.23} },
        };

        static double pecs(double m, double t) {
            if (m <= 0.45) return 0;
            double line = PH.lineY(PEC, m);
            if (t >= line) return 0;
            return 0.20 * PH.gauss((m - 1.95) / 1.40, (t - 2.90) / 1.25)
                    * PH.smooth((line - t) / 0.30) * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9);
        }
        static double pipeM(double t) {
            return PH.lineX(PIPE, t);
        }
        /** Ab panel outside the pipe line plus three rows of pillows. */
        static double abs(double m, double t) {
            if (t <= 4.6 || t >= 7.62) return 0;
            double pm = pipeM(t);
            // The panel and pillows lie only on the centre side of the pipe, where m > pm.
            if (m <= pm) return 0;
            double panel = 0.035 * PH.smooth((m - pm - 0.05) / 0.15)
                    * PH.smooth((t - 4.6) / 0.2) * PH.smooth((7.62 - t) / 0.12);
            double pad = 0;
            for (double[] cy : ABS_Y)
                pad = Math.max(pad, PH.pillow(m, t, pm + 0.16, 3.91, cy[0], cy[1]));
            return panel + 0.08 * pad;
        }
        /** Oblique swell between the flank and the pipe, plus three serratus ribbons. */
        static double obliques(double m, double t) {
            if (m <= 0.65 || t <= 4.0 || t >= 7.62) return 0;
            double pm = pipeM(t);
            // The swell centre sits 55% of the way from the flank at m=0.65 to the pipe. At
            // pm=1.95 that gives cx=1.365 and a width of 0.546. The 0.20 floor keeps the width
            // from collapsing as pm nears 0.65.
            double cx = 0.65 + 0.55 * (pm - 0.65);
            double h = 0.05 * PH.gauss((m - cx) / Math.max(0.20, 0.42 * (pm - 0.65)), (t - 6.2) / 1.0)
                * PH.smooth((m - 0.65) / 0.3) * PH.smooth((pm - 0.08 - m) / 0.15)
                * PH.smooth((7.62 - t) / 0.35) * PH.smooth((t - 4.9) / 0.4);
            for (double[][] seg : SERRATUS) {
                double d = PH.segDist(seg, m, t);
                // The cutoff sits at d = 0.13, where cos²(πd/0.26) reaches zero, so each ribbon
                // starts without a step.
                if (d < 0.13) {
                    h += 0.035 * PH.sq(Math.cos(Math.PI * d / 0.26))
                            * PH.smooth((m - 0.65) / 0.12);
                }
            }
            return h;
        }

        /** Belt clasp: plate and bar with a shallow center groove. */
        static double clasp(double x, double t) {
            double rect = PH.lplat(x, 3.68, 3.74, 4.26, 4.32)
                    * PH.lplat(t, 7.86, 7.92, 8.34, 8.40);
            double bar = PH.lplat(x, 3.25, 3.30, 4.70, 4.75)
                    * PH.lplat(t, 7.98, 8.02, 8.22, 8.26);
            double h = Math.max(0.12 * rect, 0.06 * bar)
                    - 0.030 * PH.lplat(x, 3.80, 3.84, 4.16, 4.20)
                    * PH.lplat(t, 7.98, 8.02, 8.22, 8.26);
            return Math.max(0, h);
        }

        static double front(double x, double t) {
            // This folds the 8-wide card about x=4, so m is the distance from the nearer edge and
            // runs from 0 to 4. Each feature is written once and mirrored.
            double m = Math.min(x, 8 - x);
            // 7.75 is the same split the grid uses between the upper and lower front blocks.
            if (t < 7.75)
                return collar(x, t, true) + pecs(m, t) + abs(m, t) + obliques(m, t);
            // Lower front: clasp plus a shallow apron crown.
            double h = clasp(x, t);
            // The apron fades in between t=8.05 and 8.45, and out between 11.2 and 11.6.
            h += 0.035 * PH.gauss((x - 4) / 1.2, (t - 9.4) / 0.9)
                    * PH.smooth((t - 7.75 - 0.3) / 0.4) * PH.smooth((11.6 - t) / 0.4)
                    * PH.smooth((m - 0.65) / 0.5);
            return h;
        }

        static double back(double x, double t) {
            double m = Math.min(x, 8 - x);
            if (t >= 7.75)
                return 0.08 * PH.gauss((m - 2.2) / 1.3, (t - 10.3) / 1.2)
                        * PH.smooth((t - 7.75 - 0.6) / 0.5) * PH.smooth((12 - t) / 0.45)
                        * PH.smooth((m - 0.65) / 0.4); // lower back crown
            // Upper back: traps inside the diamond, shoulder blades and lats.
            double diamond = PH.convexSd(DIAMOND_PLANES, x, t);
            // Only points where diamond is negative raise the traps. The 0.2 divisor sets how far
            // past the zero line they take to rise.
            double traps = 0.06 * PH.smooth(-diamond / 0.2) * PH.smooth((m - 0.65) / 0.3);
            double scap = 0.10 * PH.gauss((m - 2.3) / 1.0, (t - 2.8) / 1.0) * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9) * PH.smooth((5.2 - t) / 0.6);
            double lats = 0.07 * PH.gauss((m - 1.35) / 0.75, (t - 5.0) / 1.4) * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.6 - t) / 0.4) * PH.smooth(t / 1.5);
            return collar(x, t, false) + traps + scap + lats;
        }
        static double side(double x, double t) {
            // A zero window means the point lies outside the card, so the rest is skipped.
            double wx = PH.window(x, 4);
            if (wx == 0) return 0;
            // Upper: serratus rungs and a flank boss; lower: a shallow crown.
            double h = 0;
            if (t < 7.75) {
                for (double[][] seg : SIDE_SERRATUS) {
                    double d = PH.segDist(seg, x, t);
                    // Same rule as the front ribbons: cos²(πd/0.28) is zero at the 0.14 cutoff.
                    if (d < 0.14)
                        h += 0.035 * PH.sq(Math.cos(Math.PI * d / 0.28));
                }
                h += 0.04 * PH.gauss((x - 2.6) / 0.8, (t - 6.6) / 0.8)
                        * PH.smooth((7.62 - t) / 0.4);
            } else {
                h += 0.04 * PH.gauss((x - 1.6) / 1.0, (t - 10.2) / 1.1)
                        * PH.smooth((t - 7.75 - 0.3) / 0.5) * PH.smooth((12 - t) / 0.5);
            }
            return h * wx;
        }

        // Serratus rungs on the side card, as segments.
        static final double[][][] SIDE_SERRATUS = {
            { {1.6, 3.85}, {3.7, 4.30} },
            { {1.6, 4.35}, {3.7, 4.80} },
            { {1.6, 4.85}, {3.7, 5.30} },
        };

        // ---- Arm heights ----

        static double arm(int k, double x, double t, double w) {
            if (k == 3 || k == 5) {
                boolean front = k == 3;
                double win = PH.window(x, w), h = 0;
                if (t < 4.4) h += 0.10 * PH.gauss((x - (front ? 0.25 : 0.75) * w) / 1.1, (t - (front ? 1.8 : 1.6)) / 1.3)
                        * PH.window(t, 4.4);
                if (t < 5.9) h += (front ? 0.09 : 0.07) * PH.gauss((x - 0.5 * w) / (0.45 * w), (t - (front ? 4.4 : 4.0)) / (front ? 1.1 : 1.25)) * PH.smooth((5.9 - t) / 0.6) * PH.smooth(t / 1.2);
                return h * win;
            }
            if (k == 6) {
                double h = 0;
                if (t < 4.4) h += 0.16 * PH.gauss((x - 2.0) / 1.6, (t - 1.5) / 1.5) * PH.window(x, 4) * PH.window(t, 4.4);
                if (t > 3.0 && t < 5.9) h += 0.05 * PH.gauss((x - 1.15) / 0.6, (t - 4.4) / 0.9) * PH.window(x, 4) * PH.smooth((5.9 - t) / 0.5) * PH.smooth((t - 3.0) / 0.5);
                return h;
            }
            if (k == 0) return 0.26 * PH.window(x, w) * PH.window(t, 4);
            return 0;
        }

        // ---- Leg heights ----

        static final double[][] KNEE_PLANES = PH.planes(new double[][] { {1.98, 4}, {2.75, 4.3},
                {3, 4.9}, {2.75, 5.5}, {1.98, 5.85}, {1.2, 5.5}, {0.95, 4.9}, {1.2, 4.3} });

        static double leg(int k, double x, double t) {
            if (k == 3) { // front: thigh swell plus knee cap
                // The knee planes reach x=3.0 and the thigh window ends at 3.3. kneeCols stops at
                // 3.28, just inside this cutoff.
                if (t >= 6 || x >= 3.30) return 0;
                double h = 0.06 * PH.gauss((x - 1.9) / 1.1, (t - 2.2) / 1.5)
                        * PH.smooth(t / 0.6) * PH.smooth((3.7 - t) / 0.6) * PH.window(x, 3.3);
                double sd = PH.convexSd(KNEE_PLANES, x, t);
                if (sd < 0) {
                    h += 0.045 * PH.smooth(-sd / 0.3)
                            + 0.025 * PH.gauss((x - 1.98) / 0.6, (t - 4.95) / 0.55) * PH.smooth(-sd / 0.3);
                }
                return h;
            }
            if (k == 5) { // back: hamstring above t=6, calf below
                // Nothing rises within 0.72 of the near edge. backLeg and bootBackCols start their
                // columns at 0.72 to match.
                if (x <= 0.72) return 0;
                double e = PH.smooth((x - 0.72) / 0.5) * PH.smooth((4 - x) / 0.5);
                double h = 0;
                if (t < 6) h += 0.05 * PH.gauss((x - 2.3) / 0.9, (t - 2.6) / 1.8)
                        * PH.smooth(t / 0.6) * PH.smooth((5.8 - t) / 0.5);
                else h += 0.05 * PH.gauss((x - 2.35) / 0.9, (t - 8) / 1.0)
                        * PH.smooth((t - 6.4) / 0.4) * PH.smooth((10.6 - t) / 0.5);
                return h * e;
            }
            if (k == 6) return t < 6 ? 0.04 * PH.gauss((x - 2.3) / 1.0, (t - 2.6) / 1.8) * PH.window(x, 4) * PH.smooth(t / 0.6) * PH.smooth((6 - t) / 0.6) : 0;
            return 0;
        }

        // ---- Block grid ----

        static final double[][] DIAMOND_PLANES = PH.planes(new double[][] { {4, 0.7}, {5.8, 2.2}, {4, 4.7}, {2.2, 2.2} });

        @Override Block[][][] grid(boolean slim) {
            // The layout is [part][kind], with parts 1-2 arms and 3-4 legs. Each entry holds that
            // card's blocks in t order.
            Block[][][] b = new Block[5][6][]; // [part][kind], part 0 = torso
            float[] fw4 = of(0, 4), fw8 = of(0, 8);
            float[] frontCols = merge(0, 8, of(0.50f, 0.65f, 1.0f, 1.5f, 6.5f, 7.0f, 7.35f, 7.5f), range(1.75f, 6.25f, 0.25f));
            // 0.05, 0.27, 0.50 and 0.80 follow the collar's start, its 0.22 fade-in, and its edge
            // and centre bottoms.
            float[] frontRows = merge(0, 7.75f, of(0.05f, 0.27f, 0.50f, 0.62f, 0.80f, 1.0f, 1.5f, 2.0f, 2.5f), range(3.0f, 7.75f, 0.25f), of(5.875f, 6.125f));
            float[] backCols = merge(0, 8, range(0, 8, 0.5f), of(0.65f, 7.35f));
            // 0.65 is the back collar's bottom edge.
            float[] backRows = merge(0, 7.75f, of(0.05f, 0.27f, 0.65f, 0.70f), range(1.0f, 7.5f, 0.5f), of(5.875f, 6.125f));
            float[] sideCols = merge(0, 4, range(0, 4, 0.5f), of(0.8f, 3.2f));
            float[] sideRows = merge(0, 7.75f, range(0, 3, 1), range(3.5f, 7.5f, 0.5f), of(5.875f, 6.125f));
            float[] lowRows = merge(7.75f, 12f, range(8, 12, 1), of(10.5f));
            // These x values are the plate, bar and groove edges used in clasp. pistonRows adds
            // their t edges.
            float[] pistonCols = merge(0, 8, backCols, of(3.25f, 3.3f, 3.68f, 3.74f, 3.8f, 3.84f, 4.16f, 4.2f, 4.26f, 4.32f, 4.7f, 4.75f));
            float[] pistonRows = merge(7.75f, 12f, lowRows, of(7.86f, 7.92f, 7.98f, 8.02f, 8.22f, 8.26f, 8.34f, 8.4f));
            b[0][3] = new Block[] { block(0, 7.75f, frontCols, frontRows), block(7.75f, 12f, pistonCols, pistonRows) };
            b[0][5] = new Block[] { block(0, 7.75f, backCols, backRows), block(7.75f, 12f, backCols, lowRows) };
            b[0][2] = new Block[] { block(0, 7.75f, sideCols, sideRows), block(7.75f, 12f, sideCols, lowRows) };
            // Both side kinds share one array, so a change to a block here shows up on both side
            // cards.
            b[0][4] = b[0][2]; // side planes
            b[0][0] = new Block[] { block(0, 4, fw8, of()) };
            b[0][1] = new Block[] { block(0, 4, fw8, of()) };
            float OW = slim ? 3.0f : 4.0f; // arm width
            // This gives eight column steps across the arm: 0.375 when slim, 0.5 otherwise.
            float[] armS = range(0, OW, OW / 8f);
            float[] armRows = merge(0, 6, range(0, 5.5f, 0.5f), of(5.875f));
            float[] cuffAges = new float[CUFF.length * 2]; // the four plateau knots of each cuff ring
            // Each CUFF pair {start, end} yields four knots at slots 2i to 2i+3, so i=0 fills
            // 8.32, 8.38, 8.60, 8.66 and i=2 starts at slot 4. The array is therefore twice CUFF's
            // length, and CUFF must hold an even count.
            for (int i = 0; i < CUFF.length; i += 2) {
                cuffAges[2 * i] = CUFF[i];
                cuffAges[2 * i + 1] = CUFF[i] + 0.06f;
                cuffAges[2 * i + 2] = CUFF[i + 1] - 0.06f;
                cuffAges[2 * i + 3] = CUFF[i + 1];
            }
            // 10.0 and 10.15 are the ends of the band's ramp-off. The cuff knots are its plateau
            // edges, so every kink in the arm band falls on a row.
            float[] lowArmRows = merge(6, 12, of(6.125f, 10.0f, 10.15f), cuffAges);
            float[] innerCols = of(0, 1, 3, 4);
            Block[] outer = { block(0, 6, range(0, 4, 0.5f), armRows), block(6, 12, fw4, lowArmRows) };
            Block[] frnt  = { block(0, 6, armS, armRows), block(6, 12, of(0, OW), lowArmRows) };
            Block[] inner = { block(0, 6, innerCols, armRows), block(6, 12, innerCols, lowArmRows) };
            for (int part : new int[] { 1, 2 }) {
                b[part][0] = new Block[] { block(0, 4, armS, range(0, 4, 0.5f)) };
                b[part][1] = new Block[] { block(0, 4, of(0, OW), of()) };
                b[part][3] = frnt;
                b[part][5] = frnt;
                // Outer and inner swap between the two arms: part 1's outer card is kind 2, and
                // part 2's is kind 4.
                b[part][part == 1 ? 2 : 4] = outer;
                b[part][part == 1 ? 4 : 2] = inner;
            }
            float[] legRows = merge(0, 6.25f, of(0.62f, 1.0f, 2.0f, 3.0f, 3.5f),
                    range(3.95f, 5.7f, 0.25f), of(5.875f, 6.0f, 6.125f));
            // BOOT_SEAM, WELT and their +0.06 partners are the ends of the band's two leg ramps.
            // Moving one without the other leaves a ramp between rows.
            float[] bootRows = merge(6.25f, 12f, of(6.4f, 7.0f, 7.5f, 8.0f, 8.4f, BOOT_SEAM, BOOT_SEAM + 0.06f,
                    9.0f, 9.5f, 10.0f, 10.6f, WELT, WELT + 0.06f));
            // Knee columns, with the inner knee edge at u = 0.95.
            float[] kneeCols = merge(0, 4, of(0.5f), range(0.95f, 3.0f, 0.25f), of(3.28f));
            float[] bootBackCols = of(0, 0.72f, 1.22f, 1.72f, 2.22f, 2.72f, 3.22f, 3.72f, 4.0f);
            range(0, 4, 0.5f);
            Block[] frontLeg = { block(0, 6.25f, kneeCols, legRows), block(6.25f, 12f, fw4, bootRows) };
            Block[] backLeg = { block(0, 6.25f, of(0, 0.72f, 1.47f, 2.22f, 2.97f, 3.72f, 4.0f), legRows),
                    block(6.25f, 12f, bootBackCols, bootRows) };
            Block[] outLeg = { block(0, 6.25f, range(0, 4, 1), legRows), block(6.25f, 12f, fw4, bootRows) };
            Block[] inLeg = { block(0, 6.25f, innerCols, legRows), block(6.25f, 12f, innerCols, bootRows) };
            for (int part : new int[] { 3, 4 }) {
                b[part][0] = new Block[] { block(0, 4, fw4, of()) };
                b[part][1] = new Block[] { block(0, 4, fw4, of()) };
                b[part][3] = frontLeg;
                b[part][5] = backLeg;
                // Same swap for the legs: part 3's outer card is kind 2, and part 4's is kind 4.
                b[part][2] = part == 3 ? outLeg : inLeg;
                b[part][4] = part == 3 ? inLeg : outLeg;
            }
            return b;
        }
    }
}
